package com.fentatra.base.logs.cloudwatchlogs;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * A field logs can be filtered on. The filter name is the lower-case spelling used in the config
 * keys "logs.filter.&lt;name&gt;".
 */
public enum LogsFieldName {
    APP("app"),
    INSTANCE("instance"),
    IMAGE("image"),
    LEVEL("level"),
    START("start"),
    END("end"),
    LIMIT("limit");

    private final String filterName;

    LogsFieldName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * @throws FentatraException for an unknown name, listing the choices.
     */
    public static LogsFieldName fromFilterName(String filterName) {
        for (LogsFieldName fieldName : values()) {
            if (fieldName.filterName.equals(filterName)) {
                return fieldName;
            }
        }
        throw new FentatraException("Unknown logs filter: " + filterName + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    @JsonValue
    @Override
    public String toString() {
        return filterName;
    }
}
