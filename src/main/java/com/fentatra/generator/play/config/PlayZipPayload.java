/*
 * Represents a Play distribution zip held in memory, whose entries sit under a root directory
 * named after the zip file without ".zip". It answers the same queries as the directory form, but
 * it looks up root-prefixed keys and extracts single entries from the zip bytes through ZipUtils.
 * getAppRoot returns "/<root>", so PlayGenerator's paths become /app/<root>/... after writeTo
 * unpacks the zip under "app".
 */
package com.fentatra.generator.play.config;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.payload.jvm.NewRelicConfig;
import com.fentatra.generator.payload.ArchiveType;
import com.fentatra.generator.payload.ByteArrayPayload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayZipPayload extends ByteArrayPayload implements PlayPayload {

    private static final Logger log = LoggerFactory.getLogger(PlayZipPayload.class);

    private final boolean bundledJre;

    /**
     * With dummyPayload set, a Play zip never matches, even when its Play jars are present.
     */
    public static boolean matchesPlayZip(String filename, int archiveType, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        // Example: "myapp-1.0.zip" gives rootDir "myapp-1.0", which matches an entry
        // "myapp-1.0/lib/com.typesafe.play.play_2.11-2.5.4.jar".
        if (filename.endsWith(".zip") && ArchiveType.ZIP == archiveType) {
            String rootDir = filename.substring(0, filename.lastIndexOf(".zip"));
            for (String zipEntry : entries.keySet()) {
                if (zipEntry.startsWith(rootDir + "/lib/play.play") ||
                    zipEntry.startsWith(rootDir + "/lib/com.typesafe.play.play")) {
                    return !dummyPayload;
                }
            }
        }
        return false;
    }

    public PlayZipPayload(File originalFile, byte[] zipData, Map<String, PayloadEntry> zipEntries) {
        super(originalFile, zipData, zipEntries);

        // Read by hasCustomJre and used by getCacerts to decide whether the bundled JRE's trust
        // store may be used.
        bundledJre = zipEntries.keySet().contains(getRootDir() + "/conf/jre/bin/java");
    }

    private String getRootDir() {
        // Example: fileName "myapp-1.0.zip" gives "myapp-1.0", the prefix used in every entry
        // lookup below.
        return fileName.replace(".zip", "");
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.PLAY;
    }

    @Override
    public final Collection<String> getExtraJars() {
        // Example: a match "myapp-1.0/conf/javaagents/agent.jar" is returned as
        // "/app/myapp-1.0/conf/javaagents/agent.jar".
        String pattern = getRootDir() + "/conf/javaagents/.+\\.jar";
        Collection<String> filesMatched = new ArrayList<>();
        for (String zipEntry : entries.keySet()) {
            if (zipEntry.matches(pattern)) {
                filesMatched.add("/app/" + zipEntry);
            }
        }
        return filesMatched;
    }

    @Override
    public final NewRelicConfig getNewRelicConfig() {
        String newRelicYml = ZipUtils.unzipSingleEntry(content, getRootDir() + "/conf/newrelic.yml");
        // A null result from the extraction gives a null config rather than an exception.
        return newRelicYml == null ? null : new NewRelicConfig(newRelicYml);
    }

    @Override
    public final boolean hasCustomJre() {
        return bundledJre;
    }

    @Override
    public final byte[] getCacerts() {
        // conf/cacerts wins; the bundled JRE's cacerts is read only when conf/cacerts is missing
        // and a bundled JRE exists.
        byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(content, getRootDir() + "/conf/cacerts");
        if (cacerts == null && bundledJre) {
            cacerts = ZipUtils.unzipSingleEntryToByteArray(content, getRootDir() + "/conf/jre/lib/security/cacerts");
        }
        return cacerts;
    }

    @Override
    public final byte[] getLocalPolicy() {
        return ZipUtils.unzipSingleEntryToByteArray(content, getRootDir() + "/conf/local_policy.jar");
    }

    @Override
    public final byte[] getUsExportPolicy() {
        return ZipUtils.unzipSingleEntryToByteArray(content, getRootDir() + "/conf/US_export_policy.jar");
    }

    @Override
    public final DbType getDbType() {
        for (DbType dbType : DbType.values()) {
            // Checks types in enum order against root-prefixed lib keys and returns the first
            // match, or NONE.
            if (DbType.NONE != dbType && StringUtils.findFirstMatching(entries.keySet(), getRootDir() + "/lib/" + dbType.getJdbcDriverJarRegex()) != null) {
                return dbType;
            }
        }

        return DbType.NONE;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        // The lookup uses the root-prefixed key, while the returned pair carries
        // "conf/sysctl.conf" with null bytes.
        return entries.keySet().contains(getRootDir() + "/conf/sysctl.conf") ? Pair.of("conf/sysctl.conf", null) : null;
    }

    @Override
    public final void writeTo(ArchiveBuilder archive, String path) throws IOException {
        archive.addZipFiltered(content, path, null, null, true, ".*/" + Pattern.quote("jmxremote.password"));
    }

    @Override
    public final PlayApplicationConf parseConfig(TlsType tlsType) {
        String content = "";
        if (entries.keySet().contains(getRootDir() + "/conf/application.conf")) {
            // this.content is the zip bytes, which the local content variable shadows to hold the
            // extracted text.
            content = ZipUtils.unzipSingleEntry(this.content, getRootDir() + "/conf/application.conf");
            log.debug("Found application.conf in zip file");
        } else if (entries.keySet().contains(getRootDir() + "/conf//application.conf")) {
            content = ZipUtils.unzipSingleEntry(this.content, getRootDir() + "/conf//application.conf");
            log.debug("Found application.conf in zip file");
        } else {
            // content stays "", so PlayApplicationConf sees an empty config and uses default ports
            // and "/".
            log.debug("Unable to find application.conf in zip file => using defaults");
        }
        return new PlayApplicationConf(tlsType, content);
    }
    
    @Override
    public final String getAppRoot() {
        // Example: "myapp-1.0.zip" gives "/myapp-1.0", matching the directory that writeTo creates
        // under "app".
        return "/" + getRootDir();
    }
}
