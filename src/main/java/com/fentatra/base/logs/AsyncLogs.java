package com.fentatra.base.logs;

/**
 * Logs read on a daemon thread of their own. The thread calls {@link #init} once, then
 * {@link #poll} over and over while {@link #isRunning()}; a poll paces itself (waits when nothing is
 * new) and calls {@link #stop()} when it is done, e.g. after the first pass when not tailing. When
 * the loop ends, {@link #savePosition()} and {@link #closeReader()} run on the same thread. Any
 * exception ends the loop and goes to {@link LogsListener#onException}.
 */
public abstract class AsyncLogs implements Logs {
    private final String name;
    private volatile boolean running;
    private Thread thread;

    /**
     * @param name the name of the reading thread.
     */
    protected AsyncLogs(String name) {
        this.name = name;
    }

    protected abstract void init(boolean tail, LogsListener listener) throws Exception;

    protected abstract void poll(boolean tail, LogsListener listener) throws Exception;

    protected abstract void savePosition() throws Exception;

    protected abstract void closeReader();

    @Override
    public void start(final boolean tail, final LogsListener listener) {
        running = true;
        thread = new Thread(name) {
            @Override
            public void run() {
                try {
                    init(tail, listener);
                    while (running) {
                        poll(tail, listener);
                    }
                } catch (Exception e) {
                    running = false;
                    listener.onException(e);
                } finally {
                    try {
                        savePosition();
                    } catch (Exception e) {
                        listener.onException(e);
                    }
                    closeReader();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The reading thread finishes its current step, saves the position and closes the reader.
     */
    @Override
    public void stop() {
        running = false;
    }

    /**
     * An interrupt of the waiting thread stops the delivery and returns at once, the interrupt flag set again.
     */
    @Override
    public void waitForStop() {
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            stop();
            Thread.currentThread().interrupt();
        }
    }

    protected boolean isRunning() {
        return running;
    }
}
