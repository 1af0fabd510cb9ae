package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The path part of a URL: "/" followed by any text without white space, e.g. "/admin/healthcheck".
 */
public final class Path {
    private final String path;

    private Path(String path) {
        if (!path.matches("/\\S*")) {
            throw new FentatraException("Invalid path: " + path + " => use a path starting with /, e.g. /health");
        }
        this.path = path;
    }

    /**
     * Null gives null.
     *
     * @throws FentatraException when the path is not in the form above.
     */
    @JsonCreator
    public static Path of(String path) {
        return path == null ? null : new Path(path);
    }

    @JsonValue
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && path.equals(((Path) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
