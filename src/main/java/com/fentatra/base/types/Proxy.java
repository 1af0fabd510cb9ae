/*
 * Parses proxy text once into protocol, host and port, which are read back separately when
 * building an HTTP client's proxy host, and joined again by toString with no trailing slash.
 */
package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTTP(S) proxy, written "protocol://host:port", e.g. "http://proxy.example.com:3128".
 */
public final class Proxy {
    private final String protocol;
    private final String host;
    private final int port;

    private Proxy(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    /**
     * Null gives null.
     *
     * @throws FentatraException when the text is not in the form above.
     */
    public static Proxy of(String proxy) {
        if (proxy == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("(https?)://([^:/\\s]+):([0-9]{1,5})/?").matcher(proxy);
        if (!matcher.matches()) {
            throw new FentatraException("Invalid proxy: " + proxy + " => use protocol://host:port, e.g. http://proxy.example.com:3128");
        }
        // The port group has at most five digits, so parseInt cannot overflow.
        return new Proxy(matcher.group(1), matcher.group(2), Integer.parseInt(matcher.group(3)));
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return protocol + "://" + host + ":" + port;
    }
}
