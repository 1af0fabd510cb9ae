/*
 * Wraps a tag value with no check on its text; unlike the tag key it overrides neither equals nor
 * hashCode, so two instances with the same text compare unequal.
 */
package com.fentatra.base.aws;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Value of an AWS tag.
 */
public final class AwsTagValue {
    private final String value;

    private AwsTagValue(String value) {
        this.value = value;
    }

    /**
     * Null gives null.
     */
    @JsonCreator
    public static AwsTagValue of(String value) {
        return value == null ? null : new AwsTagValue(value);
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
