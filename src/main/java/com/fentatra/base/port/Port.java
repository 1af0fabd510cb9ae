package com.fentatra.base.port;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.Collection;

/**
 * A port number from 1 to 65535 with its protocol and an optional restriction, written
 * "&lt;number&gt;/&lt;protocol&gt;", e.g. "8080/http".
 */
public final class Port {
    public static final Port HTTP = of(80, Protocol.HTTP, null);
    public static final Port HTTPS = of(443, Protocol.HTTPS, null);

    private final int number;
    private final Protocol protocol;
    private final Restriction restriction;

    private Port(int number, Protocol protocol, Restriction restriction) {
        if (number < 1 || number > 65535) {
            throw new FentatraException("Invalid port: " + number + " => use a number between 1 and 65535");
        }
        this.number = number;
        this.protocol = protocol;
        this.restriction = restriction;
    }

    /**
     * @param restriction null for a port open to all.
     */
    public static Port of(int number, Protocol protocol, Restriction restriction) {
        return new Port(number, protocol, restriction);
    }

    /**
     * Parses "&lt;number&gt;/&lt;protocol&gt;" or a bare number, which is TCP. Surrounding white
     * space is ignored.
     */
    @JsonCreator
    public static Port of(String spec) {
        return of(spec, Protocol.TCP);
    }

    /**
     * Parses "&lt;number&gt;/&lt;protocol&gt;" or a bare number, which gets the given protocol.
     * Surrounding white space is ignored.
     *
     * @throws FentatraException when the number or the protocol is invalid.
     */
    public static Port of(String spec, Protocol defaultProtocol) {
        String[] parts = spec.trim().split("/", 2);
        Protocol protocol = defaultProtocol;
        if (parts.length > 1) {
            try {
                protocol = Protocol.valueOf(parts[1].toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                throw new FentatraException("Invalid protocol in port " + spec + " => use one of http, https, tcp, udp");
            }
        }
        if (!parts[0].matches("[0-9]{1,5}")) {
            throw new FentatraException("Invalid port: " + spec + " => use a number between 1 and 65535");
        }
        return new Port(Integer.parseInt(parts[0]), protocol, null);
    }

    public static Port getUnrestrictedTcpPort(int number) {
        return new Port(number, Protocol.TCP, null);
    }

    /**
     * The first port from the preferred number upwards whose number no port in used of the same
     * transport (TCP or UDP) has, and which can be bound on this host right now.
     *
     * @throws FentatraException when there is none up to 65535.
     */
    public static Port findFreePort(int preferred, Protocol protocol, Collection<Port> used) {
        for (int number = preferred; number <= 65535; number++) {
            if (!isUsed(number, protocol, used) && canBind(number, protocol)) {
                return new Port(number, protocol, null);
            }
        }
        throw new FentatraException("No free " + protocol + " port found from " + preferred + " upwards"
                + " => free some ports and try again");
    }

    private static boolean isUsed(int number, Protocol protocol, Collection<Port> used) {
        for (Port port : used) {
            if (port.number == number && port.protocol.isTcp() == protocol.isTcp()) {
                return true;
            }
        }
        return false;
    }

    private static boolean canBind(int number, Protocol protocol) {
        try {
            if (protocol.isTcp()) {
                new ServerSocket(number).close();
            } else {
                new DatagramSocket(number).close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int getNumber() {
        return number;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Null for a port open to all.
     */
    public Restriction getRestriction() {
        return restriction;
    }

    /**
     * "&lt;number&gt;/&lt;protocol&gt;", which {@link #of(String)} reads back.
     */
    @JsonValue
    public String toSpec() {
        return number + "/" + protocol;
    }

    /**
     * The bare number, as it goes into URLs and environment variables.
     */
    @Override
    public String toString() {
        return String.valueOf(number);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Port)) return false;
        Port that = (Port) o;
        return number == that.number && protocol == that.protocol && restriction == that.restriction;
    }

    @Override
    public int hashCode() {
        return (31 * number + protocol.hashCode()) * 31 + (restriction == null ? 0 : restriction.hashCode());
    }
}
