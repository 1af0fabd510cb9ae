/*
 * Represents a Play application already unpacked into a directory, whose entry keys are relative
 * to that directory, such as "lib/..." or "conf/...". Checks for optional content use those keys,
 * and file contents are read from disk under the directory's absolute path. getAppRoot is empty,
 * so PlayGenerator resolves paths directly under /app. parseConfig turns conf/application.conf
 * into a PlayApplicationConf, or passes empty text when that file is missing.
 */
package com.fentatra.generator.play.config;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.payload.jvm.NewRelicConfig;
import com.fentatra.generator.payload.ArchiveType;
import com.fentatra.generator.payload.DirectoryPayload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayDirPayload extends DirectoryPayload implements PlayPayload {

    private static final Logger log = LoggerFactory.getLogger(PlayDirPayload.class);

    private final boolean bundledJre;

    /**
     * Matches only DIRECTORY archives with a Play jar under lib/; prefix matching lets versioned
     * jar names such as "lib/com.typesafe.play.play_2.11-2.5.4.jar" qualify.
     */
    public static boolean matchesPlay(int archiveType, Map<String, PayloadEntry> entries) {
        if (ArchiveType.DIRECTORY == archiveType) {
            for (String zipEntry : entries.keySet()) {
                if (zipEntry.startsWith("lib/play.play") ||
                    zipEntry.startsWith("lib/com.typesafe.play.play")) {
                    return true;
                }
            }
        }
        return false;
    }

    public PlayDirPayload(File originalFile, long unpackedSize, Map<String, PayloadEntry> entries,
                          boolean dummyPayload) {
        super(originalFile, unpackedSize, entries, dummyPayload);

        // Read by hasCustomJre and used by getCacerts to decide whether the bundled JRE's trust
        // store may be used.
        bundledJre = entries.keySet().contains("conf/jre/bin/java");
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.PLAY;
    }

    @Override
    public final Collection<String> getExtraJars() {
        // String.matches needs the whole key to match, and ".+" also spans slashes, so
        // "conf/javaagents/a/b.jar" is included too; each result is prefixed with "/app/".
        String pattern = "conf/javaagents/.+\\.jar";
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
        String newRelicYml = IOUtils.copyToString(new File(file.getAbsolutePath() + "/conf/newrelic.yml"));
        // A null result from copyToString gives a null config rather than an exception.
        return newRelicYml == null ? null : new NewRelicConfig(newRelicYml);
    }

    @Override
    public final boolean hasCustomJre() {
        return bundledJre;
    }

    @Override
    public final byte[] getCacerts() {
        // conf/cacerts wins; the bundled JRE's security/cacerts is tried only when conf/cacerts is
        // missing and a bundled JRE exists.
        byte[] cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/conf/cacerts"));
        if (cacerts == null && bundledJre) {
            cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/conf/jre/lib/security/cacerts"));
        }
        return cacerts;
    }

    @Override
    public final byte[] getLocalPolicy() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/conf/local_policy.jar"));
    }

    @Override
    public final byte[] getUsExportPolicy() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/conf/US_export_policy.jar"));
    }

    @Override
    public final DbType getDbType() {
        // Checks types in enum declaration order and returns the first whose driver jar regex
        // matches a key under lib/; NONE is skipped and returned only when nothing matches.
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType && StringUtils.findFirstMatching(entries.keySet(), "lib/" + dbType.getJdbcDriverJarRegex()) != null) {
                return dbType;
            }
        }

        return DbType.NONE;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        // Returns the entry path with null bytes, or null when the directory has no sysctl.conf.
        return entries.keySet().contains("conf/sysctl.conf") ? Pair.of("conf/sysctl.conf", null) : null;
    }

    @Override
    public final void writeTo(ArchiveBuilder archive, String path) throws IOException {
        // Copies the whole directory except files matching the literal name "jmxremote.password".
        archive.addDirectoryFiltered(file, path, true, Pattern.quote("jmxremote.password"));
    }

    @Override
    public final PlayApplicationConf parseConfig(TlsType tlsType) {
        String content = "";
        // Without the file, content stays "", so PlayApplicationConf sees an empty config and uses
        // default ports and "/".
        if (entries.keySet().contains("conf/application.conf")) {
            content = IOUtils.copyToString(new File(file.getAbsolutePath() + "/conf/application.conf"));
            log.debug("Found application.conf in zip file");
        } else {
            log.debug("Unable to find application.conf in zip file => using defaults");
        }
        return new PlayApplicationConf(tlsType, content);
    }
    
    @Override
    public final String getAppRoot() {
        return "";
    }
}
