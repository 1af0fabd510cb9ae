package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Name of an AWS ELB target group: 1 to 32 letters, digits and dashes, or "auto".
 */
public final class AwsTargetGroupName {
    /**
     * Lets the console create and name the target group.
     */
    public static final AwsTargetGroupName AUTO = new AwsTargetGroupName("auto");

    private final String name;

    private AwsTargetGroupName(String name) {
        if (!name.matches("[a-zA-Z0-9-]{1,32}")) {
            throw new FentatraException("Invalid target group name: " + name
                    + "\n=> use 1 to 32 letters, digits and dashes, or auto");
        }
        this.name = name;
    }

    /**
     * Null gives null and "auto" gives {@link #AUTO}.
     */
    @JsonCreator
    public static AwsTargetGroupName of(String name) {
        if (name == null) {
            return null;
        }
        return AUTO.name.equals(name) ? AUTO : new AwsTargetGroupName(name);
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
