package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Name of an AWS Elastic Load Balancer: 1 to 32 letters, digits and dashes, or "auto".
 */
public final class AwsELBName {
    /**
     * Lets the console create and name the load balancer.
     */
    public static final AwsELBName AUTO = new AwsELBName("auto");

    private final String name;

    private AwsELBName(String name) {
        if (!name.matches("[a-zA-Z0-9-]{1,32}")) {
            throw new FentatraException("Invalid ELB name: " + name
                    + "\n=> use 1 to 32 letters, digits and dashes, or auto");
        }
        this.name = name;
    }

    /**
     * Null gives null and "auto" gives {@link #AUTO}.
     */
    @JsonCreator
    public static AwsELBName of(String name) {
        if (name == null) {
            return null;
        }
        return AUTO.name.equals(name) ? AUTO : new AwsELBName(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
