package com.fentatra.client.core.hyperv;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.env.EnvironmentScript;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.Logs;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.IpAddress;
import com.fentatra.base.types.MacAddress;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.IdUtils;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.Template;
import com.fentatra.base.util.ThreadUtils;
import com.fentatra.client.core.devagent.DevAgentLauncher;
import com.fentatra.client.core.devenv.InstanceHost;
import com.fentatra.client.core.devenv.InstanceLogsListener;
import com.fentatra.client.core.devenv.InstanceSettings;
import com.fentatra.client.core.devenv.PayloadInstance;
import com.fentatra.client.core.devenv.RunningInstance;
import com.fentatra.client.core.devenv.local.AbstractLocalPlatform;
import com.fentatra.client.core.devenv.local.BootLogs;
import com.fentatra.client.core.devenv.local.NoopLogs;
import com.fentatra.client.core.devenv.local.SetupStatus;
import com.fentatra.client.core.disk.DiskImage;
import com.fentatra.client.core.disk.VhdDiskImage;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.InstanceId;
import com.fentatra.generator.config.LogsFilters;
import com.fentatra.generator.config.RamMB;
import com.fentatra.generator.image2.Image;
import com.fentatra.generator.vault.ImageVault;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperVPlatform extends AbstractLocalPlatform {

    private static final Logger LOG = LoggerFactory.getLogger(HyperVPlatform.class);

    /**
     * Errors to tolerate when running PowerShell commands.
     */
    private static final List<String> IGNORED_ERRORS = Collections.singletonList("ObjectNotFound,Microsoft.HyperV.PowerShell.Commands.GetVM");

    /**
     * Windows user name passed to live image instances.
     */
    private final String windowsUser;

    /**
     * Password for the windowsUser.
     */
    private final String windowsPassword;

    /**
     * Fentatra Hyper-V virtual switch. Lazily created.
     */
    private VmSwitch virtualSwitch;


    public HyperVPlatform(final File workdir, final ImageVault vault, final DevAgentLauncher devAgent,
                          final LogsLayout logsLayout, final String windowsUser, final String windowsPassword) {
        super(PlatformType.HYPERV, workdir, vault, devAgent, logsLayout, true);
        this.windowsUser = windowsUser;
        this.windowsPassword = windowsPassword;
    }

    //
    // RunningInstance Management
    //

    /**
     * @return all running instances.
     */
    @Override
    public final List<RunningInstance> getInstances() {

        final List<RunningInstance> result = new ArrayList<>();

        // Select-Object fixes the column order Name, Notes, ProcessorCount, MemoryAssigned, and
        // the indexes below rely on it. Only running VMs are listed.
        final String vms = runPowerShell("Get-VM | Where-Object {$_.State -eq 'Running'} | Select-Object -Property Name,Notes,ProcessorCount,MemoryAssigned | ConvertTo-Csv -NoTypeInformation");
        try {
            boolean header = true;
            for (final org.apache.commons.csv.CSVRecord rec : org.apache.commons.csv.CSVParser.parse(vms, org.apache.commons.csv.CSVFormat.DEFAULT)) {
                if (header) { // Skip the CSV header row
                    header = false;
                    continue;
                }
                // Only VMs whose name is a valid InstanceId are kept, so Hyper-V VMs not created
                // through newInstanceId are ignored.
                final String vmName = rec.get(0);
                if (InstanceId.isValid(vmName)) {
                    // Notes holds the image coordinates written by Set-VM in createVm. A VM whose
                    // image is no longer in the vault is skipped.
                    final Image image = vault.findImage(ImageCoordinates.of(rec.get(1), null));
                    if (image != null) {
                        final InstanceId instanceId = new InstanceId(vmName);
                        final File instanceDir = instanceDir(instanceId);
                        // Passing true re-points COM port 1 of an already running VM to the dev
                        // agent pipe on every listing.
                        final Logs localBootLogs = fetchBootLogs(instanceId, instanceDir, true);
                        final Logs remoteLogs = createLogs(image, new LogsFilters(image.getMetadata().owner));
                        // The launch time is the moment of this listing, not when the VM was
                        // actually started.
                        final Date launchTime = new Date();

                        final CpuCount numberOfCpus = CpuCount.of(rec.get(2));
                        // MemoryAssigned is reported in bytes, e.g. 2147483648 / 1048576 = 2048
                        // MB. StaticMemory in createVm keeps it equal to the requested RAM.
                        final RamMB ramSize = RamMB.of(Long.valueOf(rec.get(3)) / (1024 * 1024));
                        result.add(new HyperVInstance(this, image, createRuntime(image, instanceDir), instanceId, numberOfCpus, ramSize,
                          launchTime, fetchIpAddress(instanceId), localBootLogs, remoteLogs, instanceDir,
                          image.getPorts(), null));
                    }
                }
            }
        }
        catch (final IOException e) {
            throw new FentatraException("Unable to parse list of running instances: " + vms);
        }
        return result;
    }

    /**
     * @param instanceIds the instances.
     * @return the matching instances.
     */
    @Override
    public final List getInstancesFor(final Collection instanceIds) {
        // Lists every running VM again on each call. An empty instanceIds collection yields an
        // empty list.
        final List<RunningInstance> instances = getInstances();
        final List<RunningInstance> cInstances = new ArrayList<>();
        for (final RunningInstance instance : instances) {
            if (instanceIds.contains(instance.getInstanceId())) {
                cInstances.add(instance);
            }
        }
        return cInstances;
    }

    /**
     * @return true if this cloud has been properly initialized and is available.
     */
    @Override
    public final boolean isAvailable() {
        return false;
    }

    /**
     * Provision a database instance. Not supported on Hyper-V.
     *
     * @param archive      the database component.
     * @param coordinates  the app.
     * @param dbType       the database type.
     * @return the database instance.
     */
    @Override
    public final InstanceHost provisionDatabase(final ComponentArchive archive, final AppCoordinates coordinates, final DbType dbType) {
        throw new FentatraException("Local database testing is not supported on Hyper-V yet. Switch to VirtualBox instead.");
    }

    /**
     * Creates a Hyper-V VM.
     *
     * @param instanceId       the instance id to apply to the created VM.
     * @param workdir          the working directory for the VM.
     * @param image            the image to instantiate.
     * @param diskImage        the disk image to install.
     * @param settings         deployment instance settings.
     * @param ports            the instance ports.
     * @param environmentVars  the env vars to pass to the instance.
     * @param logs             the remote instance logs.
     * @param launchTime       instance launch time.
     * @return the created VM.
     */
    private HyperVInstance createVm(final InstanceId instanceId, final File workdir, final Image image,
                                   final DiskImage diskImage, final InstanceSettings settings,
                                   final Map<PortName, Port> ports,
                                   final Map<EnvVarName, EnvVarValue> environmentVars,
                                   final Logs logs, final Date launchTime) {
        // Create or locate Hyper-V switch
        if (virtualSwitch == null) {
            // The switch is cached for the lifetime of this platform object. Any Get-VMSwitch
            // output containing the text "Fentatra" counts as found.
            final String switchName = "Fentatra";
            if (runPowerShell("Get-VMSwitch").contains(switchName)) {
                LOG.debug("Found Hyper-V Switch " + switchName);
                virtualSwitch = new VmSwitch(switchName);
            } else {
                virtualSwitch = null;
            }
            if (virtualSwitch == null) {
                virtualSwitch = createSwitch("Fentatra");
            }
        }

        try {
            // The VHD is attached at creation and booted from IDE. The VM is named after the
            // instance id, which getInstances and isKnownInstance match on.
            runPowerShell("New-VM -Name " + instanceId + " -Path '" + workdir.getAbsolutePath() + "'" +
              " -MemoryStartupBytes " + settings.ram.getValue() + "MB" +
              " -VHDPath '" + diskImage.getImageFile().getAbsolutePath() + "'" +
              " -BootDevice IDE" +
              " -SwitchName " + virtualSwitch.getName());
            // Static memory makes MemoryAssigned equal the requested RAM. Notes carries the image
            // coordinates that getInstances reads back to find the image.
            runPowerShell("Set-VM " + instanceId +
              " -CheckpointType Disabled -StaticMemory -ProcessorCount " + settings.cpus.getValue() +
              " -Notes " + image.getImageCoordinates());
            runPowerShell("Set-VMBios " + instanceId + " -EnableNumLock");
            try {
                // A failure here is tolerated and only logged. Per the warning, the guest clock
                // then follows host time sync rather than the injected TZ.
                runPowerShell("Disable-VMIntegrationService -Name 'Time Synchronization' -VMName " + instanceId);
            }
            catch (final Exception e) {
                LOG.warn("Unable to disable HyperV Time Synchronization for " + instanceId + ": VM timezone will probably be incorrect", e);
            }

            // Add tmp.vhd disk to the newly created VM
            final TmpGB tmp = settings.tmp == null ? image.getTmpSpace() : settings.tmp;
            if (tmp.getValue() > 0) {
                final File tmpDisk = tmpDiskFile(workdir);
                // The size is given in GB, e.g. 2 yields "-SizeBytes 2GB". The file is
                // workdir/tmp.vhd from tmpDiskFile.
                runPowerShell("New-VHD -Path '" + tmpDisk.getAbsolutePath() + "' -SizeBytes " + tmp.getValue() + "GB");
                runPowerShell("Add-VMHardDiskDrive -VMName " + instanceId + " -Path '" + tmpDisk.getAbsolutePath() + "'");
            }

            // Enable live images
            if (image.isLive()) {
                final File sharedDir = new File(platformDir, "Live");
                if (!sharedDir.exists()) {
                    ShellUtils.mkdir(sharedDir);
                }

                // Live images need an SMB share named exactly "Fentatra". Without it the setup
                // script is written and VM creation stops.
                if (hasFentatraShare()) {
                    // Link the directory of this vm inside the shared dir to the image's source directory
                    final File bindDir = new File(sharedDir, instanceId.getId());
                    ShellUtils.createDirHardLink(bindDir, image.getPayload().getFile());

                    // Pass the Windows credentials to the instance
                    environmentVars.put(EnvVarName.FENTATRA_WINDOWS_USER, EnvVarValue.asIs(windowsUser));
                    environmentVars.put(EnvVarName.FENTATRA_WINDOWS_PASSWORD, EnvVarValue.asIs(windowsPassword));
                }
                else {
                    // Extract a power shell file to run as admin to set up sharing
                    final File psFile = new File(platformDir, "installHyperVLiveImageSupport.ps1");
                    IOUtils.copy(Template.process("hyperv/installHyperVLiveImageSupport.ps1.template", sharedDir.getAbsolutePath()), psFile);

                    // The outer catch wraps this exception, so the message reaches the user
                    // prefixed with "Unable to create Hyper-V VM: ".
                    throw new FentatraException("Fentatra Live Image support for Hyper-V is not set up yet => Execute powershell \"" + psFile + "\" to fix");
                }
            }

            // Inject guest TZ
            final int tzOffset = TimeZone.getDefault().getOffset(new Date().getTime()) / (1000 * 60 * 60);
            environmentVars.put(EnvVarName.of("TZ"), EnvVarValue.asIs("UTC" + (tzOffset >= 0 ? "+" : "") + tzOffset));

            // Create ISO file with user script and mount it to the VM's DVD drive
            final File iso = createIso(workdir, new EnvironmentScript(environmentVars));
            runPowerShell("Set-VMDvdDrive -VMName " + instanceId + " -Path '" + iso.getAbsolutePath() + "'");

            // Fetch boot logs and start them
            final Logs localBootLogs = fetchBootLogs(instanceId, workdir, settings.bootLogs);
            if (settings.autoLogs) {
                localBootLogs.start(true, new InstanceLogsListener(instanceId));
            }

            // Finally, start the new VM
            final String id = instanceId.getId();
            runPowerShell("Start-VM -Name " + id);
            IpAddress ipAddress;
            // Polls the dev agent every 500 ms with no attempt limit, so this blocks until an
            // address is reported.
            do { // Wait until the IP Address is known
                ThreadUtils.sleep(500L);
                ipAddress = fetchIpAddress(instanceId);
            } while (ipAddress == null);
            return new HyperVInstance(this, image,
              diskImage, instanceId,
              settings.cpus, settings.ram, launchTime, ipAddress, localBootLogs, logs, workdir,
              ports,
              image.getMetadata().payload.path);
        }
        catch (final Exception e) {
            // Every failure, including a FentatraException thrown above, is rewrapped with the
            // original as cause.
            throw new FentatraException("Unable to create Hyper-V VM: " + e.getMessage(), e);
        }
    }

    /**
     * @return true if this machine exposes the Fentatra Network Share (used by the Live Image feature).
     */
    private static boolean hasFentatraShare() {
        // Only the share name column is requested. A parse failure is logged and treated as no
        // share.
        final String networkShares = runPowerShell("Get-SmbShare | Select-Object -Property Name | ConvertTo-Csv -NoTypeInformation");
        try {
            boolean header = true;
            for (final org.apache.commons.csv.CSVRecord share : org.apache.commons.csv.CSVParser.parse(networkShares, org.apache.commons.csv.CSVFormat.DEFAULT)) {
                if (header) { // Skip the CSV header row
                    header = false;
                    continue;
                }
                if ("Fentatra".equals(share.get(0))) {
                    return true;
                }
            }
        }
        catch (final IOException e) {
            LOG.warn("Unable to parse list of network shares: " + networkShares);
        }
        return false;
    }

    /**
     * Fetches the boot logs according to the settings, by asking the dev agent to capture the output of the VM first COM port.
     *
     * @param instanceId      the instance. Also used for naming the local log file.
     * @param dir             the directory where the owning VM lies. Used to create the local file.
     * @param enabled         true to enable launchLogs.
     * @return an instance of Logs.
     */
    private Logs fetchBootLogs(final InstanceId instanceId, final File dir, final boolean enabled) {
        if (!enabled) {
            return NoopLogs.INSTANCE;
        }
        // Call the dev agent with the VM PipeName
        devAgent.start();
        // Resolves to \\.\pipe\fentatra_<instanceId>, unique per VM. The dev agent is started first
        // so it can accept the request below.
        final String pipeName = "\\\\.\\pipe\\fentatra_" + instanceId;
        // Binds COM port 1 of the VM to the named pipe that the dev agent reads.
        runPowerShell("Set-VMComPort " + instanceId + " 1 " + pipeName);
        final BootLogs bootLogs = BootLogs.create(dir, instanceId);
        try {
            final HttpPost post = new HttpPost("http://localhost:" + devAgent.port + "/namedpipes");
            // TreeMap gives a stable key order in the JSON body.
            final Map<String, Object> map = new TreeMap<>();
            map.put("namedPipe", pipeName);
            map.put("destination", bootLogs.getLogFilePath());
            post.setEntity(new StringEntity(JsonUtils.mapToJson(map), ContentType.APPLICATION_JSON));
            try (final CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                 final CloseableHttpResponse response = httpClient.execute(post)) {
                final int responseCode = response.getStatusLine().getStatusCode();
                // Boot log capture is best effort. Any non-200 response or I/O failure falls back
                // to NoopLogs instead of failing the launch.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    LOG.warn("Unable to obtain instance boot logs for " + instanceId + " (HTTP " + responseCode + ")");
                    return NoopLogs.INSTANCE;
                }
                return bootLogs;
            }
        }
        catch (final IOException e) {
            LOG.warn("Unable to obtain instance boot logs for " + instanceId + " (" + e.getMessage() + ")");
            return NoopLogs.INSTANCE;
        }
    }

    /**
     * Fetches the IP address by asking the devAgent.
     *
     * @param instanceId      the VM to lookup.
     * @return the VM IP Address, or null if it is not known yet.
     */
    private IpAddress fetchIpAddress(final InstanceId instanceId) {
        // Returns null both when the agent has no address yet and on any HTTP or I/O failure.
        // createVm keeps polling on null.
        try {
            final HttpGet get = new HttpGet("http://localhost:" + devAgent.port + "/ips?q=" + instanceId);
            try (final CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                 final CloseableHttpResponse response = httpClient.execute(get)) {
                if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return IpAddress.of(IOUtils.copyToString(response.getEntity().getContent()));
            }
        }
        catch (final IOException e) {
            return null;
        }
    }

    /**
     * Creates a Hyper-V Switch.
     *
     * @param name the switch name.
     * @return the corresponding switch.
     */
    private static VmSwitch createSwitch(final String name) {
        // The switch is bound to the physical adapter whose MAC equals this machine's, giving VMs
        // access to that network.
        final String networkAdapter = findNetworkAdapter();
        try {
            runPowerShell("New-VMSwitch -Name " + name + " -NetAdapterName '" + networkAdapter + "'");
        }
        catch(final Exception e) {
            // The cause is not attached, so only its message is kept.
            throw new FentatraException("Unable to create Hyper-V Switch: " + e.getMessage());
        }
        LOG.debug("Created Hyper-V Switch " + name + " on " + networkAdapter);
        return new VmSwitch(name);
    }

    /**
     * Runs PowerShell.
     *
     * @param command the command to run.
     * @return the generated output.
     */
    static String runPowerShell(final String command) {
        // Passes 3 as the retry count and tolerates the Get-VM ObjectNotFound error listed in
        // IGNORED_ERRORS. The command runs with an empty extra environment.
        return ShellUtils.execCommandWithRetries(3, IGNORED_ERRORS, new HashMap<String, String>(),
          "powershell", command);
    }

    /**
     * Returns the name of the physical adapter whose MAC matches ServerUtils.getMacAddress, and
     * throws if none matches or the output cannot be parsed.
     */
    private static String findNetworkAdapter() {
        final MacAddress macAddress = ServerUtils.getMacAddress();
        final String adapters = runPowerShell("Get-NetAdapter -Physical | Select-Object -Property Name,MacAddress,Status | ConvertTo-Csv -NoTypeInformation");
        try {
            boolean header = true;
            for (final org.apache.commons.csv.CSVRecord adapter : org.apache.commons.csv.CSVParser.parse(adapters, org.apache.commons.csv.CSVFormat.DEFAULT)) {
                if (header) { // Skip the CSV header row
                    header = false;
                    continue;
                }
                if (macAddress.equals(MacAddress.of(adapter.get(1)))) {
                    return adapter.get(0);
                }
            }
        }
        catch (final IOException e) {
            throw new FentatraException("Unable to parse list of network adapters: " + adapters);
        }
        throw new FentatraException("Unable to detect network adapter with MAC address " + macAddress + ": " + adapters);
    }

    @Override
    protected final File tmpDiskFile(final File instanceDir) {
        // Returns the tmp.vhd file inside the instance directory, which createVm uses as the
        // scratch disk path.
        return new File(instanceDir.getAbsolutePath() + "/tmp.vhd");
    }

    @Override
    protected final DiskImage createRuntime(final Image image, final File instanceDir) {
        return new VhdDiskImage(image, instanceDir);
    }

    @Override
    protected final InstanceId newInstanceId() {
        // The "hv" prefix gives the VM names that getInstances accepts through InstanceId.isValid.
        return new InstanceId(IdUtils.generateLocallyUniqueId("hv"));
    }

    /**
     * @return true if the platform is ready to be used.
     */
    @Override
    public final boolean isReady() {
        // Only the OK state counts as ready.
        return HyperVDetector.detect().state.equals(SetupStatus.OK);
    }

    /**
     * Completes the initialization of the platform.
     */
    @Override
    public final void initialize() {
        // Ensure Hyper-V is ready for business. If not, copy Fentatra Windows utilities and give instructions
        final HyperVDetector hyperV = HyperVDetector.detect();
        // Each blocking state writes a helper script into platformDir, overwriting any previous
        // copy, then throws. All other states pass silently.
        switch (hyperV.state) {
            case UNSUPPORTED_OS: throw new FentatraException("Hyper-V is not supported on your OS => Ensure your are running Windows 10 Pro or higher");
            case NOT_INSTALLED: {
                // Extract a power shell file to run as admin to set up Hyper-V
                final File psFile = new File(platformDir, "installHyperV.ps1");
                IOUtils.copy(IOUtils.copyToByteArray("hyperv/installHyperV.ps1"), psFile);

                throw new FentatraException("Hyper-V is not installed => Execute powershell \"" + psFile.getAbsolutePath() + "\" to fix");
            }
            case NOT_ADMIN: {
                // Extract a power shell file to run as admin to become Hyper-V administrator
                final File psFile = new File(platformDir, "becomeHyperVAdmin.ps1");
                IOUtils.copy(IOUtils.copyToByteArray("hyperv/becomeHyperVAdmin.ps1"), psFile);

                throw new FentatraException("You are currently not an authorized Hyper-V administrator => Execute powershell \"" + psFile.getAbsolutePath() + "\" to fix");
            }
            default:
                return;
        }
    }

    /**
     * @return true if local instance can talk to a local dev agent over HTTP.
     */
    @Override
    public final boolean isDevAgentEnabled() {
        return true;
    }

    /**
     * @param instanceId a VM.
     * @return true if the VM is known, irrespective of its running state.
     */
    @Override
    protected final boolean isKnownInstance(final String instanceId) {
        // Execute PowerShell and parse output to find the VM with the right instanceId
        final String vms = runPowerShell("Get-VM | Select-Object -Property Name | ConvertTo-Csv -NoTypeInformation");
        try {
            boolean header = true;
            for (final org.apache.commons.csv.CSVRecord rec : org.apache.commons.csv.CSVParser.parse(vms, org.apache.commons.csv.CSVFormat.DEFAULT)) {
                if (header) { // Skip the CSV header row
                    header = false;
                    continue;
                }
                if (instanceId.equals(rec.get(0))) {
                    return true;
                }
            }
        }
        catch (final IOException e) {
            throw new FentatraException("Unable to parse list of running instances: " + vms);
        }
        return false;
    }

    /**
     * Starts a new local VM to host the app.
     */
    @Override
    protected final PayloadInstance buildInstance(final InstanceId instanceId, final File instanceDir, final Image image, final DiskImage diskImage, final InstanceSettings settings, final Map ports, final Map envVars, final Logs logs, final Date startTime) {
        // The env var map is mutated by createVm with TZ and, for live images, the Windows
        // credentials.
        return createVm(instanceId, instanceDir, image, diskImage, settings, ports, envVars, logs, startTime);
    }
}
