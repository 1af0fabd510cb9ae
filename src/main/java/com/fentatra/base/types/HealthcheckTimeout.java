package com.fentatra.base.types;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * How long to wait for an instance's healthcheck, in seconds, 1 to 3600.
 */
public class HealthcheckTimeout extends RestrictedInteger<HealthcheckTimeout> {
    /**
     * Any object is converted through toString, so 300 and "300" give the same timeout. Null gives
     * null.
     */
    @JsonCreator
    public static HealthcheckTimeout of(Object o) {
        if (o == null) {
            return null;
        }

        return new HealthcheckTimeout(o.toString());
    }

    private HealthcheckTimeout(String timeout) {
        super(timeout, "healthcheck.timeout", null, 1, 3600);
    }
}
