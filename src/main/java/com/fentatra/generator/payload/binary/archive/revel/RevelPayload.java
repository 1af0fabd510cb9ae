/*
 * Represents a packaged Revel app tarball. A file named X.tar.gz is accepted when it holds run.sh
 * and an entry named X. Its sysctl.conf and app.conf are looked up under a ".../X/conf/" path,
 * accepting either forward or back slashes. app.conf is extracted as text so the launcher can read
 * ports from it, and run.sh is what gets executed.
 */
package com.fentatra.generator.payload.binary.archive.revel;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.payload.ArchiveType;
import com.fentatra.generator.payload.ByteArrayPayload;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public final class RevelPayload extends ByteArrayPayload implements RevelSource {

    public RevelPayload(final File sourceFile, final byte[] bytes, final Map<String, PayloadEntry> entries) {
        super(sourceFile, bytes, entries);
    }

    /**
     * Example: filename "shop.tar.gz" needs the entries "run.sh" and "shop". endsWith is checked
     * first, and && stops early, so substring never gets an index of -1.
     */
    public static boolean isApplicable(final String filename,
                                       final int archiveType,
                                       final Map<String, PayloadEntry> entries,
                                       final boolean dummyPayload) {
        return filename.endsWith(".tar.gz")
                && archiveType == ArchiveType.TARBALL
                && entries.keySet().contains("run.sh")
                && entries.keySet().contains(filename.substring(0, filename.indexOf(".tar.gz")))
                && !dummyPayload;
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.REVEL;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        String sysctlConfEntry = StringUtils.findFirstMatching(entries.keySet(),
                ".*/" + Pattern.quote(fileName.substring(0, fileName.indexOf(".tar.gz"))) + "/conf/sysctl.conf");

        if (sysctlConfEntry == null) {
            sysctlConfEntry = StringUtils.findFirstMatching(entries.keySet(),
                    ".*\\\\" + Pattern.quote(fileName.substring(0, fileName.indexOf(".tar.gz"))) + "\\\\conf\\\\sysctl.conf");
        }

        if (sysctlConfEntry == null) {
            return null;
        }

        // Like BinaryPayload, the pair carries only the entry name and null bytes.
        return Pair.of(sysctlConfEntry, null);
    }

    @Override
    public final void writeTo(final ArchiveBuilder archive, final String directory) throws IOException {
        // Passes the tarball bytes, the directory, an empty string and whether the generator runs
        // on Windows.
        archive.addGzippedTarFrom(content, directory, "", ShellUtils.runningOnWindows());
    }

    @Override
    public final String getAppConf() {
        // Same two-step lookup as sysctlConf, with forward slashes first and backslashes second,
        // but for conf/app.conf.
        String appConfEntry = StringUtils.findFirstMatching(entries.keySet(),
                ".*/" + Pattern.quote(fileName.substring(0, fileName.indexOf(".tar.gz"))) + "/conf/app.conf");

        if (appConfEntry == null)  {
            appConfEntry = StringUtils.findFirstMatching(entries.keySet(),
                    ".*\\\\" + Pattern.quote(fileName.substring(0, fileName.indexOf(".tar.gz"))) + "\\\\conf\\\\app.conf");
        }

        if (appConfEntry == null) {
            return null;
        }

        // Only the matched entry is read out of the gzipped tar as a string; without a
        // conf/app.conf the method returns null instead.
        return ZipUtils.untarGzSingleEntryToString(content, appConfEntry);
    }

    @Override
    public final String executableName() {
        // isApplicable already requires a root "run.sh" entry, and GenericLauncher runs it as
        // "./run.sh".
        return "run.sh";
    }
}
