package com.fentatra.client.core.internal.logs;

import com.fentatra.base.logs.AsyncLogs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.console.session.ConsoleClient;
import com.fentatra.generator.config.LogsFilters;

import java.util.List;
import java.util.Map;

/**
 * Reads the CloudWatch logs of a test or prod environment through the console session
 * ({@link ConsoleClient#fetchCloudwatchLogs}), passing on each call the token the last answer gave,
 * so every event is read once. Each event is shown as the layout says and goes to the listener
 * method of its level, as for the dev environment.
 * Without tail one request is made; with tail the console is asked every second until
 * {@link #stop()}.
 */
public final class ProxiedCloudwatchLogs extends AsyncLogs {

    private final ConsoleClient client;
    private final EnvName env;
    private final LogsFilters filters;
    private final LogsLayout layout;

    private String nextToken;

    /**
     * @param filters The filters to apply, read on every call.
     * @param layout  How each line is shown.
     * @param proxy   Not used here: the console session already goes through it.
     * @param insecure Not used here: the console session already applies it.
     */
    public ProxiedCloudwatchLogs(ConsoleClient client, EnvName env, LogsFilters filters, LogsLayout layout, Proxy proxy, boolean insecure) {
        super(env + " CloudWatch Logs");
        this.client = client;
        this.env = env;
        this.filters = filters;
        this.layout = layout;
    }

    @Override
    protected void init(boolean tail, LogsListener listener) {
        nextToken = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void poll(boolean tail, LogsListener listener) {
        Map<String, Object> answer = client.fetchCloudwatchLogs(env, filters, nextToken);
        for (Map<String, Object> event : (List<Map<String, Object>>) answer.get("events")) {
            LocalCloudwatchLogs.deliver(event, layout, listener);
        }
        nextToken = (String) answer.get("nextToken");
        if (tail) {
            ThreadUtils.sleep(1000);
        } else {
            stop();
        }
    }

    /**
     * Nothing is kept between sessions.
     */
    @Override
    protected void savePosition() {
    }

    /**
     * Nothing stays open: each call is a request of its own.
     */
    @Override
    protected void closeReader() {
    }
}
