/*
 * Resolves generator settings for one image build from a FentatraConfig and an owner. The
 * constructor runs in a fixed order: the live flag picks the platforms, a payload is loaded from
 * an explicit location or found by searching a directory, and image coordinates are derived.
 * Ports, health check, environment and license values are then copied into public fields, with
 * default debug and JMX ports added when those features are on. Getters mix those fields with
 * values read from the config on each call. validateAppType is a separate public check that the
 * constructor does not run, and equality compares configs only.
 */
package com.fentatra.generator.image2;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.newrelic.NewRelicLicenseKey;
import com.fentatra.generator.payload.Payload;
import com.fentatra.generator.payload.PayloadLoader;
import com.fentatra.generator.spec.AuthSettings;
import com.fentatra.generator.spec.GeneratorSettings;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings resolved from a FentatraConfig. Most getters read the config on every call; fields set
 * in the constructor reflect the config at construction time.
 */
public class ConfiguredImage implements GeneratorSettings {
    private static final Logger LOG = LoggerFactory.getLogger(ConfiguredImage.class);

    // Basic
    public final PlatformType[] platforms;
    public final Payload payload;

    // Fuse Config
    public final FentatraConfig config;
    public final boolean live;
    public NewRelicLicenseKey newRelicLicenseKey;

    // Arguments
    public AppType appType;
    public DbType dbType;
    public LogsType logsType;
    public TlsType tlsType;
    public ImageCoordinates coordinates;
    public final Map<PortName, Port> ports = new HashMap<>();
    public PortName payloadPort;
    public Path payloadPath;
    public boolean healthcheckEnabled;
    public PortName healthcheckPort;
    public Path healthcheckPath;
    public final Map<EnvVarName, EnvVarValue> envVars = new TreeMap<>();

    /**
     * The owner is used only when the config names neither an image nor app coordinates; it then
     * becomes the owner of the derived app coordinates.
     */
    public ConfiguredImage(Owner owner, FentatraConfig config) {
        this(owner, config, true);
    }

    private ConfiguredImage(Owner owner, FentatraConfig config, boolean explicitFuse) {
        this.config = config;

        // Detect --live
        this.live = config.live.get();
        // Live builds target VirtualBox and Hyper-V only; any other build adds AWS as a third
        // platform. The live flag is read first because the payload loader also takes it.
        this.platforms = this.live ? new PlatformType[] { PlatformType.VIRTUALBOX, PlatformType.HYPERV } : new PlatformType[] {
                PlatformType.VIRTUALBOX, PlatformType.HYPERV, PlatformType.AWS
        };

        // Detect generation target
        String location = config.payload.location.get();
        // An explicit payload location takes precedence, and the search directory is then never
        // read. Only the search branch checks for a null payload.
        if (location != null) {
            LOG.debug("Using Payload: " + location);
            this.payload = PayloadLoader.loadPayload(location, this.live);
        } else {
            String searchDir = config.payload.searchDir.get();
            this.payload = PayloadLoader.findPayload(new File(searchDir), this.live);
            // When the search finds nothing, the message depends on whether an image was named. A
            // named image points the user at ls. Otherwise the message lists every PayloadType
            // and, for live builds only, adds a hint about directories.
            if (this.payload == null) {
                // Resolve the reason (if possible)
                if (config.image.isSet()) {
                    throw new FentatraException("Unknown image: " + config.image.get() + " => use ls to list available ones");
                } else {
                    throw new FentatraException("No payload specified and no payloads found in the current directory" +
                            "\n=> ensure it contains at least one of these payloads types: " +
                            StringUtils.arrayToDelimitedString(PayloadType.values(), ", ") +
                            "\n=> alternatively specify the payload explicitly" +
                            (this.live ? "\n=> ensure the live payload is a directory or fuse a regular image instead" : ""));
                }
            }
        }

        // Valid payload found => resolve application coordinates
        if (config.image.isSet()) {
            // Configured image coordinates are used as they stand, ignoring app settings and the
            // payload version. Otherwise the version comes from the payload, whether the app
            // coordinates come from config or are built from the owner.
            coordinates = config.image.get();
        } else {
            AppCoordinates app = config.app.get();
            if (app == null) {
                // Fall back to the owner and the app name of the payload
                app = new AppCoordinates(owner, payload.getAppName());
            }
            Version imageVersion = payload.getVersion(false);
            coordinates = new ImageCoordinates(app, imageVersion);
        }

        // Arguments
        this.appType = config.appType.getConfigured();
        this.dbType = config.dbType.getConfigured();
        this.tlsType = config.tlsType.getConfigured();
        this.logsType = config.logs.type.getConfigured();
        // Configured ports are copied before the defaults below, so a user-defined DEBUG or JMX
        // entry is kept and the default is skipped.
        this.ports.putAll(config.ports);
        // isDebugEnabled and getAuthSettings read the config directly rather than fields, so they
        // already work here while later fields are still unset. For example, with debug and JMX
        // enabled and no such ports configured, the map gains DEBUG on TCP 5005 and JMX on TCP
        // 1099, both with the OWN_IP restriction.
        if (isDebugEnabled()) {
            if (!this.ports.containsKey(PortName.DEBUG)) {
                // Open the debugging port unless one is already defined
                this.ports.put(PortName.DEBUG, Port.of(5005, Protocol.TCP, Restriction.OWN_IP));
            }
        }
        if (getAuthSettings().isJmxEnabled()) {
            if (!this.ports.containsKey(PortName.JMX)) {
                // Open the JMX port unless one is already defined
                this.ports.put(PortName.JMX, Port.of(1099, Protocol.TCP, Restriction.OWN_IP));
            }
        }
        // The check runs after the defaults are added, so they take part in it. Only the first
        // entry of the result is reported: its key follows "for", and its value, cast to a
        // collection, is joined with commas.
        Map duplicatePorts = CollectionUtils.findDuplicateValues(this.ports);
        if (!duplicatePorts.isEmpty()) {
            Map.Entry entry = (Map.Entry) duplicatePorts.entrySet().iterator().next();
            throw new FentatraException("Multiple ports defined for " + entry.getKey() + ": " +
                    StringUtils.collectionToDelimitedString((Collection) entry.getValue(), ", "));
        }
        // A bad port name surfaces from get() as a FentatraException. It is rethrown with a prefix
        // so the user knows which setting failed.
        try {
            // An unset payload port leaves the field null. The rethrow keeps the original message
            // text but not the original exception as its cause.
            if (config.payload.port.isSet()) {
                this.payloadPort = config.payload.port.get();
            }
        } catch (FentatraException e) {
            throw new FentatraException("Invalid payload port name: " + e.getMessage());
        }
        this.payloadPath = config.payload.path.getConfigured();
        this.healthcheckEnabled = config.healthcheck.enabled.get();
        try {
            if (config.healthcheck.port.isSet()) {
                this.healthcheckPort = config.healthcheck.port.get();
            }
        } catch (FentatraException e) {
            throw new FentatraException("Invalid healthcheck port name: " + e.getMessage());
        }
        this.healthcheckPath = config.healthcheck.path.getConfigured();
        // Copied into a TreeMap, so the variables are held in key order whatever the order of the
        // config's map.
        this.envVars.putAll(config.envvars);
        this.newRelicLicenseKey = config.newrelicLicensekey.get();
    }

    @Override
    public final ImageCoordinates getImageCoordinates() {
        return coordinates;
    }

    @Override
    public final PlatformType[] getPlatformTypes() {
        return platforms;
    }

    @Override
    public final boolean isLive() {
        return live;
    }

    @Override
    public final Payload getPayload() {
        return payload;
    }

    @Override
    public final Path getPayloadPath() {
        return payloadPath;
    }

    @Override
    public final PortName getPayloadPort() {
        return payloadPort;
    }

    /**
     * Read from config on every call, unlike the fields set in the constructor, so a later config
     * change shows here but not in the ports added at construction.
     */
    @Override
    public final boolean isDebugEnabled() {
        return config.debug.enabled.get();
    }

    @Override
    public final boolean isDebugWait() {
        return config.debug.wait.get();
    }

    @Override
    public final Map<PortName, Port> getPorts() {
        // Returns the field itself, not a copy, so changes made by callers are seen by
        // validateAppType and toString.
        return ports;
    }

    @Override
    public final boolean isHealthcheckEnabled() {
        return healthcheckEnabled;
    }

    @Override
    public final PortName getHealthcheckPort() {
        return healthcheckPort;
    }

    @Override
    public final Path getHealthcheckPath() {
        return healthcheckPath;
    }

    @Override
    public final HealthcheckTimeout getHealthcheckTimeout() {
        return config.healthcheck.timeout.get();
    }

    @Override
    public final Map<ComponentId, Version> getComponentVersions() {
        return config.components;
    }

    @Override
    public final AuthSettings getAuthSettings() {
        // Each call builds a new object whose getters read config.jvm every time. These objects
        // compare equal through AbstractJvmSettings whenever their four values match, including
        // against settings built by MetadataImage.
        return new AbstractJvmSettings() {
            @Override
            public final String getJvmArgs() {
                return config.jvm.args.get();
            }

            @Override
            public final String getMainClass() {
                return config.jvm.mainClass.get();
            }

            @Override
            public final String getMainArgs() {
                return config.jvm.mainArgs.get();
            }

            @Override
            public final boolean isJmxEnabled() {
                return config.jvm.jmx.get();
            }
        };
    }

    @Override
    public final TmpGB getTmpSpace() {
        return config.tmp.get();
    }

    /**
     * Uses the appType, ports and tlsType fields, so it sees any changes made to these public
     * fields after construction. Checks run in order and the first violation throws. For example,
     * a LOAD_BALANCED_HTTPS app with tls.type=none and both a UDP and an HTTPS port fails on the
     * UDP port first.
     */
    public final void validateAppType() {
        // DNS must have ports
        if (appType.isDns() && ports.isEmpty()) {
            throw new FentatraException("No ports defined, however " + appType + " apps require at least 1 port" +
                    "\n=> specify at least one port" +
                    "\n=> alternatively recreate your app as worker or one-off");
        }

        // LoadBalanced apps cannot have UDP ports
        if (appType == AppType.LOAD_BALANCED || appType == AppType.LOAD_BALANCED_HTTPS) {
            // The ports map is a HashMap, so when several ports break a rule, which one is named
            // depends on iteration order.
            for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
                if (entry.getValue().getProtocol() == Protocol.UDP) {
                    throw new FentatraException(appType.getName() + " apps do not support UDP ports, " +
                            "however the " + entry.getKey() + " port has been defined as " + entry.getValue() +
                            "\n=> change the protocol of the port or recreate your app with a different app type");
                }
            }
        }

        // LoadBalancedHttps apps cannot have HTTPS ports when tls.type=none
        if (appType == AppType.LOAD_BALANCED_HTTPS && tlsType == TlsType.NONE) {
            for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
                if (entry.getValue().getProtocol() == Protocol.HTTPS) {
                    throw new FentatraException(appType.getName() + " apps do not support HTTPS ports when using tls.type=none, " +
                            "however the " + entry.getKey() + " port has been defined as " + entry.getValue() +
                            "\n=> change the protocol of the port or recreate your app with a different app type");
                }
            }
        }
    }

    @Override
    public final boolean isStraceEnabled() {
        return config.strace.get();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(payload).append(", debug: ").append(isDebugEnabled()).append(", ports: ")
                .append(StringUtils.mapToDelimitedString(getPorts(), ", "));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfiguredImage)) {
            return false;
        }

        ConfiguredImage that = (ConfiguredImage) o;
        // Only the configs' map forms are compared, so instances built from equal configs are
        // equal even with different owners or changed public fields. hashCode uses the same map,
        // so the two stay consistent.
        return this.config.toMap().equals(that.config.toMap());
    }

    @Override
    public int hashCode() {
        return config.toMap().hashCode();
    }

    @Override
    public final DbType getDbType() {
        return dbType;
    }

    @Override
    public final LogsType getLogsType() {
        return logsType;
    }

    @Override
    public final String getLinuxArgs() {
        return config.linuxArgs.get();
    }

    public final String getCmd() {
        return config.cmd.get();
    }
}
