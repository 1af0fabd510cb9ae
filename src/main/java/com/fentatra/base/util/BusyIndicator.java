package com.fentatra.base.util;

/**
 * A spinner on the console that shows work is going on between {@link #start()} and
 * {@link #stop()}. It draws nothing when there is no interactive console, so redirected output
 * (such as machine-readable results) stays clean.
 */
public class BusyIndicator {
    private static final String FRAMES = "|/-\\";

    private Thread thread;

    public synchronized void start() {
        if (thread != null || System.console() == null) {
            return;
        }
        thread = new Thread(() -> {
            try {
                for (int i = 0; !Thread.currentThread().isInterrupted(); i++) {
                    System.out.print(FRAMES.charAt(i % FRAMES.length()) + "\b");
                    System.out.flush();
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
                // stopped
            }
            // Blank out the last frame.
            System.out.print(" \b");
            System.out.flush();
        }, "BusyIndicator");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the spinner and waits until its last frame is erased. Does nothing if it is not running.
     */
    public synchronized void stop() {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }
}
