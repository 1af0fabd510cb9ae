package com.fentatra.client.core.privateuse.util;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.FentatraConnectConfig;
import com.fentatra.generator.config.FentatraConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for fentatra.conf-file handling.
 */
public class ConfigUtils {
    private static final Logger logger = LoggerFactory.getLogger(ConfigUtils.class);

    /**
     * Prevent instantiation.
     */
    private ConfigUtils() {
    }

    /**
     * Add Fentatra configuration from this config file to the existing client configuration.
     *
     * @param config     The existing configuration.
     * @param configFile The config file whose configuration values to apply.
     */
    public static void addConfigFromConfigFile(Map<String, String> config, File configFile) {
        // A null file is ignored in the same way as a missing one.
        if (configFile == null) {
            return;
        }

        // Missing, unreadable or directory paths are skipped rather than failing, so optional
        // files can be probed freely.
        if (!configFile.canRead() || !configFile.isFile()) {
            logger.debug("Skipping non-existent config file: " + configFile.getAbsolutePath());
            return;
        }

        logger.debug("Loading configuration from " + configFile.getAbsolutePath() + " ...");

        try {
            Properties props = new Properties();
            // Read through a UTF-8 reader instead of the ISO-8859-1 that Properties assumes for
            // byte streams.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(configFile), "UTF-8")) {
                props.load(reader);
            }

            for (String propertyName : props.stringPropertyNames()) {
                String stringValue = props.getProperty(propertyName);
                // Keys and values are trimmed here, unlike the property-based sources. An empty
                // value removes the key.
                applyConfigValue(config, propertyName.trim(), stringValue.trim());
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to load config file: " + configFile, e);
        }
    }

    /**
     * Add standard Fentatra configuration settings from the well-known config files
     * to the existing client configuration.
     *
     * @param config  The existing configuration.
     * @param project The project to perform Fentatra operations on.
     */
    public static void addConfigFromStandardConfigFiles(Map<String, String> config, String project) {
        // Each later file overrides the earlier ones: user-wide, user project, working directory,
        // then working-directory project. For project "web", the second file is
        // ~/.fentatra/fentatra-web.conf.
        String home = System.getProperty("user.home");
        addConfigFromConfigFile(config, new File(home + "/.fentatra/fentatra.conf"));
        if (project != null) {
            addConfigFromConfigFile(config, new File(home + "/.fentatra/fentatra-" + project + ".conf"));
        }
        addConfigFromConfigFile(config, new File("./fentatra.conf"));
        if (project != null) {
            addConfigFromConfigFile(config, new File("./fentatra-" + project + ".conf"));
        }
    }

    /**
     * Add Fentatra configuration from these Java properties to the existing client configuration.
     *
     * @param config The existing client configuration.
     * @param props  The Java properties whose configuration values to apply.
     */
    public static void addConfigFromProperties(Map<String, String> config, Properties props) {
        // Only "fentatra."-prefixed names apply, with the prefix stripped, so "fentatra.app" becomes
        // "app".
        for (final String propName : props.stringPropertyNames()) {
            if (propName.startsWith("fentatra.")) {
                String key = propName.substring("fentatra.".length());
                applyConfigValue(config, key, props.getProperty(propName));
            }
        }
    }

    /**
     * Add Fentatra configuration from these properties to the existing client configuration.
     *
     * @param config The existing client configuration.
     * @param props  The properties whose configuration values to apply.
     */
    public static void addConfigFromProperties(Map<String, String> config, Map<String, ?> props) {
        for (String propKey : props.keySet()) {
            if (propKey.startsWith("fentatra.")) {
                String key = propKey.substring("fentatra.".length());
                // Values are turned into text by concatenation, so a null value becomes the string
                // "null" and is stored.
                applyConfigValue(config, key, props.get(propKey) + "");
            }
        }
    }

    /**
     * Apply this configuration pair to the configuration.
     *
     * @param config     The configuration to extend.
     * @param rawKey     The configuration key.
     * @param rawValue   The configuration value.
     */
    private static void applyConfigValue(Map<String, String> config, String rawKey, String rawValue) {
        String value = rawValue;
        // The secret is masked only in the log line. At most its first four characters are kept,
        // and secrets shorter than four keep none. The real value is still stored.
        if ("secret".equals(rawKey)) {
            if (rawValue.length() < 4) {
                value = StringUtils.trimOrPad("", rawValue.length(), '*');
            } else {
                value = StringUtils.trimOrPad(rawValue.substring(0, 4), rawValue.length(), '*');
            }
        }
        logger.debug(rawKey + " -> " + value);

        // An empty value removes the key, letting a later source unset a key set by an earlier
        // one.
        if (StringUtils.hasLength(rawValue)) {
            config.put(rawKey, rawValue);
        } else {
            config.remove(rawKey);
        }
    }

    /**
     * Make sure that the user did not make any typos in the configuration.
     *
     * @param config The configuration to validate.
     */
    public static void validateConfig(Map<String, String> config) {
        // A copy of the keys, so the removals below leave config itself as it was.
        Set<String> tmpInvalidKeys = new HashSet<String>(config.keySet());

        // Purge all valid Fentatra Connect keys
        FentatraConnectConfig.removeAllValidKeys(tmpInvalidKeys);

        // Purge all valid Image Generator keys
        FentatraConfig.removeAllValidKeys(tmpInvalidKeys);

        // Purge internal keys
        tmpInvalidKeys.remove("configfile");
        tmpInvalidKeys.remove("version");
        tmpInvalidKeys.remove("skip");
        tmpInvalidKeys.remove("serverid");
        tmpInvalidKeys.remove("X");
        tmpInvalidKeys.remove("XX");
        tmpInvalidKeys.remove("m");
        tmpInvalidKeys.remove("o");
        tmpInvalidKeys.remove("u");
        tmpInvalidKeys.remove("v");

        // Purge wildcard keys
        for (Iterator<String> iter = tmpInvalidKeys.iterator(); iter.hasNext(); ) {
            String key = iter.next();
            if (key.startsWith("instances.") || key.startsWith("instancesResult.")
                    || key.startsWith("aws.") || key.startsWith("database.")) {
                iter.remove();
            }
        }

        // Whatever is left is unknown, and all such keys are reported together in one error.
        if (!tmpInvalidKeys.isEmpty()) {
            throw new FentatraException("Invalid Fentatra configuration settings: " +
                    StringUtils.collectionToDelimitedString(tmpInvalidKeys, ", "));
        }
    }
}
