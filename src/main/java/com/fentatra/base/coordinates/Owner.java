package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The account that owns apps and images: lower-case letters and digits, optionally separated by
 * single dashes, e.g. "owner1" or "acme-corp".
 */
public final class Owner {
    private final String owner;

    /**
     * @throws FentatraException when the owner is null or not in the form above.
     */
    @JsonCreator
    public Owner(String owner) {
        if (!isValid(owner)) {
            throw new FentatraException("Invalid owner: " + owner
                    + "\n=> use lower-case letters and digits, optionally separated by dashes");
        }
        this.owner = owner;
    }

    static boolean isValid(String name) {
        return name != null && name.matches("[a-z0-9]+(-[a-z0-9]+)*");
    }

    @JsonValue
    public String getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Owner && owner.equals(((Owner) o).owner);
    }

    @Override
    public int hashCode() {
        return owner.hashCode();
    }
}
