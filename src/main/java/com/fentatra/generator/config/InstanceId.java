/*
 * Holds an instance identifier that is checked once, in the constructor, so no InstanceId exists
 * with an id outside the pattern. Equality, hashing and ordering all use the raw string, which
 * lets ids sit in sorted sets.
 */
package com.fentatra.generator.config;

import com.fentatra.base.exception.FentatraException;

/**
 * Instance identifier.
 *
 */
public final class InstanceId implements Comparable<InstanceId> {
    private final String value;

    public InstanceId(String value) {
        if (!isValid(value)) {
            throw new FentatraException("Invalid instance id: " + value + "\n"
                    + "=> ensure it is in one of these formats: vb-abcd1234, i-abcd1234, i-abcd1234efab56789");
        }
        this.value = value;
    }

    public static boolean isValid(String id) {
        // Matches the whole string: vb, hv or i, a dash, then lowercase hex digits, so i-0a1f
        // passes but I-0A1F and i- fail; a null id throws NullPointerException.
        return id.matches("(vb|hv|i)-[0-9a-f]+");
    }

    public final String getId() {
        return value;
    }

    @Override
    public final String toString() {
        return value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InstanceId that = (InstanceId) o;

        return value.equals(that.value);
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final int compareTo(InstanceId o) {
        return value.compareTo(o.value);
    }
}
