package com.fentatra.client.core.devenv;

import com.fentatra.base.enums.AppType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.client.core.devenv.local.NoopLogs;
import com.fentatra.client.core.disk.DiskImage;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image2.Image;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance of a Payload, running on an Image.
 */
public abstract class PayloadInstance<H extends Platform> implements RunningInstance {
	private static final Logger logger = LoggerFactory.getLogger(PayloadInstance.class);

	/**
	 * Platform this Instance is running on.
	 */
	protected final H platform;

	/**
	 * Generator that produced the Image this Instance is running on.
	 */
	private Image generator;

	/**
	 * Disk image that this Instance is running on.
	 */
	protected final DiskImage diskImage;

	/**
	 * ID of this Instance.
	 */
	protected final InstanceId instanceId;

	/**
	 * Hardware configuration of the instance.
	 */
	private final String resourceSummary;

	/**
	 * Launch time; compareTo orders instances by it.
	 */
	private final Date startDate;

	/**
	 * Instance logs.
	 */
	private final Logs appLogs;

	private final Logs bootLogs;

	/**
	 * Working directory of the Instance.
	 */
	protected final File instanceDir;

	/**
	 * Ports assigned to this instance.
	 */
	private final Map<PortName, Port> ports;

	/**
	 * Appended to the URL unless null or "/".
	 */
	private final Path contextPath;

	public PayloadInstance(H platform, Image generator, DiskImage diskImage, InstanceId instanceId, CpuCount cpu, RamMB ram, Date startDate, Logs appLogs, Logs bootLogs, File instanceDir, Map<PortName, Port> ports, Path contextPath) {
		this.platform = platform;
		this.generator = generator;
		this.diskImage = diskImage;
		this.instanceId = instanceId;
		// Returned by getType as the instance type text.
		this.resourceSummary = cpu + " CPU / " + ram + " MB RAM";
		this.startDate = startDate;
		this.appLogs = appLogs;
		this.bootLogs = bootLogs;
		this.instanceDir = instanceDir;
		this.ports = ports;
		this.contextPath = contextPath;
	}

	@Override
	public final InstanceId getInstanceId() {
		return instanceId;
	}

	@Override
	public final String getType() {
		return resourceSummary;
	}

	@Override
	public final Date getLaunchTime() {
		return startDate;
	}

	@Override
	public final Logs getLogs() {
		return appLogs;
	}

	@Override
	public final Logs getBootLogs() {
		return bootLogs;
	}

	/**
	 * Calculates the base URL of the Payload, using the HTTPS port if there is one, else the HTTP port.
	 */
	private String getBaseUrl() {
		Port port = ports.get(PortName.HTTPS);
		if (port != null) {
			return buildUrl(PortName.HTTPS, port);
		}

		port = ports.get(PortName.HTTP);
		if (port != null) {
			return buildUrl(PortName.HTTP, port);
		}

		// No HTTP endpoints exported by application
		return null;
	}

	/**
	 * Assembles a URL without port information when the default port is being used;
	 * otherwise it includes the port information.
	 */
	private String buildUrl(PortName portName, Port port) {
		Protocol protocol = portName.getProtocol();
		// Compared by value; a null default port makes this false, so the port is then always
		// appended. E.g. port 8080 where the default is 80 gives ":8080".
		boolean isDefaultPort = Integer.valueOf(port.getNumber()).equals(portName.getDefaultPortNumber());
		return protocol + "://" + getIpAddress() + (isDefaultPort ? "" : ":" + port.getNumber());
	}

	/**
	 * Constructs the remote debugger URL based on the debug port.
	 */
	private String getDebugUrl() {
		// Requires a DEBUG entry in ports.
		return "tcp://" + getIpAddress() + ":" + ports.get(PortName.DEBUG).getNumber();
	}

	/**
	 * The generator of the Image this Instance is running on.
	 */
	@Override
	public final Image getImage() {
		return generator;
	}

	final void healthcheck(AppType appType, InstanceSettings settings) {
		// A null setting leaves the healthcheck enabled; only an explicit false skips it.
		if (Boolean.FALSE == settings.healthcheckEnabled) {
			// Healthcheck explicitly disabled
			return;
		}
		if (generator.getMetadata().payload == null) {
			return;
		}

		// Settings override the Image defaults whenever they are non-null; the same rule applies
		// to port, path, timeout and JMX below.
		boolean isDebug = (settings.debugEnabled == null ? generator.isDebugEnabled() : settings.debugEnabled);
		boolean isDebugWait = (settings.debugWait == null ? generator.isDebugWait() : settings.debugWait);
		if (isDebug && isDebugWait) {
			// No healthcheck can be performed if the Payload is waiting for the debugger.
			logger.info("Payload waiting for remote debugger: " + getDebugUrl());
			return;
		}
		
		if (generator.getPorts().isEmpty()) {
			// Skip healthcheck if there are no ports.
			logger.warn("Skipping healthcheck for " + generator.getImageCoordinates() + " as it has no ports");
			return;
		}
		PortName portName = settings.healthcheckPort != null ? settings.healthcheckPort : generator.getHealthcheckPort();
		// An explicit healthcheck port must be present in ports; without one, HTTPS is preferred
		// over HTTP.
		String baseUrl = portName == null ? getBaseUrl() : buildUrl(portName, ports.get(portName));
		Path path = settings.healthcheckPath != null ? settings.healthcheckPath : generator.getHealthcheckPath();
		HealthcheckTimeout timeout = settings.healthcheckTimeout != null ? settings.healthcheckTimeout : generator.getHealthcheckTimeout();
		logger.info("Waiting for payload to start on " + this + ":" + generator.getPorts().get(portName) +
					" (expecting HTTP 200 at " + path + " within " + timeout + "s) ...");

		// Automatically start accessing the logs early for performing the health check.
		if (settings.autoLogs) {
			// Logs start before polling so boot and app output show while waiting.
			appLogs.start(true, new InstanceLogsListener(instanceId));

			bootLogs.start(true, new LogsListener() {
				@Override
				public void onTraceLine(String line) {
					logger.trace(getInstanceId() + " => " + line);
				}

				@Override
				public void onDebugLine(String line) {
					logger.debug(getInstanceId() + " => " + line);
				}

				@Override
				public void onInfoLine(String line) {
					logger.info(getInstanceId() + " => " + line);
				}

				@Override
				public void onWarnLine(String line) {
					logger.warn(getInstanceId() + " => " + line);
				}

				@Override
				public void onErrorLine(String line) {
					logger.error(getInstanceId() + " => " + line);
				}

				@Override
				public void onException(Exception e) {
					logger.debug(getInstanceId() + " ERROR => " + e.getMessage());
				}
			});
		}

		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		String url = baseUrl + path;
		// -1 is treated below as no answer within the timeout; any other value is the HTTP status
		// received.
		int httpCode = ServerUtils.checkHttpCode(url, timeout.getValue(), HttpURLConnection.HTTP_OK);

		// Logs started here keep running only when tailing was requested, whatever the check gave.
		if (settings.autoLogs && !settings.tailLogs) {
			appLogs.stop();
			bootLogs.stop();
		}

		String hint = "\n check the app logs for " + instanceId;
		// Identity check: with NoopLogs no app logs are collected, so the hint points to the boot
		// logs.
		if (NoopLogs.INSTANCE == appLogs) {
			hint += "\n=> set logs.boot to true and check the boot logs for " + instanceId;
		}
		hint += "\n=> ensure " + url + " returns HTTP 200" +
				"\n=> ensure healthcheck.path, healthcheck.port and healthcheck.timeout are configured correctly";
		if (-1 == httpCode) {
			// These extra hints are added only when platform.virtualized is false.
			if (!platform.virtualized) {
				hint += "\n=> ensure VirtualBox is working correctly" +
						"\n=> ensure hardware virtualization (VT-x or AMD-V) is enabled on your machine";
				if (ShellUtils.runningOnWindows()) {
					hint += "\n=> ensure Hyper-V is disabled";
				}
			}
			throw new FentatraException("Time out: Payload of Instance " + this + " failed to come up within " + timeout + " seconds at " + url + hint);
		}
		if (HttpURLConnection.HTTP_OK != httpCode) {
			throw new FentatraException("Payload of Instance " + this + " came up at " + url + " with HTTP " + httpCode + " (expected " + HttpURLConnection.HTTP_OK + ")" + hint);
		}
		stopWatch.stop();

		if (isDebug) {
			logger.info("Ready to accept remote debugger connections -> " + getDebugUrl());
		}

		boolean isJmxEnabled = settings.jmxEnabled == null ? generator.getAuthSettings().isJmxEnabled() : settings.jmxEnabled;
		if (isJmxEnabled) {
			// Requires a JMX entry in ports.
			logger.info("Ready to accept JMX connections -> " + getIpAddress() + ":" + ports.get(PortName.JMX).getNumber() + " (user: fentatra / password: fentatra)");
		}

		String msg = "Successfully started payload in " + TimeFormat.format(stopWatch.getTotalTimeMillis());
		// Only these app types get the URL appended to the success message.
		if (appType == AppType.SINGLE_INSTANCE || appType == AppType.LOAD_BALANCED) {
			msg += " -> " + getUrl();
		}
		logger.info(msg);
	}

	/**
	 * URL of the Payload including its context path.
	 */
	@Override
	public final String getUrl() {
		String baseUrl = getBaseUrl();
		// E.g. context path /app gives the base URL + "/app"; "/" or null gives the base URL
		// alone.
		return (contextPath == null || Path.of("/").equals(contextPath)) ? baseUrl : baseUrl + contextPath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		PayloadInstance<?> that = (PayloadInstance<?>) o;

		if (!platform.equals(that.platform)) {
			return false;
		}
		if (!instanceId.equals(that.instanceId)) {
			return false;
		}
		if (!generator.equals(that.generator)) {
			return false;
		}
		// Null-safe: two null instance directories count as equal.
		return !(instanceDir != null ? !instanceDir.equals(that.instanceDir) : that.instanceDir != null);
	}

	@Override
	public int hashCode() {
		// Only instanceId is hashed; equals also requires equal instanceIds, so equal objects
		// share a hash.
		return instanceId.hashCode();
	}

	@Override
	public String toString() {
		return instanceId.getId();
	}

	@Override
	public int compareTo(RunningInstance o) {
		// Orders by launch time, oldest first.
		return startDate.compareTo(o.getLaunchTime());
	}
}
