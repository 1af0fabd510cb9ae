package com.fentatra.base.util;

public class TimeFormat {
    private TimeFormat() {
    }

    /**
     * A duration for log lines: "850 ms", "12.345 s", "3 min 7 s" or "1 h 2 min 3 s".
     */
    public static String format(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        long seconds = millis / 1000;
        if (seconds < 60) {
            return seconds + "." + String.format("%03d", millis % 1000) + " s";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + " min " + (seconds % 60) + " s";
        }
        return (minutes / 60) + " h " + (minutes % 60) + " min " + (seconds % 60) + " s";
    }
}
