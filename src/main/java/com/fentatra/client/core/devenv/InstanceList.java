/*
 * Fixed InstanceListSource holding the list passed at construction. getInstances returns that same
 * list reference, so later changes to it remain visible.
 */
package com.fentatra.client.core.devenv;

import java.util.List;

public final class InstanceList implements InstanceListSource {

    private final List<RunningInstance> instances;

    public InstanceList(List<RunningInstance> instances) {
        this.instances = instances;
    }

    @Override
    public final List<RunningInstance> getInstances() {
        return instances;
    }

}
