/*
 * Holds the text of a newrelic.yml and extracts its license key. parseLicenseKey walks each YAML
 * document in turn and flattens it to dotted keys. It returns the first non-empty
 * common.license_key it finds; otherwise it logs a warning and returns null. JvmLauncher also
 * reads licenseYaml directly to write the file into the image.
 */
package com.fentatra.generator.payload.jvm;

import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.newrelic.NewRelicLicenseKey;

import java.util.Map;

import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.Yaml;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewRelicConfig {
    private static final Logger log = LoggerFactory.getLogger(NewRelicConfig.class);

    final String licenseYaml;

    public NewRelicConfig(final String licenseYaml) {
        this.licenseYaml = licenseYaml;
    }

    public final NewRelicLicenseKey parseLicenseKey() {
        try {
            final Yaml yamlLoader = new Yaml();
            // Loading and iterating both sit inside the try, so YAML syntax errors from either
            // step reach the YAMLException handler.
            final Iterable<Object> yamlObjects = yamlLoader.loadAll(licenseYaml);

            for (final Object yamlObject : yamlObjects) {
                final Map<String, Object> yamlDoc = (Map<String, Object>) yamlObject;
                // An empty document loads as null and is skipped.
                if (yamlDoc != null) {
                    // Flattening turns nested "common: license_key: X" into the key
                    // "common.license_key".
                    final Map<?, ?> fields = CollectionUtils.flattenMap(yamlDoc);
                    String licenseKey = (String) fields.get("common.license_key");

                    // An empty key falls through to the next document, and the warning is logged
                    // only after all documents have been tried.
                    if (StringUtils.hasLength(licenseKey)) {
                        return new NewRelicLicenseKey(licenseKey);
                    }
                }
            }
            log.warn("Unable to detect NewRelic license key in newrelic.yml");
        }
        catch (YAMLException e) {
            log.warn("Unable to read NewRelic license key from newrelic.yml : " + e.getMessage());
        }

        return null;
    }

}
