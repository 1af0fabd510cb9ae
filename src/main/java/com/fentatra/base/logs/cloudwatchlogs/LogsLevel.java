package com.fentatra.base.logs.cloudwatchlogs;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Locale;

/**
 * The level of a log line, from the least to the most severe. The value is the lower-case name.
 */
public enum LogsLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    /**
     * Matches the name in any case, e.g. "warn" or "WARN".
     *
     * @throws FentatraException for an unknown value, listing the choices.
     */
    public static LogsLevel fromValue(String value) {
        for (LogsLevel level : values()) {
            if (level.name().equalsIgnoreCase(value)) {
                return level;
            }
        }
        throw new FentatraException("Unknown logs level: " + value + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    @JsonValue
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
