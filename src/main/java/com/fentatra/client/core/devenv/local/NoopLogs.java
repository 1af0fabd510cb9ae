/*
 * A Logs whose start, stop and waitForStop do nothing and return at once. Its single enum constant
 * acts as the shared instance.
 */
package com.fentatra.client.core.devenv.local;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.LogsListener;

public enum NoopLogs implements Logs {

    INSTANCE;

    @Override
    public final void start(final boolean parseErrorLogs, final LogsListener listener) {
    }

    @Override
    public final void waitForStop() {
    }

    @Override
    public final void stop() {
    }

}
