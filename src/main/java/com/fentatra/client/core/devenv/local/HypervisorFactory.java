/*
 * Chooses the local VM platform, VirtualBox or Hyper-V, from the configured platform type, the
 * operating system and the health Hyper-V reports. Each platform object is built on first request
 * from the shared dir, vault, dev agent and config, then cached. Later calls therefore return the
 * same object and ignore the config they pass.
 */
package com.fentatra.client.core.devenv.local;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.logs.cloudwatchlogs.LogsLayout;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.console.session.ConsoleClient;
import com.fentatra.client.core.devagent.DevAgentLauncher;
import com.fentatra.client.core.hyperv.HyperVDetector;
import com.fentatra.client.core.hyperv.HyperVPlatform;
import com.fentatra.client.core.vbox.devvm.VirtualBoxDevEnvironment;
import com.fentatra.client.core.privateuse.util.PlatformTypeConfig;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.vault.ImageVault;

import java.io.File;

public final class HypervisorFactory {

    private final File dir;
    private final ImageVault vault;
    private final DevAgentLauncher devAgent;
    private final ConsoleClient client;
    private final PlatformTypeConfig platformType;
    private VirtualBoxDevEnvironment virtualBoxInstance;
    private HyperVPlatform hyperVInstance;

    public HypervisorFactory(final File dir, final ImageVault vault,
                             final DevAgentLauncher devAgent,
                             final ConsoleClient client,
                             final PlatformTypeConfig platformType) {
        this.dir = dir;
        this.vault = vault;
        this.devAgent = devAgent;
        this.client = client;
        this.platformType = platformType;
    }

    public final AbstractLocalPlatform select(final FentatraConfig config) {
        // always use VirtualBox, if configured
        if (platformType == PlatformTypeConfig.VIRTUALBOX) {
            return virtualBoxInstance(config);
        }

        // we don't support Hyper-V on non-Windows platforms, so use VirtualBox
        if (!ShellUtils.runningOnWindows()) {
            if (platformType == PlatformTypeConfig.AUTO) {
                return virtualBoxInstance(config);
            }

            // not running on Windows, yet Hyper-V was requested: unsupported setup
            hyperVInstance(config).initialize();
            throw new FentatraBugException("Unsupported setup (Not on Windows and healthy Hyper-V installation)");
        }

        // at this point, we can assume we are running on Windows

        // always use Hyper-V, if configured
        if (platformType == PlatformTypeConfig.HYPERV) {
            return hyperVInstance(config);
        }

        // when in auto detect Hyper-V on Windows
        if (platformType == PlatformTypeConfig.AUTO) {
            // check if Hyper-V is present and healthy
            if (HyperVDetector.detect().state == SetupStatus.OK) {
                return hyperVInstance(config);
            } else {
                return virtualBoxInstance(config);
            }
        }

        // A type not matched above falls back to VirtualBox on Windows.
        return virtualBoxInstance(config);
    }

    private AbstractLocalPlatform hyperVInstance(final FentatraConfig config) {
        if (hyperVInstance == null) {
            // Config is read only when the instance is first created.
            final LogsLayout logsLayout = config.logs.layout.get();
            hyperVInstance = new HyperVPlatform(dir, vault, devAgent, logsLayout, config.windows.user.get(), config.windows.password.get());
        }
        return hyperVInstance;
    }

    private AbstractLocalPlatform virtualBoxInstance(final FentatraConfig config) {
        if (virtualBoxInstance == null) {
            final LogsLayout logsLayout = config.logs.layout.get();
            final Boolean forceNat = config.virtualboxNatnetwork.get();
            // The ConsoleClient's virtualBoxOk value and the NAT-network flag are fixed at
            // creation.
            virtualBoxInstance = new VirtualBoxDevEnvironment(dir, vault, devAgent, logsLayout, client.virtualBoxOk, forceNat);
        }
        return virtualBoxInstance;
    }
}
