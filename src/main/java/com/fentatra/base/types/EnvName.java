package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * An environment apps run in: dev is local, test and prod are in the cloud. The name is the config
 * and console spelling.
 */
public enum EnvName {
    DEV("dev"),
    TEST("test"),
    PROD("prod");

    private final String name;

    EnvName(String name) {
        this.name = name;
    }

    /**
     * Matching is exact. Null gives null, any other unknown value throws, listing the choices.
     */
    @JsonCreator
    public static EnvName of(String name) {
        if (name == null) {
            return null;
        }
        for (EnvName envName : values()) {
            if (envName.name.equals(name)) {
                return envName;
            }
        }
        throw new FentatraException("Unknown environment: " + name + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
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
