package com.fentatra.generator.config;

/**
 * Configuration property with an optional default value.
 *
 */
public class FentatraConfigProperty<T> {
    private final T defaultValue;
    private T configuredValue;

    public FentatraConfigProperty() {
        this.defaultValue = null;
    }

    public <E extends T> FentatraConfigProperty(E defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Check if property has a configured value or defaults are to be applied.
     * @return True if configured value exists.
     */
    public boolean isSet() {
        // The default value is ignored here. This is true only after set received a non-null
        // value.
        return configuredValue != null;
    }

    public T get() {
        return configuredValue != null ? configuredValue : defaultValue;
    }

    public T getConfigured() {
        return configuredValue;
    }

    @SafeVarargs
    public final void set(T... configuredOrEnvVar) {
        for (T val : configuredOrEnvVar) {
            if (val != null) {
                this.configuredValue = val;
                return;
            }
        }
    }

    public void unset() {
        this.configuredValue = null;
    }
}
