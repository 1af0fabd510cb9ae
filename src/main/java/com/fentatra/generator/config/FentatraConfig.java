/*
 * Holds every setting the generator accepts as typed properties, filled from a flat string-keyed
 * map and turned back into one. A caller builds it with an Owner, calls configure with the raw
 * key/value pairs, and then reads the public fields. toMap writes the values that are set back out
 * as sorted string pairs, with secret values masked. removeAllValidKeys subtracts the same exact
 * keys and prefixes that configure reads, which lets a caller find input keys the class would
 * ignore. VERSION is computed once, when the class loads, from a classpath resource or, failing
 * that, from the clock.
 */
package com.fentatra.generator.config;

import com.fentatra.base.aws.AwsELBName;
import com.fentatra.base.aws.AwsInstanceProfileArn;
import com.fentatra.base.aws.AwsSecurityGroupId;
import com.fentatra.base.aws.AwsSubnetId;
import com.fentatra.base.aws.AwsTagKey;
import com.fentatra.base.aws.AwsTagValue;
import com.fentatra.base.aws.AwsTargetGroupName;
import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.Capacity;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Domain;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.newrelic.NewRelicLicenseKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FentatraConfig {
	private static final Logger log = LoggerFactory.getLogger(FentatraConfig.class);
	/**
	 * Static initialisers run in source order, so this must stay below log: loadVersion calls
	 * log.debug on its fallback path, and log would still be null if this line moved above it.
	 */
	public static final Version VERSION = loadVersion();
	
	private static Version loadVersion() {
		// Used whenever no real version can be read. With currentTimeMillis returning 1234 it
		// gives "0.0.1234", so the fallback differs on every run.
		String snapshotVersion = "0.0." + System.currentTimeMillis();
		String powerCordVersion = snapshotVersion;

		Properties props = new Properties();
		// The resource is looked up through this class's class loader, so version.properties
		// must be on the same classpath as this class. Without it, load is handed null.
		try (InputStream in = FentatraConfig.class.getClassLoader().getResourceAsStream("version.properties")) {
			props.load(in);
		} catch (IOException | NullPointerException e) {
			log.debug("Unable to load version info");
			return new Version(powerCordVersion);
		}

		powerCordVersion = props.getProperty("version");
		// A "${" still in the value means the placeholder was never filled in when the resource
		// was built, so the raw text is not a usable version and the clock-based one is used.
		if ( powerCordVersion.contains("${")) {
			// Not expanded.
			return new Version(snapshotVersion);
		}
		
		final String timestamp = props.getProperty("timestamp");
		// The resource's timestamp is converted to milliseconds through DateUtils.toUtcDateTime,
		// giving a number that rises with each build.
		final long timeMs = DateUtils.toUtcDateTime(timestamp).getTime();

		// Every "-SNAPSHOT" marker is replaced by "0.0." followed by the build's milliseconds, so
		// two snapshot builds of the same version get different version strings. A release version
		// has no marker and passes through unchanged.
		powerCordVersion = powerCordVersion.replace("-SNAPSHOT", "0.0." + timeMs);
		return new Version(powerCordVersion);
	}

	/**
	 * Strips every recognised key from the caller's set, so whatever is left is unknown. The set
	 * is changed in place and must be mutable. A new exact key has to be added here, and a new
	 * map-style family to the prefix checks below, or it will show up as unknown.
	 */
	static public void removeAllValidKeys(Set<String> keys) {
		// Matching is exact and case-sensitive. The list holds each single key configure reads,
		// including both spellings it accepts for the same setting ("app.type" and "apptype",
		// "db.type" and "dbtype", "subnet" and "subnets").
		keys.removeAll(Arrays.asList(
			"app",
			"apptype",
			"app.type",
			"capacity",
			"cmd",
			"component",
			"cpus",
			"db",
			"db.type",
			"dbtype",
			"debug",
			"debug.wait",
			"domain",
			"elasticip",
			"elb",
			"env",
			"healthcheck",
			"healthcheck.path",
			"healthcheck.port",
			"healthcheck.timeout",
			"image",
			"instanceprofile",
			"instances",
			"jvm.args",
			"jvm.jmx",
			"jvm.main.args",
			"jvm.main.class",
			"linux.args",
			"live",
			"logs.auto",
			"logs.boot",
			"logs.dir",
			"logs.layout",
			"logs.tail",
			"logs.type",
			"newrelic.licensekey",
			"payload",
			"payload.path",
			"payload.port",
			"payloadSearchDir",
			"ram",
			"securitygroup",
			"strace",
			"subnet",
			"subnets",
			"targetgroup",
			"tls.type",
			"tmp",
			"vault",
			"virtualbox.natnetwork",
			"windows.password",
			"windows.user"
			)
		);

		// The set is walked with an explicit iterator because removing through the set itself
		// during a for-each would throw ConcurrentModificationException.
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// These prefixes match the six map-style loops in configure. "ports." does not match
			// "portsmap." keys, because their sixth characters differ ('.' and 'm'), so each
			// family needs its own branch.
			if (key.startsWith("components.")) {
				iterator.remove();
			} else if (key.startsWith("envvars.")) {
				iterator.remove();
			} else if (key.startsWith("logs.filter.")) {
				iterator.remove();
			} else if (key.startsWith("ports.")) {
				iterator.remove();
			} else if (key.startsWith("portsmap.")) {
				iterator.remove();
			} else if (key.startsWith("tags.")) {
				iterator.remove();
			}
		}
	}

	/**
	 * Properties built with an argument start with that default value; the rest start with no
	 * value, and configure or a later caller fills them.
	 */
	public final FentatraConfigProperty<AppCoordinates> app = new FentatraConfigProperty<AppCoordinates>();
	public final FentatraConfigProperty<AppType> appType = new FentatraConfigProperty<AppType>(AppType.SINGLE_INSTANCE);
	public final FentatraConfigProperty<Capacity> capacity = new FentatraConfigProperty<Capacity>();
	public final FentatraConfigProperty<String> cmd = new FentatraConfigProperty<String>();
	public final FentatraConfigProperty<ComponentId> component = new FentatraConfigProperty<ComponentId>();
	/**
	 * The four plain maps in this class (components, envvars, ports, portsmap), and tags, start
	 * empty and only gain entries through put in configure. Nothing clears them, so a second
	 * configure call merges into what the first added, and a repeated name replaces the earlier
	 * value.
	 */
	public final Map<ComponentId, Version> components = new TreeMap<ComponentId, Version>();
	public final FentatraConfigProperty<CpuCount> cpus = new FentatraConfigProperty<CpuCount>(CpuCount.of(2));
	public final FentatraConfigProperty<Boolean> db = new FentatraConfigProperty<Boolean>(false);
	public final FentatraConfigProperty<DbType> dbType = new FentatraConfigProperty<DbType>(DbType.NONE);
	/**
	 * The nested holders group related properties under one public field. Their constructors are
	 * package-private, so only code in this package creates them.
	 */
	public static class DebugFentatraConfig { 
		public final FentatraConfigProperty<Boolean> enabled = new FentatraConfigProperty<Boolean>(false);
		public final FentatraConfigProperty<Boolean> wait = new FentatraConfigProperty<Boolean>(false);

		DebugFentatraConfig() {}
	}
	public final DebugFentatraConfig debug = new DebugFentatraConfig();  
	public final FentatraConfigProperty<Domain> domain = new FentatraConfigProperty<Domain>(Domain.AUTO);
	public final FentatraConfigProperty<IpAddress> elasticip = new FentatraConfigProperty<IpAddress>(IpAddress.AUTO);
	public final FentatraConfigProperty<AwsELBName> elb = new FentatraConfigProperty<AwsELBName>(AwsELBName.AUTO);
	public final FentatraConfigProperty<EnvName> env = new FentatraConfigProperty<EnvName>(EnvName.DEV);
	public final Map<EnvVarName, EnvVarValue> envvars = new TreeMap<EnvVarName, EnvVarValue>();
	public static class HealthcheckFentatraConfig {
		public final FentatraConfigProperty<Boolean> enabled = new FentatraConfigProperty<Boolean>(true);
		public final FentatraConfigProperty<Path> path = new FentatraConfigProperty<Path>();
		public final FentatraConfigProperty<PortName> port = new FentatraConfigProperty<PortName>();
		public final FentatraConfigProperty<HealthcheckTimeout> timeout = new FentatraConfigProperty<HealthcheckTimeout>(HealthcheckTimeout.of("300"));

		HealthcheckFentatraConfig() {}
	}
	public final HealthcheckFentatraConfig healthcheck = new HealthcheckFentatraConfig();  
	public final FentatraConfigProperty<ImageCoordinates> image = new FentatraConfigProperty<ImageCoordinates>();
	public final FentatraConfigProperty<AwsInstanceProfileArn> instanceprofile = new FentatraConfigProperty<AwsInstanceProfileArn>();
	/**
	 * A TreeSet keeps the ids sorted, which fixes the order in which toMap joins them.
	 */
	public final FentatraConfigProperty<Set<InstanceId>> instances = new FentatraConfigProperty<Set<InstanceId>>(new TreeSet<InstanceId>());
	public static class JvmFentatraConfig {
		public final FentatraConfigProperty<String> args = new FentatraConfigProperty<String>();
		public final FentatraConfigProperty<String> mainClass = new FentatraConfigProperty<String>();
		public final FentatraConfigProperty<String> mainArgs = new FentatraConfigProperty<String>();
		public final FentatraConfigProperty<Boolean> jmx = new FentatraConfigProperty<Boolean>(false);

		JvmFentatraConfig() {}
	}
	public final JvmFentatraConfig jvm = new JvmFentatraConfig();
	public final FentatraConfigProperty<String> linuxArgs = new FentatraConfigProperty<String>("quiet");
	public final FentatraConfigProperty<Boolean> live = new FentatraConfigProperty<Boolean>(false);
	public static class LogsFentatraConfig {
		public final FentatraConfigProperty<Boolean> auto = new FentatraConfigProperty<Boolean>(true);
		public final FentatraConfigProperty<Boolean> boot = new FentatraConfigProperty<Boolean>(true);
		public final FentatraConfigProperty<String> dir = new FentatraConfigProperty<String>();
		/**
		 * The filter set needs the owner, so it is created in the constructor instead of by a
		 * field initialiser.
		 */
		public final LogsFilters filter;
		public final FentatraConfigProperty<LogsLayout> layout = new FentatraConfigProperty<LogsLayout>(LogsLayout.DEFAULT);
		public final FentatraConfigProperty<Boolean> tail = new FentatraConfigProperty<Boolean>(false);
		public final FentatraConfigProperty<LogsType> type = new FentatraConfigProperty<LogsType>(LogsType.CLOUDWATCH_LOGS);

		LogsFentatraConfig(Owner owner) {
			filter = new LogsFilters(owner);
		}
	}
	/**
	 * Assigned in the constructor because LogsFentatraConfig needs the owner, which the other
	 * field initialisers do not.
	 */
	public final LogsFentatraConfig logs;
	public final FentatraConfigProperty<NewRelicLicenseKey> newrelicLicensekey = new FentatraConfigProperty<NewRelicLicenseKey>();
	public static class PayloadFentatraConfig {
		public final FentatraConfigProperty<String> location = new FentatraConfigProperty<String>();
		public final FentatraConfigProperty<Path> path = new FentatraConfigProperty<Path>(Path.of("/"));
		public final FentatraConfigProperty<PortName> port = new FentatraConfigProperty<PortName>();
		/**
		 * The default is read from the user.dir system property at the moment each config object
		 * is constructed.
		 */
		public final FentatraConfigProperty<String> searchDir = new FentatraConfigProperty<String>(System.getProperty("user.dir"));

		PayloadFentatraConfig() {}
	}
	public final PayloadFentatraConfig payload = new PayloadFentatraConfig(); 
	public final Map<PortName, Port> ports = new TreeMap<PortName, Port>();
	public final Map<PortName, Port> portsmap = new TreeMap<PortName, Port>();
	public final FentatraConfigProperty<RamMB> ram = new FentatraConfigProperty<RamMB>(RamMB.of(1024));
	public final FentatraConfigProperty<AwsSecurityGroupId> securitygroup = new FentatraConfigProperty<AwsSecurityGroupId>();
	public final FentatraConfigProperty<Boolean> strace = new FentatraConfigProperty<Boolean>(false);
	public final FentatraConfigProperty<Set<AwsSubnetId>> subnets = new FentatraConfigProperty<Set<AwsSubnetId>>(new TreeSet<AwsSubnetId>());
	public final Map<AwsTagKey, AwsTagValue> tags = new TreeMap<AwsTagKey, AwsTagValue>();
	public final FentatraConfigProperty<AwsTargetGroupName> targetgroup = new FentatraConfigProperty<AwsTargetGroupName>(AwsTargetGroupName.AUTO);
	public final FentatraConfigProperty<TlsType> tlsType = new FentatraConfigProperty<TlsType>(TlsType.NONE);
	public final FentatraConfigProperty<TmpGB> tmp = new FentatraConfigProperty<TmpGB>(TmpGB.of(1));
	public final FentatraConfigProperty<Boolean> vault = new FentatraConfigProperty<Boolean>(false);
	public final FentatraConfigProperty<Boolean> virtualboxNatnetwork = new FentatraConfigProperty<Boolean>(false);
	public static class WindowsFentatraConfig { 
		/**
		 * The default user is read from the user.name system property when the object is
		 * constructed.
		 */
		public final FentatraConfigProperty<String> user = new FentatraConfigProperty<String>(System.getProperty("user.name"));
		public final FentatraConfigProperty<String> password = new FentatraConfigProperty<String>();

		WindowsFentatraConfig() {}
	}
	public final WindowsFentatraConfig windows = new WindowsFentatraConfig();

	private final Owner owner;

	/**
	 * Field initialisers run before this body, so every other field already exists when logs is
	 * created here.
	 */
	public FentatraConfig(Owner owner) {
		this.owner = owner;
		this.logs = new LogsFentatraConfig(owner);
	}

	/**
	 * Missing keys come back from Map.get as null and are passed to the parsers as they are. Each
	 * property is handled once, and the map-style families are gathered by scanning every entry
	 * for their prefix.
	 */
	public void configure(Map<String, String> properties) {
		// The owner is passed to the coordinate parsing so that coordinates can be tied to it.
		app.set(AppCoordinates.of(properties.get("app"), owner));
		// Both accepted spellings are passed, the dotted one first. How the two are weighed is up
		// to FentatraConfigProperty.set.
		appType.set(AppType.of(properties.get("app.type")), AppType.of(properties.get("apptype")));
		capacity.set(Capacity.of(properties.get("capacity")));
		cmd.set(properties.get("cmd"));
		component.set(ComponentId.of(properties.get("component")));
		for (Entry<String, String> e : properties.entrySet()) {
			if (e.getKey().startsWith("components.")) {
				// 11 is the length of "components.", so "components.web" yields the id "web". The
				// value is parsed with Version(value, true).
				components.put(ComponentId.of(e.getKey().substring(11)), new Version(e.getValue(), true));
			}
		}
		cpus.set(CpuCount.of(properties.get("cpus")));
		// Boolean settings are read through ConfigUtils.booleanOf with the whole map and the key,
		// not through Map.get.
		db.set(ConfigUtils.booleanOf(properties, "db"));
		dbType.set(DbType.of(properties.get("db.type")), DbType.of(properties.get("dbtype")));
		debug.enabled.set(ConfigUtils.booleanOf(properties, "debug"));
		debug.wait.set(ConfigUtils.booleanOf(properties, "debug.wait"));
		domain.set(Domain.of(properties.get("domain")));
		elasticip.set(IpAddress.of(properties.get("elasticip")));
		elb.set(AwsELBName.of(properties.get("elb")));
		env.set(EnvName.of(properties.get("env")));
		for (Entry<String, String> e : properties.entrySet()) {
			if (e.getKey().startsWith("envvars.")) {
				// 8 is the length of "envvars.", so "envvars.HOME" yields the name "HOME". Values
				// go through EnvVarValue.flexi.
				envvars.put(EnvVarName.of(e.getKey().substring(8)), EnvVarValue.flexi(e.getValue()));
			}
		}
		healthcheck.enabled.set(ConfigUtils.booleanOf(properties, "healthcheck"));
		healthcheck.path.set(Path.of(properties.get("healthcheck.path")));
		healthcheck.port.set(PortName.of(properties.get("healthcheck.port")));
		healthcheck.timeout.set(HealthcheckTimeout.of(properties.get("healthcheck.timeout")));
		image.set(ImageCoordinates.of(properties.get("image"), owner));
		instanceprofile.set(AwsInstanceProfileArn.of(properties.get("instanceprofile")));
		instances.set(ConfigUtils.instanceIdSetOf(properties.get("instances")));
		jvm.args.set(properties.get("jvm.args"));
		jvm.mainClass.set(properties.get("jvm.main.class"));
		jvm.mainArgs.set(properties.get("jvm.main.args"));
		jvm.jmx.set(ConfigUtils.booleanOf(properties, "jvm.jmx"));
		linuxArgs.set(properties.get("linux.args"));
		live.set(ConfigUtils.booleanOf(properties, "live"));
		logs.auto.set(ConfigUtils.booleanOf(properties, "logs.auto"));
		logs.boot.set(ConfigUtils.booleanOf(properties, "logs.boot"));
		logs.dir.set(properties.get("logs.dir"));
		for (java.util.Map.Entry<String, String> e : properties.entrySet()) {
			if (e.getKey().startsWith("logs.filter.")) {
				// 12 is the length of "logs.filter.", so "logs.filter.level" passes "level" to
				// LogsFieldName.fromFilterName along with the raw value.
				logs.filter.addFilter(LogsFieldName.fromFilterName(e.getKey().substring(12)), e.getValue());
			}
		}
		logs.layout.set(LogsLayout.of(properties.get("logs.layout")));
		logs.tail.set(ConfigUtils.booleanOf(properties, "logs.tail"));
		logs.type.set(LogsType.of(properties.get("logs.type")));
		newrelicLicensekey.set(NewRelicLicenseKey.of(properties.get("newrelic.licensekey")));
		payload.location.set(properties.get("payload"));
		payload.path.set(Path.of(properties.get("payload.path")));
		payload.port.set(PortName.of(properties.get("payload.port")));
		payload.searchDir.set(properties.get("payloadSearchDir"));
		for (Entry<String, String> e : properties.entrySet()) {
			if (e.getKey().startsWith("ports.")) {
				// 6 is the length of "ports.", so "ports.http" yields the name "http". The
				// protocol comes from the parsed name and is handed to Port.of.
				final PortName name = PortName.of(e.getKey().substring(6));
				ports.put(name, Port.of(e.getValue(), name.getProtocol()));
			}
		}
		for (Entry<String, String> e : properties.entrySet()) {
			if (e.getKey().startsWith("portsmap.")) {
				// 9 is the length of "portsmap.", and the parsing matches the ports loop.
				final PortName name = PortName.of(e.getKey().substring(9));
				portsmap.put(name, Port.of(e.getValue(), name.getProtocol()));
			}
		}
		ram.set(RamMB.of(properties.get("ram")));
		securitygroup.set(AwsSecurityGroupId.of(properties.get("securitygroup")));
		strace.set(ConfigUtils.booleanOf(properties, "strace"));
		// This local shares its name with the field, which is why the field is reached as
		// this.subnets below.
		Set<AwsSubnetId> subnets = new TreeSet<AwsSubnetId>();
		AwsSubnetId singleSubnet = AwsSubnetId.of(properties.get("subnet"));
		if (singleSubnet != null) {
			subnets.add(singleSubnet);
		}
		Set<AwsSubnetId> commaSeparatedSubnets = ConfigUtils.awsSubnetIdSetOf(properties.get("subnets"));
		if (commaSeparatedSubnets != null) {
			subnets.addAll(commaSeparatedSubnets);
		}
		// set is called only when at least one subnet was found. If "subnet" yields x and
		// "subnets" yields x and y, the TreeSet holds just x and y, because the duplicate is
		// dropped.
		if (!subnets.isEmpty()) {
			this.subnets.set(subnets);
		}
		for (Entry<String, String> e : properties.entrySet()) {
			if (e.getKey().startsWith("tags.")) {
				// 5 is the length of "tags.", so "tags.team" yields the key "team".
				tags.put(AwsTagKey.of(e.getKey().substring(5)), AwsTagValue.of(e.getValue()));
			}
		}
		targetgroup.set(AwsTargetGroupName.of(properties.get("targetgroup")));
		tlsType.set(TlsType.of(properties.get("tls.type")));
		tmp.set(TmpGB.of(properties.get("tmp")));
		vault.set(ConfigUtils.booleanOf(properties, "vault"));
		virtualboxNatnetwork.set(ConfigUtils.booleanOf(properties, "virtualbox.natnetwork"));
		windows.user.set(properties.get("windows.user"));
		windows.password.set(properties.get("windows.password"));
	}

	/**
	 * A property is written only when isSet reports true, and each map writes every entry it
	 * holds. Keys use the dotted spellings ("app.type", "db.type"), all of which
	 * removeAllValidKeys recognises. The result is a TreeMap, so keys come out in sorted order.
	 */
	public Map<String, String> toMap() {
		final Map<String, String> properties = new TreeMap<String, String>();
		if (app.isSet()) {
			properties.put("app", app.getConfigured().getCoordinates());
		}
		if (appType.isSet()) {
			properties.put("app.type", appType.getConfigured().getName());
		}
		if (capacity.isSet()) {
			properties.put("capacity", capacity.getConfigured().getDescriptor());
		}
		if (cmd.isSet()) {
			properties.put("cmd", cmd.getConfigured());
		}
		if (component.isSet()) {
			properties.put("component", component.getConfigured().getId());
		}		
		for (Entry<ComponentId, Version> e : components.entrySet()) {
			properties.put("components." + e.getKey(), e.getValue().getVersion());
		}
		if (cpus.isSet()) {
			properties.put("cpus", cpus.getConfigured().toString());
		}
		if (db.isSet()) {
			properties.put("db", db.getConfigured().toString());
		}
		if (dbType.isSet()) {
			properties.put("db.type", dbType.getConfigured().getName());
		}
		// The grouped maps are merged with putAll into the sorted result, so grouping does not
		// change the final key order.
		Map<String, String> debugProperties = new TreeMap<String, String>();
		if (debug.enabled.isSet()) {
			debugProperties.put("debug", debug.enabled.getConfigured().toString());
		}
		if (debug.wait.isSet()) {
			debugProperties.put("debug.wait", debug.wait.getConfigured().toString());
		}
		properties.putAll(debugProperties);
		if (domain.isSet()) {
			properties.put("domain", domain.getConfigured().getDomain());
		}
		if (elasticip.isSet()) {
			properties.put("elasticip", elasticip.getConfigured().getIpAddress());
		}
		if (elb.isSet()) {
			properties.put("elb", elb.getConfigured().getName());
		}
		if (env.isSet()) {
			properties.put("env", env.getConfigured().getName());
		}
		for (Entry<EnvVarName, EnvVarValue> e : envvars.entrySet()) {
			// Environment variable values are masked because they may hold secrets; the names stay
			// readable.
			properties.put("envvars." + e.getKey(), maskValue(e.getValue().getValue()));
		}
		Map<String, String> healthcheckProperties = new TreeMap<String, String>();
		if (healthcheck.enabled.isSet()) {
			healthcheckProperties.put("healthcheck", healthcheck.enabled.getConfigured().toString());
		}
		if (healthcheck.path.isSet()) {
			healthcheckProperties.put("healthcheck.path", healthcheck.path.getConfigured().getPath());
		}
		if (healthcheck.port.isSet()) {
			healthcheckProperties.put("healthcheck.port", healthcheck.port.getConfigured().getName());
		}
		if (healthcheck.timeout.isSet()) {
			healthcheckProperties.put("healthcheck.timeout", "" + healthcheck.timeout.getConfigured().getValue());
		}
		properties.putAll(healthcheckProperties);
		if (image.isSet()) {
			properties.put("image", image.getConfigured().getCoordinates());
		}
		if (instanceprofile.isSet()) {
			properties.put("instanceprofile", instanceprofile.getConfigured().getValue());
		}
		if (instances.isSet()) {
			// Instance ids are joined with commas in the set's sorted order.
			properties.put("instances", StringUtils.collectionToDelimitedString(instances.get(), ","));
		}
		Map<String, String> jvmProperties = new TreeMap<String, String>();
		if (jvm.args.isSet()) {
			jvmProperties.put("jvm.args", jvm.args.getConfigured());
		}
		if (jvm.mainClass.isSet()) {
			jvmProperties.put("jvm.main.class", jvm.mainClass.getConfigured());
		}
		if (jvm.mainArgs.isSet()) {
			jvmProperties.put("jvm.main.args", jvm.mainArgs.getConfigured());
		}
		if (jvm.jmx.isSet()) {
			jvmProperties.put("jvm.jmx", jvm.jmx.getConfigured().toString());
		}
		properties.putAll(jvmProperties);
		if (linuxArgs.isSet()) {
			properties.put("linux.args", linuxArgs.getConfigured());
		}
		if (live.isSet()) {
			properties.put("live", live.getConfigured().toString());
		}
		Map<String, String> logsProperties = new TreeMap<String, String>();
		if (logs.auto.isSet()) {
			logsProperties.put("logs.auto", logs.auto.getConfigured().toString());
		}
		if (logs.boot.isSet()) {
			logsProperties.put("logs.boot", logs.boot.getConfigured().toString());
		}
		if (logs.dir.isSet()) {
			logsProperties.put("logs.dir", logs.dir.getConfigured());
		}
		if (logs.layout.isSet()) {
			logsProperties.put("logs.layout", logs.layout.getConfigured().getSpec());
		}
		if (logs.tail.isSet()) {
			logsProperties.put("logs.tail", logs.tail.getConfigured().toString());
		}
		if (logs.type.isSet()) {
			logsProperties.put("logs.type", logs.type.getConfigured().getName());
		}
		properties.putAll(logsProperties);
		if (newrelicLicensekey.isSet()) {
			// The licence key is written only in masked form.
			properties.put("newrelic.licensekey", maskValue(newrelicLicensekey.getConfigured().getLicenseKey()));
		}
		Map<String, String> payloadProperties = new TreeMap<String, String>();
		if (payload.location.isSet()) {
			payloadProperties.put("payload", payload.location.getConfigured());
		}
		if (payload.path.isSet()) {
			payloadProperties.put("payload.path", payload.path.getConfigured().getPath());
		}
		if (payload.port.isSet()) {
			payloadProperties.put("payload.port", payload.port.getConfigured().getName());
		}
		if (payload.searchDir.isSet()) {
			payloadProperties.put("payloadSearchDir", payload.searchDir.getConfigured());
		}
		properties.putAll(payloadProperties);
		// Ports are written back through Port.toSpec, under the same prefix configure reads.
		for (Entry<PortName, Port> p : ports.entrySet()) {
			properties.put("ports." + p.getKey(), p.getValue().toSpec());
		}
		for (Entry<PortName, Port> p : portsmap.entrySet()) {
			properties.put("portsmap." + p.getKey(), p.getValue().toSpec());
		}
		if (ram.isSet()) {
			properties.put("ram", ram.getConfigured().toString());
		}
		if (securitygroup.isSet()) {
			properties.put("securitygroup", securitygroup.getConfigured().getValue());
		}
		if (strace.isSet()) {
			properties.put("strace", strace.getConfigured().toString());
		}
		if (subnets.isSet()) {
			// Subnets from both input keys come out under the single "subnets" key as one
			// comma-joined list.
			properties.put("subnets", StringUtils.collectionToDelimitedString(subnets.get(), ","));
		}
		for (Entry<AwsTagKey, AwsTagValue> e : tags.entrySet()) {
			properties.put("tags." + e.getKey(), e.getValue().getValue());
		}
		if (this.targetgroup.isSet()) {
			properties.put("targetgroup", this.targetgroup.getConfigured().getName());
		}
		if (tlsType.isSet()) {
			properties.put("tls.type", tlsType.getConfigured().getName());
		}
		if (tmp.isSet()) {
			properties.put("tmp", tmp.getConfigured().toString());
		}
		if (vault.isSet()) {
			properties.put("vault", vault.getConfigured().toString());
		}
		if (virtualboxNatnetwork.isSet()) {
			properties.put("virtualbox.natnetwork", virtualboxNatnetwork.getConfigured().toString());
		}
		Map<String, String> windowsProperties = new TreeMap<String, String>();
		if (windows.user.isSet()) {
			windowsProperties.put("windows.user", windows.user.getConfigured());
		}
		if (windows.password.isSet()) {
			// The password is never written in plain form.
			windowsProperties.put("windows.password", maskValue(windows.password.getConfigured()));
		}
		properties.putAll(windowsProperties);
		return properties;
	}

	/**
	 * For values of four or more characters, the first four characters and the full length are
	 * passed to trimOrPad with '*' as the fill. For "secret12" that is "secr" with length 8.
	 * Shorter values pass an empty string with their length, so for "abc" none of its characters
	 * are used. value must not be null, since length is called on it.
	 */
	private static String maskValue(String value) {
		boolean avoidMaskedValueDisplay = value.length() < 4; 
		return avoidMaskedValueDisplay ? StringUtils.trimOrPad("", value.length(), '*') : 
			StringUtils.trimOrPad(value.substring(0, 4), value.length(), '*');
	}

	public Owner getOwner() {
		return owner;
	}
}
