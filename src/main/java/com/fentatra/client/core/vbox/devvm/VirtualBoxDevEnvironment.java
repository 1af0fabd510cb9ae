/*
 * Drives VirtualBox through its VBoxManage command line to run local dev instances and database
 * VMs. Every VirtualBox action is built as an argument list and passed to execVBoxManage, and
 * small parsers read back the text VBoxManage prints. buildInstance creates and configures a VM,
 * stores its settings as extra data under the key "fentatra", starts it and forwards its ports;
 * loadInstance later rebuilds a LocalDevVm from that extra data. The natNetwork flag, fixed in the
 * constructor, chooses between plain per-VM NAT and a shared NAT network, which also brings a DHCP
 * server, a shared folder for reporting IPs and network-wide forwarding rules.
 */
package com.fentatra.client.core.vbox.devvm;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.EnvName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.IdUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.devagent.DevAgentLauncher;
import com.fentatra.client.core.devenv.ImageConfig;
import com.fentatra.client.core.devenv.InstanceHost;
import com.fentatra.client.core.devenv.InstanceSettings;
import com.fentatra.client.core.devenv.RunningInstance;
import com.fentatra.client.core.devenv.local.AbstractLocalPlatform;
import com.fentatra.client.core.devenv.local.BootLogs;
import com.fentatra.client.core.devenv.local.NoopLogs;
import com.fentatra.client.core.devenv.local.SetupStatus;
import com.fentatra.client.core.disk.DiskImage;
import com.fentatra.client.core.disk.VmdkDiskImage;
import com.fentatra.client.core.internal.logs.LocalCloudwatchLogs;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image2.Image;
import com.fentatra.generator.image2.MetadataImage;
import com.fentatra.generator.vault.ImageVault;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualBoxDevEnvironment extends AbstractLocalPlatform<LocalDevVm> {

    static final Logger LOG = LoggerFactory.getLogger(VirtualBoxDevEnvironment.class);

    /**
     * Passed to every ShellUtils.execCommandWithRetries call in this class as the first message
     * table, next to a separate table of tolerated output.
     */
    private static final List<String> KNOWN_VBOX_BUGS = Arrays.asList(
	    "CO_E_SERVER_EXEC_FAILURE (0x80080005)",
	    "E_ACCESSDENIED (0x80070005)",
	    "E_FAIL (0x80004005)",
	    "E_INVALIDARG (0x80070057)",
	    "NS_ERROR_ABORT (0x80004004)",
	    "NS_ERROR_FAILURE (0x80004005)",
	    "NS_ERROR_FACTORY_NOT_REGISTERED (0x80040154)",
	    "NS_BASE_STREAM_WOULD_BLOCK (0x80470007)",
	    "REGDB_E_CLASSNOTREG (0x80040154)",
	    "RPC_E_DISCONNECTED (0x80010108)",
	    "RPC_S_CALL_CANCELLED 0x8007071A",
	    "RPC_S_CALL_FAILED 0x800706BE",
	    "RPC_S_SERVER_UNAVAILABLE 0x800706BA",
	    "RPC_S_UNKNOWN_IF 0x800706B5",
	    "VBOX_E_OBJECT_NOT_FOUND (0x80bb0001)",
	    "VBOX_E_VM_ERROR (0x80bb0003)",
	    "VBOX_E_FILE_ERROR (0x80bb0004)",
	    "VBOX_E_INVALID_OBJECT_STATE (0x80bb0007)",
	    "VERR_VD_IMAGE_READ_ONLY"
    );
    /**
     * Second message table for execCommandWithRetries, mapping an output fragment to a number.
     * destroyVm uses its own table, and powerOff copies this one and adds an entry.
     */
    private static final Map<String, Integer> KNOWN_VBOX_ERRORS = new HashMap<String, Integer>();

    static {
	KNOWN_VBOX_ERRORS.put("has been successfully started.", 1);
	KNOWN_VBOX_ERRORS.put("NATNetwork server already exists", 2);
	KNOWN_VBOX_ERRORS.put("RemovePortForwardRule", 2);
    }

    /**
     * Resolved once in the constructor. equals and hashCode use only this path.
     */
    private final String vboxManagePath;
    /**
     * Folder under platformDir that is shared into each VM as "fentatra-IPs". In NAT network mode,
     * startVm reads a guest's address from <vmName>.ip in this folder.
     */
    private final File ipDir;
    /**
     * Package-visible and final. It is false whenever the installed VirtualBox is older than 5.1,
     * whatever the caller asked for.
     */
    final boolean natNetwork;

    /**
     * Creates a new {@link VirtualBoxDevEnvironment} for the platform rooted at the given {@code platformDir}.
     *
     * @param platformDir The {@link File} where the platform is deployed.
     * @param vault The {@link com.fentatra.generator.vault.ImageVault ImageVault}.
     * @param devAgent The {@link DevAgentLauncher} to use.
     * @param logsLayout The {@link com.fentatra.base.logs.cloudwatchlogs.LogsLayout LogsLayout}.
     * @param virtualized {@code true} if running virtualized.
     * @param natNetwork  {@code true} if VirtualBox's NAT Network networking is desired.
     */
    public VirtualBoxDevEnvironment(File platformDir, ImageVault vault, DevAgentLauncher devAgent, LogsLayout logsLayout, boolean virtualized, boolean natNetwork) {
        super(PlatformType.VIRTUALBOX, platformDir, vault, devAgent, logsLayout, virtualized);
	this.vboxManagePath = VBoxInstallation.getExecutablePath();
	VBoxInstallation vboxInstallation = VBoxInstallation.getInstance();
	// Any version below 5.1 (for example 5.0) turns NAT network off with a warning instead of
	// failing.
	if (Boolean.TRUE.equals(natNetwork) && vboxInstallation.version.compareTo(new Version("5.1")) < 0) {
	    LOG.warn("virtualbox.natnetwork requires VirtualBox 5.1 or newer. Reverted to NAT networking.");
	    this.natNetwork = false;
	} else {
	    this.natNetwork = natNetwork;
	}
	this.ipDir = new File(this.platformDir, "IPs");
	// The IPs folder is created only when the installation checks out, so a missing or broken
	// VirtualBox leaves the platform directory untouched until initialize reports the problem.
	if (vboxInstallation.status == SetupStatus.OK) {
	    ShellUtils.mkdir(ipDir);
	}
    }

    @Override
    public final void initialize() {
	VBoxInstallation vboxInstallation = VBoxInstallation.getInstance();
	// Each listed bad status throws with its own advice. OK, and any status not listed, return
	// without doing anything.
	switch (vboxInstallation.status) {
	    case NOT_INSTALLED:
	        throw new FentatraException("VirtualBox is not installed (Unable to find " + VBoxInstallation.EXECUTABLE_NAME + ") => download and install the latest version from https://www.virtualbox.org/");
	    case OUTDATED:
		throw new FentatraException("Your VirtualBox installation is outdated (" + vboxInstallation.versionOutput + "). Fentatra only supports VirtualBox " + VBoxInstallation.MIN_VERSION + " or newer. Download and install the latest version from https://www.virtualbox.org/");
            case BROKEN:
		throw new FentatraException("VirtualBox is installed but seems to have a problem" + (vboxInstallation.versionOutput == null ? ". " : (":\n" + vboxInstallation.versionOutput + "\n")) + "Download and reinstall the latest version from https://www.virtualbox.org/");
        }
    }

    @Override
    public final boolean isDevAgentEnabled() {
	return false;
    }

    //
    // VirtualBox Platform
    //

    @Override
    protected final DiskImage createRuntime(Image image, File dir) {
	return new VmdkDiskImage(image, dir);
    }

    @Override
    protected final InstanceId newInstanceId() {
	// The "vb" prefix marks these ids. getInstances later keeps only running VM names that pass
	// InstanceId.isValid.
	return new InstanceId(IdUtils.generateLocallyUniqueId("vb"));
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) return true;
	if (obj == null || getClass() != obj.getClass()) return false;
	VirtualBoxDevEnvironment that = (VirtualBoxDevEnvironment) obj;
	// Two environments are equal when they drive the same VBoxManage executable. Platform
	// directory and network mode are not compared.
	return vboxManagePath.equals(that.vboxManagePath);
    }

    @Override
    public int hashCode() {
	return vboxManagePath.hashCode();
    }

    @Override
    public final boolean isReady() {
	return VBoxInstallation.getInstance().status.equals(SetupStatus.OK);
    }

    /**
     * Collects the host ports already claimed by NAT network forwarding rules, so buildInstance
     * can avoid them. A rule written by addPortForwardRule, such as vb1_http:tcp:[]:8080:[ip]:80,
     * splits on ":" with the protocol as the second field and the host port as the fourth, giving
     * 8080/tcp.
     */
    final Set<Port> getForwardedPorts() {
	Set<Port> ports = new HashSet<Port>();
	for (String ruleName : StringUtils.tokenizeToStringArray(listNatNetworks(), "\n")) {
	    // The [tcudp]{3} class accepts tcp or udp, so only rule lines in the
	    // name:proto:hostip:hostport:guestip:guestport shape are read.
	    if (ruleName.matches(".*:[tcudp]{3}:.*:.*:.*:.*")) {
		String[] parts = StringUtils.tokenizeToStringArray(ruleName, ":");
		ports.add(Port.of(parts[3] + "/" + parts[1]));
	    }
	}
	return ports;
    }

    final void addPortForwardRule(String vmName, String portName, IpAddress ip, Port guestPort, Port hostPort) {
	// The rule name is vmName_portName. removeObsoletePortRules depends on this, because it takes
	// the text before the first underscore as the VM name. Example: vm vb1, port http, host 8080,
	// guest 80 gives vb1_http:tcp:[]:8080:[ip]:80 on the shared network.
	execVBoxManage("natnetwork", "modify", "--netname", "FentatraNetwork", "--port-forward-4", vmName + "_" + portName + ":" + (guestPort.getProtocol().isTcp() ? "tcp" : "udp") + ":[]:" + hostPort.getNumber() + ":[" + ip + "]:" + guestPort.getNumber());
    }

    @Override
    protected final File tmpDiskFile(File vmDir) {
	return new File(vmDir.getAbsolutePath() + "/tmp.disk");
    }

    /**
     * Deletes NAT network forwarding rules whose owning VM is no longer running. Leftover rules
     * would otherwise keep host ports marked as used by getForwardedPorts.
     */
    final void removeObsoletePortRules() {
	List<String> runningVms = listRunningVms();
	List<String> rules = new ArrayList<String>();
	for (String ruleName : StringUtils.tokenizeToStringArray(listNatNetworks(), "\n")) {
	    if (ruleName.matches(".*:[tcudp]{3}:.*:.*:.*:.*")) {
		// The rule name is the text before the first colon, for example vb1_http.
		rules.add(ruleName.substring(0, ruleName.indexOf(":")));
	    }
	}
	for (String rule : rules) {
	    // Rule names without an underscore cannot be tied to a VM, so they are left alone.
	    if (rule.contains("_")) {
		String vmName = rule.substring(0, rule.indexOf("_"));
		if (!runningVms.contains(vmName)) {
		    LOG.debug("Discarding obsolete port forwarding rule " + rule + " ...");
		    execVBoxManage("natnetwork", "modify", "--netname", "FentatraNetwork", "--port-forward-4", "delete", rule);
		}
	    }
	}
    }

    String listNatNetworks() {
	return execVBoxManage("list", "natnets");
    }

    /**
     * Looks for the rule that forwards to the given guest IP and guest port with a matching
     * protocol, and returns its host port (fourth colon field). Returns null when no line matches.
     * All inserted parts are quoted, so the brackets around the IP match literally.
     */
    static Port findHostPort(String vboxOutput, IpAddress ip, Port guestPort) {
	for (String line : StringUtils.tokenizeToStringArray(vboxOutput, "\n")) {
	    if (line.matches(".*:" + Pattern.quote(guestPort.getProtocol().toString()) + ":.*:.*:" + Pattern.quote("[" + ip + "]") + ":" + Pattern.quote(guestPort.getNumber() + ""))) {
		String[] parts = StringUtils.tokenizeToStringArray(line, ":");
		return Port.of(parts[3] + "/" + (guestPort.getProtocol().isTcp() ? "tcp" : "udp"));
	    }
	}
	return null;
    }

    private void addSharedFolder(String vmName, String shareName, File dir, boolean readOnly) {
	// Without --readonly the guest can write to the folder. The IPs folder is added writable so
	// guests can report their address.
	List<String> command = new ArrayList<String>(Arrays.asList("sharedfolder", "add", vmName, "--name", shareName, "--hostpath", dir.getAbsolutePath()));

	if (readOnly) {
	    command.add("--readonly");
	}
	execList(command);
    }

    final void attachDisk(String vmName, String vmStorageControllerName, File diskFile, int portNumber) {
	// Always device 0 on the given SATA port. buildInstance uses port 0 for the runtime disk and
	// port 1 for the tmp disk.
	execVBoxManage("storageattach", vmName, "--storagectl", vmStorageControllerName, "--type", "hdd", "--medium", diskFile.getAbsolutePath(), "--port", portNumber + "", "--device", "0");
    }

    /**
     * Creates and registers a VM under platformDir, which is why diskFile can find it at
     * platformDir/vmName/disk.vmdk. Then it applies the hardware settings, clears any stale IP
     * file and shares the IPs folder.
     */
    final void createVm(String vmName, String vmDescription, CpuCount cpuCount, RamMB memorySize, boolean useVirtioForNic) {
        // A host whose own address equals the fixed address that VirtualBox NAT hands to guests is
        // taken to be running inside VirtualBox, so the call stops before creating anything.
        if ("10.0.2.15".equals(ServerUtils.getHostIpAddress().toString())) {
	    // See https://www.virtualbox.org/ticket/4032
	    throw new FentatraException("Unable to run VirtualBox inside a VirtualBox VM due to VirtualBox limitations (https://www.virtualbox.org/ticket/4032) => run Fentatra on your host OS instead.");
	}

	if (natNetwork) {
	    String natNetworkName = "FentatraNetwork";
	    // contains is a substring test on the whole listing. An existing network is re-enabled and
	    // reconfigured rather than added twice.
	    if (listNatNetworks().contains(natNetworkName)) {
		execVBoxManage("natnetwork", "modify", "--netname", natNetworkName, "--enable", "--dhcp", "on", "--ipv6", "off");
	    } else {
		execVBoxManage("natnetwork", "add", "--netname", natNetworkName, "--network", "192.168.15.0/24", "--enable", "--dhcp", "on", "--ipv6", "off");
	    }
	    // The DHCP server is set up the same way, modified if it is listed and added otherwise,
	    // before the network is started.
	    if (execVBoxManage("list", "dhcpservers").contains(natNetworkName)) {
		execVBoxManage("dhcpserver", "modify", "--netname", natNetworkName, "--enable", "--ip", "192.168.15.3", "-netmask", "255.255.255.0", "--lowerip", "192.168.15.4", "--upperip", "192.168.15.254");
	    } else {
		execVBoxManage("dhcpserver", "add", "--netname", natNetworkName, "--enable", "--ip", "192.168.15.3", "-netmask", "255.255.255.0", "--lowerip", "192.168.15.4", "--upperip", "192.168.15.254");
	    }
	    execVBoxManage("natnetwork", "start", "--netname", natNetworkName);
	}
	
	execVBoxManage("createvm", "--name", vmName, "--register", "--basefolder", platformDir.getAbsolutePath());

        List<String> command = new ArrayList<String>();
        command.addAll(Arrays.asList("modifyvm", vmName));
        command.addAll(Arrays.asList("--description", vmDescription));
        // When NAT network is on, the first NIC type is natnetwork, which needs the --nat-network1
        // option added just below. Booting uses the disk only, with boot slots 2 to 4 set to none.
        command.addAll(Arrays.asList(
			"--ostype", "Linux26_64", "--cpus", cpuCount + "", "--memory", memorySize + "", "--vram", "20", "--rtcuseutc", "on",
			"--acpi", "on", "--ioapic", "on", "--audio", "none", "--vrde", "off", "--nic1", (!natNetwork ? "nat" : "natnetwork"), "--nictype1",
			(useVirtioForNic ? "virtio" : "82545EM"), "--cableconnected1", "on", "--boot1", "disk", "--boot2", "none", "--boot3",
			"none", "--boot4", "none", "--hwvirtex", "on", "--nestedpaging", "on", "--vtxvpid", "on", "--largepages", "on", "--bioslogodisplaytime", "1"
        ));
	if (natNetwork) {
	    command.addAll(Arrays.asList("--nat-network1", "FentatraNetwork"));
	}
	
        execList(command);
        // A leftover .ip file from an earlier VM with the same name would let startVm return an
        // old address at once, so it is deleted before the guest can write a new one.
        if (ipFile(vmName).exists()) {
            ShellUtils.deleteFile(ipFile(vmName));
	}

        addSharedFolder(vmName, "fentatra-IPs", ipDir, false);
    }

    private File ipFile(String vmName) {
	return new File(ipDir, vmName + ".ip");
    }

    /**
     * Starts the VM headless and returns its address. With NAT network and wait, the address comes
     * from the guest's file in the IPs folder. Otherwise it is the fixed NAT guest address,
     * returned without waiting.
     */
    final IpAddress startVm(String vmName, boolean wait) {
        try {
            execVBoxManage("startvm", vmName, "--type", "headless");
        } catch (FentatraException e) {
            // On a bare-metal host, the VBoxManage error is logged only at debug and replaced by
            // hints about hardware virtualization (plus Hyper-V on Windows). When running
            // virtualized, the original exception is rethrown unchanged.
            if (!virtualized) {
                String notificationMessage = "Unable to start VirtualBox instance " + vmName + "\n=> ensure VirtualBox is working correctly\n=> ensure hardware virtualization (VT-x or AMD-V) is enabled on your machine and check by running \"" + vboxManagePath + " list hostinfo\"";
                if (ShellUtils.runningOnWindows()) {
                    notificationMessage += "\n=> ensure Hyper-V is disabled";
                }
                LOG.debug(e.getMessage());
                throw new FentatraException(notificationMessage);
            } else {
                throw e;
            }
        }

	if (natNetwork && wait) {
	    // Wait until the VM has written its IP address into the shared IPs folder
	    File ipFile = ipFile(vmName);
	    String vmIp = IOUtils.copyToString(ipFile);
	    // Polls every 500 ms until the file exists, is readable and has non-empty content. There
	    // is no upper bound on the wait.
	    while (!(ipFile.isFile() && ipFile.canRead() && StringUtils.hasLength(vmIp))) {
		ThreadUtils.sleep(500);
		vmIp = IOUtils.copyToString(ipFile);
	    }

	    return IpAddress.of(vmIp);
	} else {
	    return IpAddress.of("10.0.2.15"); // fixed IP in VirtualBox NAT
	}

    }

    //
    // VMs and Instances
    //

    @Override
    public final List<RunningInstance> getInstances() {
	// Only running VMs are considered. Names that are not valid instance ids, or that carry no
	// readable metadata, are skipped, and the result is sorted.
	List<RunningInstance> instances = new ArrayList<RunningInstance>();
	List<String> runningVms = listRunningVms();
	for (String instanceId : runningVms) {
	    if (InstanceId.isValid(instanceId)) {
		RunningInstance instance = loadInstance(new InstanceId(instanceId));
		if (instance != null) {
		    instances.add(instance);
		}
	    }
	}
	Collections.sort(instances);
	return instances;
    }

    @Override
    public final List<RunningInstance> getInstancesFor(Collection<InstanceId> instanceIds) {
	List<RunningInstance> instances = new ArrayList<RunningInstance>();
        List<String> runningVms = listRunningVms();
        // Keeps the order of the given ids. It throws at the first id that is not running or has
        // no fentatra metadata, so a partial list is never returned.
        for (InstanceId instanceId : instanceIds) {
            if (runningVms.contains(instanceId.getId())) {
		RunningInstance instance = loadInstance(instanceId);
                if (instance == null) {
                    throw new FentatraException("Instance with id '" + instanceId + "' is not a fentatra Instance!");
                }
		instances.add(instance);
            } else {
                throw new FentatraException("No Instance with id '" + instanceId + "' found in the dev environment => ensure the instance id and the environment are correct");
            }
        }
        return instances;
    }

    private RunningInstance loadInstance(InstanceId instanceId) {
        // Reads the metadata that buildInstance stored with setextradata. Output without the
        // "Value: " prefix means no metadata was found, and the method returns null.
        String metaData = execVBoxManage("getextradata", instanceId.getId(), "fentatra");
        if (metaData.startsWith("Value: ")) {
            String tagsString = metaData.substring("Value: ".length());
	    ImageConfig config = decodeTags(tagsString);
	    if (config == null) {
		LOG.warn("Unable to decode metadata for " + instanceId);
		return null;
	    }
            if (config.metadata.owner == null) {
                LOG.warn("Invalid metadata for " + instanceId);
                LOG.trace("Metadata: " + tagsString);
                return null;
            }
	    // The vault copy of the image is preferred. Otherwise a MetadataImage is built from the
	    // stored metadata, so instances can still be listed after the image has left the vault.
	    Image image = vault.findImage(new ImageCoordinates(config.metadata.owner, config.metadata.name, config.metadata.version));
            if (image == null) {
                // Fall back to the instance metadata if the image is not in the vault
                image = new MetadataImage(config.metadata);
            }

	    File instanceDir = instanceDir(instanceId);
	    Logs bootLogs;
	    // Boot logs are reattached only when the instance was built with boot logs, which
	    // buildInstance records as config.debug.
	    if (config.debug) {
		bootLogs = BootLogs.create(instanceDir, instanceId);
	    } else {
		bootLogs = NoopLogs.INSTANCE;
	    }
            Map<PortName, Port> ports = new HashMap<PortName, Port>();
            // The stored properties hold only port numbers, so each port is rebuilt as a TCP port.
            for (String portName : config.properties.keySet()) {
		ports.put(PortName.of(portName), Port.getUnrestrictedTcpPort(config.properties.get(portName).intValue()));
	    }
	    Logs logs;
	    if (LogsType.CLOUDWATCH_LOGS == image.getLogsType()) {
		LogsFilters filters = new LogsFilters(vault.owner);
                filters.addAppFilter(image.getImageCoordinates().getAppCoordinates());
                filters.addInstanceFilter(instanceId);
		logs = new LocalCloudwatchLogs(vault.owner, devAgent, EnvName.DEV, filters, logsLayout);
	    } else {
		logs = NoopLogs.INSTANCE;
	    }
	    VmdkDiskImage runtime = new VmdkDiskImage(image, instanceDir);
	    // The start time is parsed back from config.name, which buildInstance wrote with
	    // DateUtils.toUtcDateTimeString.
	    return new LocalDevVm(this, !natNetwork, image, runtime, instanceId, config.cpus, config.ram, DateUtils.toUtcDateTime(config.name), bootLogs, logs, instanceDir, ports, config.metadata.payload.path);
        } else {
            return null;
        }
    }

    /**
     * Pulls out every double-quoted name. Because "." does not cross newlines, each line of a
     * listing such as "vb1" {uuid} yields vb1. An empty or null input gives an empty list.
     */
    private static List<String> parseQuotedNames(String quotedNames) {
	List<String> names = new ArrayList<String>();
	if (StringUtils.hasLength(quotedNames)) {
	    Pattern instanceNamePattern = Pattern.compile("\"(.+)\"");
	    Matcher matcher = instanceNamePattern.matcher(quotedNames);
	    while (matcher.find()) {
		names.add(matcher.group(1));
	    }
	}
	return names;
    }

    private String execList(List<String> command) {
	return execVBoxManage(command.toArray(new String[command.size()]));
    }

    final String execVBoxManage(String... command) {
	// Every VBoxManage call in this class runs with 3 retries and the two message tables, except
	// destroyVm and powerOff, which pass their own tolerated-error maps.
	return ShellUtils.execCommandWithRetries(3, KNOWN_VBOX_BUGS, KNOWN_VBOX_ERRORS, vboxManagePath, command);
    }

    @Override
    protected final boolean isKnownInstance(String instanceId) {
	// Checks registered VMs, whether running or not, unlike listRunningVms. destroyVm relies on
	// this to tell when unregistering has finished.
	String vmIdsString = execVBoxManage("list", "vms");
	List<String> vmIds = parseQuotedNames(vmIdsString);
	return vmIds.contains(instanceId);
    }

    final List<String> listRunningVms() {
	return parseQuotedNames(execVBoxManage("list", "runningvms"));
    }

    final VmInfo getVmInfo(String vmName) {
	return new VmInfo(execVBoxManage("showvminfo", vmName, "--machinereadable"));
    }

    final File diskFile(String vmName) {
	return new File(new File(platformDir, vmName), "disk.vmdk");
    }

    static String storageControllerName(String vmName) {
	return vmName + "-StorageCtl";
    }

    final String addNatPortForward(String vmName, String ruleName, Port guestPort, Port hostPort) {
	// Adds a forwarding rule on the plain NAT adapter of a running VM. Example: rule http, tcp,
	// host 8080, guest 80 gives "http,tcp,,8080,,80", with both IP fields left empty.
	return execVBoxManage("controlvm", vmName, "natpf1", ruleName + "," + (guestPort.getProtocol().isTcp() ? "tcp" : "udp") + ",," + hostPort.getNumber() + ",," + guestPort.getNumber());
    }

    final void destroyVm(String vmName) {
	// Keep unregistering until VirtualBox no longer lists the VM
	Map<String, Integer> tolerantErrors = new HashMap<String, Integer>();
	tolerantErrors.put("VERR_PATH_NOT_FOUND", 1);
	tolerantErrors.put("Machine delete failed", 1);
	tolerantErrors.put("Could not find a registered machine named", 1);
	// Repeats unregister-and-delete with a one-second pause until list vms no longer contains the
	// name. Only then are the instance files removed.
	while (isKnownInstance(vmName)) {
	    ShellUtils.execCommandWithRetries(3, KNOWN_VBOX_BUGS, tolerantErrors, vboxManagePath, "unregistervm", vmName, "--delete");
	    ThreadUtils.sleep(1000);
	}

	deleteInstance(vmName);
    }

    /**
     * Detaches the medium from its port first and then closes and deletes it. Nothing happens when
     * the file is already gone, and any failure is only logged, so cleanup continues.
     */
    final void deleteDisk(String vmName, String controllerName, File diskMedium, int attachedPort) {
	try {
	    if (diskMedium.exists()) {
		execVBoxManage("storageattach", vmName, "--storagectl", controllerName, "--type", "hdd", "--medium", "none", "--port", attachedPort + "", "--device", "0");
		execVBoxManage("closemedium", "disk", diskMedium.getAbsolutePath(), "--delete");
	    }
	} catch (Exception e) {
	    LOG.warn("Unable to delete disk for " + vmName);
	    LOG.debug("VirtualBox Error: " + e.getMessage());
	}
    }

    /**
     * Asks for an ACPI shutdown and gives the guest up to about 15 seconds. After that it forces
     * poweroff, tolerating "not currently running" in case the guest stopped in between, waits
     * again, and throws if the VM still has not powered off.
     */
    final void powerOff(String vmName) {
	execVBoxManage("controlvm", vmName, "acpipowerbutton");
	if (!waitForPowerOff(vmName)) {
	    // ACPI shutdown timed out
	    LOG.warn("Timeout waiting for " + vmName + " to terminate. Current state: " + parseVmState(showVmInfo(vmName)) + " => retrying with direct poweroff ...");
	    Map<String, Integer> tolerantErrors = new HashMap<String, Integer>(KNOWN_VBOX_ERRORS);
	    tolerantErrors.put("not currently running", 1);
	    ShellUtils.execCommandWithRetries(3, KNOWN_VBOX_BUGS, tolerantErrors, vboxManagePath, "controlvm", vmName, "poweroff");
	    if (!waitForPowerOff(vmName)) {
		throw new FentatraException("Timeout waiting for " + vmName + " to power off. Current state: " + parseVmState(showVmInfo(vmName)));
	    }
	}
    }

    private boolean waitForPowerOff(String vmName) {
	// Polls the VM state once a second and returns false once more than 15000 ms have passed. For
	// example, if the state is still running at about 16 s, the caller falls back to a hard
	// poweroff.
	long timeout = 15000;
	long startTime = System.currentTimeMillis();
	while (!("poweroff".equals(parseVmState(showVmInfo(vmName))))) {
	    if (System.currentTimeMillis() - timeout > startTime) {
		return false;
	    }
	    ThreadUtils.sleep(1000);
	}
	return true;
    }

    private static String parseVmState(String showVmInfo) {
	// Because "." does not cross newlines, find() lands on the VMState line. A state that is not
	// all lowercase letters throws FentatraBugException.
	Matcher matcher = Pattern.compile(".*VMState=\"([a-z]+)\".*").matcher(showVmInfo);
	if (matcher.find()) {
	    return matcher.group(1);
	} else {
	    throw new FentatraBugException("Unable to parse VirtualBox VM info: " + showVmInfo);
	}
    }

    private String showVmInfo(String vmName) {
	return execVBoxManage("showvminfo", vmName, "--machinereadable");
    }

    //
    // Database Platform
    //

    @Override
    public final boolean isAvailable() {
	return true;
    }

    @Override
    public final InstanceHost provisionDatabase(ComponentArchive archive, AppCoordinates app, DbType dbType) {
	// Database provisioning hands back a DevVm bound to this environment.
	return new DevVm(this, archive, app, dbType);
    }

    final IpAddress getGuestIp(String vmName) {
	// Reads the address reported for the guest's first network interface. Output without the
	// "Value: " prefix, for example when no address has been reported yet, becomes an error.
	String output = execVBoxManage("guestproperty", "get", vmName, "/VirtualBox/GuestInfo/Net/0/V4/IP");
	if (output.startsWith("Value: ")) {
	    return IpAddress.of(output.substring("Value: ".length()).trim());
	} else {
	    throw new FentatraException("Unable to determine Dev VM IP address: " + output + "\n=> check VirtualBox and ensure the " + vmName + " VM came up correctly");
	}
    }

    final void addSataController(String vmName, int numberOfPorts) {
	String controllerName = storageControllerName(vmName);
        // buildInstance asks for 3 ports: 0 for the runtime disk, 1 for the optional tmp disk and
        // 2 for the environment ISO.
        execVBoxManage("storagectl", vmName, "--name", controllerName, "--add", "sata", "--controller", "IntelAHCI", "--portcount", numberOfPorts + "", "--hostiocache", "on", "--bootable", "on");
    }

    @Override
    protected final LocalDevVm buildInstance(InstanceId instanceId, File instanceDir, Image image, DiskImage runtime, InstanceSettings settings, Map<PortName, Port> ports, Map<EnvVarName, EnvVarValue> environment, Logs logs, Date startTime) {
	// Image versions strictly between 1 and 1.21 are refused on a NAT network. For example, 1.20
	// fails, while exactly 1 and 1.21 pass.
	if (natNetwork && image.getVersion().compareTo(new Version("1")) > 0 && image.getVersion().compareTo(new Version("1.21")) < 0) {
	    throw new FentatraException("Unable to run " + image.getImageCoordinates() + " as it was generated with an older version of Fentatra that did not support VirtualBox NAT Networks\n=> regenerate the image with this version of Fentatra\n=> or set virtualbox.natnetwork to false");
	}

	String vmDescription = image.getImageCoordinates().toString();

	Version linuxVersion = image.getComponentVersions().get(ComponentId.LINUX);
	// Images whose Linux component is older than 4.0 get a virtio NIC, and all others get 82545EM.
	// For example, 3.16 gives virtio and 4.4 gives 82545EM.
	boolean useVirtioForNic = linuxVersion.compareTo(new Version("4.0")) < 0;
	createVm(instanceId.getId(), vmDescription, settings.cpus, settings.ram, useVirtioForNic);

	if (image.isLive()) {
	    addSharedFolder(instanceId.getId(), "fentatra", image.getPayload().getFile(), true);
	}

	Logs bootLogs;
	if (settings.bootLogs) {
	    File bootLogsDir;
	    if (settings.logsDir == null) {
		bootLogsDir = instanceDir;
	    } else {
		bootLogsDir = new File(settings.logsDir);
	    }
	    BootLogs serialLogs = BootLogs.create(bootLogsDir, instanceId);
	    // Serial port 1 writes to the boot log file, so boot output is captured without a console.
	    execVBoxManage("modifyvm", instanceId.getId(), "--uart1", "0x3F8", "4", "--uartmode1", "file", serialLogs.getLogFilePath());
	    bootLogs = serialLogs;
	} else {
	    bootLogs = NoopLogs.INSTANCE;
	}

	Map<PortName, Port> requestedPorts = settings.portMappings;
	Map<PortName, Port> portMappings = new TreeMap<PortName, Port>();
	SortedMap<String, Integer> properties = new TreeMap<String, Integer>();
        Set<Port> usedPorts = new HashSet<Port>();
	// On a NAT network, host ports held by other VMs' rules are marked as used first, because
	// forwarding there is shared across VMs.
	if (natNetwork) {
	    usedPorts = getForwardedPorts();
	}
	for (PortName name : ports.keySet()) {
	    Port guestPort = ports.get(name);
	    Port chosenPort;
	    if (requestedPorts.keySet().contains(name)) {
		chosenPort = requestedPorts.get(name);
	    } else {
		// Without Windows or root, a guest port below 1024 is shifted up by 10000, so guest 80
		// becomes a candidate of 10080. Ports named in settings.portMappings are used as given
		// instead.
		if ((!ShellUtils.runningOnWindows()) && (!ShellUtils.isRoot()) && guestPort.getNumber() < 1024) {
		    chosenPort = Port.of((10000 + guestPort.getNumber()) + "/" + guestPort.getProtocol());
		} else {
		    chosenPort = guestPort;
		}
	    }
	    // The candidate goes through Port.findFreePort with the protocol and used set, and the
	    // result is added to the set so two port names never get the same host port.
	    chosenPort = Port.findFreePort(chosenPort.getNumber(), guestPort.getProtocol(), usedPorts);
	    portMappings.put(name, chosenPort);
	    usedPorts.add(chosenPort);
	    properties.put(name.getName(), chosenPort.getNumber());
	}

	// The redirect variable is set before createIso, so it ends up in the environment script on
	// the ISO.
	if (portMappings.containsKey(PortName.HTTP) && portMappings.containsKey(PortName.HTTPS)) {
	    environment.put(EnvVarName.FENTATRA_PORTS_HTTPS__REDIRECT, EnvVarValue.asIs(portMappings.get(PortName.HTTPS).getNumber() + ""));
	}

	String storageControllerName = storageControllerName(instanceId.getId());
	addSataController(instanceId.getId(), 3);
	attachDisk(instanceId.getId(), storageControllerName, runtime.getImageFile(), 0);

	TmpGB tmpSize = settings.tmp == null ? image.getTmpSpace() : settings.tmp;
	if (tmpSize.getValue() > 0) {
	    File tmpDisk = tmpDiskFile(instanceDir);
	    // The size shifted left by 10 turns GB into MB for createhd, so a tmp size of 2 becomes
	    // 2048.
	    execVBoxManage("createhd", "--filename", tmpDisk.getAbsolutePath(), "--size", (tmpSize.getValue() << 10) + "");
	    attachDisk(instanceId.getId(), storageControllerName, tmpDisk, 1);
	}

	File isoFile = createIso(instanceDir, new EnvironmentScript(environment));
	execVBoxManage("storageattach", instanceId.getId(), "--storagectl", storageControllerName, "--type", "dvddrive", "--medium", isoFile.getAbsolutePath(), "--port", "2", "--device", "0");

	ImageConfig meta = new ImageConfig();
	meta.metadata = image.getMetadata();
	meta.cpus = settings.cpus;
	meta.ram = settings.ram;
	meta.debug = settings.bootLogs;
	meta.name = DateUtils.toUtcDateTimeString(startTime);
	meta.properties = properties;
	// loadInstance reads these fields back later: cpus, ram, boot-log flag, start time in name,
	// and port numbers in properties.
	execVBoxManage("setextradata", instanceId.getId(), "fentatra", encodeTags(meta));

	// The ports are forwarded only after start. NAT network rules need the guest address that
	// startVm returns, and controlvm natpf1 acts on a running VM.
	IpAddress vmIp = startVm(instanceId.getId(), true);

	// Stale rules are removed before new ones are added, so rules left by VMs that are no longer
	// running are cleared first.
	if (natNetwork) {
	    removeObsoletePortRules();
	}

	for (PortName name : ports.keySet()) {
	    Port guestPort = ports.get(name);
	    Port chosenPort = portMappings.get(name);
	    LOG.info("Forwarding " + name + " port localhost:" + chosenPort + " -> " + instanceId + ":" + guestPort.getNumber());
	    if (natNetwork) {
		addPortForwardRule(instanceId.getId(), name.getName(), vmIp, guestPort, chosenPort);
	    } else {
		addNatPortForward(instanceId.getId(), name.getName(), guestPort, chosenPort);
	    }
	}

	return new LocalDevVm(this, !natNetwork, image, runtime, instanceId, settings.cpus, settings.ram, startTime, bootLogs, logs, instanceDir, portMappings, meta.metadata.payload.path);
    }

}
