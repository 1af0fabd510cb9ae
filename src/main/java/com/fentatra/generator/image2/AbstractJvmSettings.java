package com.fentatra.generator.image2;

import com.fentatra.generator.spec.AuthSettings;

import java.util.Objects;

/**
 * Base for the anonymous AuthSettings views built by the image classes. Two views are equal when
 * all four values match, whichever class built them.
 */
public abstract class AbstractJvmSettings implements AuthSettings {

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof AbstractJvmSettings)) {
            return false;
        }
        AbstractJvmSettings that = (AbstractJvmSettings) o;
        if (!Objects.equals(getAccessKey(), that.getAccessKey())) {
            return false;
        }
        if (!Objects.equals(getSecretKey(), that.getSecretKey())) {
            return false;
        }
        if (!Objects.equals(getRegion(), that.getRegion())) {
            return false;
        }
        // isTemporary() returns a boolean, so it is boxed here before the comparison.
        return Objects.equals(isTemporary(), that.isTemporary());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAccessKey(), getSecretKey(), getRegion(), isTemporary());
    }
}
