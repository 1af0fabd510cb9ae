package com.fentatra.base.util;

/**
 * Measures the time between {@link #start()} and {@link #stop()}.
 */
public class StopWatch {
    private long startMillis;
    private long totalMillis;

    public void start() {
        startMillis = System.currentTimeMillis();
    }

    public void stop() {
        totalMillis = System.currentTimeMillis() - startMillis;
    }

    /**
     * The milliseconds between the last start and stop.
     */
    public long getTotalTimeMillis() {
        return totalMillis;
    }
}
