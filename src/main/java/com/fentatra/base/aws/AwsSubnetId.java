/*
 * Holds a subnet id checked on creation, and works as a map key or in sorted collections because
 * equality, hashing and order all come from the text alone.
 */
package com.fentatra.base.aws;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Id of an AWS VPC subnet, e.g. subnet-0a1b2c3d. Ordered and compared by its text.
 */
public final class AwsSubnetId implements Comparable<AwsSubnetId> {
    private final String id;

    private AwsSubnetId(String id) {
        // Requires subnet- and one or more lower-case hex digits over the whole string:
        // subnet-0a1b passes, subnet-0A1B throws.
        if (!id.matches("subnet-[0-9a-f]+")) {
            throw new FentatraException("Invalid subnet id: " + id
                    + "\n=> use the form subnet-0a1b2c3d");
        }
        this.id = id;
    }

    /**
     * Null gives null.
     */
    @JsonCreator
    public static AwsSubnetId of(String id) {
        return id == null ? null : new AwsSubnetId(id);
    }

    @JsonValue
    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AwsSubnetId && id.equals(((AwsSubnetId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int compareTo(AwsSubnetId o) {
        // Plain String order, so subnet-10 sorts before subnet-9.
        return id.compareTo(o.id);
    }
}
