/*
 * Represents a Node.js app supplied as an npm-style .tgz held in memory, with its files under a
 * package/ prefix. Detection rejects dummy payloads, so this class has no supervisor mode and
 * always starts with "node". The constructor extracts package.json and npm-shrinkwrap.json from
 * the bytes and parses them into a PackageInfo. writeTo then unpacks the package subtree into the
 * target directory.
 */
package com.fentatra.generator.image.archive.nodejs;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.payload.ArchiveType;
import com.fentatra.generator.payload.ByteArrayPayload;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodejsTarballPayload extends ByteArrayPayload implements NodejsComponentSource {
    private static final Logger log = LoggerFactory.getLogger(NodejsTarballPayload.class);
    private final PackageInfo packageInfo;

    public static boolean isNodejsTarball(String filename, int archiveType, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        // All four conditions must hold, for example app-1.0.0.tgz read as a TGZ archive that
        // contains package/package.json.
        return (filename.endsWith(".tgz") && ArchiveType.ARCHIVE_TYPE_TGZ == archiveType && entries.keySet().contains("package/package.json") && !dummyPayload);
    }

    public NodejsTarballPayload(File file, byte[] content, Map<String, PayloadEntry> entries) {
        super(file, content, entries);

        // Only these two entries are pulled from the compressed bytes, and the result keys keep
        // the package/ prefix.
        Map<String, byte[]> filesFromTgz = ZipUtils.untarGzEntriesToByteArrays(content,
                "package/package.json",
                "package/npm-shrinkwrap.json"
        );

        String packageJson = StringUtils.toUtf8String(filesFromTgz.get("package/package.json"));
        String npmShrinkwrapJson = StringUtils.toUtf8String(filesFromTgz.get("package/npm-shrinkwrap.json"));

        packageInfo = new PackageInfo(packageJson, npmShrinkwrapJson);
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.NODEJS;
    }

    @Override
    public final String getStartCommand() {
        return "node";
    }

    @Override
    public final PackageInfo getPackageInfo() {
        return packageInfo;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        // Unlike the directory payload, the sysctl file is looked up under the package/ prefix,
        // and only its name is returned.
        if (entries.keySet().contains("package/sysctl.conf")) {
            return Pair.of("package/sysctl.conf", null);
        } else {
            return null;
        }
    }

    @Override
    public final void writeTo(ArchiveBuilder archive, String targetDir) throws IOException {
        // The content under "package" is written into targetDir, so package/index.js ends up as
        // app/index.js when targetDir is "app".
        archive.addGzippedTarFrom(content, targetDir, "package", true);
    }

    @Override
    public final AppName getAppName() {
        // Name and version fall back to the base class when PackageInfo left them null.
        return packageInfo.appName != null ? packageInfo.appName : super.getAppName();
    }

    @Override
    public final Version getVersion(boolean errorOnUnknown) {
        if (packageInfo.version != null) {
            log.debug("Detected version in package.json: " + packageInfo.version);
            return packageInfo.version;
        }

        return super.getVersion(errorOnUnknown);
    }
}
