/*
 * A payload instance running as a Hyper-V VM. It holds the IP address given at construction and
 * tears the VM down in terminate. The constructor is package-private, so only code in this package
 * can create one.
 */
package com.fentatra.client.core.hyperv;

import com.fentatra.base.logs.Logs;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.Path;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.devenv.PayloadInstance;
import com.fentatra.client.core.disk.DiskImage;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image2.Image;

import java.io.File;
import java.util.Date;
import java.util.Map;

public final class HyperVInstance extends PayloadInstance<HyperVPlatform> {

    private final IpAddress address;

    HyperVInstance(final HyperVPlatform platform, final Image image, final DiskImage diskImage,
                   final InstanceId instanceId, final CpuCount cpuCount, final RamMB ramMB,
                   final Date uptimeSince, final IpAddress address, final Logs bootLogs,
                   final Logs appLogs, final File instanceDir, final Map<PortName, Port> configPorts,
                   final Path configPayloadPath) {
        // The superclass takes appLogs before bootLogs, the reverse of this constructor's
        // parameter order.
        super(platform, image, diskImage, instanceId, cpuCount, ramMB, uptimeSince,
                appLogs, bootLogs, instanceDir, configPorts, configPayloadPath);
        this.address = address;
    }

    @Override
    public final IpAddress getIpAddress() {
        // The address is fixed at construction and is not queried again from the VM.
        return address;
    }

    @Override
    public final void terminate() {
        // The VM is hard powered off, with no guest shutdown, before it is removed. Its instance
        // directory (VM files, scratch disk, environment ISO) and disk image are then deleted.
        HyperVPlatform.runPowerShell("Stop-VM -Name " + instanceId + " -TurnOff");
        // The VM is already off from the previous step. -Force suppresses the confirmation prompt,
        // so removal does not wait for input.
        HyperVPlatform.runPowerShell("Remove-VM -Name " + instanceId + " -Force");
        platform.deleteInstance(instanceId.getId());
        ShellUtils.deleteFile(diskImage.getImageFile());
    }

}
