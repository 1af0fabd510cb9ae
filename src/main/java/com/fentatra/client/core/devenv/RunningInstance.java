package com.fentatra.client.core.devenv;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.types.IpAddress;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.image2.Image;

import java.util.Date;

/**
 * Comparable so instance lists can be ordered. getUrl may return null, which table widths treat as
 * zero length.
 */
public interface RunningInstance extends Comparable<RunningInstance> {

    InstanceId getInstanceId();

    String getType();

    Image getImage();

    IpAddress getIpAddress();

    String getUrl();

    Date getLaunchTime();

    Logs getLogs();

    /**
     * The instance's boot (serial console) logs, as opposed to the app logs of getLogs.
     */
    Logs getBootLogs();

    void terminate();
}
