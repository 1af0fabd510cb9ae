package com.fentatra.base.port;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The name of a port of an app: lower-case letters and digits, optionally separated by single
 * dashes. A name whose last part is a protocol ("http", "admin-https", "metrics-udp") uses that
 * protocol, any other name TCP. Ordered and compared by its text.
 */
public final class PortName implements Comparable<PortName> {
    public static final PortName HTTP = new PortName("http");
    public static final PortName HTTPS = new PortName("https");
    public static final PortName ADMIN_HTTP = new PortName("admin-http");
    public static final PortName ADMIN_HTTPS = new PortName("admin-https");
    public static final PortName DEBUG = new PortName("debug");
    public static final PortName JMX = new PortName("jmx");

    private final String name;
    private final Protocol protocol;

    private PortName(String name) {
        if (!name.matches("[a-z0-9]+(-[a-z0-9]+)*")) {
            throw new FentatraException("Invalid port name: " + name
                    + "\n=> use lower-case letters and digits, optionally separated by dashes, e.g. admin-http");
        }
        this.name = name;
        Protocol last = Protocol.TCP;
        for (Protocol candidate : Protocol.values()) {
            if (name.equals(candidate.toString()) || name.endsWith("-" + candidate)) {
                last = candidate;
            }
        }
        this.protocol = last;
    }

    /**
     * Null gives null.
     *
     * @throws FentatraException when the name is not in the form above.
     */
    @JsonCreator
    public static PortName of(String name) {
        return name == null ? null : new PortName(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * The port a URL may leave out: 80 for HTTP, 443 for HTTPS, otherwise null.
     */
    public Integer getDefaultPortNumber() {
        return protocol == Protocol.HTTP ? Integer.valueOf(80) : protocol == Protocol.HTTPS ? Integer.valueOf(443) : null;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortName && name.equals(((PortName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int compareTo(PortName o) {
        return name.compareTo(o.name);
    }
}
