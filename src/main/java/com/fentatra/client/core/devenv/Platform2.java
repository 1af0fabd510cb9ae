package com.fentatra.client.core.devenv;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.config.InstanceId;

import java.util.Collection;
import java.util.List;

/**
 * Platform contract: list running instances, check availability and provision a database host for
 * an app.
 */
public interface Platform2 {
    String getName();
    List<RunningInstance> getInstances();
    List<RunningInstance> getInstancesFor(Collection<InstanceId> instanceIds);

    boolean isAvailable();
    InstanceHost provisionDatabase(ComponentArchive archive, AppCoordinates coordinates, DbType dbType);
}
