/*
 * Manages one VirtualBox VM that hosts a database for a given app, built from a component
 * archive's disk image. start() creates the VM if needed, boots it, waits for its guest IP and
 * makes the DB port reachable from the host, recording that port in a per-type map. stop() powers
 * the VM off, and restart() also deletes its disk and unregisters it, so the next start() rebuilds
 * it. Every VirtualBox call is keyed on the VM name built in the constructor, and behaviour splits
 * on whether the environment uses a NAT network or per-VM NAT forwarding.
 */
package com.fentatra.client.core.vbox.devvm;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.devenv.InstanceHost;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.inventory.ComponentArchive;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevVm implements InstanceHost {
    private static final Logger LOG = LoggerFactory.getLogger(DevVm.class);

    private final VirtualBoxDevEnvironment vbox;
    private final ComponentArchive archive;
    private final AppCoordinates coordinates;
    private final DbType dbType;
    private final String vmName;
    private IpAddress ip;
    /**
     * Host-side DB port per type, filled only by start(); getDbPort returns null for a type before
     * start() or for any type other than dbType.
     */
    private Map<DbType,Port> ports = new HashMap<>();

    DevVm(VirtualBoxDevEnvironment vbox, ComponentArchive archive, AppCoordinates coordinates, DbType dbType) {
        this.vbox = vbox;
        this.archive = archive;
        this.coordinates = coordinates;
        this.dbType = dbType;
        // Example: componentId "db", version "1.2", owner "acme", name "shop" gives
        // "db-1.2_acme-shop".
        vmName = this.archive.componentId + "-" + this.archive.version + "_" + this.coordinates.getOwner() + "-" +
                this.coordinates.getName();
    }

    @Override
    public final IpAddress getIpAddress() {
        // In NAT network mode this is the guest IP found by the last start(), null before that;
        // otherwise a fixed address.
        return vbox.natNetwork ? ip : IpAddress.of("10.0.2.2");
    }

    @Override
    public final Port getDbPort(DbType type) {
        return ports.get(type);
    }

    @Override
    public final Port getDbBackupPort(DbType type) {
        // In NAT network mode the DB type's default port is returned; otherwise it is the host
        // port recorded by start().
        return vbox.natNetwork ? type.getPort() : ports.get(type);
    }

    @Override
    public final void start() {
        Port dbPort = null;
        // An unknown VM is created; a known one is rebuilt only when its config file or disk
        // cannot be read.
        if (vbox.isKnownInstance(vmName)) {
            VmInfo info = vbox.getVmInfo(vmName);
            if (!(new File(VmInfo.unquote(info.properties.getProperty("CfgFile"))).canRead() && new File(info.getDiskPath
                    ()).canRead())) {
                // Known, but its config or disk is not readable: recreate it
                restart();
                create();
            }
        } else {
            create();
        }

        // Read after any create() so the disk path and forwarding rules describe the current VM.
        VmInfo info = vbox.getVmInfo(vmName);

        if (!isRunning()) {
            // Delete obsolete port forwarding rules
            if (vbox.natNetwork) {
                vbox.removeObsoletePortRules();
            } else {
                // Every per-VM forwarding rule is deleted, so a stopped VM always gets a freshly
                // allocated DB port below.
                for (String portKey : info.getForwardingNames()) {
                    vbox.execVBoxManage("modifyvm", vmName, "--natpf1", "delete", portKey);
                }
            }

            LOG.info("Starting Fentatra Dev VM for " + coordinates + " ...");
            if (!new File(info.getDiskPath()).setWritable(true)) {
                LOG.warn("Unable to make Dev VM HDD writable");
            }
            vbox.startVm(vmName, false);
            // Errors are retried every 500 ms. start() returns only once the guest IP is known; an
            // address from an earlier start is not taken for it.
            ip = null;
            while (ip == null) {
                try {
                    ip = vbox.getGuestIp(vmName);
                } catch(Exception e) {
                    ThreadUtils.sleep(500);
                }
            }

        } else {
            // Refresh the IP address
            ip = vbox.getGuestIp(vmName);
            // For a VM that is already running, the existing host port is reused; if no rule
            // matches, dbPort stays null and a new rule is added.
            if (vbox.natNetwork) {
                dbPort = VirtualBoxDevEnvironment.findHostPort(vbox.listNatNetworks(), ip, dbType.getPort());
            } else {
                dbPort = info.getForwardedPort(dbType.getName());
            }
        }

        if (dbPort == null) {
            // Allocate a local port for the DB
            Port port = Port.findFreePort(dbType.getPort().getNumber(), Protocol.TCP, vbox.natNetwork ? vbox
                     .getForwardedPorts() : new ArrayList<Port>());
            LOG.info("Exposing Dev VM " + dbType.getDescription() + " port on localhost:" + port.getNumber());
            if (vbox.natNetwork) {
                vbox.addPortForwardRule("fentatra-devvm-" + coordinates.getName(), dbType.getName(), ip, dbType
                        .getPort(), port);
            } else {
                vbox.addNatPortForward(vmName, dbType.getName(), dbType.getPort(), port);
            }
            dbPort = port;
        }
        // Remember the host port of the DB
        ports.put(dbType, dbPort);
    }

    private void create() {
        LOG.info("Creating Fentatra Dev VM for " + coordinates + " ...");

        String description = "Fentatra Dev VM (" + archive.version + ") for " + coordinates;

        // Clears any VM registered under the same name before creating a new one.
        vbox.destroyVm(vmName);
        vbox.createVm(vmName, description, CpuCount.of(2), RamMB.of(1024), false);
        String controller = VirtualBoxDevEnvironment.storageControllerName(vmName);
        vbox.addSataController(vmName, 1);

        File disk = vbox.diskFile(vmName);
        // Copies the image at the archive path with ".xz" removed, e.g. "/x/db.vdi.xz" becomes
        // "/x/db.vdi".
        IOUtils.copy(new File(archive.file.getAbsolutePath().replace(".xz", "")), disk);

        if (!disk.setWritable(true)) {
            VirtualBoxDevEnvironment.LOG.warn("Unable to make Dev VM HDD writable");
        }
        // Gives the copied disk a new UUID, since VirtualBox refuses to register two disks with
        // the same UUID.
        vbox.execVBoxManage("internalcommands", "sethduuid", disk.getAbsolutePath());
        vbox.attachDisk(vmName, controller, disk, 0);
    }

    @Override
    public final void stop() {
        List<String> runningVMs = vbox.listRunningVms();
        // Power-off happens only for a running VM; cleanup of NAT network rules runs in either
        // case.
        if (runningVMs.contains(vmName)) {
            LOG.info("Shutting down Fentatra Dev VM for " + coordinates + " ...");
            vbox.powerOff(vmName);
        }

        // Delete obsolete port forwarding rules
        if (vbox.natNetwork) {
            vbox.removeObsoletePortRules();
        }
    }

    @Override
    public final boolean isRunning() {
        List<String> runningVMs = vbox.listRunningVms();
        return runningVMs.contains(vmName);
    }

    @Override
    public final void restart() {
        // Leaves no VM behind: the VM is stopped, its disk deleted and the VM destroyed, so a
        // later start() creates it again.
        stop();

        if (vbox.isKnownInstance(vmName)) {
            LOG.info("Destroying Fentatra Dev VM for " + coordinates + " ...");
            String controller = VirtualBoxDevEnvironment.storageControllerName(vmName);
            vbox.deleteDisk(vmName, controller, vbox.diskFile(vmName), 0);
            vbox.destroyVm(vmName);
        }

        // Delete obsolete port forwarding rules
        if (vbox.natNetwork) {
            vbox.removeObsoletePortRules();
        }
    }
}
