package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The DNS domain an app is reached under, e.g. "example.com", or "auto".
 */
public final class Domain {
    /**
     * Lets the console pick the domain.
     */
    public static final Domain AUTO = new Domain("auto");

    private final String domain;

    private Domain(String domain) {
        if (!domain.matches("auto|([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}")) {
            throw new FentatraException("Invalid domain: " + domain
                    + "\n=> use a lower-case domain name, e.g. example.com, or auto");
        }
        this.domain = domain;
    }

    /**
     * Null gives null and "auto" gives {@link #AUTO}.
     */
    @JsonCreator
    public static Domain of(String domain) {
        if (domain == null) {
            return null;
        }
        return AUTO.domain.equals(domain) ? AUTO : new Domain(domain);
    }

    @JsonValue
    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return domain;
    }
}
