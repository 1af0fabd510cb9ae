/*
 * Parses the platform setting into one of three constants, each tied to the lowercase string used
 * in configuration and returned by both getName and toString.
 */
package com.fentatra.client.core.privateuse.util;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;

import java.util.Arrays;

public enum PlatformTypeConfig {
    AUTO("auto"),
    VIRTUALBOX("virtualbox"),
    HYPERV("hyperv");

    private final String value;

    PlatformTypeConfig(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive: of("hyperv") gives HYPERV, but of("HyperV") throws;
     * null input returns null rather than AUTO.
     */
    public static PlatformTypeConfig of(String value) {
        if (value == null) {
            return null;
        }

        for (PlatformTypeConfig platformType : values()) {
            if (value.equals(platformType.value)) {
                return platformType;
            }
        }

        throw new FentatraException("Unknown platform: " + value + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    public final String getName() {
        return this.value;
    }

    @Override
    public final String toString() {
        return this.value;
    }
}
