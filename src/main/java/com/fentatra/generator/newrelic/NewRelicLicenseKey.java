package com.fentatra.generator.newrelic;

/**
 * A New Relic license key. toString() gives the raw key, as it is written into the agents'
 * config files.
 */
public final class NewRelicLicenseKey {
    private final String licenseKey;

    public NewRelicLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Null when the key is not configured, so the config property stays unset.
     */
    public static NewRelicLicenseKey of(String licenseKey) {
        return licenseKey == null ? null : new NewRelicLicenseKey(licenseKey);
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public String toString() {
        return licenseKey;
    }
}
