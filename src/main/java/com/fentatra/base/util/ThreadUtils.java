package com.fentatra.base.util;

public class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Sleeps without a checked exception. An interrupt ends the sleep early and sets the thread's
     * interrupt flag again.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
