package com.fentatra.base.port;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * The protocol spoken on a port. Its text is the lower-case name, e.g. "https".
 */
public enum Protocol {
    HTTP,
    HTTPS,
    TCP,
    UDP;

    /**
     * Whether it runs over TCP (all but UDP).
     */
    public boolean isTcp() {
        return this != UDP;
    }

    @JsonValue
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
