package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * How an app runs in the cloud. The name is the spelling used in the config and by the console.
 */
public enum AppType {
    SINGLE_INSTANCE("single-instance", "Single Instance", true),
    LOAD_BALANCED("load-balanced", "Load Balanced", true),
    LOAD_BALANCED_HTTPS("load-balanced-https", "Load Balanced HTTPS", true),
    WORKER("worker", "Worker", false),
    ONE_OFF("one-off", "One-Off", false);

    private final String name;
    private final String description;
    private final boolean dns;

    AppType(String name, String description, boolean dns) {
        this.name = name;
        this.description = description;
        this.dns = dns;
    }

    /**
     * Matching is exact. Null gives null, any other unknown value throws, listing the choices.
     */
    @JsonCreator
    public static AppType of(String name) {
        if (name == null) {
            return null;
        }
        for (AppType appType : values()) {
            if (appType.name.equals(name)) {
                return appType;
            }
        }
        throw new FentatraException("Unknown app type: " + name + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    @JsonValue
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Whether apps of this type are reached through a DNS name, and so need at least one port.
     */
    public boolean isDns() {
        return dns;
    }

    @Override
    public String toString() {
        return name;
    }
}
