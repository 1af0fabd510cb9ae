package com.fentatra.base.enums;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A platform an image can run on. The name is lower case and also names the platform's directory.
 */
public enum PlatformType {
    VIRTUALBOX("virtualbox"),
    HYPERV("hyperv"),
    AWS("aws");

    private final String name;

    PlatformType(String name) {
        this.name = name;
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
