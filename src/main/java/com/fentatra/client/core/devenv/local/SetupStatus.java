/*
 * Result of checking a local virtualization setup. toString gives a readable label; for example,
 * NOT_ADMIN prints as "Missing admin rights".
 */
package com.fentatra.client.core.devenv.local;

public enum SetupStatus {
    OK("OK"),
    OUTDATED("Outdated"),
    NOT_ADMIN("Missing admin rights"),
    BROKEN("Broken"),
    NOT_INSTALLED("Not installed"),
    UNSUPPORTED_OS("Unsupported OS");

    private final String label;

    SetupStatus(final String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }

}
