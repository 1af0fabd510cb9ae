package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Where an app's logs go. The name is the config and console spelling.
 */
public enum LogsType {
    CLOUDWATCH_LOGS("cloudwatchlogs", "CloudWatch Logs"),
    NONE("none", "None");

    private final String name;
    private final String description;

    LogsType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Matching is exact. Null gives null, any other unknown value throws, listing the choices.
     */
    @JsonCreator
    public static LogsType of(String name) {
        if (name == null) {
            return null;
        }
        for (LogsType logsType : values()) {
            if (logsType.name.equals(name)) {
                return logsType;
            }
        }
        throw new FentatraException("Unknown logs type: " + name + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    /**
     * As {@link #of(String)}, but null throws too.
     */
    public static LogsType fromName(String name) {
        if (name == null) {
            throw new FentatraException("Missing logs type");
        }
        return of(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
