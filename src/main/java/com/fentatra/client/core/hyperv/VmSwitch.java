package com.fentatra.client.core.hyperv;

/**
 * Hyper-V Switch descriptor.
 */
public final class VmSwitch {

    /**
     * Must match the Hyper-V switch name used in New-VM -SwitchName.
     */
    private final String name;

    public VmSwitch(final String name) {
        this.name = name;
    }

    /**
     * @return the switch name.
     */
    public final String getName() {
        return name;
    }

}
