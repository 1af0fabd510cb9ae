/*
 * Shared initrd building for JVM payloads. The constructor resolves the native image and font
 * libraries, plus SpringLoaded in live mode. beforeConfigure chooses between bundled OpenJDK and
 * the payload's own JRE, picks up payload cacerts and settles the New Relic key. addPlatformFiles
 * and addCaCerts then read what beforeConfigure stored, so it must run first. buildLaunchScript
 * assembles one java command line from the agents, fixed JVM flags and the subclass's main
 * command. Subclasses supply installJvm, getMainCommand and addPayloadEnvVars.
 */
package com.fentatra.generator.payload.jvm;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.image.archive.InitrdBuilder;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for JVM initrd builders.
 * This handles things that are common across JVM apps.
 *
 * <ul>
 *     <li>OpenJDK</li>
 *     <li>JVM arguments</li>
 *     <li>New Relic</li>
 *     <li>Live coding support (SpringLoaded)</li>
 * </ul>
 */
public abstract class JvmLauncher<P extends JvmPayload> extends InitrdBuilder<P> {
    /** Logger instance */
    private static final Logger log = LoggerFactory.getLogger(JvmLauncher.class);

    private final ComponentArchive libpngComponent;
    private final ComponentArchive zlibComponent;
    private final ComponentArchive freetypeComponent;
    private final ComponentArchive veraComponent;
    /**
     * Stays null unless config.live is set, and every use is guarded by that same flag.
     */
    private ComponentArchive springloadedComponent;
    /**
     * Resolved only when a New Relic key exists, and used under that same check.
     */
    private ComponentArchive newRelicComponent;
    /**
     * Resolved only when the payload has no custom JRE, so it is read only in the bundled-JRE
     * branch.
     */
    private ComponentArchive openJdkComponent;

    /**
     * Null when the payload has none; then nothing is written to cacerts/cacerts by this class.
     */
    private byte[] cacerts;
    /**
     * Set in beforeConfigure; true hands JVM installation to installJvm instead of unpacking
     * OpenJDK.
     */
    private boolean hasCustomJre;

    /**
     * Create the launcher for JVM applications.
     *
     * @param target       the {@link com.fentatra.generator.image.target.Fusable} environment where we execute against
     * @param userInventory  the {@link ComponentInventory} for the user
     * @param config       the {@link ConfiguredImage} for the user
     * @param deps         additional dependencies
     */
    public JvmLauncher(final Fusable target,
                       final ComponentInventory userInventory,
                       final ConfiguredImage config,
                       final Collection<ComponentArchive> deps) {

        super(target, userInventory, config, deps);

        // These four are always needed, so they are resolved once here and added to the inherited
        // components.
        libpngComponent = resolveComponent(ComponentId.LIBPNG);
        zlibComponent = resolveComponent(ComponentId.ZLIB);
        freetypeComponent = resolveComponent(ComponentId.FREETYPE);
        veraComponent = resolveComponent(ComponentId.TTF_BITSTREAM_VERA);

        components.addAll(Arrays.asList(
                libpngComponent,
                zlibComponent,
                freetypeComponent,
                veraComponent));

        // SpringLoaded must be resolved here, because addPlatformFiles and buildLaunchScript use
        // it whenever config.live is true.
        if (config.live) {
            springloadedComponent = resolveComponent(ComponentId.SPRINGLOADED);
            components.add(springloadedComponent);
        }
    }

    @Override
    public void beforeConfigure() {
        // Decided per payload: the OpenJDK component is only added when no custom JRE came with
        // it.
        hasCustomJre = payload.hasCustomJre();
        if (!hasCustomJre) {
            openJdkComponent = resolveComponent(ComponentId.OPENJDK);
            components.add(openJdkComponent);
        } else if (!configured) {
            log.debug("Overriding OpenJDK JRE with custom JRE included in payload ...");
        }

        cacerts = payload.getCacerts();
        if (cacerts != null && !configured) {
            log.debug("Overriding default cacerts with cacerts included in payload ...");
        }

        // if no New Relic key is configured, try reading it from newrelic.yml in the payload
        final NewRelicConfig newRelicConfig = payload.getNewRelicConfig();
        if (config.newRelicLicenseKey == null && newRelicConfig != null) {
            config.newRelicLicenseKey = newRelicConfig.parseLicenseKey();
        }

        // Resolving here is what makes newRelicComponent non-null for addPlatformFiles and for the
        // launch flags, which test the same key.
        if (config.newRelicLicenseKey != null) {
            if (!configured) {
                log.debug("Detected New Relic config");
            }

            newRelicComponent = resolveComponent(ComponentId.NEWRELIC_JAVA);
            components.add(newRelicComponent);
        }
    }


    /**
     * The native libraries are unpacked at the archive root first, then the JVM, then
     * certificates, New Relic and the javaagents directory.
     */
    @Override
    public final void addPlatformFiles() throws IOException {
        // libpng
        archive.addGzippedTar(IOUtils.copyToByteArray(libpngComponent.file), "");
        // zlib
        archive.addGzippedTar(IOUtils.copyToByteArray(zlibComponent.file), "");
        // freetype
        archive.addGzippedTar(IOUtils.copyToByteArray(freetypeComponent.file), "");

        // JVM
        if (hasCustomJre) {
            // With a custom JRE, the subclass installs it, and the policy jars, JMX password file,
            // font links and Vera fonts below are all skipped.
            installJvm();
        } else {
            // JRE
            archive.addDirectoryEntry("jre");

            // The jre/lib/security directories are created before any policy jar is written into
            // them.
            archive.addDirectoryEntry("jre/lib");
            archive.addDirectoryEntry("jre/lib/security");

            // Jurisdiction Policy Files
            final byte[] localPolicy = payload.getLocalPolicy();
            // Each policy jar is optional, and a null one adds nothing.
            if (localPolicy != null)  {
                log.debug("Overriding JRE local_policy.jar with version included in payload ...");
                archive.addFile("jre/lib/security/local_policy.jar", false, localPolicy);
            }

            final byte[] usExportPolicy = payload.getUsExportPolicy();
            if (usExportPolicy != null) {
                log.debug("Overriding JRE US_export_policy.jar with version included in payload ...");
                archive.addFile("jre/lib/security/US_export_policy.jar", false, usExportPolicy);
            }

            // JRE
            archive.addGzippedTar(IOUtils.copyToByteArray(openJdkComponent.file), "jre/");
            archive.addTextFile("jre/lib/management/jmxremote.password", false, "fentatra  fentatra");
            // freetype
            archive.addSymlink("jre/lib/amd64/libfreetype.so.6", "/usr/lib/x86_64-linux-gnu/libfreetype.so.6");

            // vera
            archive.addDirectoryEntry("ttf-bitstream-vera");
            // The Vera fonts are unpacked under ttf-bitstream-vera/; the links that follow point
            // the JRE's font names at them through absolute paths.
            archive.addGzippedTar(IOUtils.copyToByteArray(veraComponent.file), "ttf-bitstream-vera/");

            archive.addDirectoryEntry("jre/lib/fonts");
            archive.addSymlink("jre/lib/fonts/LucidaSansRegular.ttf", "/ttf-bitstream-vera/Vera.ttf");
            archive.addSymlink("jre/lib/fonts/fallback", "/ttf-bitstream-vera");
            archive.addSymlink("jre/lib/fontconfig.properties", "/ttf-bitstream-vera/fontconfig.properties");

        }

        // CA certs
        addCaCerts();

        // New Relic
        if (config.newRelicLicenseKey != null) {
            // get New Relic license
            final String newRelicLicenseYaml = payload.getNewRelicConfig() == null
                    ? "common:\n  license_key: '" + config.newRelicLicenseKey + "'"
                    : payload.getNewRelicConfig().licenseYaml;

            // This is the payload's own newrelic.yml verbatim when it has one; otherwise it is a
            // minimal YAML string built from the key, in the form "common:\n  license_key:
            // '<key>'".
            archive.addTextFile("newrelic/newrelic.yml", false, newRelicLicenseYaml);
            // zip
            archive.addZip(IOUtils.copyToByteArray(newRelicComponent.file), "newrelic/", null, false);
        }

        // Live coding
        archive.addDirectoryEntry("javaagents");
        // The javaagents directory is always created; the SpringLoaded jar goes into it only in
        // live mode.
        if (config.live) {
            archive.addFile("javaagents/springloaded.jar",
                    false,
                    IOUtils.copyToByteArray(springloadedComponent.file));
        }
    }

    /**
     * Installs the JVM into the target image.
     *
     * @throws java.io.IOException
     */
    public abstract void installJvm() throws IOException;

    @Override
    public final void addCaCerts() throws IOException {
        // Payload cacerts go to cacerts/cacerts, the path the launch command names as its trust
        // store, before the base class adds its own.
        if (cacerts != null) {
            archive.addFile("cacerts/cacerts", false, cacerts);
        }

        super.addCaCerts();
    }

    @Override
    public final void customizeEnvironment(final Map<EnvVarName, EnvVarValue> env) {
        // JVM args, main class, main args and the JMX flag come from the auth settings; the launch
        // command refers to the first three by their quoted names.
        env.put(EnvVarName.FENTATRA_JVM_ARGS, EnvVarValue.flexi(config.getAuthSettings().getJvmArgs()));
        env.put(EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(config.getAuthSettings().getMainClass()));
        env.put(EnvVarName.FENTATRA_JVM_MAIN_ARGS, EnvVarValue.flexi(config.getAuthSettings().getMainArgs()));
        env.put(EnvVarName.FENTATRA_JVM_JMX,
                EnvVarValue.flexi(String.valueOf(config.getAuthSettings().isJmxEnabled())));

        // ensure new relic logs to STDOUT
        if (config.newRelicLicenseKey != null) {
            // Added only when New Relic is on, since only then is the agent on the command line.
            env.put(EnvVarName.of("NEW_RELIC_LOG"), EnvVarValue.asIs("STDOUT"));
        }
    }

    /**
     * Gets extra Java agents to add to the JVM command line.
     * This default implementation returns an empty Collection.
     *
     * @return the Collection of extra Java agents
     */
    public Collection<String> getExtraAgents() {
        // An unmodifiable empty list, for subclasses that add no agents of their own.
        return Collections.emptyList();
    }

    public abstract String getMainCommand();

    public abstract void addPayloadEnvVars(Map<EnvVarName, EnvVarValue> execEnvironment);

    @Override
    public final String buildLaunchScript(final String argumentsTemplate,
                                             final Map<EnvVarName, EnvVarValue> env) {
        // Agent flags are appended in a fixed order: SpringLoaded, then New Relic, then extras.
        final StringBuilder javaAgents = new StringBuilder();

        // SpringLoaded
        if (config.live) {
            // In live mode the SpringLoaded agent is paired with -noverify.
            javaAgents.append("-javaagent:/javaagents/springloaded.jar -noverify ");
        }

        // New Relic
        if (config.newRelicLicenseKey != null) {
            javaAgents.append("-javaagent:/newrelic/newrelic/newrelic.jar ");
            javaAgents.append("-Dnewrelic.config.file=/newrelic/newrelic.yml ");
        }

        // extra jars specified by payload
        final List<String> extraJars = new ArrayList<>();
        // Subclass agents come before the payload's jars, and each becomes a separate
        // "-javaagent:<path> " flag.
        extraJars.addAll(getExtraAgents());
        extraJars.addAll(payload.getExtraJars());

        for (String extraJar : extraJars) {
            javaAgents.append("-javaagent:").append(extraJar).append(" ");
        }

        // Payload environment
        addPayloadEnvVars(env);
        // addPayloadEnvVars has just written into the caller's env map, before the main command is
        // fetched.
        final String mainCommand = getMainCommand();

        final String javaAgentArgs = javaAgents.toString();

        // The parts are joined with " ", and since most already end in a space, double spaces
        // appear. Every " is then escaped as \", so the OutOfMemoryError option becomes \"killall
        // -3 java\". ${xmx}, ${debug}, ${jmx} and ${jvmsysprops} stay in the string as written.
        final String processedMainCommand =
                StringUtils.collectionToDelimitedString(Arrays.asList(
                        "/jre/bin/java ",
                        javaAgentArgs,
                        "-d64 ${xmx} -XX:OnOutOfMemoryError=\"killall -3 java\" -Djavax.net.ssl.trustStore=/cacerts/cacerts -Djavax.net.ssl.trustStorePassword=changeit -Djava.awt.headless=true -Dfile.encoding=UTF-8 -Djava.net.preferIPv4Stack=true -Djava.security.egd=file:/dev/./urandom -Djdk.reflect.allowGetCallerClass=true ${debug} ${jmx} ${jvmsysprops} ",
                        mainCommand, EnvVarName.FENTATRA_JVM_ARGS.quote(), EnvVarName.FENTATRA_JVM_MAIN_CLASS.quote(), EnvVarName.FENTATRA_JVM_MAIN_ARGS.quote()),
                        " ").replace("\"", "\\\"");

        // The template receives the payload directory, the escaped java command and the caller's
        // arguments template.
        return Template.process("generator/launch-jvm.template", getPayloadDirectory(), processedMainCommand, argumentsTemplate);
    }

    @Override
    public void addBackgroundCommands(final List<String> backgroundCommands) {
        super.addBackgroundCommands(backgroundCommands);

        // Set $NEW_RELIC_APP_NAME to $FENTATRA_APP ($FENTATRA_ENV) if not using the New Relic config included with the payload.
        if (payload.getNewRelicConfig() == null) {
            // Only when the payload brings no newrelic.yml of its own is the app name set from the
            // app and environment variables.
            backgroundCommands.add("export NEW_RELIC_APP_NAME=\"$FENTATRA_APP ($FENTATRA_ENV)\"");
        }
    }

    /** Takes the database type from the payload. */
    @Override
    public final DbType detectDatabase() {
        return payload.getDbType();
    }

    @Override
    public final String getPathSuffix() {
        // The value begins with the PATH separator ":".
        return ":/native/bin";
    }

    @Override
    public final String getLibraryPathSuffix() {
        return ":/native/lib";
    }
}
