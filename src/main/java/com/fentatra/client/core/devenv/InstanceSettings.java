/*
 * Collects the settings for one local instance. The config constructor copies each option from a
 * FentatraConfig only when the config marks it set, so unset options keep the defaults from the
 * no-argument constructor or stay null. It also adds default debug and JMX ports when those
 * features are turned on. It rejects port mappings in which two names point at the same port, and
 * only then copies the environment variables. The platform code that builds the instance
 * environment reads the public mutable fields directly.
 */
package com.fentatra.client.core.devenv;

import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.util.CollectionUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.RamMB;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Nullable fields such as debugEnabled mean "not configured": newInstance emits an environment
 * variable only for non-null values, so null and false are different states.
 */
public final class InstanceSettings {

    // healthcheck --------------------------------------------------------------------------------
    
    public Boolean healthcheckEnabled;
    /**
     * These stay null unless the config sets them.
     */
    public PortName healthcheckPort;
    public Path healthcheckPath;
    public HealthcheckTimeout healthcheckTimeout;
    
    // debug, tmp & jvm ---------------------------------------------------------------------------
    
    public Boolean debugEnabled;
    /**
     * debugWait and the JVM strings stay null when unset; newInstance turns each non-null value
     * into its own environment variable.
     */
    public Boolean debugWait;
    public TmpGB tmp;
    public String jvmArgs;
    public String jvmMainClass;
    public String jvmMainArgs;
    public Boolean jmxEnabled;

    // logs ---------------------------------------------------------------------------------------
    
    public boolean bootLogs;
    /**
     * These are primitive booleans, so they always hold a value: boot and auto logs default to
     * true and tail logs to false, and the config can override each one.
     */
    public boolean autoLogs;
    public boolean tailLogs;
    public String logsDir;
    
    // misc ---------------------------------------------------------------------------------------
    
    public CpuCount cpus;
    public RamMB ram;
    /**
     * TreeMaps keyed by PortName, so iteration follows the key ordering; portMappings is only
     * checked here for duplicate targets.
     */
    public final Map<PortName, Port> ports;
    public final Map<PortName, Port> portMappings;
    public EnvName env;
    public final Map<EnvVarName, EnvVarValue> envVars;
    
    
    // ------ Logic
    
    
    InstanceSettings() {
        // logs
        this.bootLogs = true;
        this.autoLogs = true;
        this.tailLogs = false;
        
        // misc
        this.ports = new TreeMap<>();
        this.portMappings = new TreeMap<>();
        // Stays DEV unless the config sets env.
        this.env = EnvName.DEV;
        this.envVars = new TreeMap<>();
    }

    public InstanceSettings(FentatraConfig config) {
        // Chaining to the no-argument constructor creates the maps and defaults before any config
        // value is applied.
        this();

        // healthcheck
        if (config.healthcheck.enabled.isSet()) {
            this.healthcheckEnabled = config.healthcheck.enabled.get();
        }
        if (config.healthcheck.port.isSet()) {
            this.healthcheckPort = config.healthcheck.port.get();
        }
        if (config.healthcheck.path.isSet()) {
            this.healthcheckPath = config.healthcheck.path.get();
        }
        if (config.healthcheck.timeout.isSet()) {
            this.healthcheckTimeout = config.healthcheck.timeout.get();
        }

        // jvm
        if (config.jvm.args.isSet()) {
            this.jvmArgs = config.jvm.args.get();
        }
        if (config.jvm.mainClass.isSet()) {
            this.jvmMainClass = config.jvm.mainClass.get();
        }
        if (config.jvm.mainArgs.isSet()) {
            this.jvmMainArgs = config.jvm.mainArgs.get();
        }
        if (config.jvm.jmx.isSet()) {
            this.jmxEnabled = config.jvm.jmx.get();
        }
        if (config.debug.enabled.isSet()) {
            this.debugEnabled = config.debug.enabled.get();
        }
        if (config.debug.wait.isSet()) {
            this.debugWait = config.debug.wait.get();
        }

        // logs
        if (config.logs.boot.isSet()) {
            this.bootLogs = config.logs.boot.get();
        }
        if (config.logs.auto.isSet()) {
            this.autoLogs = config.logs.auto.get();
        }
        if (config.logs.tail.isSet()) {
            this.tailLogs = config.logs.tail.get();
        }
        if (config.logs.dir.isSet()) {
            this.logsDir = config.logs.dir.get();
        }
        
        // misc
        this.cpus = config.cpus.get();
        this.ram = config.ram.get();
        this.tmp = config.tmp.get();
        if (config.env.isSet()) {
            this.env = config.env.get();
        }

        // ports
        this.ports.putAll(config.ports);
        // Adds port 5005 only when debug is explicitly true and the config has not already named a
        // DEBUG port, so a user-chosen port wins; Boolean.TRUE.equals treats null as off.
        if (Boolean.TRUE.equals(this.debugEnabled) && !this.ports.containsKey(PortName.DEBUG)) {
            this.ports.put(PortName.DEBUG, Port.of(5005, Protocol.TCP, Restriction.OWN_IP));
        }
        // The same rule for JMX with port 1099, checked after the config ports have been copied.
        if (Boolean.TRUE.equals(this.jmxEnabled) && !this.ports.containsKey(PortName.JMX)) {
            this.ports.put(PortName.JMX, Port.of(1099, Protocol.TCP, Restriction.OWN_IP));
        }
        this.portMappings.putAll(config.portsmap);
        Map<Port, ? extends Collection<PortName>> duplicates;
        // If two port names map to the same Port, construction fails and reports the first
        // duplicate found, e.g. two names both mapped to one TCP port yield "Multiple ports mapped
        // to <port>: <name>, <name>". Environment variables are copied only when this check
        // passes.
        if ((duplicates = CollectionUtils.findDuplicateValues(this.portMappings)).isEmpty()) {
            this.envVars.putAll(config.envvars);
        } else {
            Map.Entry<Port, ? extends Collection<PortName>> duplicate = duplicates.entrySet().iterator().next();
            throw new FentatraException("Multiple ports mapped to " + duplicate.getKey() + ": " +
                StringUtils.collectionToDelimitedString(duplicate.getValue(), ", "));
        }
    }

}
