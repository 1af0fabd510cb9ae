/*
 * Finds the VBoxManage executable once, in a static block, and reports the installed VirtualBox
 * version and setup status through a lazily built singleton. The status is NOT_INSTALLED when no
 * executable was found and BROKEN when running it with "-v" fails or its output cannot be parsed.
 * Otherwise it is OUTDATED below version 5.0 and OK from 5.0 on.
 */
package com.fentatra.client.core.vbox.devvm;

import com.fentatra.base.types.Version;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.devenv.local.SetupStatus;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VBoxInstallation {
    private static final Logger LOG = LoggerFactory.getLogger(VBoxInstallation.class);

    /**
     * Only the file name; the full location is kept in executablePath.
     */
    public static final String EXECUTABLE_NAME = ShellUtils.runningOnWindows() ? "VBoxManage.exe" : "VBoxManage";

    private static final String executablePath;
    static final Version MIN_VERSION = new Version("5.0");

    /**
     * Built on the first getInstance() call and kept for later calls.
     */
    private static VBoxInstallation instance;

    public final Version version;
    public final String versionOutput;
    public final SetupStatus status;

    private VBoxInstallation(Version version, String versionOutput, SetupStatus status) {
        this.version = version;
        this.versionOutput = versionOutput;
        this.status = status;
    }

    public static VBoxInstallation getInstance() {
        if (instance == null) {
            instance = detect();
        }
        return instance;
    }

    private static VBoxInstallation detect() {
        if (executablePath == null) {
            return new VBoxInstallation(null, null, SetupStatus.NOT_INSTALLED);
        }
        try {
            // The trimmed output of "VBoxManage -v" is what gets parsed.
            return parseVersion(ShellUtils.execCommand(executablePath, "-v").trim());
        } catch (Exception e) {
            return new VBoxInstallation(null, null, SetupStatus.BROKEN);
        }
    }

    private static VBoxInstallation parseVersion(String versionOutput) {
        Version version;
        try {
            // Only the first three characters are read: "5.2.18r124319" gives 5.2, which is OK,
            // and "4.3.40" gives 4.3, which is OUTDATED. Output shorter than three characters
            // throws and gives BROKEN.
            version = new Version(versionOutput.substring(0, 3));
        } catch (Exception e) {
            return new VBoxInstallation(null, versionOutput, SetupStatus.BROKEN);
        }
        int verComp = version.compareTo(MIN_VERSION);
        if (verComp < 0) {
            return new VBoxInstallation(version, versionOutput, SetupStatus.OUTDATED);
        } else {
            return new VBoxInstallation(version, versionOutput, SetupStatus.OK);
        }
    }

    /**
     * Null when no executable was found, which is the case detect() reports as NOT_INSTALLED.
     */
    static String getExecutablePath() {
        return executablePath;
    }

    static {
        // On Windows the directories come from two VirtualBox install variables and the Program
        // Files folder.
        String[] dirs;
        if (ShellUtils.runningOnWindows()) {
            dirs = new String[]{
                    System.getenv("VBOX_MSI_INSTALL_PATH"), System.getenv("VBOX_INSTALL_PATH"),
                    System.getenv("ProgramFiles") + "\\Oracle\\VirtualBox" };
        } else {
            dirs = new String[]{"/usr/bin", "/usr/local/bin"};
        }
        String execPath =  ShellUtils.findCommandInDirs(EXECUTABLE_NAME, dirs);

        // If no listed directory has it, the bare name is used when a file of that name in the
        // working directory is executable.
        if (execPath == null && new File(EXECUTABLE_NAME).canExecute()) {
            LOG.debug("Found " + EXECUTABLE_NAME + " on PATH");
            execPath = EXECUTABLE_NAME;
        }
        executablePath = execPath;
    }
}
