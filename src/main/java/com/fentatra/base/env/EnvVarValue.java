package com.fentatra.base.env;

/**
 * The value of an environment variable, either taken as it is or "flexi": expanded by the shell, so
 * it may refer to other variables such as $FENTATRA_PORTS_HTTP. The text may be null.
 */
public final class EnvVarValue {
    private final String value;
    private final boolean flexi;

    private EnvVarValue(String value, boolean flexi) {
        this.value = value;
        this.flexi = flexi;
    }

    public static EnvVarValue asIs(String value) {
        return new EnvVarValue(value, false);
    }

    public static EnvVarValue flexi(String value) {
        return new EnvVarValue(value, true);
    }

    /**
     * The text as given, without quoting.
     */
    public String getValue() {
        return value;
    }

    boolean isFlexi() {
        return flexi;
    }

    @Override
    public String toString() {
        return value;
    }
}
