/*
 * Forwards each log line from one instance to this class's SLF4J logger at the matching level.
 * Each line is prefixed with the instance id and " -> " so that lines from different instances can
 * be told apart in one log.
 */
package com.fentatra.client.core.devenv;

import com.fentatra.base.logs.LogsListener;
import com.fentatra.generator.config.InstanceId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceLogsListener implements LogsListener {

    private static final Logger log = LoggerFactory.getLogger(InstanceLogsListener.class);

    private final InstanceId instanceId;

    public InstanceLogsListener(InstanceId instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public void onTraceLine(String line) {
        log.trace(instanceId + " -> " + line);
    }

    @Override
    public void onDebugLine(String line) {
        log.debug(instanceId + " -> " + line);
    }

    @Override
    public void onInfoLine(String line) {
        log.info(instanceId + " -> " + line);
    }

    @Override
    public void onWarnLine(String line) {
        log.warn(instanceId + " -> " + line);
    }

    @Override
    public void onErrorLine(String line) {
        log.error(instanceId + " -> " + line);
    }

    @Override
    public void onException(Exception e) {
        // Exceptions go out at debug level with an ERROR marker and only their message; the stack
        // trace is not passed to the logger.
        log.debug(instanceId + " ERROR -> " + e.getMessage());
    }

}
