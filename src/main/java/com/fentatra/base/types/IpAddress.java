package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An IPv4 address in dotted form, e.g. "10.0.2.15", or "auto" (for the config's elastic IP: let the
 * console assign one).
 */
public final class IpAddress {
    public static final IpAddress AUTO = new IpAddress("auto");
    public static final IpAddress LOCALHOST = new IpAddress("127.0.0.1");

    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

    private final String ipAddress;

    private IpAddress(String ipAddress) {
        if (!ipAddress.matches("auto|" + OCTET + "(\\." + OCTET + "){3}")) {
            throw new FentatraException("Invalid IP address: " + ipAddress
                    + "\n=> use four numbers from 0 to 255 separated by dots, e.g. 52.1.2.3, or auto");
        }
        this.ipAddress = ipAddress;
    }

    /**
     * Surrounding white space (e.g. a trailing newline read from a file) is ignored. Null gives
     * null and "auto" gives {@link #AUTO}.
     */
    @JsonCreator
    public static IpAddress of(String ipAddress) {
        if (ipAddress == null) {
            return null;
        }
        return AUTO.ipAddress.equals(ipAddress.trim()) ? AUTO : new IpAddress(ipAddress.trim());
    }

    @JsonValue
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public String toString() {
        return ipAddress;
    }
}
