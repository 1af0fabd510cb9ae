/*
 * Decides once whether Hyper-V is usable for the current user and caches the result in a static
 * instance. The checks run in order. A non-Windows OS, or a registry ProductName containing
 * "Home", gives UNSUPPORTED_OS. If the PowerShell Get-VM command is absent, the result is
 * NOT_INSTALLED. If whoami does not list the Hyper-V Administrators group, the result is
 * NOT_ADMIN. Otherwise it is OK. Shell commands run only on the first call.
 */
package com.fentatra.client.core.hyperv;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.client.core.devenv.local.SetupStatus;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperVDetector {

    public final SetupStatus state;
    private static HyperVDetector instance;
    private static final Logger log = LoggerFactory.getLogger(HyperVDetector.class);

    private HyperVDetector(final SetupStatus state) {
        this.state = state;
    }

    /**
     * The first result is kept for the life of the class. Later changes, such as joining the admin
     * group, are not seen until the process restarts.
     */
    public static HyperVDetector detect() {
        if (instance == null) {
            // The || short-circuits, so reg is never run off Windows.
            if (!ShellUtils.runningOnWindows() || ShellUtils.execCommand("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "/v", "ProductName").contains("Home")) {
                instance = new HyperVDetector(SetupStatus.UNSUPPORTED_OS);
            } else {
                if (!hasPowerShellCommand("Get-VM")) {
                    instance = new HyperVDetector(SetupStatus.NOT_INSTALLED);
                } else if (!getWindowsGroups().contains("BUILTIN\\Hyper-V Administrators")) {
                    instance = new HyperVDetector(SetupStatus.NOT_ADMIN);
                } else {
                    instance = new HyperVDetector(SetupStatus.OK);
                }
            }
        }
        return instance;
    }

    private static boolean hasPowerShellCommand(final String command) {
        try {
            // the script prints "OK" only if the command exists
            return ShellUtils.execCommand("powershell", "if (Get-Command " + command + " -errorAction SilentlyContinue) { echo OK }").contains("OK");
        } catch (final Exception e) {
            // Any failure to run PowerShell counts as the command being absent, which makes detect
            // report NOT_INSTALLED.
            log.debug("Error while attempting to detect PowerShell " + command + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * An IOException while reading the output becomes a FentatraException, so detect fails instead
     * of reporting NOT_ADMIN.
     */
    private static Collection<String> getWindowsGroups() {
        final List<String> groups = new ArrayList<>();
        // With CSV output and no header row, every row describes one group.
        final String output = ShellUtils.execCommand("whoami", "/groups", "/fo", "csv", "/nh");
        try {
            final org.apache.commons.csv.CSVFormat format = org.apache.commons.csv.CSVFormat.DEFAULT;
            final StringReader stringReader = new StringReader(output);
            // first column of each CSV row is the group name
            for (final org.apache.commons.csv.CSVRecord record : new org.apache.commons.csv.CSVParser(stringReader, format)) {
                // Membership is later tested by exact string equality against these names.
                groups.add(record.get(0));
            }
        } catch (final IOException e) {
            throw new FentatraException("Unable to determine group memberships for current Windows user: " + e.getMessage());
        }
        return groups;
    }

}
