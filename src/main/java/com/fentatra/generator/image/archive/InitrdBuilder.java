/*
 * Builds the initrd root filesystem for a configured image and streams it as an archive. The
 * constructor resolves the base components, configure fills in any unset database, port, path and
 * healthcheck settings on the shared ConfiguredImage, and write lays out a fixed tree: device
 * nodes, /etc files, glibc, libgcc, busybox with its command symlinks, CA certs and vboxsf. write
 * then calls the subclass hooks for payload, platform and final files. Last, it generates
 * info.txt, launch.sh and etc/init.d/rcS from the merged environment. configure may add the New
 * Relic component that write later unpacks, so write relies on configure having run when a license
 * key is set.
 */
package com.fentatra.generator.image.archive;

import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.Template;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.spec.HealthcheckPortValidator;
import com.fentatra.generator.payload.PayloadFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.fentatra.base.env.EnvVarName.FENTATRA_ACCOUNT;
import static com.fentatra.base.env.EnvVarName.FENTATRA_APP;
import static com.fentatra.base.env.EnvVarName.FENTATRA_DEBUG;
import static com.fentatra.base.env.EnvVarName.FENTATRA_DEBUG_WAIT;
import static com.fentatra.base.env.EnvVarName.FENTATRA_IMAGE_COORDINATES;
import static com.fentatra.base.env.EnvVarName.FENTATRA_IMAGE_ID;
import static com.fentatra.base.env.EnvVarName.FENTATRA_IMAGE_VERSION;
import static com.fentatra.base.env.EnvVarName.FENTATRA_LIVE;
import static com.fentatra.base.env.EnvVarName.FENTATRA_PAYLOAD_NAME;
import static com.fentatra.base.env.EnvVarName.FENTATRA_PORTS_ADMIN_HTTPS__REDIRECT;
import static com.fentatra.base.env.EnvVarName.FENTATRA_PORTS_HTTPS__REDIRECT;
import static com.fentatra.base.env.EnvVarName.FENTATRA_TMP;
import static com.fentatra.base.env.EnvVarName.FENTATRA_VERSION;
import static com.fentatra.base.types.ComponentId.BUSYBOX;
import static com.fentatra.base.types.ComponentId.CACERTS;
import static com.fentatra.base.types.ComponentId.GLIBC;
import static com.fentatra.base.types.ComponentId.LIBGCC;
import static com.fentatra.base.types.ComponentId.NEWRELIC_SYSMOND;
import static com.fentatra.base.types.ComponentId.STRACE;
import static com.fentatra.base.types.ComponentId.VBOXSF;
import static com.fentatra.base.util.IOUtils.copyToByteArray;
import static com.fentatra.base.util.StringUtils.arrayToDelimitedString;
import static com.fentatra.base.util.StringUtils.collectionToDelimitedString;
import static com.fentatra.base.util.StringUtils.intToHex;
import static com.fentatra.base.util.StringUtils.mapToDelimitedString;

/**
 * P is the payload type; the constructor casts image.payload to it unchecked.
 */
public abstract class InitrdBuilder<P extends Payload> {

	private static final Logger logger = LoggerFactory.getLogger(InitrdBuilder.class);

	/**
	 * Named ports are tried first, HTTPS before HTTP; protocol scans are the fallback.
	 */
	private static final List<PortName> payloadPortPriority = Arrays.asList(PortName.HTTPS, PortName.HTTP);
	/**
	 * Admin ports win over payload ports for healthchecks, and HTTPS wins over HTTP within each
	 * pair.
	 */
	private static final List<PortName> healthcheckPortPriority = Arrays.asList(PortName.ADMIN_HTTPS, PortName.ADMIN_HTTP, PortName.HTTPS, PortName.HTTP);

	/**
	 * Null until write stores it; populateEnvironment exports it as FENTATRA_IMAGE_ID.
	 */
	private String imageId;

	protected final ConfiguredImage config;
	/**
	 * Replaced by a new ArchiveBuilder on each write call, so subclass hooks may only use it while
	 * write runs.
	 */
	protected ArchiveBuilder archive;

	private final ComponentArchive glibc;
	private final ComponentArchive libgcc;
	private final ComponentArchive busybox;
	private final ComponentArchive caCerts;
	private final ComponentArchive strace;
	private final ComponentArchive vboxsf;
	/**
	 * Not final because it is resolved in configure, and only when a New Relic license key is set.
	 */
	private ComponentArchive newRelicSysmond;

	/**
	 * Holds the caller's archives plus every resolved component; populateEnvironment exports one
	 * version variable per entry.
	 */
	protected final Collection<ComponentArchive> components = new ArrayList<>();

	private ComponentInventory resolver;

	protected final P payload;

	/**
	 * False until the first configure completes; the auto-configuration debug messages are only
	 * logged before that.
	 */
	protected boolean configured;

	public InitrdBuilder(Fusable fusable, ComponentInventory resolver, ConfiguredImage image, Collection<ComponentArchive> archives) {
		this.resolver = resolver;
		this.config = image;
		this.payload = (P) image.payload;
		components.addAll(archives);

		glibc = resolveComponent(GLIBC);
		libgcc = resolveComponent(LIBGCC);
		busybox = resolveComponent(BUSYBOX);
		caCerts = resolveComponent(CACERTS);
		vboxsf = resolveComponent(VBOXSF);
		// These five are always included; strace is only resolved and added when enabled.
		components.addAll(Arrays.asList(glibc, libgcc, busybox, caCerts, vboxsf));

		if (image.isStraceEnabled()) {
			strace = resolveComponent(STRACE);
			components.add(strace);
		} else {
			strace = null;
		}
	}

	/**
	 * Resolves in three steps. A version pinned for this exact id wins. Otherwise, the first
	 * configured component that lists this id in getOverridenComponents is resolved in its place,
	 * with its own id and version. If neither applies, the resolver is asked with no version. For
	 * example, GLIBC with no pin and no overriding entry resolves as getComponent(GLIBC, null).
	 */
	protected final ComponentArchive resolveComponent(ComponentId componentId) {
		if (config.config.components.containsKey(componentId)) {
			return resolver.getComponent(componentId, config.config.components.get(componentId));
		}

		for (Map.Entry<ComponentId, Version> entry : config.config.components.entrySet()) {
			if (entry.getKey().getOverridenComponents().contains(componentId)) {
				return resolver.getComponent(entry.getKey(), entry.getValue());
			}
		}
		return resolver.getComponent(componentId, null);
	}

	public final Collection<ComponentArchive> getComponents() {
		return components;
	}

	public final void configure() {
		// Runs before anything is read, so config changes a subclass makes here are seen by the
		// database and port steps below.
		beforeConfigure();

		// Detection only runs when no database type is set. Because the result (NONE by default)
		// is stored, a second configure call does not detect again.
		if (config.dbType == null) {
			DbType dbType = detectDatabase();
			config.dbType = dbType;
			if (DbType.NONE != dbType && !configured) {
				logger.debug("Auto-configured database to " + dbType.getName());
			}
		}

		Map<PortName, Port> ports = config.getPorts();

		if (config.payloadPort == null) {
			PortName payloadPort = findPayloadPort(ports);
			if (payloadPort != null) {
				config.payloadPort = payloadPort;
				if (!configured) {
					logger.debug("Auto-configured payload port to " + payloadPort);
				}
			}
		}
		// Applies to both explicit and auto-found names. An auto-found name always passes; an
		// explicit name outside the port map fails with the list of valid names.
		if (config.payloadPort != null && !ports.containsKey(config.payloadPort)) {
			throw new FentatraException("Unknown payload port: " + config.payloadPort + " (Should be one of: "
					+ collectionToDelimitedString(ports.keySet(), ", ") + ")");
		}

		if (config.payloadPath == null) {
			config.payloadPath = Path.of("/");
		}

		if (config.healthcheckPort == null) {
			PortName healthcheckPort = findHealthcheckPort(ports);
			if (healthcheckPort != null) {
				config.healthcheckPort = healthcheckPort;
				if (!configured) {
					logger.debug("Auto-configured healthcheck port to " + healthcheckPort);
				}
			}
		}
		// A missing healthcheck port is not an error: the healthcheck is switched off with a
		// warning instead.
		if (config.healthcheckPort != null) {
			new HealthcheckPortValidator(config).validateHealthcheckPort(config.healthcheckPort);
		} else if (config.healthcheckEnabled) {
			logger.warn("Disabling healthcheck as no suitable healthcheck port was found");
			config.healthcheckEnabled = false;
		}

		if (config.healthcheckPath == null) {
			config.healthcheckPath = Path.of("/");
		}

		// write unpacks this component and starts its daemon under the same license-key condition.
		if (config.newRelicLicenseKey != null) {
			newRelicSysmond = resolveComponent(NEWRELIC_SYSMOND);
			components.add(newRelicSysmond);
		}

		configured = true;
	}

	/**
	 * Example: a map holding only ADMIN_HTTPS using the HTTPS protocol matches no name in the
	 * first pass, so the second pass returns ADMIN_HTTPS. Among several matching ports, map
	 * iteration order decides. The method returns null when no port speaks HTTP or HTTPS,
	 * including for an empty map.
	 */
	private static PortName findPayloadPort(Map<PortName, Port> ports) {
		for (PortName portName : payloadPortPriority) {
			if (ports.containsKey(portName)) {
				return portName;
			}
		}

		for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
			if (entry.getValue().getProtocol().equals(Protocol.HTTPS)) {
				return entry.getKey();
			}
		}

		for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
			if (entry.getValue().getProtocol().equals(Protocol.HTTP)) {
				return entry.getKey();
			}
		}

		return null;
	}

	/**
	 * Same three passes as findPayloadPort, but the name list covers all four standard names. The
	 * protocol scans therefore only pick ports with other names.
	 */
	private static PortName findHealthcheckPort(Map<PortName, Port> ports) {
		for (PortName portName : healthcheckPortPriority) {
			if (ports.containsKey(portName)) {
				return portName;
			}
		}

		for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
			if (entry.getValue().getProtocol().equals(Protocol.HTTPS)) {
				return entry.getKey();
			}
		}

		for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
			if (entry.getValue().getProtocol().equals(Protocol.HTTP)) {
				return entry.getKey();
			}
		}

		return null;
	}

	/**
	 * The stream is closed when writing ends, even on failure. Any IOException is rethrown as a
	 * FentatraException.
	 */
	public final void write(final String imageId, final Date timestamp, final OutputStream stream) {
		// The outer catch also covers IOExceptions thrown while closing the stream.
		try {
			// Stored before any entry is written, because populateEnvironment reads it for
			// FENTATRA_IMAGE_ID.
			this.imageId = imageId;

			try (final OutputStream out = stream) {
				archive = new ArchiveBuilder(out, timestamp);

				// Top-level directories that are created empty here.
				archive.addDirectoryEntry("environment");
				archive.addDirectoryEntry("proc");
				archive.addDirectoryEntry("sys");
				archive.addDirectoryEntry("tmp");

				//
				// dev
				//
				archive.addDirectoryEntry("dev");
				// Device node number pairs are passed to ArchiveBuilder exactly as written.
				archive.addCharDevice("dev/null", 1, 3);
				archive.addCharDevice("dev/random", 1, 8);
				archive.addCharDevice("dev/urandom", 1, 9);
				archive.addCharDevice("dev/tty0", 4, 0);
				archive.addCharDevice("dev/tty", 5, 0);
				archive.addCharDevice("dev/console", 5, 1);
				archive.addBlockDevice("dev/hdb", 3, 64);
				archive.addBlockDevice("dev/hdc", 22, 0);
				archive.addBlockDevice("dev/scd0", 11, 0);
				archive.addBlockDevice("dev/sdb", 8, 16);
				// These links resolve through /proc/self/fd, so they only work once /proc is
				// available at runtime.
				archive.addSymlink("dev/stdin", "/proc/self/fd/0");
				archive.addSymlink("dev/stdout", "/proc/self/fd/1");
				archive.addSymlink("dev/stderr", "/proc/self/fd/2");
				archive.addBlockDevice("dev/xvdb", 202, 16);
				archive.addBlockDevice("dev/xvdc", 202, 32);
				archive.addBlockDevice("dev/xvdd", 202, 48);
				archive.addBlockDevice("dev/xvde", 202, 64);
				archive.addBlockDevice("dev/xvdf", 202, 80);
				archive.addBlockDevice("dev/xvdg", 202, 96);
				archive.addBlockDevice("dev/xvdh", 202, 112);
				archive.addBlockDevice("dev/xvdi", 202, 128);
				archive.addBlockDevice("dev/xvdj", 202, 144);
				archive.addBlockDevice("dev/xvdk", 202, 160);
				archive.addBlockDevice("dev/xvdl", 202, 176);
				archive.addBlockDevice("dev/xvdm", 202, 192);
				archive.addBlockDevice("dev/xvdn", 202, 208);
				archive.addBlockDevice("dev/xvdo", 202, 224);
				archive.addBlockDevice("dev/xvdp", 202, 240);
				archive.addDirectoryEntry("dev/input");
				archive.addCharDevice("dev/input/event0", 13, 64);
				archive.addCharDevice("dev/input/event1", 13, 65);

				//
				// etc
				//
				archive.addTextFile("etc/passwd", false, "root:x:0:0:root:/:/bin/sh");
				archive.addTextFile("etc/group", false, "root:x:0:");

				archive.addFile("etc/nsswitch.conf", false, copyToByteArray("generator/busybox/nsswitch.conf"));
				archive.addFile("etc/mime.types", false, copyToByteArray("generator/busybox/mime.types"));

				archive.addSymlink("etc/mtab", "/proc/mounts");
				archive.addSymlink("etc/fstab", "/proc/mounts");

				// There are three cases. If sysctlConf is null, an empty file is written. If a
				// left name is given, a symlink points into the payload directory: with
				// getPayloadDirectory() "/app" and left "conf/sysctl.conf", the target is
				// "/app/conf/sysctl.conf". Otherwise the right bytes become the file.
				Pair<String, byte[]> sysctlConf = payload.sysctlConf();
				if (sysctlConf == null) {
					archive.addFile("etc/sysctl.conf", false, new byte[0]);
				} else if (sysctlConf.getLeft() != null) {
					archive.addSymlink("etc/sysctl.conf", getPayloadDirectory() + "/" + sysctlConf.getLeft());
				} else {
					archive.addFile("etc/sysctl.conf", false, sysctlConf.getRight());
				}

				archive.addTextFile("etc/host.conf", false, "order hosts,bind\n" +
						"multi on");

				archive.addTextFile("etc/services", false, "https 443/tcp\nhttps 443/udp");

				//
				// Components
				//
				archive.addGzippedTar(copyToByteArray(glibc.file), "");
				archive.addGzippedTar(copyToByteArray(libgcc.file), "");

				//
				// busybox
				//
				archive.addGzippedTar(copyToByteArray(busybox.file), "busybox/");

				final String busyboxBinary = "/busybox/busybox";

				// Each command name is a symlink to the single busybox binary, which picks the
				// applet from the name it was invoked by; init boots through the same binary.
				archive.addSymlink("init", busyboxBinary);

				archive.addSymlink("bin/acpid", busyboxBinary);
				archive.addSymlink("bin/bash", busyboxBinary);
				archive.addSymlink("bin/cat", busyboxBinary);
				archive.addSymlink("bin/cut", busyboxBinary);
				archive.addSymlink("bin/date", busyboxBinary);
				archive.addSymlink("bin/expr", busyboxBinary);
				archive.addSymlink("bin/free", busyboxBinary);
				archive.addSymlink("bin/grep", busyboxBinary);
				archive.addSymlink("bin/hostname", busyboxBinary);
				archive.addSymlink("bin/kill", busyboxBinary);
				archive.addSymlink("bin/killall", busyboxBinary);
				archive.addSymlink("bin/killall5", busyboxBinary);
				archive.addSymlink("bin/mke2fs", busyboxBinary);
				archive.addSymlink("bin/ls", busyboxBinary);
				archive.addSymlink("bin/mkfifo", busyboxBinary);
				archive.addSymlink("bin/mknod", busyboxBinary);
				archive.addSymlink("bin/mount", busyboxBinary);
				archive.addSymlink("bin/ntpd", busyboxBinary);
				archive.addSymlink("bin/pwd", busyboxBinary);
				archive.addSymlink("bin/sh", busyboxBinary);
				archive.addSymlink("bin/sleep", busyboxBinary);
				archive.addSymlink("bin/sort", busyboxBinary);
				archive.addSymlink("bin/tr", busyboxBinary);
				archive.addSymlink("bin/udhcpc", busyboxBinary);

				archive.addFile("bin/udhcpc.script", true, copyToByteArray("generator/busybox/udhcpc.script"));

				archive.addSymlink("bin/uname", busyboxBinary);
				archive.addSymlink("bin/wget", busyboxBinary);
				archive.addSymlink("sbin/ifconfig", busyboxBinary);
				archive.addSymlink("sbin/insmod", busyboxBinary);
				archive.addSymlink("sbin/poweroff", busyboxBinary);
				archive.addSymlink("sbin/route", busyboxBinary);

				archive.addSymlink("sbin/reboot", busyboxBinary);
				archive.addSymlink("sbin/sysctl", busyboxBinary);

				archive.addSymlink("usr/bin/dirname", busyboxBinary);
				archive.addSymlink("usr/bin/env", busyboxBinary);

				// acpid maps the power and reset events to the poweroff and reboot commands,
				// reached through symlinks back to busybox.
				archive.addTextFile("etc/acpid.conf", false, "PWRF poweroff\nPWRB reboot\n");
				archive.addSymlink("etc/acpi/poweroff", "/sbin/poweroff");
				archive.addSymlink("etc/acpi/reboot", "/sbin/reboot");

				// Overridable; the default unpacks the certs under cacerts/ and links the common
				// bundle path to them.
				addCaCerts();

				// Guarded by the same check the constructor used, because strace stays null when
				// tracing is disabled.
				if (config.isStraceEnabled()) {
					archive.addGzippedTar(copyToByteArray(strace.file), "strace");
				}

				archive.addGzippedTar(copyToByteArray(vboxsf.file), "vboxsf");
				archive.addSymlink("sbin/mount.vboxsf", "/vboxsf/mount.vboxsf");

				archive.addDirectoryEntry(".IPs");
				// Live images get a /live directory, and info.txt shows the mount path instead of
				// a checksum.
				if (config.live) {
					archive.addDirectoryEntry("/live");
				}

				// The agent added here is what the CloudWatch launch pipeline below pipes output
				// through.
				if (LogsType.CLOUDWATCH_LOGS == config.logsType) {
					archive.addFile("cloudwatchlogs-agent/cloudwatchlogs-agent", true, copyToByteArray("generator/cloudwatchlogs-agent/cloudwatchlogs-agent"));
					archive.addFile("cloudwatchlogs-agent/LICENSE", true, copyToByteArray("generator/cloudwatchlogs-agent/LICENSE"));
				}

				if (config.newRelicLicenseKey != null) {
					archive.addTextFile("newrelic/nrsysmond.cfg", false, "license_key=" + config.newRelicLicenseKey + "\n");
					archive.addGzippedTar(copyToByteArray(newRelicSysmond.file), "newrelic/");
				}

				//
				// payload
				//
				addPayloadFiles();

				addPlatformFiles();

				addFinalFiles();

				//
				// info.txt
				//
				PayloadFile payloadFile = config.payload;
				String payloadInfo;
				if (config.live) {
					payloadInfo = "Live Mount  : " + payloadFile.getFile().getAbsolutePath();
				} else {
					payloadInfo = "Checksum    : " + intToHex(payloadFile.getChecksum());
				}
				// Arguments are positional and must match the placeholder order in info.template.
				String info = Template.process("generator/info.template", payloadFile.getName(), payloadFile.getType(), payloadInfo, imageId, config.coordinates,
						config.isDebugEnabled(), config.isStraceEnabled(), mapToDelimitedString(config.getPorts(), ", "));
				archive.addTextFile("info.txt", false, "\n" + info + "\n");

				//
				// launch.sh and rcS
				//
				Map<EnvVarName, EnvVarValue> initEnvVars = new TreeMap<>();

				populateEnvironment(initEnvVars);
				customizeEnvironment(initEnvVars);
				initEnvVars.putAll(config.envVars);

				// Stays empty unless strace is enabled; buildLaunchScript decides where to place
				// it.
				String straceLaunchPrefix = "";
				if (config.isStraceEnabled()) {
					straceLaunchPrefix = "/strace/strace -ftx";
				}

				String launchScript = buildLaunchScript(straceLaunchPrefix, initEnvVars);

				// These lines are appended after the subclass's launch script, so they run once it
				// finishes: one-off apps power off and all others reboot, each after 15 seconds.
				if (config.appType == AppType.ONE_OFF) {
					launchScript += "\necho \"Poweroff in 15 seconds ...\"\n" +
							"poweroff -d 15\n";
				} else {
					launchScript += "\necho \"Rebooting in 15 seconds ...\"\n" +
							"reboot -d 15\n";
				}

				archive.addTextFile("launch.sh", true, launchScript);

				// The New Relic daemon comes first, then any subclass commands; each list element
				// becomes its own line in rcS.
				List<String> backgroundCommands = new ArrayList<>();

				if (config.newRelicLicenseKey != null) {
					backgroundCommands.add("/newrelic/newrelic-sysmond-*/daemon/nrsysmond.x64 -c /newrelic/nrsysmond.cfg &");
				}

				addBackgroundCommands(backgroundCommands);

				String bg = collectionToDelimitedString(backgroundCommands, "\n");
				String platformList = arrayToDelimitedString(config.platforms, " ").toLowerCase();
				// Built only after all three environment layers are merged, so rcS sees the final
				// values.
				String initTemplate = new EnvironmentScript(initEnvVars).getScript();

				String launch;
				// Inside the braces, launch.sh's stderr goes to the agent started with -stderr,
				// while its stdout is moved to fd 3. The outer redirection sends fd 3 into the
				// plain agent, so each stream reaches its own agent instance.
				if (LogsType.CLOUDWATCH_LOGS == config.logsType) {
					launch = "{ /launch.sh 2>&1 1>&3 3>&- | /cloudwatchlogs-agent/cloudwatchlogs-agent -stderr; } 3>&1 1>&2 | /cloudwatchlogs-agent/cloudwatchlogs-agent";
				} else {
					launch = "/launch.sh";
				}
				// Positional arguments for init.template: environment script, platform list,
				// background commands, launch line.
				String initScript = Template.process("generator/init.template", initTemplate, platformList, bg, launch);

				archive.addFile("etc/inittab", false, copyToByteArray("generator/busybox/inittab"));

				archive.addDirectoryEntry("etc/init.d");
				archive.addTextFile("etc/init.d/rcS", true, initScript);
			}

		} catch (IOException e) {
			// Every IOException from building or closing the archive surfaces as a
			// FentatraException with the cause kept.
			throw new FentatraException("Unable to create initrd: " + e.getMessage(), e);
		}
	}

	public void addPlatformFiles() throws IOException {
	}

	public void addFinalFiles() throws IOException {
	}

	/**
	 * Hook called first in configure, before any setting is read or filled in.
	 */
	public void beforeConfigure() {
	}

	/**
	 * Called only when config.dbType is null; its result is stored, so NONE means no database.
	 */
	public DbType detectDatabase() {
		return DbType.NONE;
	}

	/**
	 * Booleans become "true"/"false" through string concatenation.
	 */
	private void populateEnvironment(Map<EnvVarName, EnvVarValue> envVars) {

		//
		// FENTATRA_* environment variables
		//
		envVars.put(FENTATRA_DEBUG, EnvVarValue.asIs("" + config.isDebugEnabled()));
		envVars.put(FENTATRA_DEBUG_WAIT, EnvVarValue.asIs("" + config.isDebugWait()));

		envVars.put(FENTATRA_LIVE, EnvVarValue.asIs("" + config.live));

		// Runs inside write, so a component added by configure (New Relic) is exported too.
		for (ComponentArchive component : components) {
			envVars.put(EnvVarName.of(component.componentId), EnvVarValue.asIs(component.version.getVersion()));
		}

		Map<PortName, Port> ports = config.getPorts();

		for (Map.Entry<PortName, Port> entry : ports.entrySet()) {
			Port port = entry.getValue();
			envVars.put(EnvVarName.of(entry.getKey()), EnvVarValue.asIs("" + port.getNumber()));
		}

		// Set only when both ports exist, for example HTTP 80 and HTTPS 443 give
		// FENTATRA_PORTS_HTTPS__REDIRECT=443. The admin pair below works the same way.
		if (ports.containsKey(PortName.HTTP) && ports.containsKey(PortName.HTTPS)) {
			envVars.put(FENTATRA_PORTS_HTTPS__REDIRECT, EnvVarValue.asIs(ports.get(PortName.HTTPS).getNumber() + ""));
		}

		if (ports.containsKey(PortName.ADMIN_HTTP) && ports.containsKey(PortName.ADMIN_HTTPS)) {
			envVars.put(FENTATRA_PORTS_ADMIN_HTTPS__REDIRECT, EnvVarValue.asIs(ports.get(PortName.ADMIN_HTTPS).getNumber() + ""));
		}

		envVars.put(FENTATRA_VERSION, EnvVarValue.asIs(FentatraConfig.VERSION.getVersion()));
		envVars.put(FENTATRA_ACCOUNT, EnvVarValue.asIs(config.coordinates.getOwner().getOwner()));
		envVars.put(FENTATRA_APP, EnvVarValue.asIs(config.coordinates.getName().getName()));
		envVars.put(FENTATRA_IMAGE_ID, EnvVarValue.asIs(imageId));
		envVars.put(FENTATRA_IMAGE_COORDINATES, EnvVarValue.asIs(config.coordinates.toString()));
		envVars.put(FENTATRA_IMAGE_VERSION, EnvVarValue.asIs(config.coordinates.getVersion().getVersion()));

		envVars.put(FENTATRA_TMP, EnvVarValue.asIs(config.getTmpSpace() + ""));

		envVars.put(FENTATRA_PAYLOAD_NAME, EnvVarValue.asIs(config.payload.getName()));

		// The suffixes are appended with no separator, so a non-empty suffix must begin with ':',
		// for example ":/opt/bin".
		envVars.put(EnvVarName.of("LD_LIBRARY_PATH"), EnvVarValue.asIs("/lib/x86_64-linux-gnu:/usr/lib/x86_64-linux-gnu" + getLibraryPathSuffix()));
		envVars.put(EnvVarName.of("PATH"), EnvVarValue.asIs("/sbin:/bin:/usr/bin" + getPathSuffix()));
	}

	public String getPathSuffix() {
		return "";
	}

	public String getLibraryPathSuffix() {
		return "";
	}

	public void customizeEnvironment(Map<EnvVarName, EnvVarValue> envVars) {
	}

	/**
	 * Adds only names the config lacks, so explicitly set ports always win. It logs only before
	 * the first configure finishes.
	 */
	protected final void applyPortDefaults(Map<PortName, Port> portDefaults) {
		for (Map.Entry<PortName, Port> entry : portDefaults.entrySet()) {
			if (!config.ports.containsKey(entry.getKey())) {
				config.ports.put(entry.getKey(), entry.getValue());
				if (!configured) {
					logger.debug("Auto-configured " + entry.getKey().getName() + " port to " + entry.getValue());
				}
			}
		}
	}

	/**
	 * Called during write with the archive open, after the base tree and before the platform and
	 * final hooks.
	 */
	public abstract void addPayloadFiles() throws IOException;

	/**
	 * Receives the fully merged environment; write then appends the poweroff or reboot lines to
	 * the returned text.
	 */
	public abstract String buildLaunchScript(String straceLaunchPrefix, Map<EnvVarName, EnvVarValue> initEnvVars);

	/**
	 * The list is mutable and already holds the New Relic command when a license key is set;
	 * appended entries follow it.
	 */
	public void addBackgroundCommands(List<String> backgroundCommands) {
	}

	protected static void putIfAbsent(Map<EnvVarName, EnvVarValue> envVars, EnvVarName envVarName, EnvVarValue envVarValue) {
		// A key mapped to null counts as absent. Called from customizeEnvironment, this leaves
		// values from populateEnvironment in place, but config.envVars still overrides afterwards.
		if (envVars.get(envVarName) == null) {
			envVars.put(envVarName, envVarValue);
		}
	}

	/**
	 * Used as the symlink base for etc/sysctl.conf, joined with "/" to the payload-relative name.
	 */
	public abstract String getPayloadDirectory();

	public void addCaCerts() throws IOException {
		archive.addGzippedTar(copyToByteArray(caCerts.file), "cacerts/");
		archive.addSymlink("etc/ssl/certs/ca-certificates.crt", "/cacerts/ca-certificates.crt");
	}

}
