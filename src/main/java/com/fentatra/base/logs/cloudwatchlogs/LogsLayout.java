package com.fentatra.base.logs.cloudwatchlogs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How a log line is shown: a spec text in which the placeholders {time}, {instance}, {image},
 * {level} and {message} stand for the fields of the line; any other text is shown as it is.
 */
public final class LogsLayout {
    public static final LogsLayout DEFAULT = new LogsLayout("{time} {instance} {level} {message}");

    private final String spec;

    private LogsLayout(String spec) {
        this.spec = spec;
    }

    /**
     * Null gives null.
     */
    @JsonCreator
    public static LogsLayout of(String spec) {
        return spec == null ? null : new LogsLayout(spec);
    }

    @JsonValue
    public String getSpec() {
        return spec;
    }

    @Override
    public String toString() {
        return spec;
    }
}
