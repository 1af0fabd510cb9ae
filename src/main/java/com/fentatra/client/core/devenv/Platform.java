package com.fentatra.client.core.devenv;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.port.Port;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.client.core.devagent.DevAgentLauncher;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.image2.Image;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.vault.ImageVault;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for environments which run instances of payload Images.
 * Platform contract: list running instances, check availability and provision a database host for
 * an app.
 */
public abstract class Platform<I extends PayloadInstance> {
	private static final Logger logger = LoggerFactory.getLogger(Platform.class);

	/**
	 * Platform type.
	 */
	private PlatformType platformType;

	/**
	 * Environment data directory.
	 */
	protected final File platformDir;

	/**
	 * Dev agent launcher for the Dev Agent managing this destination.
	 */
	protected final DevAgentLauncher devAgent;

	protected final ImageVault vault;

	/**
	 * Read by PayloadInstance healthchecks to decide which timeout hints to show.
	 */
	protected final boolean virtualized;

	/**
	 * Creates a new instance of a platform.
	 * @param out Output directory for platform (environment) specific files.
	 * @param devAgent Launcher for the Dev Agent managing this platform.
	 */
	protected Platform(PlatformType platformType, File out, ImageVault vault, DevAgentLauncher devAgent, boolean virtualized) {
		this.platformType = platformType;

		this.devAgent = devAgent;
		this.virtualized = virtualized;

		// Each platform type gets its own subdirectory of out, created eagerly; equals and
		// hashCode depend on it.
		this.platformDir = new File(out.getAbsolutePath() + "/" + platformType.getName());
		ShellUtils.mkdir(this.platformDir);

		this.vault = vault;
	}

	public String getName() {
		return this.platformType.getName();
	}

	public final PlatformType getPlatformType() {
		return platformType;
	}

	public abstract List<RunningInstance> getInstances();
	public abstract List<RunningInstance> getInstancesFor(Collection<InstanceId> instanceIds);

	public abstract boolean isAvailable();
	public abstract InstanceHost provisionDatabase(ComponentArchive archive, AppCoordinates coordinates, DbType dbType);

	/**
	 * Launches an Instance of a given Image.
	 *
	 * @param appType Type of Instance.
	 * @param image Image to run.
	 * @param settings Specific traits of instance.
	 * @param count Requested number of Instances (a single Instance is launched).
	 * @param host Host where the instance will run.
	 * @param devAgentPort Port of the dev agent, passed on to the new Instance.
	 * @return Instances launched.
	 */
	public final InstanceListSource launch(AppType appType, Image image, InstanceSettings settings, int count, InstanceHost host, Port devAgentPort, LogsFilters logsFilters) {
		List<RunningInstance> instances = new ArrayList<>();
		List<PayloadInstance> spawned = new ArrayList<>();

		StopWatch launchTimer = new StopWatch();
		// The timer covers spawning only; health checks run after it stops.
		launchTimer.start();
		logger.info("Launching Instance of " + image + " on " + this + " ...");
		spawned.add(newInstance(image, settings, host, devAgentPort, logsFilters));
		instances.addAll(spawned);
		launchTimer.stop();
		logger.info("Instance launched in " + TimeFormat.format(launchTimer.getTotalTimeMillis()) + " -> " + StringUtils.collectionToDelimitedString(spawned, ", "));

		// Health checks run one at a time after all instances are spawned; the first failure
		// throws and the remaining instances stay unchecked.
		for (PayloadInstance instance : spawned) {
			instance.healthcheck(appType, settings);
		}

		return new InstanceList(instances);
	}

	protected abstract I newInstance(Image image, InstanceSettings settings, InstanceHost host, Port devAgentPort, LogsFilters logsFilters);

	/**
	 * Terminates a collection of running instances.
	 * @param instances Collection of running instances.
	 */
	public final void kill(List<RunningInstance> instances) {
		// An empty list returns without logging or calling killInstances.
		if (instances.isEmpty()) {
			return;
		}
		logger.info("Killing " + StringUtils.pluralize("Instance", instances.size()) + " " + StringUtils.collectionToDelimitedString(instances, ", ") + " on " + this + " ...");
		StopWatch killTimer = new StopWatch();
		killTimer.start();
		killInstances(instances);
		killTimer.stop();
		logger.info(StringUtils.pluralize("Instance", instances.size()) + " killed in " + TimeFormat.format(killTimer.getTotalTimeMillis()));
	}

	protected abstract void killInstances(List<RunningInstance> instances);

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		// Two platforms are equal when type and data directory match; devAgent, vault and
		// virtualized are ignored.
		Platform<?> platform = (Platform<?>) o;
		return this.platformType.equals(platform.platformType)
			&& this.platformDir.equals(platform.platformDir);
	}

	@Override
	public int hashCode() {
		int result = this.platformType.hashCode();
		// Combines the same two fields equals compares.
		result = 31 * result + platformDir.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return getName();
	}
}
