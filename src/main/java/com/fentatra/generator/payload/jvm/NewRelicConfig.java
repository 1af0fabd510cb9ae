package com.fentatra.generator.payload.jvm;

import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.newrelic.NewRelicLicenseKey;

import java.util.Map;

import org.c.a.c.c;
import org.c.a.c_2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the text of a payload's newrelic.yml and pulls the license key out of it.
 */
public class NewRelicConfig {
    private static final Logger log = LoggerFactory.getLogger(NewRelicConfig.class);

    final String licenseYaml;

    public NewRelicConfig(final String licenseYaml) {
        this.licenseYaml = licenseYaml;
    }

    public final NewRelicLicenseKey parseLicenseKey() {
        try {
            final c_2 yamlLoader = new c_2();
            // Each YAML document is scanned in turn; the first one with a non-empty
            // common.license_key wins.
            final Iterable<Object> yamlObjects = yamlLoader.a(licenseYaml);

            for (final Object yamlObject : yamlObjects) {
                final Map<String, Object> yamlDoc = (Map<String, Object>) yamlObject;
                if (yamlDoc != null) {
                    final Map<?, ?> fields = CollectionUtils.flattenMap(yamlDoc);
                    // After flattening, the nested key common: license_key is found under the
                    // dotted name "common.license_key".
                    String licenseKey = (String) fields.get("common.license_key");

                    if (StringUtils.hasLength(licenseKey)) {
                        return new NewRelicLicenseKey(licenseKey);
                    }
                }
            }
            log.warn("Unable to detect NewRelic license key in newrelic.yml");
        }
        catch (c e) {
            log.warn("Unable to read NewRelic license key from newrelic.yml : " + e.getMessage());
        }

        // Null when no key is found or reading fails; both cases are logged.
        return null;
    }

}
