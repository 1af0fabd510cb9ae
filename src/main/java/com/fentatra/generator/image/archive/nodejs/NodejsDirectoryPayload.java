/*
 * Represents a Node.js app supplied as a plain directory. isNodejsProject recognizes it, and the
 * constructor parses package.json and npm-shrinkwrap.json once into a PackageInfo. That
 * PackageInfo then supplies the app name and version, falling back to the base class when a value
 * is null. In dummy-payload mode, the start command and writeTo switch to a bundled
 * node-supervisor. In that mode the target directory is linked to /live instead of receiving a
 * copy of the files.
 */
package com.fentatra.generator.image.archive.nodejs;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.payload.ArchiveType;
import com.fentatra.generator.payload.DirectoryPayload;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodejsDirectoryPayload extends DirectoryPayload implements NodejsComponentSource {
    private static final Logger log = LoggerFactory.getLogger(NodejsDirectoryPayload.class);
    private final PackageInfo packageInfo;

    /**
     * A match requires the directory archive type and a root package.json. .yo-rc.json is read
     * from disk only when it is listed among the entries.
     */
    public static boolean isNodejsProject(int archiveType, File file, Map<String, PayloadEntry> entries) {
        // JHipster projects (marked by a .yo-rc.json naming generator-jhipster) are not treated as plain Node.js projects
        return (ArchiveType.ARCHIVE_TYPE_DIRECTORY == archiveType) && entries.keySet().contains("package.json") &&
                (!entries.keySet().contains(".yo-rc.json") ||
                !IOUtils.copyToString(new File(file, ".yo-rc.json")).contains("generator-jhipster"));
    }

    public NodejsDirectoryPayload(File file, long size, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        super(file, size, entries, dummyPayload);

        // PackageInfo skips either input when it is null, so the shrinkwrap text is used only if
        // it is returned.
        String packageJson = IOUtils.copyToString(new File(this.file, "package.json"));
        String npmShrinkwrapJson = IOUtils.copyToString(new File(this.file, "npm-shrinkwrap.json"));
        packageInfo = new PackageInfo(packageJson, npmShrinkwrapJson);
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.NODEJS;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        // Only the entry name is returned; the byte content is left null.
        if (entries.keySet().contains("sysctl.conf")) {
            return Pair.of("sysctl.conf", null);
        } else {
            return null;
        }
    }

    @Override
    public final String getStartCommand() {
        // NodejsComponent appends " $debug " and the main file or start-script argument to this
        // base command.
        if (dummyPayload) {
            return "node-supervisor -t -s -k -e js,json";
        } else {
            return "node";
        }
    }

    @Override
    public final PackageInfo getPackageInfo() {
        return packageInfo;
    }

    @Override
    public final void writeTo(ArchiveBuilder archive, String targetDir) throws IOException {
        // In dummy mode, no app files are copied. The supervisor is unpacked, linked into usr/bin,
        // and targetDir becomes a symlink to /live.
        if (dummyPayload) {
            archive.addGzippedTar(IOUtils.copyToByteArray("generator/node-supervisor.tar.gz"), "node-supervisor");
            archive.addSymlink("usr/bin/node-supervisor", "/node-supervisor/cli-wrapper.js");

            archive.addSymlink(targetDir, "/live");
        } else {
            archive.addDirectory(file, targetDir, true);
        }
    }

    @Override
    public final AppName getAppName() {
        // A package.json name is used only if it passed AppName.validate in PackageInfo.
        return packageInfo.appName != null ? packageInfo.appName : super.getAppName();
    }

    @Override
    public final Version getVersion(boolean errorOnUnknown) {
        // A version is present only when package.json held a string that Version accepted;
        // otherwise the base class decides, including whether to fail.
        if (packageInfo.version != null) {
            log.debug("Detected version in package.json: " + packageInfo.version);
            return packageInfo.version;
        }

        return super.getVersion(errorOnUnknown);
    }
}
