/*
 * Holds a security group id that is checked on creation; Jackson builds it through of and writes
 * it back as the bare string.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Id of an AWS security group, e.g. sg-0a1b2c3d.
 */
public final class AwsSecurityGroupId {
    private final String value;

    private AwsSecurityGroupId(String value) {
        // matches covers the whole string, so sg- must be followed by one or more lower-case hex
        // digits; upper-case hex or any trailing text throws.
        if (!value.matches("sg-[0-9a-f]+")) {
            throw new FentatraException("Invalid security group id: " + value
                    + "\n=> use the form sg-0a1b2c3d");
        }
        this.value = value;
    }

    /**
     * Null gives null.
     */
    @JsonCreator
    public static AwsSecurityGroupId of(String value) {
        return value == null ? null : new AwsSecurityGroupId(value);
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
