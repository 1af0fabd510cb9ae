/*
 * Builds Spring Boot settings from the property and YAML files packed in the application, then
 * uses them to fill in image configuration defaults, environment variables and startup shell
 * commands. beforeConfigure layers the TLS defaults and every classpath config file into one
 * Properties object. It wraps the result in SpringBootConfig, fills payload and healthcheck
 * settings that are still unset, and only then calls the parent. addPayloadEnvVars reads
 * springProperties, so it needs beforeConfigure to have run first; otherwise the field is null and
 * the first access throws NullPointerException.
 */
package com.fentatra.generator.springboot;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;
import com.fentatra.generator.jar.app.JavaAppGenerator;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.image2.ConfiguredImage;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type argument gives payload the Spring-specific lookups used here: hasActuator,
 * readClassesFile and getStartClass.
 */
public class SpringBootConfigGenerator extends JavaAppGenerator<SpringBootInspector> {
    private static final Logger logger = LoggerFactory.getLogger(SpringBootConfigGenerator.class);

    /**
     * Assigned only in beforeConfigure and read again in addPayloadEnvVars for the SSL settings.
     */
    private SpringBootConfig springProperties;

    public SpringBootConfigGenerator(Fusable fusable, ComponentInventory inventory, ConfiguredImage configuredImage, Collection<ComponentArchive> componentArchives) {
        super(fusable, inventory, configuredImage, componentArchives);
    }

    @Override
    public final void beforeConfigure() {
        // The TLS defaults go in before any file is loaded, so the application's own files can
        // override them. For example, with ACM the port starts as 443, but a packed
        // application.properties with server.port=9000 replaces it with 9000.
        Properties properties = new Properties();

        // Any tlsType other than ACM, including null, falls to the plain port 8080 with no
        // keystore settings.
        if (config.tlsType == TlsType.ACM) {
            properties.setProperty("server.port", "443");
            properties.setProperty("server.ssl.enabled", "true");
            properties.setProperty("server.ssl.key-store", "/app-config/fentatra-selfsigned.jks");
            properties.setProperty("server.ssl.key-store-password", "fentatra-selfsigned");
        } else {
            properties.setProperty("server.port", "8080");
        }

        // Order matters because each load overwrites earlier keys. config/ beats the classes root,
        // the profile file beats the default one, and in each pair .yml beats .properties.
        // JHipster reads the prod profile and everything else reads fentatra, matching
        // SPRING_PROFILES_ACTIVE in addPayloadEnvVars.
        loadProperties(properties, "application.properties");
        // A file that is absent from the archive is skipped and adds nothing, so most of these
        // calls are usually no-ops.
        loadYamlProperties(properties, "application.yml");

        loadProperties(properties, "application-default.properties");
        loadYamlProperties(properties, "application-default.yml");

        if (payload.getType() == PayloadType.JHIPSTER) {
            loadProperties(properties, "application-prod.properties");
            loadYamlProperties(properties, "application-prod.yml");
        } else {
            loadProperties(properties, "application-fentatra.properties");
            loadYamlProperties(properties, "application-fentatra.yml");
        }

        loadProperties(properties, "config/application.properties");
        loadYamlProperties(properties, "config/application.yml");

        loadProperties(properties, "config/application-default.properties");
        loadYamlProperties(properties, "config/application-default.yml");

        if (payload.getType() == PayloadType.JHIPSTER) {
            loadProperties(properties, "config/application-prod.properties");
            loadYamlProperties(properties, "config/application-prod.yml");
        } else {
            loadProperties(properties, "config/application-fentatra.properties");
            loadYamlProperties(properties, "config/application-fentatra.yml");
        }

        boolean actuator = payload.hasActuator();
        if (actuator && !configured) {
            logger.debug("Found Spring Boot Actuator");
        }
        // The merged properties feed the port names, context path, healthcheck path and SSL fields
        // read below and in addPayloadEnvVars.
        springProperties = new SpringBootConfig(properties, actuator);

        applyPortDefaults(springProperties.ports);

        // Each of the four blocks below fills only a value that is still null, so a value already
        // present in config is kept.
        if (config.payloadPort == null) {
            config.payloadPort = springProperties.mainPortName;
            if (!configured) {
                logger.debug("Auto-configured payload port to " + config.payloadPort);
            }
        }

        if (config.payloadPath == null) {
            config.payloadPath = springProperties.contextPath;
            if (!configured) {
                logger.debug("Auto-configured payload path to " + config.payloadPath);
            }
        }

        // JHipster payloads get no healthcheck port or path from the Spring config, so both stay
        // null unless set elsewhere.
        if (config.healthcheckPort == null && payload.getType() != PayloadType.JHIPSTER) {
            config.healthcheckPort = springProperties.adminPortName;
            if (!configured) {
                logger.debug("Auto-configured healthcheck port to " + config.healthcheckPort);
            }
        }

        if (config.healthcheckPath == null && payload.getType() != PayloadType.JHIPSTER) {
            config.healthcheckPath = springProperties.healthcheckPath;
            if (!configured) {
                logger.debug("Auto-configured healthcheck path to " + config.healthcheckPath);
            }
        }

        // The parent runs last, so it sees the payload and healthcheck values filled in above.
        super.beforeConfigure();
    }

    @Override
    public final String readMainClass() {
        return payload.getStartClass();
    }

    /**
     * Keys read here overwrite earlier values in properties. A missing file, signalled by null,
     * changes nothing, and a read error is only logged so the remaining files still load.
     */
    private void loadProperties(Properties properties, final String path) {
        String fileContents = payload.readClassesFile(path);
        if (fileContents != null) {
            logger.debug("Found " + path + " in jar file");
            try {
                properties.load(new StringReader(fileContents));
            } catch (IOException e) {
                logger.warn("Unable to read " + path + ": " + e.getMessage());
            }
        }
    }

    /**
     * Only YAMLException is caught. A malformed file is logged and skipped, and the later files in
     * beforeConfigure are still loaded.
     */
    private void loadYamlProperties(Properties properties, final String path) {
        String fileContents = payload.readClassesFile(path);
        if (fileContents != null) {
            logger.debug("Found " + path + " in jar file");
            try {
                flattenYaml(properties, fileContents);
            } catch (YAMLException e) {
                logger.warn("Unable to read " + path + ": " + e.getMessage());
            }
        }
    }

    /**
     * Each document is flattened to dotted keys. Only documents whose spring.profiles is absent,
     * "default" or "fentatra" are kept; any other profile, such as "prod", is dropped. Within a
     * group, later documents overwrite earlier ones. Null documents are skipped.
     */
    private static void flattenYaml(Properties properties, String fileContents) {
        Yaml yaml = new Yaml();
        Map<String, String> defaultProperties = new LinkedHashMap<>();
        Map<String, String> fentatraProperties = new LinkedHashMap<>();
        // Documents are parsed one at a time while the loop runs. Because properties is only
        // updated after the loop, a parse error in any document means nothing from that file is
        // added.
        for (Object document : yaml.loadAll(fileContents)) {
            Map<String, Object> map = (Map<String, Object>)document;
            if (map != null) {
                Map<String, String> flat = CollectionUtils.flattenMap(map);

                // For example, a document with spring: profiles: prod matches neither branch and
                // is ignored, while a document without that key goes to the default group.
                String profile = flat.get("spring.profiles");
                if (profile == null || "default".equals(profile)) {
                    defaultProperties.putAll(flat);
                }
                else if ("fentatra".equals(profile)) {
                    fentatraProperties.putAll(flat);
                }
            }
        }

        // Properties of the fentatra profile override the default ones
        properties.putAll(defaultProperties);
        // Putting fentatra second makes the group order, not the document order, decide the
        // result. A default document with server.port 8080 that comes after a fentatra document
        // with 9090 still yields 9090.
        properties.putAll(fentatraProperties);
    }

    @Override
    public final void addPayloadEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        super.addPayloadEnvVars(envVars);

        // The profile name matches the profile files that beforeConfigure loaded for the same
        // payload type.
        String activeProfile = payload.getType() == PayloadType.JHIPSTER ? "prod" : "fentatra";
        putIfAbsent(envVars, EnvVarName.of("SPRING_PROFILES_ACTIVE"), EnvVarValue.asIs(activeProfile));
        putIfAbsent(envVars, EnvVarName.of("MANAGEMENT_HEALTH_DISKSPACE_PATH"), EnvVarValue.asIs("/tmp"));

        // The boolean is turned into the text true or false. This line dereferences
        // springProperties, which beforeConfigure assigns.
        putIfAbsent(envVars, EnvVarName.of("SERVER_SSL_ENABLED"), EnvVarValue.asIs(springProperties.sslEnabled + ""));
        putIfAbsent(envVars, EnvVarName.of("SERVER_SSL_KEY_STORE"), EnvVarValue.asIs(springProperties.keyStorePath));
        putIfAbsent(envVars, EnvVarName.of("SERVER_SSL_KEY_STORE_PASSWORD"), EnvVarValue.asIs(springProperties.keyStorePassword));

        // SERVER_PORT is set only for HTTP or HTTPS payload ports and is resolved at runtime from
        // the matching variable. For example, a port named "https" gives $FENTATRA_PORTS_HTTPS.
        // Locale.ENGLISH keeps the upper-casing independent of the default locale.
        if (PortName.HTTPS.equals(config.payloadPort) || PortName.HTTP.equals(config.payloadPort)) {
            putIfAbsent(envVars, EnvVarName.of("SERVER_PORT"), EnvVarValue.flexi("$FENTATRA_PORTS_" + config.payloadPort.getName().toUpperCase(Locale.ENGLISH)));
        }
    }

    @Override
    public final void addBackgroundCommands(List<String> commands) {
        super.addBackgroundCommands(commands);

        // A null dbType and DbType.NONE both mean no database, so no datasource exports are added.
        if (config.dbType != null && DbType.NONE != config.dbType) {
            // One command holds three newline-separated exports that map the database URL, user
            // and password variables to Spring's datasource variables.
            commands.add("export SPRING_DATASOURCE_URL=$FENTATRA_DATABASE_URL" + "\n"
                       + "export SPRING_DATASOURCE_USERNAME=$FENTATRA_DATABASE_USER" + "\n"
                       + "export SPRING_DATASOURCE_PASSWORD=$FENTATRA_DATABASE_PASSWORD");
        }

        // Disable the disk space health check when FENTATRA_TMP is 0
        commands.add("if [ $FENTATRA_TMP -eq 0 ]; then\n" +
                     "  export MANAGEMENT_HEALTH_DISKSPACE_ENABLED=false\n" +
                     "fi");
    }
}
