/*
 * Single-method contract that supplies the current running instances.
 */
package com.fentatra.client.core.devenv;

import java.util.List;

public interface InstanceListSource {
    List<RunningInstance> getInstances();
}
