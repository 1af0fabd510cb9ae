package com.fentatra.base.logs;

/**
 * A source of log lines delivered asynchronously to a listener.
 */
public interface Logs {
    /**
     * Starts delivering lines to the listener and returns at once.
     *
     * @param tail true to keep delivering new lines until {@link #stop()}, false to stop once the
     *             lines available now are delivered.
     */
    void start(boolean tail, LogsListener listener);

    /**
     * Asks the delivery to end; may be called from within a listener callback.
     */
    void stop();

    /**
     * Blocks until the delivery has ended.
     */
    void waitForStop();
}
