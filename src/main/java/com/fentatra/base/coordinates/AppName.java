package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The name of an app: lower-case letters and digits, optionally separated by single dashes, e.g.
 * "myapp" or "my-app". Dots, slashes and colons are excluded, so a name never looks like a file name
 * or like image coordinates.
 */
public final class AppName {
    private final String name;

    private AppName(String name) {
        if (!validate(name)) {
            throw new FentatraException("Invalid app name: " + name
                    + "\n=> use lower-case letters and digits, optionally separated by dashes, e.g. my-app");
        }
        this.name = name;
    }

    /**
     * @throws FentatraException when the name is not in the form above.
     */
    @JsonCreator
    public static AppName of(String name) {
        return new AppName(name);
    }

    /**
     * Whether {@link #of(String)} accepts the name; false for null.
     */
    public static boolean validate(String name) {
        return Owner.isValid(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppName && name.equals(((AppName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
