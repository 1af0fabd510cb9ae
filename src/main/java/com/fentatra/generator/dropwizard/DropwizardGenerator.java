/*
 * Sets up the image for a Dropwizard payload on top of JavaAppGenerator. beforeConfigure takes the
 * payload's own fentatra.yml or a bundled default (the TLS variant when tlsType is ACM) and parses
 * it with DropwizardConfig. It fills in ports, payload path and healthcheck path only where the
 * configuration leaves them unset, then hands over to the superclass. addPayloadFiles and
 * addPayloadEnvVars read usingDefaultConfig, which only beforeConfigure can set, so both depend on
 * it having run first.
 */
package com.fentatra.generator.dropwizard;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.jar.app.JavaAppGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.yaml.snakeyaml.error.YAMLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropwizardGenerator extends JavaAppGenerator<DropwizardPayload> {

    private static final Logger LOG = LoggerFactory.getLogger(DropwizardGenerator.class);

    /**
     * Loaded once when the class is initialized and shared by every instance.
     */
    private static final byte[] DEFAULT_CONFIG = IOUtils.copyToByteArray("generator/dropwizard/fentatra.yml");
    private static final byte[] TLS_CONFIG = IOUtils.copyToByteArray("generator/dropwizard/fentatra-tls.yml");

    /**
     * Set only by useDefaultConfig and never cleared.
     */
    private boolean usingDefaultConfig;
    private byte[] fentatraYml;

    public DropwizardGenerator(Fusable target, ComponentInventory inventory, ConfiguredImage configuration, Collection<ComponentArchive> archives) {
        super(target, inventory, configuration, archives);
    }

    @Override
    public final void addPayloadFiles() throws IOException {
        super.addPayloadFiles();
        // The bundled default is not part of the payload, so it is added separately under
        // app-config/. This path must match the one set in addPayloadEnvVars.
        if (usingDefaultConfig) {
            archive.addFile("app-config/fentatra.yml", false, fentatraYml);
        }
    }

    @Override
    public final void beforeConfigure() {
        // The !configured checks in this method only control logging; the default-config, port and
        // path steps run either way.
        fentatraYml = payload.getFentatraYml();

        if (fentatraYml != null) {
            if (!configured) {
                LOG.debug("Found fentatra.yml in jar file");
            }
        } else {
            if (!configured) {
                LOG.debug("Unable to find fentatra.yml in jar file => using default configuration file");
            }
            useDefaultConfig();
        }

        DropwizardConfig dropwizard;
        // A YAMLException from the payload's file switches to the bundled default and parses
        // again; the FentatraException that DropwizardConfig throws for an empty document is not
        // caught here.
        try {
            dropwizard = new DropwizardConfig(new String(fentatraYml, StandardCharsets.UTF_8));
        } catch (YAMLException ex) {
            if (!configured) {
                LOG.warn("Invalid Dropwizard config file fentatra.yml (" + ex.getMessage() + ") => falling back to default configuration file");
            }
            useDefaultConfig();
            dropwizard = new DropwizardConfig(new String(fentatraYml, StandardCharsets.UTF_8));
        }

        for (Map.Entry<PortName, Port> portEntry : dropwizard.ports.entrySet()) {
            // Ports already in the configuration win: if it already has an HTTP entry, the HTTP
            // entry from the YAML is ignored.
            if (!config.getPorts().containsKey(portEntry.getKey())) {
                config.getPorts().put(portEntry.getKey(), portEntry.getValue());
                if (!configured) {
                    LOG.debug("Auto-configured " + portEntry.getKey().getName() + " port to " + portEntry.getValue());
                }
            }
        }

        // An explicitly set payload path is kept; the YAML only supplies one when it is null.
        if (config.payloadPath == null) {
            config.payloadPath = dropwizard.applicationPath;
            if (!configured) {
                LOG.debug("Auto-configured payload path to " + config.payloadPath);
            }
        }

        if (config.healthcheckPath == null) {
            config.healthcheckPath = dropwizard.healthcheckPath;
            if (!configured) {
                LOG.debug("Auto-configured healthcheck path to " + config.healthcheckPath);
            }
        }

        // Runs last so the superclass step sees the ports and paths filled in above.
        super.beforeConfigure();
    }

    private void useDefaultConfig() {
        // An ACM TLS setup gets the TLS variant of the bundled file; any other tlsType, including
        // null, gets the plain one.
        fentatraYml = config.tlsType == TlsType.ACM ? TLS_CONFIG : DEFAULT_CONFIG;
        usingDefaultConfig = true;
    }

    @Override
    public final String getMainCommand() {
        // Without a database this stays empty, and the result is the superclass command preceded
        // by a single space.
        String mainCommand = "";
        // Database settings are passed as dw.* system properties, which override the config file's
        // database section. Their values come from the FENTATRA_DATABASE_* environment variables.
        if (config.dbType != null && DbType.NONE != config.dbType) {
            // Each property is wrapped in double quotes so it stays one argument, while a shell
            // running the command can still expand the $ variables.
            mainCommand += "\"-Ddw.database.driverClass=" + config.dbType.getJdbcDriverClass() + "\" " +
                    "\"-Ddw.database.url=$FENTATRA_DATABASE_URL\" " +
                    "\"-Ddw.database.user=$FENTATRA_DATABASE_USER\" " +
                    "\"-Ddw.database.password=$FENTATRA_DATABASE_PASSWORD\" ";
        }
        return mainCommand + " " + super.getMainCommand();
    }

    @Override
    public final void addPayloadEnvVars(Map<EnvVarName, EnvVarValue> envVars) {
        super.addPayloadEnvVars(envVars);

        // A bundled default is referenced at /app-config/fentatra.yml, while a payload's own file
        // is referenced by its bare name. An existing value is kept.
        putIfAbsent(envVars, EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.asIs("server " + (usingDefaultConfig ? "/app-config/" : "") + "fentatra.yml"));
    }
}
