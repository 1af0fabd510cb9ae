package com.fentatra.client.core.privateuse.util;

import com.fentatra.base.util.ServerUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.hyperv.HyperVDetector;
import com.fentatra.client.core.vbox.devvm.VBoxInstallation;

/**
 * Utility class for displaying information about the client environment and setup.
 */
public class ClientInfo {
    /**
     * Prevent instantiation.
     */
    private ClientInfo() {
    }

    /**
     * Retrieves information about the client environment and setup. Useful for troubleshooting.
     *
     * @return The client envrionment and setup info.
     */
    public static String getInfo() {
        StringBuilder infoBuilder = new StringBuilder();

        infoBuilder.append("VirtualBox : ");
        VBoxInstallation vbox = VBoxInstallation.getInstance();
        String vboxInfoLine;
        // OK and OUTDATED show the version output. BROKEN and every other status show only the
        // status and a remedy.
        switch (vbox.status) {
            case OK:
                vboxInfoLine = vbox.versionOutput;
                break;
            case OUTDATED:
                vboxInfoLine = vbox.versionOutput + " (" + vbox.status +
                        ") -> Update to the latest version from https://www.virtualbox.org";
                break;
            case BROKEN:
                vboxInfoLine = vbox.status + " -> Execute " + VBoxInstallation.EXECUTABLE_NAME + " -v for details";
                break;
            default:
                vboxInfoLine = vbox.status + " -> Install the latest version from https://www.virtualbox.org";
                break;
        }
        infoBuilder.append(vboxInfoLine).append("\n");

        // Hyper-V is probed only on Windows, so elsewhere this line is absent.
        if (ShellUtils.runningOnWindows()) {
            HyperVDetector detector = HyperVDetector.detect();
            infoBuilder.append("Hyper-V    : ").append(detector.state.toString()).append("\n");
        }

        // The OS line gets no trailing newline, so the returned text never ends with one.
        infoBuilder.append("JVM        : ").append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("java.vendor")).append(")\n")
                .append("Host IP    : ").append(ServerUtils.getHostIpAddress())
                .append(" (").append(ServerUtils.getMacAddress()).append(")\n")
                .append("OS         : ").append(System.getProperty("os.name"))
                .append(" ").append(System.getProperty("os.version"))
                .append(" ").append(System.getProperty("os.arch"));
        return infoBuilder.toString();
    }
}
