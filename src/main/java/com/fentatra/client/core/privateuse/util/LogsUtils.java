package com.fentatra.client.core.privateuse.util;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.LogsListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for retrieving and displaying logs.
 */
public class LogsUtils {
    /**
     * The name of the logger used for Fentatra Logs.
     */
    public static final String FENTATRA_LOGS_LOGGER_NAME = "fentatra.logs";
    /**
     * Logger for Fentatra Logs.
     */
    private static final Logger logger = LoggerFactory.getLogger(FENTATRA_LOGS_LOGGER_NAME);

    /**
     * Receive and display logs from all instances.
     *
     * @param logs          The external logs object.
     * @param objectDisplay A user-friendly display of the object the logs came from.
     * @param tail          Whether or not to tail the logs.
     */
    public static void showLogs(final Logs logs, final String objectDisplay, boolean tail) {
        // The listener's failure is kept here so it can be rethrown from this method once
        // waitForStop returns.
        final List<RuntimeException> exceptions = new ArrayList<>();

        logs.start(tail, new LogsListener() {
            @Override
            public void onTraceLine(String line) {
                logger.trace(line);
            }

            @Override
            public void onDebugLine(String line) {
                logger.debug(line);
            }

            @Override
            public void onInfoLine(String line) {
                logger.info(line);
            }

            @Override
            public void onWarnLine(String line) {
                logger.warn(line);
            }

            @Override
            public void onErrorLine(String line) {
                logger.error(line);
            }

            @Override
            public void onException(Exception e) {
                // The logs are stopped on a failure so that waitForStop below returns instead of
                // waiting on.
                logs.stop();
                exceptions.add(new FentatraException("Unable to read from Logs for " + objectDisplay + ": " + e.getMessage(), e));
            }
        });

        // Blocks until the logs stop, whether they finish normally or are stopped after an
        // exception.
        logs.waitForStop();

        if (!exceptions.isEmpty()) {
            // Only the first recorded failure is rethrown; any later ones are dropped.
            throw exceptions.get(0);
        }
    }
}
