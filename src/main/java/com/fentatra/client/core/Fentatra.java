/*
 * Client-side command facade: each public command method logs its configuration, works out which
 * app, image or instances it targets, and then acts either on the local dev platform or through
 * requests to the console. The constructor builds one console client and hands it to the component
 * inventory, image vault and hypervisor factory, which share the cache and work directories under
 * the configured base directory. Remote commands that start a console task poll it through
 * waitForTask until it reports success or failure. App and image targets come from the image
 * option, then the app option, then, where allowed, the configured payload.
 */
package com.fentatra.client.core;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.Capacity;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.BusyIndicator;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.client.core.console.session.AppDetails;
import com.fentatra.client.core.console.session.ConsoleClient;
import com.fentatra.client.core.devagent.DevAgentLauncher;
import com.fentatra.client.core.devenv.InstanceListSource;
import com.fentatra.client.core.devenv.InstanceHost;
import com.fentatra.client.core.devenv.InstanceSettings;
import com.fentatra.client.core.devenv.ReportFormatter;
import com.fentatra.client.core.devenv.RunningInstance;
import com.fentatra.client.core.devenv.local.AbstractLocalPlatform;
import com.fentatra.client.core.devenv.local.HypervisorFactory;
import com.fentatra.client.core.devenv.local.SetupStatus;
import com.fentatra.client.core.hyperv.HyperVDetector;
import com.fentatra.client.core.vbox.devvm.VBoxInstallation;
import com.fentatra.client.core.internal.logs.LocalCloudwatchLogs;
import com.fentatra.client.core.internal.logs.ProxiedCloudwatchLogs;
import com.fentatra.client.core.internal.activation.ActivationStorage;
import com.fentatra.client.core.api.command.AppResult;
import com.fentatra.client.core.api.command.AwsResult;
import com.fentatra.client.core.api.command.ConvertResult;
import com.fentatra.client.core.api.command.DbResult;
import com.fentatra.client.core.api.command.FuseResult;
import com.fentatra.client.core.api.command.ImageResult;
import com.fentatra.client.core.api.command.InstanceResult;
import com.fentatra.client.core.api.command.RunResult;
import com.fentatra.client.core.privateuse.util.LogsUtils;
import com.fentatra.generator.ImageFuser;
import com.fentatra.generator.app.AppRecord;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.image2.Image;
import com.fentatra.generator.spec.HealthcheckPortValidator;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.vault.ImageVault;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Fentatra Client API.
 *
 * Supports all Fentatra features via direct Java calls and manages all Fentatra Client interaction with the Fentatra Console.
 *
 */
public class Fentatra {
    /**
     * Logger name for machine-readable output; waitForTask writes each finished task's result JSON
     * to it, at info on success and at error on failure, but only when the client was created with
     * the CommandLine client type.
     */
    public static final String FENTATRA_MACHINEREADABLE_LOGGER_NAME = "fentatra.machinereadable";
    private static final Logger machineReadableLogger = LoggerFactory.getLogger(FENTATRA_MACHINEREADABLE_LOGGER_NAME);

    private static final Logger logger = LoggerFactory.getLogger(Fentatra.class);

    // the system default locale, captured before the default is switched to English
    private static final Locale locale = Locale.getDefault();

    static {
        // Sets the system property that the JDK's HttpsURLConnection reads to decide which TLS
        // protocol versions to enable, limiting it to the three listed.
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
        // Switches the JVM default locale to English for everything formatted afterwards. Static
        // initializers run in textual order, so the locale field above is read first and keeps the
        // original default; moving that field below this block would make the user-agent string
        // report English instead of the user's language and country.
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * The local cache directory.
     */
    private final File cacheDir;

    /**
     * The local work directory.
     */
    private final File workDir;

    /**
     * The connection to the Fentatra Console.
     */
    private final ConsoleClient client;

    /**
     * The Fentatra component inventory.
     */
    private final ComponentInventory components;

    /**
     * The local image vault.
     */
    private final ImageVault images;

    /**
     * The Fentatra Console connection as used for fusing images.
     */
    private final Fusable fusable;

    /**
     * The local dev agent.
     */
    private final DevAgentLauncher devAgent;

    /**
     * The local platform manager.
     */
    private final HypervisorFactory platforms;

    /**
     * True only when clientType is exactly "CommandLine"; it adds the "fentatra -u" hint to the
     * upgrade notice and turns on machine-readable task results in waitForTask.
     */
    private final boolean commandLine;
    /**
     * Optional proxy from the connect config, possibly null; the same value is handed to the
     * console client, component inventory, image vault and both CloudWatch log readers.
     */
    private final Proxy proxy;
    /**
     * Insecure flag from the connect config, passed unchanged to the same collaborators as the
     * proxy.
     */
    private final boolean insecure;

    /**
     * Convenience constructor for programmatic use: reports the client type "API", prints the
     * version banner and starts with offline mode off.
     */
    public Fentatra(FentatraConnectConfig config) {
        this(config, "API", true, false);
    }

    /**
     * Builds every collaborator in dependency order: the console client comes first because the
     * inventory, vault and hypervisor factory each take it, and the work directory is created
     * before the vault keeps its images inside it. After wiring, it logs the account, any console
     * messages and an available upgrade. offlineMode is passed to the console client; separately,
     * the client's online flag gates vault listing, app creation and error reporting in the
     * methods below.
     */
    public Fentatra(FentatraConnectConfig config, String clientType, boolean printVersion, boolean offlineMode) {
        if(printVersion) {
            printVersion();
        }
        commandLine = "CommandLine".equals(clientType);

        // Cache and work directories are the cache and work subdirectories of the base directory;
        // the cache's Components folder is shared by the activation storage and the component
        // inventory.
        File home = config.basedir.get();
        this.cacheDir = new File(home.getAbsolutePath() + "/cache");
        this.workDir = new File(home.getAbsolutePath() + "/work");
        proxy = config.proxy.get();
        if (proxy != null) {
            logger.debug("Proxy: " + proxy.getProtocol() + "://" + proxy.getHost() + ":" + proxy.getPort());
        }
        insecure = config.insecure.get();
        if (config.console.isSet()) {
            // Published as a system property before the console client below is constructed, so it
            // is already set when that construction starts.
            System.setProperty("fentatra.console", config.console.get());
        }

        // Connect to the Fentatra Console
        ActivationStorage consoleStorage = new ActivationStorage(new File(cacheDir.getAbsolutePath(), "Components"));
        String user = config.user.get();
        String secret = config.secret.get();
        // VirtualBox counts as available when its setup status is OK or OUTDATED; in that case its
        // version number goes into the user agent, otherwise the status name is reported in the
        // version slot.
        VBoxInstallation vbox = VBoxInstallation.getInstance();
        boolean vboxAvailable = vbox.status == SetupStatus.OK || vbox.status == SetupStatus.OUTDATED;
        String vboxVersion = vboxAvailable ? String.valueOf(vbox.version) : vbox.status.toString();
        // The user-agent style platform string, for example "Fentatra/<version> CommandLine (Linux;
        // <os version>; amd64; de_DE) Java/<runtime> VirtualBox/<version>". The language and
        // country come from the locale captured before the English switch. The Hyper-V part is
        // appended only on Windows.
        String userAgent = "Fentatra/" + FentatraConfig.VERSION + " " + clientType + " (" +
                System.getProperty("os.name") + "; " + System.getProperty("os.version") + "; " + System.getProperty("os.arch") + "; " + locale.getLanguage() + "_" + locale.getCountry() + ") " +
                "Java/" + System.getProperty("java.runtime.version") +
                (vboxVersion == null ? "" : " VirtualBox/" + vboxVersion) + (ShellUtils.runningOnWindows() ? " Hyper-V/" + HyperVDetector.detect().state : "");
        // One ConsoleClient object fills both fields: client is used for requests, app records and
        // account data, while fusable is the view handed to every ImageFuser.
        this.fusable = this.client = new ConsoleClient(consoleStorage, user, secret, userAgent, offlineMode, proxy, insecure);

        // Initialize local components
        this.components = new ComponentInventory(client, proxy, insecure, new File(cacheDir.getAbsolutePath(), "Components"));

        // Initialize local images
        ShellUtils.mkdir(workDir);
        // The vault is given the account owner reported by the console client, so the client must
        // exist before this line; its images live in the work directory's Images folder.
        this.images = new ImageVault(client, client.owner, proxy, insecure, new File(workDir.getAbsolutePath(), "Images"));

        // Initialize dev agent
        this.devAgent = new DevAgentLauncher(workDir);

        // Initialize local platform manager
        this.platforms = new HypervisorFactory(workDir, images, devAgent, client, config.platform.get());

        // The account line is marked as offline by the console client's online flag, not by the
        // offlineMode argument directly.
        logger.info("Account: " + client.owner + " (" + client.getName() + ")" + (client.online ? "" : " [offline mode]"));
        logger.info("");
        // Each console message is a map with severity and text; only the severity WARN is logged
        // as a warning, any other or missing severity at info. A trailing blank line closes the
        // block, which is skipped entirely when there are no messages.
        if (!client.messages.isEmpty()) {
            for (Map<String, String> entry : client.messages) {
                String severity = entry.get("severity");
                String text = entry.get("text");
                if ("WARN".equals(severity)) {
                    logger.warn("WARNING: " + text);
                } else {
                    logger.info(text);
                }
            }
            logger.info("");
        }
        // A non-null update version announces an upgrade; the self-update hint is appended only
        // for the command-line client.
        if(client.updateVersion != null) {
            logger.info("Fentatra client " + client.updateVersion + " upgrade available." + (commandLine ? " Simply update with \"fentatra -u\"." : ""));
            logger.info("");
        }

        logger.debug("Cache Directory: " + this.cacheDir.getAbsolutePath());
        logger.debug("Work  Directory: " + this.workDir.getAbsolutePath());
    }

    /**
     * Prints the Fentatra client version to the console.
     */
    public static void printVersion() {
        logger.info("Fentatra client v." + FentatraConfig.VERSION);
        logger.info("Copyright 2017 Example Software Ltd. All rights reserved.");
        logger.info("");
    }

    /**
     * Creates a Fentatra config object wired to work with this Fentatra object.
     *
     * @return The config.
     */
    public FentatraConfig createConfig() {
        // The only state taken from this object is the account owner known to the console client.
        return new FentatraConfig(client.owner);
    }

    /**
     * Lists the available versions of the components.
     * <p/>
     * Besides logging the inventory it is also available in programmatic form from {@link #inventoryAsString}
     *
     * @param config Configuration for listing the components.
     */
    public void inventory(FentatraConfig config) {
        // Delegates to inventoryAsString and logs the whole table at info as a single message.
        logger.info(inventoryAsString(config));
    }

    /**
     * Lists the available versions of the components.
     *
     * @param config Configuration for listing the components.
     * @return A report listing all the available component versions for the requested component(s).
     */
    public String inventoryAsString(FentatraConfig config) {
        // Builds a fixed-width text table. Column widths start at the header lengths, 9 for
        // Component, 7 for Default and 14 for Other Versions, and grow to the longest id, default
        // version or other-versions text. A null component id leaves the component name out of the
        // title, and the title says Inventory or available locally depending on the console
        // client's online flag.
        logConfiguration(config);

        // resolve the components
        ComponentId componentId = config.component.get();

        ReportFormatter reportFormatter = new ReportFormatter();
        Map<ComponentId, SortedSet<Version>> versionsByComponent =
                this.components.listVersions(componentId);

        boolean online = client.online;
        // Copied into a TreeMap so rows follow ComponentId ordering; the dev VM disk is removed
        // from this copy only, so it is neither shown nor counted in the total, while
        // versionsByComponent still holds it.
        Map<ComponentId, SortedSet<Version>> sortedComponents = new TreeMap<ComponentId, SortedSet<Version>>(versionsByComponent);
        sortedComponents.remove(ComponentId.FENTATRA_DEV_HDD);

        int componentSize = 9;
        int defaultSize = 7;
        int otherSize = 14;
        int noOfVersions = 0;
        for (ComponentId id : sortedComponents.keySet()) {
            componentSize = Math.max(componentSize, id.getId().length());
            SortedSet<Version> versions = versionsByComponent.get(id);
            // The default version comes from AppDetails.defaultVersion over each version set; the
            // same call is repeated when the rows are written, so both passes must agree for the
            // columns to line up.
            Version version = AppDetails.defaultVersion(versions);
            defaultSize = Math.max(defaultSize, version.getVersion().length());
            otherSize = Math.max(otherSize, reportFormatter.formatOtherVersions(id, versions, version).length());
            noOfVersions += versions.size();
        }
        // Separator line including its newline. With the minimum widths 9, 7 and 14 it is
        // 2+9+3+7+3+14+2 = 40 characters plus the newline, 41 in all.
        String line = "+-" + StringUtils.trimOrPad("", componentSize, '-') + "-+-" + StringUtils.trimOrPad("", defaultSize, '-') + "-+-" + StringUtils.trimOrPad("", otherSize, '-') + "-+\n";
        StringBuilder sb = new StringBuilder();
        sb.append("Component Versions ").append(online ? "in the Fentatra Inventory" : "available locally").append(componentId == null ? "" : " for " + componentId).append(":\n");
        sb.append(line);
        sb.append("| ").append(StringUtils.center("Component", componentSize)).append(" | ").append(StringUtils.center("Default", defaultSize)).append(" | ").append(StringUtils.center("Other Versions", otherSize)).append(" |\n");
        sb.append(line);
        if (noOfVersions == 0) {
            // line.length() counts the newline, so padding to length minus 2 and appending | and a
            // newline yields a row as wide as the separator: with the minimum widths, 39 padded
            // characters plus | make 40.
            sb.append(StringUtils.trimOrPad("| No versions found !", line.length() - 2)).append("|\n");
        } else {
            for (ComponentId id : sortedComponents.keySet()) {
                String col1 = StringUtils.trimOrPad(id, componentSize);
                SortedSet<Version> versions = versionsByComponent.get(id);
                Version version = AppDetails.defaultVersion(versions);
                String col2 = StringUtils.trimOrPad(version.getVersion(), defaultSize);
                String otherVersions = reportFormatter.formatOtherVersions(id, versions, version);
                String col3 = StringUtils.trimOrPad(otherVersions, otherSize);
                sb.append("| ").append(col1).append(" | ").append(col2).append(" | ").append(col3).append(" |\n");
            }
        }
        sb.append(line);
        sb.append("Total: ").append(noOfVersions).append("\n");
        return sb.toString();
    }

    /**
     * Dumps every option of the config map at debug level, framed by blank debug lines; the
     * command methods call it before doing any work.
     */
    private static void logConfiguration(FentatraConfig config) {
        logger.debug("");
        logger.debug("Using configuration:");
        for (Map.Entry<String, String> option : config.toMap().entrySet()) {
            logger.debug(option.getKey() + " -> " + option.getValue());
        }
        logger.debug("");
    }

    /**
     * Uses a config for fusing the payload and metadata into an Image.
     *
     * @param config Configuration for the fusing the Image.
     * @return A FuseResult object containing the fused image coordinates.
     */
    public FuseResult fuse(FentatraConfig config) {
        // Builds the payload with defaults from known app records, fuses it or reuses a matching
        // local image, and pushes the result to the vault only when the vault option is on. The
        // returned coordinates can differ from the requested ones when a fallback version had to
        // be generated.
        logConfiguration(config);

        ConfiguredImage payload = createPayload(config);

        Image image = fuseImage(payload, config);

        // conditionally push the image to the vault
        if (config.vault.get()) {
            images.push(image);
        }

        return new FuseResult(new ImageResult(image.getImageCoordinates().toString()));
    }

    /**
     * Fuses the payload into an Image, reusing a matching local image if there is one.
     *
     * @param payload the payload specific to the image.
     * @param config  the options in which to fuse the image.
     * @return the fused <code>Image</code>
     */
    private Image fuseImage(ConfiguredImage payload, FentatraConfig config) {
        // ensure there is a payload that could be used to guess the coordinates
        if (payload.payload == null) {
            // A null payload is treated as an internal bug rather than a user error, since without
            // it the coordinates cannot be guessed.
            throw new FentatraBugException("Unable to fuse Image! Payload is null!");
        }

        // ensure the Image is for the Fentatra Client user
        AppCoordinates app = payload.coordinates.getAppCoordinates();
        // Fusing is restricted to the console account's own images; for another owner's image the
        // message suggests the app name and version under the own account, or a payload file.
        if (!client.owner.equals(payload.coordinates.getOwner())) {
            throw new FentatraException("Unable to fuse image for different owner (" + payload.coordinates.getOwner() + ")" +
                    "\n=> try setting the image to " + app.getName() + ":" + payload.coordinates.getVersion() + " instead" +
                    "\n=> try referring to a payload (jar, war, zip file) instead");
        }

        // create image
        ImageFuser imageFuser = createImageFuser(payload);

        // create app if it doesn't exist yet
        if (!appExists(app)) {
            // A missing app is created with the app, TLS and logs types from the config, but with
            // the database type already settled on the payload. ensureApp throws when creation
            // fails, so no image is fused for an app that could not be created.
            AppType appType = config.appType.get();
            TlsType tlsType = config.tlsType.get();
            DbType dbType = payload.dbType;
            LogsType logsType = config.logs.type.get();
            ensureApp(app, appType, tlsType, dbType, logsType);
        }

        // check if we should take the short-cut, to avoid building
        int fingerprint = imageFuser.metadata.fingerprint();
        // The fingerprint is read from the fuser's metadata before any version is assigned, and a
        // local image with the same fingerprint is returned as is, so re-fusing an unchanged
        // payload skips the build and keeps the existing image's coordinates.
        Image existingImage = images.findImageByFingerprint(fingerprint);
        if (existingImage != null) {
            logger.info("Found matching local image: " + existingImage.getImageCoordinates());
            return existingImage;
        }

        // resolve a version if necessary and check potential overwrites of other images
        if (payload.coordinates.getVersion() == null) {
            // Without an explicit version, the version is taken from the payload itself.
            payload.coordinates = new ImageCoordinates(app, payload.payload.getVersion(true));
        }
        // Coordinates already used by a different local image, or by one in the vault, are
        // replaced with a generated fallback version and a warning naming the clash. The local
        // check runs first, so when both would match only one fallback is generated.
        if (images.findImage(payload.coordinates) != null) {
            Version newVersion = Version.generateFallbackVersion();
            logger.warn("WARNING: There is already another Image called " + payload.coordinates + " => generating a new fallback version: " + newVersion);
            payload.coordinates = new ImageCoordinates(app, newVersion);
        } else if (images.existsInVault(payload.coordinates)) {
            Version newVersion = Version.generateFallbackVersion();
            logger.warn("WARNING: There is already another Image in the Vault called " + payload.coordinates + " => generating a new fallback version: " + newVersion);
            payload.coordinates = new ImageCoordinates(app, newVersion);
        }

        // The build writes into the work directory and returns the fused image.
        return imageFuser.fuse(workDir);
    }

    /**
     * Builds a throwaway fuser only to read the metadata fingerprint, so it needs the account's
     * private key just like a real fuse.
     */
    private int fingerprint(ConfiguredImage payload) {
        ImageFuser imageFuser = createImageFuser(payload);
        return imageFuser.metadata.fingerprint();
    }

    private ImageFuser createImageFuser(ConfiguredImage payload) {
        // The console client holds the account private key as a hex string; it is decoded to bytes
        // and turned into an RSA key each time a fuser is created.
        PrivateKey privateKey = CryptoUtils.rsaPrivateKey(ByteArrayUtils.fromHex(client.privateKey));

        return new ImageFuser(fusable, components, images, privateKey, payload);
    }

    /**
     * Lists images based on supplied config details.
     * <p/>
     * If the vault option is set, the images in the Fentatra Vault are listed, otherwise the local ones.
     *
     * @param config the configuration on which to base the information.
     */
    public void ls(FentatraConfig config) {
        // Delegates to lsAsString and logs the report at info.
        logger.info(lsAsString(config));
    }

    /**
     * Lists images based on supplied config details.
     * <p/>
     * If the vault option is set, the images in the Fentatra Vault are listed, otherwise the local ones.
     *
     * @param config the configuration on which to base the information.
     * @return A report listing all images the supplied configuration details.
     */
    public String lsAsString(FentatraConfig config) {
        // Chooses one of six listings: with the vault option, a single versioned image, all images
        // of an app, or every vault image from the console's app records; without it, the same
        // three over local images. Vault listings are filtered from client.apps and require the
        // online flag.
        logConfiguration(config);

        if (config.vault.get()) {
            if (!client.online) {
                throw new FentatraException("You must be online to query the Fentatra Vault => check your internet connection and try again.");
            }

            // Remote-only resolution that ignores the payload, so only the image or app options
            // can select something here.
            ImageCoordinates image = resolveImage(config, false, true, false, false, false);
            AppCoordinates app;
            if (image != null) {
                // --vault Image
                if (image.getVersion() != null) {
                    // An image with a version narrows the listing to that one version; without a
                    // version it falls through to the app listing below.
                    return new ReportFormatter().formatVaultImages(ReportFormatter.filterImages(client.apps, image.getAppCoordinates(), image.getVersion()),
                            image.toString());
                }
                // --vault App
                app = image.getAppCoordinates();
            } else {
                // --vault App
                app = resolveApp(config, false);
            }

            if (app != null) {
                return new ReportFormatter().formatVaultImages(ReportFormatter.filterImages(client.apps, app, null), app.toString());
            }
            // --vault
            return new ReportFormatter().formatVaultImages(client.apps, null);
        }

        // --local Image
        ImageCoordinates image = resolveImage(config, true, false, false, false, false);
        // Local listing for a resolved image, passing its version as resolved, which may be null.
        if (image != null) {
            return new ReportFormatter().formatLocalImages(images.listImagesOf(image.getAppCoordinates(), image.getVersion()), image.toString());
        }

        // --local App
        AppCoordinates app = resolveApp(config, false);
        if (app != null) {
            return new ReportFormatter().formatLocalImages(images.listImagesOf(app, null), app.toString());
        }

        // --local
        return new ReportFormatter().formatLocalImages(images.listImages(), null);
    }

    /**
     * Removes either an app (with all its images) or a single image, remotely or locally.
     *
     * @param config Configuration for removal.
     */
    public void rm(FentatraConfig config) {
        // With the vault option, purges either one image or every image of an app in the vault and
        // waits for the console task; otherwise removes local images after shutting down their dev
        // instances. Failing to resolve either target throws with a hint to use ls.
        logConfiguration(config);

        if (config.vault.get()) {
            // Unlike ls, the payload may decide the image here, so removal by payload works.
            ImageCoordinates image = resolveImage(config, false, true, false, true, false);

            if (image != null) {
                // --vault Image
                Map<String, Object> result = images.purge(image);
                // When purge returns null nothing is awaited and the image list is not re-fetched.
                if (result != null) {
                    Pair<Boolean, Map<String, Object>> pair = waitForTask((String) result.get("task-id"));
                    boolean successful = pair.getLeft();
                    if (!successful) {
                        throw new FentatraException("Removing " + image + " from Vault failed!");
                    }
                    // The image list is re-fetched only after the task reported success; a failed
                    // task throws first.
                    client.listImages();
                }
                return;
            }
            // --vault App
            AppCoordinates app = resolveApp(config, true);
            // Same flow for an entire app: a failing task throws, a successful one re-fetches the
            // image list.
            if (app != null) {
                Map<String, Object> result = images.purgeAll(app);
                if (result != null) {
                    Pair<Boolean, Map<String, Object>> pair = waitForTask((String) result.get("task-id"));
                    boolean successful = pair.getLeft();
                    if (!successful) {
                        throw new FentatraException("Removing all images for " + app + " from Vault failed!");
                    }
                    client.listImages();
                }
                return;
            }
            throw new FentatraException("No App or Image specified => use ls to list available ones");
        }

        ImageCoordinates image = resolveImage(config, true, false, false, true, false);
        // Looks up the dev VM disk in the local component cache only; when it is absent the dev
        // database is not re-provisioned after instances are killed.
        ComponentArchive archive = components.findLocal(ComponentId.FENTATRA_DEV_HDD, new Version("2016.02.09"));

        // Only a resolved image with a version is removed on its own; an image without a version
        // is treated as its app below.
        if (image != null && image.getVersion() != null) {
            // --local Image
            AbstractLocalPlatform platform = platforms.select(config);
            // Platform work is skipped when the platform is not ready, but the local image file is
            // still removed.
            if (platform.isReady()) {
                List<RunningInstance> instances = platform.findInstances(image);
                if (!instances.isEmpty()) {
                    logger.info("Killing all Instances of " + image + " on " + platform + " ...");
                    new InstanceSettings(config);
                    platform.kill(instances);
                }
                // After the image's instances are gone, the database host is restarted only if no
                // other version of the same app is still running, and only when the disk archive
                // and platform are available.
                instances = platform.findInstances(image.getAppCoordinates());
                if (instances.isEmpty()) {
                    if (archive != null && platform.isAvailable()) {
                        platform.provisionDatabase(archive, image.getAppCoordinates(), dbType(image.getAppCoordinates(), DbType.NONE)).restart();
                    }
                }
                // The dev agent is stopped only once nothing on the platform needs it any more.
                if (shouldStopDevAgent(config, image.getAppCoordinates(), platform)) {
                    devAgent.stop();
                }
            }

            // The image is destroyed before its file is deleted, the deletion is timed for the
            // log, and the vault refresh follows. A missing image only produces a warning.
            if (images.findImage(image) != null) {
                Image localImage = images.findImage(image);
                if (localImage != null) {
                    File imageFile = localImage.getFile();
                    localImage.destroy();
                    ImageVault.log.info("Removing Image " + localImage.getImageCoordinates() + " ...");
                    StopWatch stopWatch = new StopWatch();
                    stopWatch.start();
                    ShellUtils.deleteFile(imageFile);
                    stopWatch.stop();
                    ImageVault.log.info(localImage.getImageCoordinates() + " removed in " + TimeFormat.format(stopWatch.getTotalTimeMillis()));
                    images.refresh();
                }
            } else {
                logger.warn("Not removing " + image + " as it doesn't exist");
            }
            return;
        }

        // --local App
        AppCoordinates app;
        // An image without a version, or no image at all, means the whole app; here the app may
        // also come from the payload.
        if (image != null) {
            app = image.getAppCoordinates();
        } else {
            app = resolveApp(config, true);
        }
        if (app == null) {
            throw new FentatraException("No App or Image specified => use ls to list available ones");
        }
        // Every instance of the app is killed, so unlike the single-image path the database host
        // is restarted without checking for survivors; afterwards all local images of the app are
        // removed.
        AbstractLocalPlatform platform = platforms.select(config);
        if (platform.isReady()) {
            List<RunningInstance> instances = platform.findInstances(app);
            if (!instances.isEmpty()) {
                logger.info("Killing all Instances of " + app + " on " + platform + " ...");
                new InstanceSettings(config);
                platform.kill(instances);
            }
            if (archive != null && platform.isAvailable()) {
                platform.provisionDatabase(archive, app, dbType(app, DbType.NONE)).restart();
            }
            if (shouldStopDevAgent(config, app, platform)) {
                devAgent.stop();
            }
        }
        images.removeLocal(app);
    }

    /**
     * True only when the platform is ready, the app uses the agent, either because the platform
     * enables it or the app's logs type is CloudWatch, and the platform has no instances left for
     * any app, not just this one.
     */
    private boolean shouldStopDevAgent(FentatraConfig config, AppCoordinates app, AbstractLocalPlatform<?> platform) {
        return platform.isReady() &&
                (platform.isDevAgentEnabled() || LogsType.CLOUDWATCH_LOGS == logsType(app, config)) &&
                platform.getInstances().isEmpty();
    }


    /**
     * Starts from the config and fills gaps from the console's record of the app: a missing app
     * type falls back to the record or SINGLE_INSTANCE, a missing database type to the record or
     * stays null for an unknown app. The logs and TLS types follow the record when the app exists,
     * otherwise the config, overriding whatever the payload held.
     */
    private ConfiguredImage createPayload(FentatraConfig config) {
        ConfiguredImage payload = new ConfiguredImage(client.owner, config);

        // apply defaults so we don't have any "null" elements
        AppCoordinates coordinates = payload.coordinates.getAppCoordinates();
        if (payload.appType == null) {
            payload.appType = appType(coordinates);
        }
        if (payload.dbType == null) {
            payload.dbType = dbType(coordinates, null);
        }
        payload.logsType = logsType(coordinates, config);
        payload.tlsType = client.apps.get(coordinates) != null ?
                client.apps.get(coordinates).tlsType :
                config.tlsType.get();

        return payload;
    }

    /**
     * Runs an app / image.
     *
     * @param config Configuration for running.
     * @return A RunResult populated with information about each instance.
     */
    public RunResult run(FentatraConfig config) {
        // In dev, makes sure the image exists locally, starts any database and dev agent it needs,
        // and launches one instance on the selected local platform. In test or prod, it creates
        // the app and pushes the image when needed, asks the console to run it, waits for the
        // task, then reads URLs, database details and instance ids back from the process listing.
        logConfiguration(config);

        InstanceSettings settings = new InstanceSettings(config);

        LogsLayout logsLayout = config.logs.layout.get();

        // May fuse a new image from the payload when the configured image does not exist yet, so
        // run also works straight from a payload.
        ImageCoordinates image = resolveImageForPayload(config);
        final List<InstanceResult> instanceResults = new ArrayList<InstanceResult>();
        if (EnvName.DEV == config.env.get()) {
            AbstractLocalPlatform platform = platforms.select(config);
            platform.initialize();

            Image localImage = images.findImage(image);
            // pull remote image if not local
            if (localImage == null) {
                // An image missing locally is pulled from the vault first.
                localImage = images.pull(image);
            }
            // Compares the client version with the version stored on the image; a negative result
            // means a newer client fused it, which only warns and does not stop the run.
            if (FentatraConfig.VERSION.compareTo(localImage.getVersion()) < 0) {
                logger.warn("WARNING: " + image + " was fused with a newer version of Fentatra and may not work correctly with this older one" +
                        " => upgrade your installation to prevent any issues");
            }
            if (settings.healthcheckPort != null) {
                // A configured health check port is validated against the image before anything is
                // started.
                new HealthcheckPortValidator(localImage).validateHealthcheckPort(settings.healthcheckPort);
            }
            AppCoordinates app = localImage.getImageCoordinates().getAppCoordinates();
            Port devAgentPort = null;
            // The dev agent port is obtained only when the platform enables the agent or the image
            // logs to CloudWatch; otherwise null is passed to launch.
            if (platform.isDevAgentEnabled() || LogsType.CLOUDWATCH_LOGS == localImage.getLogsType()) {
                devAgentPort = devAgent.start();
            }
            InstanceHost instanceHost = null;
            DbResult dbResult = null;
            if (localImage.getDbType() != DbType.NONE) {
                // The database host is provisioned from the dev VM disk, which prepareDevHdd
                // unpacks on first use, and started before the instance is launched.
                instanceHost = platform.provisionDatabase(prepareDevHdd(), app, localImage.getDbType());
                instanceHost.start();

                logger.info("Waiting for database instance to start ...");
                String dbUrl;
                if (DbType.MYSQL == localImage.getDbType()) {
                    // The dev database name, user and password are all "fentatra-dev-db". Only the
                    // port depends on the provisioned host.
                    dbUrl = "jdbc:mysql://localhost:" + instanceHost.getDbPort(DbType.MYSQL) + "/fentatra-dev-db";
                } else {
                    dbUrl = "jdbc:postgresql://localhost:" + instanceHost.getDbPort(DbType.POSTGRESQL) + "/fentatra-dev-db?ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory";
                }
                String dbUser = "fentatra-dev-db";
                String dbPassword = "fentatra-dev-db";
                boolean dbUp = false;
                // Polls with the fixed dev credentials until a connection reports itself valid,
                // sleeping one second after every attempt whether or not it connected; a refused
                // connection is logged at debug and retried.
                while (!dbUp) {
                    try (Connection connection = DriverManager.getConnection(dbUrl, dbUser, dbPassword)) {
                        dbUp = connection.isValid(1000);
                        ThreadUtils.sleep(1000);
                    } catch (SQLException e) {
                        logger.debug("Database not up yet (" + e.getMessage() + ") => retrying ...");
                        ThreadUtils.sleep(1000);
                    }
                }
                // The returned DbResult carries the same URL and fixed credentials used for
                // polling.
                dbResult = new DbResult(dbUrl, dbUser, dbPassword);
            }
            // Adds the app to the config's shared log filter, so the instance is launched with a
            // filter already narrowed to this app.
            config.logs.filter.addAppFilter(app);
            // Launches exactly one instance, with the app type from the console record or
            // SINGLE_INSTANCE, and the database host and agent port, either of which may be null.
            InstanceListSource launched = platform.launch(appType(app), localImage, settings, 1, instanceHost, devAgentPort, config.logs.filter);
            // After a launch on VirtualBox the console client's virtualBoxOk flag is set and its
            // cache saved; later launches skip this while the flag stays set.
            if (PlatformType.VIRTUALBOX == platform.getPlatformType() && !client.virtualBoxOk) {
                client.virtualBoxOk = true;
                client.saveCache();
            }
            for (RunningInstance instance : launched.getInstances()) {
                instanceResults.add(new InstanceResult(instance.getInstanceId().getId(), instance.getUrl()));
            }
            // The app URL is the first launched instance's URL, so launch is expected to return at
            // least one instance.
            return new RunResult(new AppResult(instanceResults.get(0).getUrl()), dbResult, new ImageResult(localImage.getImageCoordinates().toString()), instanceResults);
        }

        // Outside dev the app must exist in the console and the image in the vault before the run
        // request, so both are ensured here.
        ensureAppForImage(config, image);

        Capacity capacity = config.capacity.get();
        // Request arguments for the run task: image coordinates, environment, ports, environment
        // variables, log, debug, health check, temp and JVM settings, plus capacity and
        // infrastructure.
        Map<String, Object> args = new HashMap<String, Object>();
        client.putImageCoordinates(args, image);
        args.put("env", settings.env);
        // Ports and environment variables are passed as unmodifiable views and converted to the
        // console's map format.
        args.put("ports", ConsoleClient.toPortMap(Collections.unmodifiableMap(settings.ports)));
        args.put("envvars", ConsoleClient.toEnvMap(Collections.unmodifiableMap(settings.envVars)));
        args.put("logsAuto", settings.autoLogs);
        args.put("logsBoot", settings.bootLogs);
        args.put("debug", settings.debugEnabled);
        args.put("debugWait", settings.debugWait);
        args.put("healthcheck", settings.healthcheckEnabled);
        args.put("healthcheckPath", settings.healthcheckPath);
        // The health check port is sent by name and only when one is configured.
        if (settings.healthcheckPort != null) {
            args.put("healthcheckPort", settings.healthcheckPort.getName());
        }
        args.put("healthcheckTimeout", settings.healthcheckTimeout);
        args.put("tmp", settings.tmp);
        args.put("jvmArgs", settings.jvmArgs);
        args.put("jvmMainClass", settings.jvmMainClass);
        args.put("jvmMainArgs", settings.jvmMainArgs);
        args.put("jvmJmx", settings.jmxEnabled);
        // Capacity is optional for run; scale, by contrast, insists on one.
        if (capacity != null) {
            ConsoleClient.putCapacity(args, capacity);
        }

        ConsoleClient.putInfrastructure(args, config.securitygroup.getConfigured(), config.instanceprofile.getConfigured(), config.subnets.getConfigured(), config.elasticip.getConfigured(), config.elb.getConfigured(), config.targetgroup.getConfigured(), config.domain.getConfigured(), config.tags);
        Map<String, Object> content = client.request("run", args);

        // isSuccess() or exception
        Pair<Boolean, Map<String, Object>> pair = waitForTask((String) content.get("task-id"));
        // A failed run task throws; on success the listing below covers the image's app and
        // version in the target environment.
        boolean successful = pair.getLeft();
        if (!successful) {
            throw new FentatraException("Running " + image + " failed!");
        }
        content = client.listProcesses(settings.env, image.getAppCoordinates(), image.getVersion());

        DbResult dbResult = null;
        AppResult appResult = null;
        // Only the entry for this image's app yields the app URL; when its record has a database,
        // a JDBC URL of the form jdbc:<db type name>://<host>:<port>/<database>?ssl=true is built
        // with the reported credentials. Other apps in the listing are ignored, and appResult
        // stays null if none matches.
        for (Map<String, Object> appDetailsMap : (List<Map<String, Object>>) content.get("apps")) {
            AppDetails details = new AppDetails(appDetailsMap);
            if (details.appCoordinates.equals(image.getAppCoordinates())) {
                appResult = new AppResult(details.url);
                DbType appDbType = dbType(details.appCoordinates, DbType.NONE);
                if (DbType.NONE != appDbType) {
                    String dbUrl = "jdbc:" + appDbType.getName() + "://" + details.host + ":" + details.port.getNumber() + "/" + details.database + "?ssl=true";
                    dbResult = new DbResult(dbUrl, details.user, details.password);
                }
            }
        }

        for (Map<String, Object> instanceDetailsMap : (List<Map<String, Object>>) content.get("instances")) {
            final String instanceId = (String) instanceDetailsMap.get("id");
            // Instance logs are shown only when tailing was requested and the app logs to
            // CloudWatch, inside the loop, before the remaining instances are added to the
            // results.
            if (settings.tailLogs && LogsType.CLOUDWATCH_LOGS == logsType(image.getAppCoordinates(), config)) {
                showInstanceLogs(config, settings.tailLogs, settings.env, logsLayout, new InstanceId(instanceId));
            }
            instanceResults.add(new InstanceResult(instanceId, (String) instanceDetailsMap.get("url")));
        }
        return new RunResult(appResult, dbResult, new ImageResult(image.toString()), instanceResults);
    }

    /**
     * Fetches the dev VM disk component and keeps an unpacked copy at the archive's path with .xz
     * removed. An unreadable or missing copy is deleted and unpacked again; a readable one is
     * reused. The archive is returned, not the unpacked file.
     */
    private ComponentArchive prepareDevHdd() {
        ComponentArchive archive = components.getComponent(ComponentId.FENTATRA_DEV_HDD, new Version("2016.02.09"));
        File hddFile = new File(archive.file.getAbsolutePath().replace(".xz", ""));
        if (!hddFile.canRead()) {
            hddFile.delete();
            logger.info("Preparing Fentatra Dev VM HDD ...");
            ZipUtils.unxz(archive.file, hddFile);
        }
        return archive;
    }

    /**
     * App type of a known app record, or SINGLE_INSTANCE for an app the console does not know.
     */
    private AppType appType(AppCoordinates app) {
        AppRecord appRecord = client.apps.get(app);
        return appRecord == null ? AppType.SINGLE_INSTANCE : appRecord.appType;
    }

    /**
     * Database type from the app record, or the given default for unknown apps; callers choose
     * that default, such as NONE, null or an instance's image type.
     */
    private DbType dbType(AppCoordinates app, DbType defaultType) {
        AppRecord appRecord = client.apps.get(app);
        return appRecord == null ? defaultType : appRecord.dbType;
    }

    /**
     * The app record's logs type wins; only unknown apps use the configured logs type.
     */
    private LogsType logsType(AppCoordinates app, FentatraConfig config) {
        AppRecord appRecord = client.apps.get(app);
        return appRecord != null ? appRecord.logsType : config.logs.type.get();
    }

    /**
     * Scales the instances of an application in the test or prod environment.
     *
     * @param config Configuration for scaling.
     */
    public void scale(FentatraConfig config) {
        // Validation runs in a fixed order, so the first missing piece is reported: the app, a
        // non-dev environment, an existing app and finally a capacity, whose error lists the
        // accepted formats. The scale request then goes out as a console task, and a failed task
        // throws.
        logConfiguration(config);

        AppCoordinates app = resolveApp(config, true);
        if (app == null) {
            throw new FentatraException("You must specify the app to scale");
        }
        if (EnvName.DEV == config.env.get()) {
            throw new FentatraException("Scaling is currently only supported on the test and prod environments");
        }
        if (!appExists(app)) {
            throw new FentatraException("Unable to scale unknown app: " + app);
        }
        Capacity capacity = config.capacity.get();
        if (capacity == null) {
            throw new FentatraException("Missing capacity info => change it to one of the following formats:" +
                    "\n  5:t2.small                       => ensure there are always 5 t2.small instances running" +
                    "\n  2-10:c4.large:cpu30-70           => auto-scale between 2 (min) and 10 (max) c4.large instances" +
                    "\n                                        based upon average CPU load over the last 300 seconds" +
                    "\n                                        scale in at 30% and below, scale out at 70% and above" +
                    "\n  2-10:c4.large:cpu30-70:60        => auto-scale between 2 (min) and 10 (max) c4.large instances" +
                    "\n                                        based upon average CPU load over the last 60 seconds" +
                    "\n                                        scale in at 30% and below, scale out at 70% and above" +
                    "\n  2-10:c4.large:netin1024-8300     => auto-scale between 2 (min) and 10 (max) c4.large instances" +
                    "\n                                        based upon incoming network traffic per instance over the last 300 seconds" +
                    "\n                                        scale in at 1024 KB and below, scale out at 8300 KB and above" +
                    "\n  2-10:c4.large:netin1024-8300:60  => auto-scale between 2 (min) and 10 (max) c4.large instances" +
                    "\n                                         based upon incoming network traffic per instance over the last 60 seconds" +
                    "\n                                         scale in at 1024 KB and below, scale out at 8300 KB and above" +
                    "\n  2-10:c4.large:netout1024-8300    => auto-scale between 2 (min) and 10 (max) c4.large instances" +
                    "\n                                        based upon outgoing network traffic per instance over the last 300 seconds" +
                    "\n                                        scale in at 1024 KB and below, scale out at 8300 KB and above" +
                    "\n  2-10:c4.large:netout1024-8300:60 => auto-scale between 2 (min) and 10 (max) c4.large instances" +
                    "\n                                        based upon outgoing network traffic per instance over the last 60 seconds" +
                    "\n                                        scale in at 1024 KB and below, scale out at 8300 KB and above");
        }
        EnvName env = config.env.get();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("env", env);
        ConsoleClient.putAppCoordinates(args, app);
        ConsoleClient.putCapacity(args, capacity);
        Map<String, Object> content = client.request("scale", args);
        // isSuccess() or exception
        Pair<Boolean, Map<String, Object>> pair = waitForTask((String) content.get("task-id"));
        boolean successful = pair.getLeft();
        if (!successful) {
            throw new FentatraException("Scaling " + app + " failed!");
        }
    }

    /**
     * Polls the console's logs endpoint for the task once per second. Each request sends the
     * highest message rank printed so far, and printMessages returns the new highest. A null
     * completedSuccess means the task is still running; a Boolean ends the loop, and the final
     * result map, which may be null, is returned with it.
     */
    private Pair<Boolean, Map<String, Object>> waitForTask(String taskId) {
        Map<String, Object> result = null;
        long rank = 0;
        Boolean success = null;
        // The busy indicator runs for the whole polling loop and is stopped in the finally block,
        // also when a request throws.
        BusyIndicator busyIndicator = new BusyIndicator();
        try {
            busyIndicator.start();
            while (success == null) {
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("task-id", taskId);
                args.put("rank", rank);
                Map<String, Object> content = client.request("logs", args);
                success = (Boolean) content.get("completedSuccess");
                // Messages are printed before the completion check, so those arriving with the
                // final poll are still shown.
                rank = printMessages(content, rank);
                if (success == null) {
                    ThreadUtils.sleep(1000);
                } else {
                    result = (Map<String, Object>) content.get("result");
                    if (result != null) {
                        // The result is turned into JSON only when present; for the command-line
                        // client it goes to the machine-readable logger, at info on success and
                        // error on failure, while other clients log nothing for it.
                        String json = JsonUtils.mapToJson(result);
                        // if invoked from command line interface output result in machine-readable format
                        if (commandLine) {
                            // if successful write result to standard output
                            if (success) {
                                machineReadableLogger.info(json);
                            } else {
                                // if not successful write result to error output
                                machineReadableLogger.error(json);
                            }
                        }
                    }
                }
            }
        } finally {
            busyIndicator.stop();
        }
        return Pair.of(success, result);
    }

    /**
     * Logs each console message at the level named by its severity, prefixing warnings and errors;
     * unknown severities are skipped. Returns the highest of the passed rank and the message
     * ranks: passing 0 with messages of rank 3, 4 and 5 returns 5. The messages list and each rank
     * must be present, since they are cast and unboxed directly.
     */
    private static long printMessages(Map<String, Object> content, long rank) {
        List<Map<String, Object>> messages = (List<Map<String, Object>>) content.get("messages");
        for (Map<String, Object> message : messages) {
            rank = Math.max(rank, (Integer) message.get("rank"));
            String severity = (String) message.get("severity");
            String text = (String) message.get("message");
            if ("DEBUG".equals(severity)) {
                logger.debug(text);
            } else if ("INFO".equals(severity)) {
                logger.info(text);
            } else if ("WARNING".equals(severity)) {
                logger.warn("WARNING: " + text);
            } else if ("ERROR".equals(severity)) {
                logger.error("ERROR: " + text);
            }
        }
        return rank;
    }

    /**
     * Displays information about an application.
     *
     * @param config Configuration using which the information is shown.
     */
    public void info(FentatraConfig config) {
        // Delegates to infoAsString and logs the report at info.
        logger.info(infoAsString(config));
    }

    /**
     * Displays information about an application.
     *
     * @param config Configuration using which the information is shown.
     * @return The application information based upon the specified configuration.
     */
    public String infoAsString(FentatraConfig config) {
        // In dev, the database type comes from the local image's metadata when the image is known
        // locally, or from the app record otherwise; test and prod use the record. The details are
        // assembled locally in dev and from the console's process listing elsewhere.
        logConfiguration(config);

        if (EnvName.DEV == config.env.get()) {
            String url = null;
            Port port = null;

            ImageCoordinates image = resolveImage(config, true, false, false, true, true);
            AppCoordinates app;
            DbType dbType;
            // The local image is looked up twice; only when it exists is the platform queried for
            // a URL and database port.
            if (image != null && images.findImage(image) != null) {
                dbType = images.findImage(image).getMetadata().database.type;
                app = image.getAppCoordinates();
                AbstractLocalPlatform platform = platforms.select(config);
                if (platform.isReady()) {
                    List<RunningInstance> instances = platform.findInstances(image.getAppCoordinates());
                    // Empty string when the app has no running instance; it stays null when the
                    // platform is not ready or the image is unknown locally.
                    url = instances.isEmpty() ? "" : instances.get(0).getUrl();
                    // The database port is filled in only when a database exists and its host
                    // already reports running, so asking for info does not launch a stopped
                    // database; start is then called on that running host before its port is read.
                    if (DbType.NONE != dbType && platform.provisionDatabase(prepareDevHdd(), app, dbType).isRunning()) {
                        InstanceHost instanceHost = platform.provisionDatabase(prepareDevHdd(), app, dbType);
                        instanceHost.start();
                        port = instanceHost.getDbPort(dbType);
                    }
                }
            } else {
                app = resolveApp(config, true);
                if (app == null) {
                    throw new FentatraException("You must specify the app get the info for => specify app, image or instance");
                }
                dbType = dbType(app, DbType.NONE);
            }

            // Dev details use the state available, host localhost and the fixed dev database name,
            // user and password, whatever the platform state.
            AppDetails details = new AppDetails(app, url, "available", "localhost", port, "fentatra-dev-db", "fentatra-dev-db", "fentatra-dev-db");
            return new ReportFormatter().formatAppInfo(details, EnvName.DEV, appType(app), dbType, logsType(app, config));
        }
        EnvName env = config.env.get();

        ImageCoordinates image = resolveImage(config, false, true, false, true, false);
        AppCoordinates app;
        if (image == null) {
            app = resolveApp(config, true);
            if (app == null) {
                throw new FentatraException("You must specify the app get the info for => specify app, image or instance");
            }
        } else {
            app = image.getAppCoordinates();
        }

        Map<String, Object> content = client.listProcesses(env, app, null);
        List<Map<String, Object>> apps = (List<Map<String, Object>>) content.get("apps");
        // no details returned for the app => use empty details
        AppDetails details = apps.isEmpty() ? new AppDetails(app, null, null, null, null, null, null, null) : new AppDetails(apps.get(0));
        return new ReportFormatter().formatAppInfo(details, env, appType(app), dbType(app, DbType.NONE), logsType(app, config));
    }

    /**
     * Opens a default browser or database client to an app in the dev, test or prod environment.
     *
     * @param config Configuration for opening on either the dev environment locally or an AWS instance.
     */
    public void open(FentatraConfig config) {
        // Opens either a browser or a database client; a desktop is required only for the browser
        // case. Dev uses local instances or the local database host; test and prod open by app,
        // through the console's open request or the process listing, or by the first given
        // instance id.
        logConfiguration(config);

        boolean database = config.db.get();
        if (!database && !Desktop.isDesktopSupported()) {
            throw new FentatraException("open is not supported on your system as you do not have a desktop => use open from a system where a default browser can be launched");
        }
        if (EnvName.DEV == config.env.get()) {
            if (database) {
                // Here resolution may fall back to the payload, and the all flag makes several
                // no-target cases throw inside resolveImage.
                ImageCoordinates image = resolveImage(config, true, false, true, true, true);
                if (image == null) {
                    throw new FentatraException("You must specify the app to open => specify app, image or instance");
                }
                // The database type is read from the local image, so the image must exist locally;
                // a NONE type stops here with a hint to recreate the app with a database.
                DbType dbType = images.findImage(image).getMetadata().database.type;
                AppCoordinates app = image.getAppCoordinates();
                if (dbType.equals(DbType.NONE)) {
                    throw new FentatraException("Unable to open database connection for " + app + " in the dev environment as it has no database => select a different app or recreate " + app + " with a database");
                }
                AbstractLocalPlatform platform = platforms.select(config);
                // The platform is initialized and the database host started before the client is
                // launched against localhost without SSL, using the fixed dev credentials.
                platform.initialize();
                InstanceHost dbInstance = platform.provisionDatabase(prepareDevHdd(), app, dbType);
                dbInstance.start();
                launchDbClient(EnvName.DEV, app, dbType, "localhost", dbInstance.getDbPort(dbType), "fentatra-dev-db", "fentatra-dev-db", "fentatra-dev-db", false);
                return;
            }

            // Opens one browser window per matching dev instance, in the order findDevInstances
            // returns them.
            List<RunningInstance> instances = findDevInstances(config);
            for (RunningInstance instance : instances) {
                InstanceId instanceId = instance.getInstanceId();
                String url = instance.getUrl();
                launchBrowser(EnvName.DEV, instanceId.getId(), url);
            }
            return;
        }
        Set<InstanceId> instances = config.instances.get();
        EnvName env = config.env.get();
        if (instances.isEmpty()) {
            // either app/image, instance-id or env
            AppCoordinates app;
            ImageCoordinates image = resolveImage(config, false, true, false, true, false);
            if (image == null) {
                app = resolveApp(config, true);
                if (app == null) {
                    throw new FentatraException("You must specify the app to open => specify app, image or instance");
                }
            } else {
                app = image.getAppCoordinates();
            }
            // For the database, the app's entry in the process listing must report the state
            // available; a null state means no database is running and any other state means it is
            // not ready yet. If the app has no entry at all, nothing is opened and no error is
            // raised.
            if (database) {
                DbType dbType = dbType(app, DbType.NONE);
                if (dbType.equals(DbType.NONE)) {
                    throw new FentatraException("Unable to open database connection for " + app + " in the " + env + " environment as it has no database => select a different app or recreate " + app + " with a database");
                }
                Map<String, Object> content = client.listProcesses(env, app, null);
                List<Map<String, Object>> apps = (List<Map<String, Object>>) content.get("apps");
                for (Map<String, Object> appDetailsMap : apps) {
                    AppDetails details = new AppDetails(appDetailsMap);
                    if (app.equals(details.appCoordinates)) {
                        String state = details.state;
                        if (state == null) {
                            throw new FentatraException("Unable to open database connection for " + app + " in the " + env + " environment as there is no database => run " + app + " in " + env + " to start the database");
                        }
                        if (!"available".equals(state)) {
                            throw new FentatraException("Unable to open database connection for " + app + " in the " + env + " environment as its state is " + state + " => wait for the database to become available");
                        }
                        // Remote databases are opened with SSL, using the host, port and
                        // credentials from the listing.
                        launchDbClient(env, app, dbType, details.host, details.port, details.database, details.user, details.password, true);
                        return;
                    }
                }
                // app not found => nothing to open
                return;
            }
            // --test / --prod
            String instanceId = app.toString();// for logging only
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("env", env);
            ConsoleClient.putAppCoordinates(args, app);
            // The console returns the app's URL; a null URL makes launchBrowser throw.
            Map<String, Object> ret = client.request("open", args);
            String url = (String) ret.get("url");

            launchBrowser(env, instanceId, url);
        } else {
            // Only the first configured instance id is opened; any others are ignored.
            InstanceId instance = instances.iterator().next();
            String instanceId = instance.getId();
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("env", env);
            args.put("instance", instance.getId());
            Map<String, Object> ret = client.request("open", args);
            String url = (String) ret.get("url");

            launchBrowser(env, instanceId, url);
        }
    }

    /**
     * Maps each browse failure to an exception: an unsupported desktop or an I/O failure becomes a
     * user-facing error, while a malformed or missing URL is treated as a bug.
     */
    private static void launchBrowser(EnvName env, String instanceId, String url) {
        if (url != null) {
            try {
                logger.info("Launching default browser to access " + instanceId + " in the " + env + " environment at " + url + " ...");
                Desktop.getDesktop().browse(new URI(url));
            } catch (UnsupportedOperationException e) {
                throw new FentatraException("Your system does not support automatically opening a web browser. Open one manually at " + url + " to see your application in action");
            } catch (IOException e) {
                throw new FentatraException("Unable to launch default browser with url:" + url);
            } catch (URISyntaxException e) {
                throw new FentatraBugException("Invalid Instance url: " + url);
            }
        } else {
            throw new FentatraBugException(instanceId + " in the " + env + " environment does not support open");
        }
    }

    /**
     * Launches the native client for the database type as an interactive process. The executable
     * must be on the PATH, and the CA bundle is written into the work directory when no readable
     * copy is there yet. PostgreSQL gets a connection URI, MySQL separate options; on Windows with
     * a cp code page the command runs through cmd with the console code page switched around it.
     */
    private void launchDbClient(EnvName env, AppCoordinates app, DbType dbType, String host, Port port, String db, String user, String password, boolean ssl) {
        if (!ShellUtils.executableExists(dbType.getExecutable())) {
            throw new FentatraException("Unable to open connection to the " + app + " database as \"" + dbType.getExecutable() + (ShellUtils.runningOnWindows() ? ".exe" : "") + "\" doesn't exist on the PATH => ensure the latest " + dbType.getDescription() + " client is correctly installed");
        }

        File caBundle = new File(workDir, "rds-combined-ca-bundle.pem");
        if (!caBundle.canRead()) {
            // Written only when missing or unreadable; later calls reuse the file in the work
            // directory.
            IOUtils.copy(IOUtils.copyToByteArray("rds-combined-ca-bundle.pem"), caBundle);
        }

        logger.info("Launching " + dbType.getExecutable() + " to access the " + app + " " + dbType.getDescription() + " in the " + env + " environment ...");
        // Both encodings default to the empty string, so without these properties the cp checks
        // fail and the direct exec path is used.
        String nativeEncoding = System.getProperty("sun.jnu.encoding", "").toLowerCase();
        String stdoutEncoding = System.getProperty("sun.stdout.encoding", "").toLowerCase();
        if (dbType == DbType.POSTGRESQL) {
            // Postgres client
            Map<String, String> envVars = new HashMap<String, String>();
            String connectionUri = "postgresql://" + user + ":" + password + "@" + host + ":" + port + "/" + db;
            if (ssl) {
                // With SSL, verify-full makes the PostgreSQL client check the server certificate
                // and host name against the CA bundle that PGSSLROOTCERT points to.
                connectionUri += "?sslmode=verify-full";
                envVars.put("PGSSLROOTCERT", caBundle.getAbsolutePath());
            }
            // For native encoding cp850 and URI U the command becomes chcp 850>nul & <executable>
            // ""U"", and the whole line is wrapped in one more pair of quotes for cmd /c. When the
            // stdout encoding is also a cp page, the console is switched back to it after the
            // client exits.
            if (ShellUtils.runningOnWindows() && nativeEncoding.startsWith("cp")) {
                // Windows
                String command = "chcp " + nativeEncoding.substring(2) + ">nul & " + dbType.getExecutable() + " \"\"" + connectionUri + "\"\"";
                if (stdoutEncoding.startsWith("cp")) {
                    command += " & chcp " + stdoutEncoding.substring(2) + ">nul";
                }
                ShellUtils.execInteractiveCommand(envVars, "cmd", "/c", "\"" + command + "\"");
            } else {
                // Linux, MacOS
                ShellUtils.execInteractiveCommand(envVars, dbType.getExecutable(), connectionUri);
            }
        } else if (dbType == DbType.MYSQL) {
            // MySQL client
            List<String> cmd = new ArrayList<String>();
            cmd.addAll(Arrays.asList(
                    dbType.getExecutable(),
                    "--host=" + host,
                    "--port=" + port.getNumber(),
                    "--user=" + user,
                    "--password=" + password
            ));
            // With SSL the server certificate is verified against the same CA bundle as for
            // PostgreSQL.
            if (ssl) {
                cmd.add("--ssl-ca=" + caBundle.getAbsolutePath());
                cmd.add("--ssl-verify-server-cert");
            }
            // On Windows the MySQL character set follows the native code page: most listed pages
            // map to the MySQL set of the same name, cp1252 maps to latin1, and cp65001 or any
            // unlisted page to utf8mb4.
            if (ShellUtils.runningOnWindows() && nativeEncoding.startsWith("cp")) {
                // Windows
                String characterSet = "utf8mb4";
                if (ShellUtils.runningOnWindows()) {
                    if ("cp850".equals(nativeEncoding)) {
                        // OEM Multilingual Latin 1; Western European (DOS)
                        characterSet = "cp850";
                    } else if ("cp852".equals(nativeEncoding)) {
                        // OEM Latin 2; Central European (DOS)
                        characterSet = "cp852";
                    } else if ("cp866".equals(nativeEncoding)) {
                        // OEM Cyrillic; Cyrillic (DOS)
                        characterSet = "cp866";
                    } else if ("cp932".equals(nativeEncoding)) {
                        // ANSI/OEM Japanese; Japanese (Shift-JIS)
                        characterSet = "cp932";
                    } else if ("cp1250".equals(nativeEncoding)) {
                        // ANSI Central European; Central European (Windows)
                        characterSet = "cp1250";
                    } else if ("cp1251".equals(nativeEncoding)) {
                        // ANSI Cyrillic; Cyrillic (Windows)
                        characterSet = "cp1251";
                    } else if ("cp1252".equals(nativeEncoding)) {
                        // ANSI Latin 1; Western European (Windows)
                        characterSet = "latin1";
                    } else if ("cp1256".equals(nativeEncoding)) {
                        // ANSI Arabic; Arabic (Windows)
                        characterSet = "cp1256";
                    } else if ("cp1257".equals(nativeEncoding)) {
                        // Baltic ANSI; Baltic (Windows)
                        characterSet = "cp1257";
                    } else if ("cp65001".equals(nativeEncoding)) {
                        // Unicode UTF-8; Unicode
                        characterSet = "utf8mb4";
                    }
                }
                cmd.add("--default-character-set=" + characterSet);
                cmd.add(db);
                // The arguments are joined with single spaces into one cmd line, database name
                // last, wrapped in the same chcp switch and restore as the PostgreSQL case; no
                // extra environment variables are passed here.
                String command = "chcp " + nativeEncoding.substring(2) + ">nul & " + StringUtils.collectionToDelimitedString(cmd, " ");
                if (stdoutEncoding.startsWith("cp")) {
                    command += " & chcp " + stdoutEncoding.substring(2) + ">nul";
                }
                ShellUtils.execInteractiveCommand("cmd", "/c", "\"" + command + "\"");
            } else {
                // Linux, MacOS
                cmd.add(db);
                // Elsewhere the argument list is executed directly, with the database name as the
                // final argument.
                ShellUtils.execInteractiveCommand(cmd.toArray(new String[cmd.size()]));
            }
        }
    }

    /**
     * Shows the logs of an app, images or instance based on a supplied configuration.
     *
     * @param config Configuration used in fetching the console logs of the app, image or instance.
     */
    public void logs(FentatraConfig config) {
        // Dev shows logs for the first matching local instance only; test and prod work by app,
        // image or nothing at all, or by the first given instance id. Boot logs and CloudWatch
        // logs are fetched separately, each only when enabled.
        logConfiguration(config);

        boolean bootLogs = config.logs.boot.get();
        boolean tailLogs = config.logs.tail.get();
        LogsLayout logsLayout = config.logs.layout.get();
        if (EnvName.DEV == config.env.get()) {
            List<RunningInstance> instances = findDevInstances(config);

            if (instances.isEmpty()) {
                logger.info("No logs to show as there are no running instances in the dev environment");
                return;
            }

            RunningInstance instance = instances.get(0);
            AppCoordinates app = instance.getImage().getImageCoordinates().getAppCoordinates();
            boolean cloudWatchLogs = LogsType.CLOUDWATCH_LOGS == logsType(app, config);

            if (bootLogs) {
                logger.debug("Retrieving Boot Logs ...");
                Logs logs = instance.getBootLogs();
                // Boot logs are tailed only when CloudWatch logs will not follow, so with both
                // enabled the tailing is left to the CloudWatch reader.
                LogsUtils.showLogs(logs, instance.getInstanceId() + " in dev", !cloudWatchLogs && tailLogs);
            }

            if (cloudWatchLogs) {
                // The dev agent is started for reading CloudWatch logs locally and stopped again
                // afterwards if no instance needs it.
                devAgent.start();

                logger.debug("Retrieving CloudWatch Logs ...");
                config.logs.filter.addAppFilter(app);
                config.logs.filter.addInstanceFilter(instance.getInstanceId());
                LocalCloudwatchLogs logs = new LocalCloudwatchLogs(client.owner, devAgent, EnvName.DEV, config.logs.filter, logsLayout);
                LogsUtils.showLogs(logs, instance.getInstanceId() + " in dev", tailLogs);
            }

            AbstractLocalPlatform platform = platforms.select(config);
            if (shouldStopDevAgent(config, app, platform)) {
                devAgent.stop();
            }
            return;
        }

        Set<InstanceId> instances = config.instances.get();
        EnvName env = config.env.get();
        if (instances.isEmpty()) {
            // either app/image or env
            AppCoordinates app;
            // This branch is never dev, so the flags ask for a remote-only resolution that may use
            // the payload.
            ImageCoordinates image = resolveImage(config, EnvName.DEV == config.env.get(), EnvName.DEV != config.env.get(), false, true, false);
            if (image == null) {
                app = resolveApp(config, true);
            } else {
                app = image.getAppCoordinates();
            }
            // With no app resolved, CloudWatch logs are still shown, while boot logs are skipped
            // because their request needs an app.
            boolean cloudWatchLogs = app == null || LogsType.CLOUDWATCH_LOGS == logsType(app, config);

            if (bootLogs && app != null) {
                logger.debug("Retrieving Boot Logs ...");
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("env", env);
                ConsoleClient.putAppCoordinates(args, app);
                Map<String, Object> content = client.request("logs", args);
                // Boot logs come back as one batch of console messages, printed from rank 0; the
                // returned rank is not needed.
                printMessages(content, 0);
            }
            if (cloudWatchLogs) {
                logger.debug("Retrieving CloudWatch Logs ...");
                config.logs.filter.addAppFilter(app);
                if (image != null) {
                    // A resolved image narrows the filter to that image as well as the app.
                    config.logs.filter.getFilters().put(LogsFieldName.IMAGE, image);
                }
                ProxiedCloudwatchLogs logs = new ProxiedCloudwatchLogs(client, env, config.logs.filter, logsLayout, proxy, insecure);
                LogsUtils.showLogs(logs, app + " in " + env, tailLogs);
            }
            return;
        }
        // Only the first configured instance id is used for boot and CloudWatch logs.
        InstanceId instance = instances.iterator().next();
        if (bootLogs) {
            logger.debug("Retrieving Boot Logs ...");
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("env", env);
            args.put("instance", instance.getId());
            Map<String, Object> content = client.request("logs", args);
            printMessages(content, 0);
        }

        // The instance's app is not resolved on this path, so the configured logs type decides
        // whether CloudWatch logs are shown.
        if (LogsType.CLOUDWATCH_LOGS == config.logs.type.get()) {
            logger.debug("Retrieving CloudWatch Logs ...");
            showInstanceLogs(config, tailLogs, env, logsLayout, instance);
        }
    }

    /**
     * Adds the instance to the config's shared filter, where it stays for any later call using the
     * same config, then shows the logs under an instance-and-environment label, tailing when
     * asked.
     */
    private void showInstanceLogs(FentatraConfig config, boolean tailLogs, EnvName env, LogsLayout logsLayout, InstanceId instance) {
        config.logs.filter.addInstanceFilter(instance);
        ProxiedCloudwatchLogs logs = new ProxiedCloudwatchLogs(client, env, config.logs.filter, logsLayout, proxy, insecure);
        LogsUtils.showLogs(logs, instance + " in " + env, tailLogs);
    }

    /**
     * Chooses dev instances by precedence: explicit instance ids, then an image, then an app, then
     * every instance on the platform. An image or app with no running instance throws with a hint,
     * while the id and all-instances cases can return an empty list. The platform is initialized
     * first.
     */
    private List<RunningInstance> findDevInstances(FentatraConfig config) {
        AbstractLocalPlatform platform = platforms.select(config);
        platform.initialize();
        Set<InstanceId> instances = config.instances.get();
        if (!instances.isEmpty()) {
            // --instance-id
            return platform.getInstancesFor(instances);
        }
        ImageCoordinates image = resolveImage(config, true, false, false, true, false);
        AppCoordinates app;
        if (image != null) {
            // --image
            List<RunningInstance> found = platform.findInstances(image);
            if (found.isEmpty()) {
                throw new FentatraException("No running Instances found for " + image + " in the dev environment" +
                        "\n=> ensure env is set to the correct environment" +
                        "\n=> ensure " + image + " is the version currently deployed");
            }
            return found;
        }
        // --app
        app = resolveApp(config, true);
        if (app != null) {
            List<RunningInstance> found = platform.findInstances(app);
            if (found.isEmpty()) {
                throw new FentatraException("No running Instances found for " + app + " in the dev environment" +
                        "\n=> ensure env is set to the correct environment");
            }
            return found;
        }
        // --all
        return platform.getInstances();
    }

    /**
     * Lists the running instances of an application in a given environment.
     *
     * @param config Configuration for listing the instances.
     */
    public void ps(FentatraConfig config) {
        // Delegates to psAsString and logs the report at info.
        logger.info(psAsString(config));
    }

    /**
     * Lists the running instances of an application in a given environment.
     *
     * @param config Configuration for listing the instances.
     * @return A report of the instances of an app in an environment.
     */
    public String psAsString(FentatraConfig config) {
        // Without instance ids, lists instances of an app or image, or all of them when neither
        // resolves; dev filters the local platform's instances, test and prod ask the console.
        // With ids, dev looks them all up locally while remote asks only about the first.
        logConfiguration(config);

        Set<InstanceId> instances = config.instances.get();
        EnvName env = config.env.get();
        if (instances.isEmpty()) {
            // app/image
            AppCoordinates app;
            Version version;
            // The payload is not consulted here, so only the image and app options narrow the
            // listing.
            ImageCoordinates image = resolveImage(config, EnvName.DEV == config.env.get(), EnvName.DEV != config.env.get(), false, false, false);
            if (image == null) {
                app = resolveApp(config, false);
                version = null;
            } else {
                app = image.getAppCoordinates();
                version = image.getVersion();
            }
            if (EnvName.DEV == config.env.get()) {
                AbstractLocalPlatform platform = platforms.select(config);
                platform.initialize();
                ReportFormatter reportFormatter = new ReportFormatter();
                String coordinates = ReportFormatter.toCoordinatesString(app, version);
                Collection<RunningInstance> allInstances = platform.getInstances();
                Collection<RunningInstance> matchingInstances = new ArrayList<RunningInstance>();
                // A null app keeps every instance; otherwise the app must match and, when a
                // version was resolved, the version too.
                if (app == null) {
                    matchingInstances.addAll(allInstances);
                } else {
                    for (RunningInstance instance : allInstances) {
                        ImageCoordinates instanceImage = instance.getImage().getImageCoordinates();
                        if (instanceImage.getAppCoordinates().equals(app)
                                && (version == null || instanceImage.getVersion().equals(version))) {
                            matchingInstances.add(instance);
                        }
                    }
                }
                return reportFormatter.formatInstances(platform, coordinates, matchingInstances);
            }
            // The app and version may both be null and are passed to the console listing
            // unchanged.
            Map<String, Object> content = client.listProcesses(env, app, version);
            List<Map<String, Object>> awsInstances = (List<Map<String, Object>>) content.get("instances");
            return new ReportFormatter().formatAwsInstances(env, awsInstances, ReportFormatter.toCoordinatesString(app, version));
        }

        if (EnvName.DEV == config.env.get()) {
            AbstractLocalPlatform platform = platforms.select(config);
            platform.initialize();
            return new ReportFormatter().formatInstances(platform, StringUtils.collectionToDelimitedString(instances, ","), platform.getInstancesFor(instances));
        }

        InstanceId instance = instances.iterator().next();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("env", env);
        args.put("instance", instance.getId());
        Map<String, Object> content = client.request("ps", args);
        List<Map<String, Object>> awsInstances = (List<Map<String, Object>>) content.get("instances");
        return new ReportFormatter().formatAwsInstances(env, awsInstances, instance.getId());

    }

    /**
     * Kills the current app instances in a given environment.
     *
     * @param config Configuration for killing the instances.
     */
    public void kill(FentatraConfig config) {
        // Kills instances by app, image or ids. In dev, killing also stops an app's database host
        // and stops the dev agent when idle; in test and prod a console kill task is started and
        // awaited.
        logConfiguration(config);

        Set<InstanceId> instances = config.instances.get();
        if (instances.isEmpty()) {
            // app/image
            AppCoordinates app;
            Version version;
            ImageCoordinates image = resolveImage(config, EnvName.DEV == config.env.get(), EnvName.DEV != config.env.get(), false, false, false);
            if (image == null) {
                app = resolveApp(config, true);
                version = null;
            } else {
                app = image.getAppCoordinates();
                version = image.getVersion();
            }
            // Unlike ps, kill refuses to act without a target, so an empty selection does not kill
            // everything.
            if (app == null) {
                throw new FentatraException("You must specify either the Image or the list of ids of the Instances to kill");
            }
            if (EnvName.DEV == config.env.get()) {
                AbstractLocalPlatform platform = platforms.select(config);
                if (platform.isReady()) {
                    List<RunningInstance> foundInstances;
                    if (version == null) {
                        foundInstances = platform.findInstances(app);
                    } else {
                        foundInstances = platform.findInstances(new ImageCoordinates(app, version));
                    }
                    // The database type comes from the app record when known, else from the first
                    // found instance's image, else NONE; it is worked out before the kill.
                    DbType dbType = dbType(app, foundInstances.isEmpty() ? DbType.NONE : foundInstances.get(0).getImage().getDbType());
                    new InstanceSettings(config);
                    platform.kill(foundInstances);
                    if (!DbType.NONE.equals(dbType)) {
                        InstanceHost host = platform.provisionDatabase(prepareDevHdd(), app, dbType);
                        host.stop();
                    }
                    if (shouldStopDevAgent(config, app, platform)) {
                        devAgent.stop();
                    }
                }
                return;
            }
            // Remote kills need the app in the console's records; a resolved version restricts the
            // task to that version.
            if (!appExists(app)) {
                throw new FentatraException("Unable to kill unknown App: " + app);
            }
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("env", config.env.get());
            ConsoleClient.putAppCoordinates(args, app);
            if (version != null) {
                args.put("version", version.getVersion());
            }
            Map<String, Object> content = client.request("kill", args);
            // isSuccess() or exception
            Pair<Boolean, Map<String, Object>> pair = waitForTask((String) content.get("task-id"));
            boolean successful = pair.getLeft();
            if (!successful) {
                throw new FentatraException("Killing " + app + " failed!");
            }
            return;
        }
        if (EnvName.DEV == config.env.get()) {
            AbstractLocalPlatform platform = platforms.select(config);
            if (platform.isReady()) {
                List<RunningInstance> foundInstances = platform.getInstancesFor(instances);
                // The affected apps are collected from the instances before the kill; afterwards
                // each app's database host is stopped only if none of its instances remain.
                Set<AppCoordinates> foundApps = new HashSet<AppCoordinates>();
                for (RunningInstance instance : foundInstances) {
                    foundApps.add(instance.getImage().getImageCoordinates().getAppCoordinates());
                }
                new InstanceSettings(config);
                platform.kill(foundInstances);
                for (AppCoordinates app : foundApps) {
                    foundInstances = platform.findInstances(app);
                    if (foundInstances.isEmpty()) {
                        DbType dbType = dbType(app, DbType.NONE);
                        if (!DbType.NONE.equals(dbType)) {
                            InstanceHost host = platform.provisionDatabase(prepareDevHdd(), app, dbType);
                            host.stop();
                        }
                    }
                }
                for (AppCoordinates app : foundApps) {
                    if (shouldStopDevAgent(config, app, platform)) {
                        devAgent.stop();
                    }
                }
            }
            return;
        }

        // Only the first instance id is sent to the console; the task is awaited and a failure
        // throws.
        InstanceId instance = instances.iterator().next();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("env", config.env.get());
        args.put("instance", instance.getId());
        Map<String, Object> content = client.request("kill", args);
        // isSuccess() or exception
        Pair<Boolean, Map<String, Object>> pair = waitForTask((String) content.get("task-id"));
        boolean successful = pair.getLeft();
        if (!successful) {
            throw new FentatraException("Killing " + instance + " failed!");
        }
    }

    /**
     * Creates an app.
     *
     * @param config Configuration for creating the app.
     */
    public void create(FentatraConfig config) {
        // Creates the app with the types from the config; an existing app with identical settings
        // is skipped rather than rejected.
        logConfiguration(config);

        AppCoordinates app = resolveApp(config, true);
        if (app == null) {
            throw new FentatraException("You must specify the app to create");
        }
        createApp(app, config);
    }

    /**
     * Destroys the app in the given Fentatra account.
     * Will not throw an error if the app does not exist in the Fentatra account.
     *
     * @param config Configuration for destroying the app.
     */
    public void destroy(FentatraConfig config) {
        // Unknown apps are only logged, not rejected; after a successful destroy task the image
        // list is re-fetched.
        logConfiguration(config);

        AppCoordinates app = resolveApp(config, true);
        if (app == null) {
            throw new FentatraException("You must specify the app to destroy");
        }
        if (!appExists(app)) {
            logger.info("No need to destroy " + app + " as it doesn't exist in the Fentatra Vault");
            return;
        }

        Map<String, Object> args = new HashMap<String, Object>();
        ConsoleClient.putAppCoordinates(args, app);
        Map<String, Object> content = client.request("destroy", args);
        // isSuccess() or exception
        Pair<Boolean, Map<String, Object>> pair = waitForTask((String) content.get("task-id"));
        boolean successful = pair.getLeft();
        if (!successful) {
            throw new FentatraException("Unable to destroy app " + app);
        }
        client.listImages();
    }

    /**
     * Configures the infrastructure (security group, instance profile, subnets, elastic ip, load balancer,
     * target group, domain and tags) of an existing app in the test or prod environment.
     *
     * @param config Configuration for configuring the app.
     */
    public void cfg(FentatraConfig config) {
        // Same checks as scale in the same order, then sends the infrastructure options and tags
        // as a console cfg task and waits for it.
        logConfiguration(config);

        AppCoordinates app = resolveApp(config, true);
        if (app == null) {
            throw new FentatraException("You must specify the app to configure");
        }
        if (EnvName.DEV == config.env.get()) {
            throw new FentatraException("Configuration is currently only supported on the test and prod environments");
        }
        if (!appExists(app)) {
            throw new FentatraException("Unable to configure unknown app: " + app);
        }

        EnvName env = config.env.get();
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("env", env);
        ConsoleClient.putAppCoordinates(args, app);

        ConsoleClient.putInfrastructure(args, config.securitygroup.getConfigured(), config.instanceprofile.getConfigured(), config.subnets.getConfigured(), config.elasticip.getConfigured(), config.elb.getConfigured(), config.targetgroup.getConfigured(), config.domain.getConfigured(), config.tags);

        Map<String, Object> content = client.request("cfg", args);

        // isSuccess() or exception
        Pair<Boolean, Map<String, Object>> pair = waitForTask((String) content.get("task-id"));
        boolean successful = pair.getLeft();
        if (!successful) {
            throw new FentatraException("Configuring " + app + " failed!");
        }
    }

    private void createApp(AppCoordinates app, FentatraConfig config) {
        // All four types come from the config, unlike fuseImage, which takes the database type
        // from the payload.
        ensureApp(app, config.appType.get(), config.tlsType.get(), config.dbType.get(), config.logs.type.get());
    }

    /**
     * An existing app passes only if all four types match its record; any difference throws with
     * the current settings and a destroy-and-recreate hint. New apps need a TLS type that supports
     * the app type and the console client online. These three checks throw before the try block,
     * so their exceptions are not wrapped.
     */
    private void ensureApp(AppCoordinates app, AppType appType, TlsType tlsType, DbType dbType, LogsType logsType) {
        // check if the application already exists with different type => provide a nice error message
        if (appExists(app)) {
            AppRecord appRecord = client.apps.get(app);
            if (appType.equals(appRecord.appType) && tlsType.equals(appRecord.tlsType) && dbType.equals(appRecord.dbType) && logsType.equals(appRecord.logsType)) {
                logger.info("Skipping creation of " + app + " as it already exists");
                return;
            }
            throw new FentatraException("Unable to create " + app + " as it already exists with different settings (type: " + appRecord.appType.getName() + ", tls: " + appRecord.tlsType.getName() + ", db: " + appRecord.dbType.getName() + ", logs: " + appRecord.logsType.getName() + ") => destroy and recreate it to change its settings");
        }
        tlsType.ensureSupports(appType);

        if (!client.online) {
            throw new FentatraException("Unable to create app " + app + " as you are currently offline. Ensure you are online and try again.");
        }

        try {
            Map<String, Object> args = new HashMap<String, Object>();
            ConsoleClient.putAppCoordinates(args, app);
            args.put("type", appType.getName());
            args.put("tlstype", tlsType.getName());
            args.put("dbtype", dbType.getName());
            args.put("logstype", logsType.getName());
            Map<String, Object> content = client.request("create", args);
            // isSuccess() or exception
            Pair<Boolean, Map<String, Object>> pair = waitForTask((String) content.get("task-id"));
            boolean successful = pair.getLeft();
            if (!successful) {
                throw new FentatraException("Creating " + app + " failed!");
            }
            client.listImages();
        } catch (Exception e) {
            // Every failure is wrapped here, including the FentatraException thrown for an
            // unsuccessful task, so the message always names the app.
            throw new FentatraException("Unable to create app " + app + ": " + e.getMessage(), e);
        }
    }

    /**
     * Looks only at the app records already held in client.apps.
     */
    private boolean appExists(AppCoordinates app) {
        return client.apps.containsKey(app);
    }

    /**
     * Pushes an image to the Fentatra Vault (also creates an app if it does not yet exist)
     *
     * @param config Configuration for pushing the image.
     */
    public void push(FentatraConfig config) {
        // Without an image option, the app option selects its latest local image, the last in the
        // sorted set; with neither, the error lists local images not yet in the vault. A missing
        // app is created from the config before the push.
        logConfiguration(config);

        ImageCoordinates image = config.image.get();
        if (image == null) {
            AppCoordinates app = config.app.get();
            if (app == null) {
                throw new FentatraException("You must specify the image to push. Possible choices: " + listPushableImages());
            }
            SortedSet<Image> localImages = images.listImagesOf(app, null);
            if (localImages.isEmpty()) {
                throw new FentatraException("No local images of " + app + " to push => fuse an image and try again");
            }
            image = localImages.last().getImageCoordinates();
        }

        if (!client.apps.containsKey(image.getAppCoordinates())) {
            createApp(image.getAppCoordinates(), config);
        }
        // push image
        pushImage(image, true);
    }

    /**
     * Collects coordinates of local images the vault does not have and joins them with commas;
     * being a HashSet, the order is unspecified, and with none missing the result is an empty
     * string.
     */
    private String listPushableImages() {
        Set<ImageCoordinates> missing = new HashSet<ImageCoordinates>();
        for (Image image : images.listImages()) {
            ImageCoordinates coordinates = image.getImageCoordinates();
            if (!images.existsInVault(coordinates)) {
                missing.add(coordinates);
            }
        }
        return StringUtils.collectionToDelimitedString(missing, ", ");
    }

    /**
     * Converts and uploads an Image from Fentatra Format to AWS AMI.
     * If the image and app do not exist yet, they are created and pushed to the Fentatra Vault as well.
     *
     * @param config Configuration for converting the image.
     */
    public ConvertResult convert(FentatraConfig config) {
        // Resolves or fuses the image, ensures the app and the vault copy, then runs a console
        // convert task in the configured environment, or PROD when none is set, and waits for it.
        logConfiguration(config);

        ImageCoordinates image = resolveImageForPayload(config);

        // create app if it doesn't exist yet
        ensureAppForImage(config, image);

        EnvName env = config.env.isSet() ? config.env.get() : EnvName.PROD;
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("env", env);
        client.putImageCoordinates(args, image);
        Map<String, Object> content = client.request("convert", args);

        // isSuccess() or exception
        Pair<Boolean, Map<String, Object>> pair = waitForTask((String) content.get("task-id"));
        boolean successful = pair.getLeft();
        if (!successful) {
            throw new FentatraException("Converting " + image + " failed!");
        }

        // The AWS details are read from the task result.
        Map<String, Object> aws = (Map<String, Object>) pair.getRight().get("aws");
        return new ConvertResult(new ImageResult(image.toString()), new AwsResult(aws));
    }

    /**
     * For a missing app, the database type is copied from the local image into the config before
     * the app is created, so that image must exist locally in this case and the config is changed
     * as a side effect. The image is then pushed quietly, which returns early if the vault has it.
     */
    private void ensureAppForImage(FentatraConfig config, ImageCoordinates image) {
        if (!appExists(image.getAppCoordinates())) {
            config.dbType.set(images.findImage(image).getDbType());
            createApp(image.getAppCoordinates(), config);
        }
        // push image
        pushImage(image, false);
    }

    /**
     * A vault copy ends the call, logging only when verbose. Otherwise the image must exist
     * locally and must not be fused with live reloading; after the push the image list is
     * re-fetched.
     */
    private void pushImage(ImageCoordinates image, boolean verbose) {
        if (images.existsInVault(image)) {
            if (verbose) {
                logger.info(image + " already exists in the Fentatra Vault. No need to push.");
            }
            return;
        }
        if (!images.existsLocally(image)) {
            String pushable = listPushableImages();
            throw new FentatraException("Unable to push unknown image (" + image + ") => " +
                    (StringUtils.hasLength(pushable) ? "Possible choices: " + pushable : "Fuse the image first and try again"));
        }
        if (image == null) {
            throw new FentatraException("You must specify the Image to push");
        }
        Image localImage = images.findImage(image);
        if (localImage == null) {
            throw new FentatraException("Unknown Image: " + image + " => fuse to create");
        }
        if (localImage.isLive()) {
            throw new FentatraException(image + " has been fused with live reloading and may not be pushed");
        }
        images.push(localImage);
        client.listImages();
    }

    /**
     * Keeps a configured image that exists; otherwise fingerprints the payload and uses, in order,
     * a matching local image, an image the vault knows by that fingerprint, or a freshly fused
     * one.
     */
    private ImageCoordinates resolveImageForPayload(FentatraConfig config) {
        // allowExisting is false, so only the image and app options are consulted before the
        // payload fallback below.
        ImageCoordinates image = resolveImage(config, false, false, false, false, false);
        if (image == null || !images.exists(image)) {
            ConfiguredImage payload = createPayload(config);
            int fingerprint = fingerprint(payload);
            Image existingImage = images.findImageByFingerprint(fingerprint);
            if (existingImage == null) {
                image = images.findCoordinatesById(fingerprint);
                if (image == null) {
                    image = fuseImage(payload, config).getImageCoordinates();
                }
            } else {
                image = existingImage.getImageCoordinates();
            }
        }
        return image;
    }

    /**
     * Downloads an image from Fentatra Vault.
     *
     * @param config The config to determine what to pull from where.
     */
    public void pull(FentatraConfig config) {
        logConfiguration(config);

        // A resolved image with a version is pulled directly; an unversioned or unresolved one
        // falls back to the app, resolved through the vault with the all flag set.
        ImageCoordinates image = resolveImage(config, false, false, false, true, true);
        if (image == null || image.getVersion() == null) {
            AppCoordinates app = resolveApp(config, true);
            if (app == null) {
                // no image => no app -> throw exception
                throw new FentatraException("You must specify the image to pull");
            }
            image = images.resolve(app.toString(), false, false, true, true);
        }
        images.pull(image);
    }

    /**
     * Reports a failure to the console only when online; the request carries the bug flag, an
     * empty args array, the config map or an empty map when config is null, and the full stack
     * trace text.
     */
    public void reportClientError(boolean bug, FentatraConfig config, Throwable throwable) {
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors));
        String stacktrace = errors.toString();

        String[] args = new String[0];
        Map<String, ?> raw = config == null ? new HashMap<String, Object>() : config.toMap();
        if (client.online) {
            Map<String, Object> argMap = new HashMap<String, Object>();
            argMap.put("bug", bug);
            argMap.put("args", args);
            argMap.put("config", raw);
            argMap.put("stacktrace", stacktrace);
            client.request("error", argMap);
        }
    }

    /**
     * Validates the name as image coordinates against the console account's owner.
     */
    public boolean validImageCoordinates(String name) {
        return ImageCoordinates.validate(name, client.owner);
    }

    /**
     * Validates the name as app coordinates against the console account's owner.
     */
    public boolean validAppCoordinates(String name) {
        return AppCoordinates.validate(name, client.owner);
    }

    /**
     * Returns the update version and URL known to the console client; the version is null when no
     * upgrade was announced.
     */
    public Pair<String, String> getCommandLineUpgradeInfo() {
        return Pair.of(client.updateVersion, client.updateUrl);
    }

    /**
     * Looks for the app in the app option, then the image option, and, only when allowed, the
     * configured payload. Any exception while building the payload is swallowed and yields null,
     * so a bad payload reads as no app specified.
     */
    private AppCoordinates resolveApp(FentatraConfig config, boolean allowFromPayload) {
        if (config.app.isSet()) {
            // --app
            return config.app.get();
        }
        if (config.image.isSet()) {
            // --image app
            return config.image.get().getAppCoordinates();
        }
        if (!allowFromPayload) {
            return null;
        }
        ConfiguredImage payload;
        try {
            payload = createPayload(config);
        } catch (Exception e) {
            return null;
        }
        // --payload => app / image
        return payload.coordinates.getAppCoordinates();
    }

    /**
     * Resolves an image from, in order, the image option, the app option and the payload. local
     * and remote limit where fingerprint matches are searched, all makes the no-target cases
     * throw, allowExisting permits the payload fallback, and allowVersionlessOverride is handed to
     * the vault resolver. A versioned image option is returned as is, without checking that it
     * exists.
     */
    private ImageCoordinates resolveImage(FentatraConfig config, boolean local, boolean remote, boolean all, boolean allowExisting, boolean allowVersionlessOverride) {
        if (config.image.isSet()) {
            // --image (with version) or --image (without version)
            ImageCoordinates image = config.image.get();
            if (image.getVersion() != null) {
                // --image with version
                return image;
            }
            // --image without version
            return images.resolve(config.image.get().getCoordinates(), local, remote, all, allowVersionlessOverride);
        }
        // For the app option, the versionless override is turned off whenever a payload location
        // is also configured.
        if (config.app.isSet()) {
            // --app
            return images.resolve(config.app.get().getCoordinates(), local, remote, all, allowVersionlessOverride && !config.payload.location.isSet());
        }
        // Without permission to use the payload the call ends here: null, or an exception when all
        // is set.
        if (!allowExisting) {
            if (all) {
                throw new FentatraException("No image or app specified => ensure image or app is set");
            }
            return null;
        }
        ConfiguredImage payload;
        try {
            payload = createPayload(config);
        } catch (Exception e) {
            // A payload that cannot be built counts as no target; with all set the original
            // exception is kept as the cause.
            if (all) {
                throw new FentatraException("No image or app specified => ensure image or app is set", e);
            }
            return null;
        }
        // --payload => app / image
        if (payload.coordinates.getVersion() != null) {
            // A payload with an explicit version is resolved by its coordinates, skipping the
            // fingerprint search.
            return images.resolve(payload.coordinates.toString(), local, remote, all, allowVersionlessOverride);
        }
        // Fingerprint search: the local vault is checked unless remote is set, and the vault's id
        // lookup runs unless local is set. With local true and remote false only the local check
        // runs; with both false, both run in that order.
        int fingerprint = fingerprint(payload);
        if (!remote) {
            // check for a local image
            Image existingImage = images.findImageByFingerprint(fingerprint);
            if (existingImage != null) {
                return existingImage.getImageCoordinates();
            }
        }
        if (!local) {
            // check for a remote image
            ImageCoordinates image = images.findCoordinatesById(fingerprint);
            if (image != null) {
                return image;
            }
        }
        // --payload => app / image
        if (payload.coordinates != null) {
            // With no fingerprint match, the payload's own coordinates are resolved by name with
            // the same flags.
            return images.resolve(payload.coordinates.toString(), local, remote, all, allowVersionlessOverride);
        }
        // no image => no app
        if (all) {
            throw new FentatraException("No image or app specified => ensure image or app is set");
        }
        return null;
    }
}
