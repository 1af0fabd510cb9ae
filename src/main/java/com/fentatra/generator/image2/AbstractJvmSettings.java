/*
 * Gives AuthSettings implementations value equality over four getters: JVM args, main class, main
 * args and the JMX flag. Subclasses only supply those getters, and hashCode mixes the same four
 * values.
 */
package com.fentatra.generator.image2;

import com.fentatra.generator.spec.AuthSettings;

import java.util.Objects;

public abstract class AbstractJvmSettings implements AuthSettings {

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Any subclass passes this check, so settings read from a config and settings read from
        // metadata can compare equal.
        if (!(o instanceof AbstractJvmSettings)) {
            return false;
        }
        AbstractJvmSettings that = (AbstractJvmSettings) o;
        if (!Objects.equals(getJvmArgs(), that.getJvmArgs())) {
            return false;
        }
        if (!Objects.equals(getMainClass(), that.getMainClass())) {
            return false;
        }
        if (!Objects.equals(getMainArgs(), that.getMainArgs())) {
            return false;
        }
        return Objects.equals(isJmxEnabled(), that.isJmxEnabled());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getJvmArgs(), getMainClass(), getMainArgs(), isJmxEnabled());
    }
}
