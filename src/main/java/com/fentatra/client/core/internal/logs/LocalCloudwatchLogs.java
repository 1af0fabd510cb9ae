package com.fentatra.client.core.internal.logs;

import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.AsyncLogs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.logs.cloudwatchlogs.LogsFieldName;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.logs.cloudwatchlogs.LogsLevel;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.devagent.DevAgentLauncher;
import com.fentatra.generator.config.LogsFilters;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the CloudWatch-style log events that dev instances post to the local Dev Agent:
 * {@code GET http://127.0.0.1:<agent port>/cloudwatchlogs} with the filters as the query parameters app, instance,
 * image, level, start, end and limit, and after = the sequence number of the last event seen. The agent answers
 * {@code {"events":[{"timestamp","app","instance","image","level","message","seq"}]}} in order. Each event is shown as
 * the layout says and goes to the listener method of its level. Without tail
 * one request is made; with tail the agent is asked every second for the events after the last one seen, until
 * {@link #stop()}. The limit applies to the first answer with events only: it shows the last ones so far.
 */
public final class LocalCloudwatchLogs extends AsyncLogs {
    private static final Logger log = LoggerFactory.getLogger(LocalCloudwatchLogs.class);

    private final DevAgentLauncher devAgent;
    private final String query;
    private final Object limit;
    private final LogsLayout layout;

    private String url;
    private long lastSeq;

    /**
     * The filters are read here, so later changes to them do not change these logs.
     *
     * @param owner The owner; the app and image filters already carry it.
     * @param devAgent The Dev Agent whose port is read when the logs start.
     * @param env The environment, which names the reading thread.
     * @param filters The filters to apply.
     * @param layout How each line is shown.
     */
    public LocalCloudwatchLogs(Owner owner, DevAgentLauncher devAgent, EnvName env, LogsFilters filters, LogsLayout layout) {
        super(env + " CloudWatch Logs");
        this.devAgent = devAgent;
        StringBuilder queryBuilder = new StringBuilder();
        for (Map.Entry<LogsFieldName, Object> filter : filters.getFilters().entrySet()) {
            if (filter.getKey() != LogsFieldName.LIMIT) {
                // Every value's toString is its query form: "owner/app", "owner/app:version", the instance id,
                // the level name and epoch milliseconds.
                queryBuilder.append(filter.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(filter.getValue()), StandardCharsets.UTF_8)).append('&');
            }
        }
        this.query = queryBuilder.toString();
        this.limit = filters.getFilters().get(LogsFieldName.LIMIT);
        this.layout = layout;
    }

    @Override
    protected void init(boolean tail, LogsListener listener) {
        if (devAgent.port == null) {
            throw new FentatraException("The Fentatra Dev Agent is not running, so instance logs cannot be read => run the command again");
        }
        url = "http://127.0.0.1:" + devAgent.port.getNumber() + "/cloudwatchlogs?" + query;
        log.debug("Reading logs from " + url);
        lastSeq = 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void poll(boolean tail, LogsListener listener) throws Exception {
        String requestUrl = url + "after=" + lastSeq + (lastSeq == 0 && limit != null ? "&limit=" + limit : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        Map<String, Object> answer;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new FentatraException("The Fentatra Dev Agent answered " + connection.getResponseCode() + " to " + requestUrl
                        + ": " + IOUtils.copyToString(connection.getErrorStream()));
            }
            answer = JsonUtils.jsonToMap(IOUtils.copyToString(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
        for (Map<String, Object> event : (List<Map<String, Object>>) answer.get("events")) {
            deliver(event, layout, listener);
            lastSeq = ((Number) event.get("seq")).longValue();
        }
        if (tail && !Thread.currentThread().isInterrupted()) {
            ThreadUtils.sleep(1000);
        } else {
            stop();
        }
    }

    /**
     * Nothing is kept between sessions: the Dev Agent keeps its events in memory only.
     */
    @Override
    protected void savePosition() {
    }

    /**
     * Nothing stays open: each poll closes its connection.
     */
    @Override
    protected void closeReader() {
    }

    /**
     * Shows one event as the layout says ({time} in local time) through the listener method of its level.
     */
    static void deliver(Map<String, Object> event, LogsLayout layout, LogsListener listener) {
        String line = layout.getSpec()
                .replace("{time}", DateUtils.toLocalDateTimeString(new Date(((Number) event.get("timestamp")).longValue())))
                .replace("{instance}", String.valueOf(event.get("instance")))
                .replace("{image}", String.valueOf(event.get("image")))
                .replace("{level}", String.valueOf(event.get("level")))
                .replace("{message}", String.valueOf(event.get("message")));
        switch (LogsLevel.fromValue((String) event.get("level"))) {
            case TRACE:
                listener.onTraceLine(line);
                break;
            case DEBUG:
                listener.onDebugLine(line);
                break;
            case WARN:
                listener.onWarnLine(line);
                break;
            case ERROR:
                listener.onErrorLine(line);
                break;
            default:
                listener.onInfoLine(line);
        }
    }
}
