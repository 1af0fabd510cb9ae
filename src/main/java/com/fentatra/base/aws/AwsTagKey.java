/*
 * Wraps a tag key without any check on its text; equality, hashing and ordering all follow the
 * wrapped string, so keys suit sorted maps of tags.
 */
package com.fentatra.base.aws;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Key of an AWS tag. Ordered and compared by its text.
 */
public final class AwsTagKey implements Comparable<AwsTagKey> {
    private final String key;

    private AwsTagKey(String key) {
        this.key = key;
    }

    /**
     * Null gives null.
     */
    @JsonCreator
    public static AwsTagKey of(String key) {
        return key == null ? null : new AwsTagKey(key);
    }

    @JsonValue
    @Override
    public String toString() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AwsTagKey && key.equals(((AwsTagKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public int compareTo(AwsTagKey o) {
        // Case-sensitive String order: Name sorts before env because upper-case letters come
        // first.
        return key.compareTo(o.key);
    }
}
