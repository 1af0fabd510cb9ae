package com.fentatra.base.logs;

/**
 * Receives log lines by level, and the failure that ends a delivery.
 */
public interface LogsListener {
    void onTraceLine(String line);

    void onDebugLine(String line);

    void onInfoLine(String line);

    void onWarnLine(String line);

    void onErrorLine(String line);

    void onException(Exception e);
}
