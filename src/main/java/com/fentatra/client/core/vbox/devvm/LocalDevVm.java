/*
 * Represents a payload VM run locally in VirtualBox through the shared PayloadInstance base, which
 * holds the image, disks, instance directory and ports. The instance reports loopback as its
 * address, and terminate() tears it down in a fixed order: power off, optionally clear port rules,
 * detach and delete its disks and env ISO, then destroy the VM. A failure while removing the ISO
 * is logged and does not stop the VM from being destroyed.
 */
package com.fentatra.client.core.vbox.devvm;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Path;
import com.fentatra.client.core.devenv.PayloadInstance;
import com.fentatra.client.core.disk.DiskImage;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image2.Image;

import java.io.File;
import java.util.Date;
import java.util.Map;

public final class LocalDevVm extends PayloadInstance<VirtualBoxDevEnvironment> {
    /**
     * When true, terminate() leaves the port forwarding rules in place.
     */
    private final boolean persistent;

    LocalDevVm(VirtualBoxDevEnvironment env, boolean persistent, Image image, DiskImage diskImage,
               InstanceId instanceId, CpuCount cpuCount, RamMB ramMB, Date startTime, Logs bootLogs,
               Logs appLogs, File instanceDir, Map<PortName, Port> ports, Path contextPath) {
        super(env, image, diskImage, instanceId, cpuCount, ramMB, startTime, appLogs, bootLogs, instanceDir, ports,
                contextPath);
        this.persistent = persistent;
    }

    @Override
    public final IpAddress getIpAddress() {
        // Always loopback, whatever the VM's own address.
        return IpAddress.LOCALHOST;
    }

    @Override
    public final void terminate() {
        // Powering off first lets the disks be detached and deleted while the VM is not running.
        platform.powerOff(instanceId.getId());

        if (!persistent) {
            // Delete obsolete port forwarding rules
            platform.removeObsoletePortRules();
        }

        // Remove disk images
        String controller = VirtualBoxDevEnvironment.storageControllerName(instanceId.getId());
        // Port 0 holds the image disk and port 1 the temporary disk from the instance directory.
        platform.deleteDisk(instanceId.getId(), controller, diskImage.getImageFile(), 0);
        platform.deleteDisk(instanceId.getId(), controller, platform.tmpDiskFile(instanceDir), 1);

        // Remove envvars ISO
        File envIso = VirtualBoxDevEnvironment.environmentIsoFile(instanceDir);
        try {
            if (envIso.exists()) {
                // The env ISO sits on controller port 2, after the two disks.
                int isoDriveNo = 2;
                // The drive is emptied before closemedium deletes the ISO file.
                platform.execVBoxManage("storageattach", instanceId.getId(), "--storagectl", controller, "--type",
                        "dvddrive", "--medium", "emptydrive", "--port", String.valueOf(isoDriveNo), "--device", "0");
                platform.execVBoxManage("closemedium", "dvd", envIso.getAbsolutePath(), "--delete");
            }
        } catch (Exception e) {
            // Errors are swallowed so destroyVm below still runs.
            VirtualBoxDevEnvironment.LOG.warn("Unable to delete envvars disc for " + instanceId.getId());
            VirtualBoxDevEnvironment.LOG.debug("VirtualBox Error: " + e.getMessage());
        }

        // Delete VM
        platform.destroyVm(instanceId.getId());
    }
}
