/*
 * Contract for a machine hosting instances: its IP address, per-database-type data and backup
 * ports, and start, stop, restart and running checks.
 */
package com.fentatra.client.core.devenv;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.IpAddress;

public interface InstanceHost {

    IpAddress getIpAddress();

    Port getDbPort(DbType dbType);

    Port getDbBackupPort(DbType dbType);

    void start();

    void stop();

    boolean isRunning();

    void restart();

}
