package com.fentatra.client.core.devagent;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.ThreadUtils;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches the Fentatra Dev Agent in a separate JVM
 */
public class DevAgentLauncher {
	private static final Logger logger = LoggerFactory.getLogger(DevAgentLauncher.class);

	// Jar file of the Fentatra Dev Agent application
	private final File jarFile;

	// File that contains the PID of the currently running Dev Agent, if any
	private final File pidFile;

	// File that contains the socket port of the currently running Dev Agent, if any
	private final File portFile;

	// H2 database file
	private final File dbFile;

	// Whether the Dev Agent is currently running
	private boolean running;

	// Current port of the Dev Agent, if it's running
	public Port port;

	// Current PID of the Dev Agent, if it's running
	private Integer pid;

	/**
	 * Creates a new instance of the Dev Agent Launcher.
	 *
	 * @param baseDir The directory that holds the DevAgent folder: the work directory under the Fentatra home.
	 */
	public DevAgentLauncher(File baseDir) {
		final File devAgentDir = new File(baseDir, "DevAgent");
		ShellUtils.mkdir(devAgentDir);

		jarFile = new File(devAgentDir, "fentatra-dev-agent.jar");
		pidFile = new File(devAgentDir, "fentatra-dev-agent.pid");
		portFile = new File(devAgentDir, "fentatra-dev-agent.port");
		dbFile = new File(devAgentDir, "fentatra-dev-agent.db.mv.db");

		// Picks up a Dev Agent left running by an earlier launcher, using its pid and port files.
		refresh();
	}

	/**
	 * Starts the dev agent if it isn't already running.
	 * @return The port the dev agent is listening on.
	 * Null if it could not be started.
	 */
	public final Port start() {
		refresh();

		if (running) {
			return port;
		}

		// Start with a clean db
		if (dbFile.exists()) {
			ShellUtils.deleteFile(dbFile);
		}

		// Write Dev Agent jar executable to disk
		IOUtils.copy(IOUtils.copyToByteArray("fentatra-dev-agent.jar"), jarFile);

		// Launch fentatra-dev-agent.jar in separate JVM
		String java = System.getProperty("java.home") + "/bin/java";
		if (ShellUtils.runningOnWindows()) {
			// On Windows javaw.exe runs the agent without a console window.
			java += "w.exe";
		}
		ShellUtils.execCommandAsync(java, "-jar", jarFile.getAbsolutePath());

		// Polls every 200 ms for up to 30 seconds, about 150 checks, until refresh sees a live pid
		// and a readable port file.
		Date expectedTimeout = DateUtils.addSeconds(new Date(), 30);

		// Current thread waits until Dev Agent writes pid and port files
		while (!running && new Date().before(expectedTimeout)) {
			ThreadUtils.sleep(200L);
			refresh();
		}

		if (!running) {
			logger.warn("Timeout waiting for Dev Agent to start. Instance logs may not be displayed correctly.");
			return null;
		}

		logger.debug("Started Dev Agent");
		return port;
	}

	/**
	 * Stops the dev agent.
	 */
	public final void stop() {
		refresh();

		if (running) {
			kill();

			logger.debug("Stopped Dev Agent");

			refresh();
		}
	}

	/**
	 * Checks if the dev agent is running and extracts some information about it.
	 */
	private void refresh() {
		while (true) {
			// State is reset on every pass, so a break never leaves values from an earlier pass.
			running = false;
			port = null;
			pid = null;
			String pidString = IOUtils.copyToString(pidFile);
			if (pidString == null) {
				break;
			}
			try {
				pid = Integer.parseInt(pidString);
			} catch (NumberFormatException e) {
				// PID is invalid, ignore this file
				ShellUtils.deleteFile(pidFile);
				break;
			}

			// Only a live process with a parseable port file counts as running.
			running = ShellUtils.isRunning(pid);
			if (running) {
				try {
					// If the port cannot be read, the agent is killed and the loop re-reads the
					// pid file, which kill removes on success. An agent that cannot be killed
					// keeps its pid file and is left running without a port.
					port = Port.of(IOUtils.copyToString(portFile));
					break;
				} catch (Exception e) {
					// Port file is unusable, so kill the running Dev Agent.
					kill();
					if (pidFile.exists()) {
						break;
					}
					// Check status again.
					continue;
				}
			} else {
				pid = null;
				// Clean up leftover files that might be interpreted as a running Dev Agent
				ShellUtils.deleteFile(pidFile);
				ShellUtils.deleteFile(portFile);
				break;
			}
		}
	}

	/**
	 * Kills the current Dev Agent by killing the current pid
	 */
	private void kill() {
		// The port file goes first, so it is gone even when killing fails; the pid file is removed
		// only after a successful kill.
		ShellUtils.deleteFile(portFile);
		try {
			ShellUtils.kill(pid);
			ShellUtils.deleteFile(pidFile);
		} catch (FentatraException e) {
			logger.warn("Unable to kill Fentatra Dev Agent: " + e.getMessage());
		}
	}
}
