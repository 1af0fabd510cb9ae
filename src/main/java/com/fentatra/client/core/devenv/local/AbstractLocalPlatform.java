/*
 * Base for platforms that run instances on the local machine. newInstance turns an image plus
 * InstanceSettings into a resolved environment-variable map and port map, then passes them to the
 * subclass's buildInstance. Along the way, subclasses supply the instance ID and the runtime disk
 * image. This class layers generated variables over the user's, fills AWS credentials from the
 * local AWS files, adds database and dev-agent addresses, and picks a logs sink. Instance
 * directories sit under platformDir, named by instance ID, which ties together instanceDir,
 * deleteInstance and environmentIsoFile.
 */
package com.fentatra.client.core.devenv.local;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.internal.logs.LocalCloudwatchLogs;
import com.fentatra.client.core.devagent.DevAgentLauncher;
import com.fentatra.client.core.devenv.InstanceHost;
import com.fentatra.client.core.devenv.InstanceSettings;
import com.fentatra.client.core.devenv.Platform;
import com.fentatra.client.core.devenv.RunningInstance;
import com.fentatra.client.core.devenv.PayloadInstance;
import com.fentatra.client.core.disk.DiskImage;
import com.fentatra.client.core.devenv.ImageConfig;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.vault.ImageVault;
import com.fentatra.generator.image2.Image;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.stephenc.javaisotools.iso9660.ConfigException;
import com.github.stephenc.javaisotools.iso9660.ISO9660File;
import com.github.stephenc.javaisotools.iso9660.ISO9660RootDirectory;
import com.github.stephenc.javaisotools.iso9660.impl.CreateISO;
import com.github.stephenc.javaisotools.iso9660.impl.ISO9660Config;
import com.github.stephenc.javaisotools.iso9660.impl.ISOImageFileHandler;
import com.github.stephenc.javaisotools.sabre.HandlerException;
import com.github.stephenc.javaisotools.sabre.impl.ByteArrayDataReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.DatatypeConverter;

import org.ini4j.Ini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLocalPlatform<I extends PayloadInstance> extends Platform<I> {

    private static final Logger log = LoggerFactory.getLogger(AbstractLocalPlatform.class);
    /**
     * newInstance checks the resolved map for these names to decide whether the local AWS files
     * need to be read.
     */
    private static final EnvVarName awsAccessKeyIdName = EnvVarName.of("AWS_ACCESS_KEY_ID");
    private static final EnvVarName awsSecretAccessKeyName = EnvVarName.of("AWS_SECRET_ACCESS_KEY");
    protected final LogsLayout logsLayout;


    // ------------------------------------------------------------------------------------------------------------------
    // Logic
    // ------------------------------------------------------------------------------------------------------------------


    protected AbstractLocalPlatform(PlatformType platformType, File platformDir, ImageVault vault,
                                    DevAgentLauncher devAgentLauncher, LogsLayout logsLayout,
                                    boolean virtualized) {
        super(platformType, platformDir, vault, devAgentLauncher, virtualized);
        this.logsLayout = logsLayout;
    }


    /**
     * Scans getInstances linearly and keeps instances whose image coordinates equal the argument;
     * returns an empty list when none match.
     */
    public final List<RunningInstance> findInstances(ImageCoordinates imageCoordinates) {
        List<RunningInstance> instances = new ArrayList<>();
        for (RunningInstance instance : getInstances()) {
            if (instance.getImage().getImageCoordinates().equals(imageCoordinates)) {
                instances.add(instance);
            }
        }
        return instances;
    }


    /**
     * Same scan, but compares only the app part of the coordinates, so instances of any image of
     * that app match.
     */
    public final List<RunningInstance> findInstances(AppCoordinates appCoordinates) {
        List<RunningInstance> instances = new ArrayList<>();
        for (RunningInstance instance : getInstances()) {
            if (instance.getImage().getImageCoordinates().getAppCoordinates().equals(appCoordinates)) {
                instances.add(instance);
            }
        }
        return instances;
    }


    /**
     * Derives the directory the same way instanceDir does; a missing directory makes this a no-op.
     */
    public final void deleteInstance(String instanceId) {
        File instanceDir = new File(platformDir, instanceId);
        if (instanceDir.exists()) {
            ShellUtils.deleteDir(instanceDir);
        }
    }


    @Override
    protected final I newInstance(Image image, InstanceSettings instanceSettings, InstanceHost dbHost, Port devAgentPort,
            LogsFilters defaultLogFilters) {
        // The ID comes first because it names the instance directory and is exposed to the payload
        // and to the log filters.
        InstanceId instanceId = newInstanceId();

        // Prepare instance dir
        File instanceDir = instanceDir(instanceId);
        ShellUtils.mkdir(instanceDir);
        
        // Initialize environment
        Map<EnvVarName, EnvVarValue> resolvedEnvVars = new TreeMap<>(Collections.unmodifiableMap(instanceSettings.envVars));
        resolvedEnvVars.put(EnvVarName.FENTATRA_ENV,
            EnvVarValue.asIs("dev"));
        resolvedEnvVars.put(EnvVarName.FENTATRA_INSTANCE_ID, 
            EnvVarValue.asIs(instanceId.getId()));
        resolvedEnvVars.put(EnvVarName.FENTATRA_HOST_IP, 
            EnvVarValue.asIs(ServerUtils.getHostIpAddress().toString()));
        resolvedEnvVars.put(EnvVarName.FENTATRA_INSTANCE_IP, 
            EnvVarValue.asIs(ServerUtils.getHostIpAddress().toString()));

        // Prepare runtime
        DiskImage diskImage = createRuntime(image, instanceDir);
        diskImage.create();

        // Add automatic ports to environment
        Map<PortName, Port> ports = new TreeMap<>(image.getPorts());
        ports.putAll(Collections.unmodifiableMap(instanceSettings.ports));
        for (Map.Entry<PortName, Port> port : ports.entrySet()) {
            resolvedEnvVars.put(
                EnvVarName.of(port.getKey()),
                EnvVarValue.asIs(Integer.toString(port.getValue().getNumber())));
        }

        // Fallback for settings whose ports lack DEBUG even though debugging is on, such as
        // settings built with the no-argument constructor; when the config constructor has already
        // added the port, the loop above has set the variable.
        if (!ports.containsKey(PortName.DEBUG) && Boolean.TRUE.equals(instanceSettings.debugEnabled)) {
            Port debug = Port.of(5005, Protocol.TCP, Restriction.OWN_IP);
            ports.put(PortName.DEBUG, debug);
            resolvedEnvVars.put(
                EnvVarName.of(PortName.DEBUG),
                EnvVarValue.asIs(Integer.toString(debug.getNumber())));
        }
        if (!ports.containsKey(PortName.JMX) && Boolean.TRUE.equals(instanceSettings.jmxEnabled)) {
            Port jmx = Port.of(1099, Protocol.TCP, Restriction.OWN_IP);
            ports.put(PortName.JMX, jmx);
            resolvedEnvVars.put(
                EnvVarName.of(PortName.JMX),
                EnvVarValue.asIs(Integer.toString(jmx.getNumber())));
        }
        // Debug flags are passed only when explicitly set, so an unset value leaves the variable
        // out rather than writing "false".
        if (instanceSettings.debugEnabled != null) {
            resolvedEnvVars.put(
                EnvVarName.FENTATRA_DEBUG,
                EnvVarValue.asIs(instanceSettings.debugEnabled.toString()));
        }
        if (instanceSettings.debugWait != null) {
            resolvedEnvVars.put(
                EnvVarName.FENTATRA_DEBUG_WAIT,
                EnvVarValue.asIs(instanceSettings.debugWait.toString()));
        }

        // Tmp size and JVM settings
        if (instanceSettings.tmp != null) {
            resolvedEnvVars.put(
                EnvVarName.FENTATRA_TMP,
                EnvVarValue.asIs(instanceSettings.tmp.toString()));
        }
        // JVM strings are wrapped with flexi, unlike the asIs values used for flags and numbers.
        if (instanceSettings.jvmArgs != null) {
            resolvedEnvVars.put(
                EnvVarName.FENTATRA_JVM_ARGS,
                EnvVarValue.flexi(instanceSettings.jvmArgs));
        }
        if (instanceSettings.jvmMainClass != null) {
            resolvedEnvVars.put(
                EnvVarName.FENTATRA_JVM_MAIN_CLASS,
                EnvVarValue.flexi(instanceSettings.jvmMainClass));
        }
        if (instanceSettings.jvmMainArgs != null) {
            resolvedEnvVars.put(
                EnvVarName.FENTATRA_JVM_MAIN_ARGS,
                EnvVarValue.flexi(instanceSettings.jvmMainArgs));
        }
        if (instanceSettings.jmxEnabled != null) {
            resolvedEnvVars.put(
                EnvVarName.FENTATRA_JVM_JMX,
                EnvVarValue.asIs(instanceSettings.jmxEnabled.toString()));
        }

        // AWS credentials (if any in default locations and not set by the user already)
        if (!resolvedEnvVars.containsKey(awsAccessKeyIdName) || !resolvedEnvVars.containsKey(awsSecretAccessKeyName)) {
            Ini credentials = null;
            // The credentials path comes from AWS_CREDENTIAL_PROFILES_FILE when that is set,
            // otherwise ~/.aws/credentials; the config path is always ~/.aws/config.
            String path = System.getenv("AWS_CREDENTIAL_PROFILES_FILE");
            if (path == null) {
                path = System.getProperty("user.home") + "/.aws/credentials";
            }
            File credentialsFile = new File(path);
            // A missing or unreadable file, or a parse failure, leaves the Ini null and is only
            // logged, so launching continues without credentials.
            if (credentialsFile.canRead() && credentialsFile.isFile()) {
                try {
                    credentials = new Ini(credentialsFile);
                } catch (Exception e) {
                    log.warn("Unable to load default AWS credentials from " + path + ": " + e.getMessage());
                }
            } else {
                log.debug("Unable to read AWS credential file: " + path);
            }
            Ini awsConfig = null;
            path = System.getProperty("user.home") + "/.aws/config";
            File configFile = new File(path);
            if (configFile.canRead() && configFile.isFile()) {
                try {
                    awsConfig = new Ini(configFile);
                } catch (Exception e) {
                    log.warn("Unable to load default AWS config from " + path + ": " + e.getMessage());
                }
            } else {
                log.debug("Unable to read AWS config file: " + path);
            }
            if (!resolvedEnvVars.containsKey(awsAccessKeyIdName)) {
                // Lookup order for each key: the fentatra profile in credentials, then default in
                // credentials, then the default section of the config file. The first non-null
                // result wins, and a key found nowhere stays unset.
                String id = readCredential(credentials, "fentatra", "aws_access_key_id");
                if (id == null) {
                    id = readCredential(credentials, "default", "aws_access_key_id");
                }
                if (id == null) {
                    id = readCredential(awsConfig, "default", "aws_access_key_id");
                }
                if (id != null) {
                    resolvedEnvVars.put(awsAccessKeyIdName, EnvVarValue.asIs(id));
                }
            }
            if (!resolvedEnvVars.containsKey(awsSecretAccessKeyName)) {
                String key = readCredential(credentials, "fentatra", "aws_secret_access_key");
                if (key == null) {
                    key = readCredential(credentials, "default", "aws_secret_access_key");
                }
                if (key == null) {
                    key = readCredential(awsConfig, "default", "aws_secret_access_key");
                }
                if (key != null) {
                    resolvedEnvVars.put(awsSecretAccessKeyName, EnvVarValue.asIs(key));
                }
            }
        }

        // PostgreSQL configuration
        if (DbType.POSTGRESQL == image.getDbType()) {
            if (PayloadType.NODEJS == image.getPayload().getType()) {
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_HOST, 
                    EnvVarValue.asIs(String.valueOf(dbHost.getIpAddress())));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_PORT,
                    EnvVarValue.asIs(String.valueOf(dbHost.getDbBackupPort(DbType.POSTGRESQL))));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_NAME, EnvVarValue.asIs("fentatra-dev-db"));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            } else {
                // The PostgreSQL URL adds ssl=true with the driver's NonValidatingFactory; the
                // MySQL URL below carries no extra parameters.
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_URL,
                    EnvVarValue.asIs("jdbc:postgresql://"+dbHost.getIpAddress()+":"+dbHost.getDbBackupPort(DbType.POSTGRESQL)+"/fentatra-dev-db?ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory"));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            }
        }

        // MySQL configuration
        else if (DbType.MYSQL == image.getDbType()) {
            if (PayloadType.NODEJS == image.getPayload().getType()) {
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_HOST, 
                    EnvVarValue.asIs(String.valueOf(dbHost.getIpAddress())));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_PORT,
                    EnvVarValue.asIs(String.valueOf(dbHost.getDbBackupPort(DbType.MYSQL))));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_NAME, EnvVarValue.asIs("fentatra-dev-db"));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            } else {
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_URL, 
                    EnvVarValue.asIs("jdbc:mysql://"+dbHost.getIpAddress()+":"+dbHost.getDbBackupPort(DbType.MYSQL)+"/fentatra-dev-db"));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_USER, EnvVarValue.asIs("fentatra-dev-db"));
                resolvedEnvVars.put(EnvVarName.FENTATRA_DATABASE_PASSWORD, EnvVarValue.asIs("fentatra-dev-db"));
            }
        }

        String agentAddress = "http://" + ServerUtils.getHostIpAddress().toString() + ":" +
            (devAgentPort == null ? 8000 : devAgentPort.getNumber());
        if (this.isDevAgentEnabled()) {
            resolvedEnvVars.put(EnvVarName.FENTATRA_DEVAGENT, EnvVarValue.asIs(agentAddress));
        }
        // For CloudWatch Logs images, the payload gets the agent URL plus "/cloudwatchlogs", and
        // the caller's defaultLogFilters object is changed in place to scope logs to this app,
        // image and instance.
        if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
            resolvedEnvVars.put(EnvVarName.FENTATRA_CLOUDWATCHLOGS_ENDPOINT,
                EnvVarValue.asIs(agentAddress + "/cloudwatchlogs"));
            defaultLogFilters.getFilters().put(LogsFieldName.APP, image.getImageCoordinates().getAppCoordinates());
            defaultLogFilters.getFilters().put(LogsFieldName.IMAGE, image.getImageCoordinates());
            defaultLogFilters.getFilters().put(LogsFieldName.INSTANCE, instanceId);
        }


        // Create logs sink
        Logs logs = createLogs(image, defaultLogFilters);

        // Create instance
        return buildInstance(instanceId, instanceDir, image, diskImage, instanceSettings, ports,
            resolvedEnvVars, logs, new Date());
    }
    

    /**
     * Subclass hook that receives everything newInstance resolved; ports already includes any
     * automatic debug and JMX entries, and startDate is the moment of creation.
     */
    protected abstract I buildInstance(InstanceId instanceId, File instanceDir, Image image, DiskImage diskImage,
        InstanceSettings settings, Map<PortName, Port> ports, Map<EnvVarName, EnvVarValue> resolvedEnvVars,
        Logs logs, Date startDate);

    /**
     * Called once per newInstance; the returned ID names the instance directory and appears in the
     * environment.
     */
    protected abstract InstanceId newInstanceId();
    /**
     * Receives the instance directory newInstance has already created; newInstance calls create on
     * the result right away.
     */
    protected abstract DiskImage createRuntime(Image image, File instanceDir);

    /**
     * CloudWatch Logs images get a LocalCloudwatchLogs bound to the vault owner, the dev agent,
     * the DEV env, the given filters and this platform's layout; every other log type gets the
     * shared NoopLogs instance.
     */
    protected final Logs createLogs(Image image, LogsFilters defaultLogFilters) {
        Logs logs;
        if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
            logs = new LocalCloudwatchLogs(vault.owner, devAgent, EnvName.DEV, defaultLogFilters, logsLayout);
        } else {
            logs = NoopLogs.INSTANCE;
        }
        return logs;
    }

    /**
     * Serializes to JSON with nulls omitted, then Base64-encodes the UTF-8 bytes so the tags fit
     * in a single string; a serialization failure is raised as a bug exception.
     */
    protected static String encodeTags(ImageConfig tags) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            String json = objectMapper.writeValueAsString(tags);
            return DatatypeConverter.printBase64Binary(json.getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new FentatraBugException("Unable to encode tags: " + tags, e);
        }
    }

    /**
     * Reverses encodeTags and ignores JSON properties that ImageConfig does not know; bad Base64
     * or JSON is logged at debug level and yields null, so callers get null rather than an
     * exception.
     */
    protected static ImageConfig decodeTags(String encodedJson) {
        try {
            String json = new String(DatatypeConverter.parseBase64Binary(encodedJson), StandardCharsets.UTF_8);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return objectMapper.readValue(json, ImageConfig.class);
        } catch (Exception e) {
            log.debug("Unable to decode metadata: " + encodedJson, e);
            return null;
        }
    }

    public abstract boolean isDevAgentEnabled();
    public abstract void initialize();
    protected abstract boolean isKnownInstance(String instanceId);
    protected abstract File tmpDiskFile(File instanceDir);
    public abstract boolean isReady();
    
    /**
     * Same layout as deleteInstance: platformDir/<instance id>.
     */
    protected final File instanceDir(InstanceId instanceId) {
        return new File(platformDir, instanceId.getId());
    }
    

    /**
     * Writes a one-file ISO image holding the environment script as initenv.sh, stamped with the
     * current time, to environmentIsoFile(instanceDir); library errors become
     * FentatraBugException.
     */
    protected final File createIso(File instanceDir, EnvironmentScript environmentScript) {
        try {
            ISO9660File environmentFile = new ISO9660File(new ByteArrayDataReference(environmentScript.getScriptAsBytes()),
                "initenv.sh", new Date().getTime());
            ISO9660RootDirectory directory = new ISO9660RootDirectory();
            directory.addFile(environmentFile);

            ISO9660Config config = new ISO9660Config();
            config.setVolumeID("fentatra Instance Environment");
            File isoFile = environmentIsoFile(instanceDir);
            CreateISO iso = new CreateISO(new ISOImageFileHandler(isoFile), directory);
            iso.process(config, null, null, null);
            return isoFile;
        } catch (HandlerException | ConfigException | FileNotFoundException e) {
            throw new FentatraBugException("Unable to create Environment ISO", e);
        }
    }

    /**
     * A fixed name inside the instance directory, so every caller derives the same location from
     * the directory alone.
     */
    public static File environmentIsoFile(File instanceDir) {
        return new File(instanceDir.getAbsolutePath(), "environment.iso");
    }

    /**
     * Terminates each instance in list order; an exception from one terminate call stops the loop
     * for the rest.
     */
    @Override
    protected final void killInstances(List<RunningInstance> instances) {
        for (RunningInstance instance : instances) {
            instance.terminate();
        }
    }

    /**
     * A null Ini, meaning the file failed to load or was unreadable, yields null, so callers can
     * chain sources without checking each file first.
     */
    private static String readCredential(Ini credentialProfiles, String sectionName, String parameterName) {
        if (credentialProfiles == null) {
            return null;
        }
        return credentialProfiles.get(sectionName, parameterName);
    }

}
