package com.fentatra.base.payload;

/**
 * An entry of a payload archive or directory: its path name and whether it is executable.
 */
public final class PayloadEntry {
    private final String name;
    private final boolean executable;

    public PayloadEntry(String name, boolean executable) {
        this.name = name;
        this.executable = executable;
    }

    public String getName() {
        return name;
    }

    public boolean isExecutable() {
        return executable;
    }
}
