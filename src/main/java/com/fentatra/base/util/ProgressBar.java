package com.fentatra.base.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Progress of a transfer of a known number of bytes, shared by the threads doing it. Each time
 * another tenth is done, one info line with the percentage is logged.
 */
public class ProgressBar {
    private static final Logger log = LoggerFactory.getLogger(ProgressBar.class);

    private final long total;
    private long done;
    private int reportedTenths;

    public ProgressBar(int total) {
        this.total = total;
    }

    /**
     * Counts bytes that are now transferred.
     */
    public synchronized void advance(long bytes) {
        done += bytes;
        int tenths = (int) Math.min(10, done * 10 / total);
        if (tenths > reportedTenths) {
            reportedTenths = tenths;
            log.info(tenths * 10 + "%");
        }
    }
}
