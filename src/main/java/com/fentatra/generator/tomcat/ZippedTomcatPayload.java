/*
 * Wraps a WAR archive held in memory as a Tomcat payload. File lookups unzip single entries from
 * the archive bytes on each call, while checks on entry names use the entries map given at
 * construction. isWarFile decides whether an uploaded file qualifies. writeTo unpacks the archive
 * into the image's target folder. Paths from getExtraJars assume that folder is
 * /tomcat/webapps/ROOT, which is where TomcatComponent deploys the payload.
 */
package com.fentatra.generator.tomcat;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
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

public class ZippedTomcatPayload extends ByteArrayPayload implements TomcatPayload {

    private final boolean hasBundledJre;

    public static boolean isWarFile(String filename, int archiveType, boolean dummyPayload) {
        // All three conditions must hold. app.war as a FILE archive gives true, while a dummy
        // payload or a DIRECTORY archive named app.war gives false.
        return filename.endsWith(".war") && ArchiveType.FILE == archiveType && !dummyPayload;
    }

    public ZippedTomcatPayload(File file, byte[] content, Map<String, PayloadEntry> entries) {
        super(file, content, entries);
        // This is decided from entry names alone, without unzipping anything.
        this.hasBundledJre = entries.keySet().contains("WEB-INF/jre/bin/java");
    }

    @Override public PayloadType getType() {
        return PayloadType.TOMCAT;
    }

    @Override
    public final Collection<String> getExtraJars() {
        Collection<String> jars = new ArrayList<String>();

        for (String name : entries.keySet()) {
            // Only jars directly inside WEB-INF/javaagents count. WEB-INF/javaagents/agent.jar
            // becomes /tomcat/webapps/ROOT/WEB-INF/javaagents/agent.jar, while
            // WEB-INF/javaagents/sub/x.jar is skipped because the remainder sub/x.jar contains a
            // slash.
            if (name.matches("WEB-INF/javaagents/.+\\.jar")
                    && !name.substring("WEB-INF/javaagents/".length()).contains("/")) {
                jars.add("/tomcat/webapps/ROOT/" + name);
            }
        }

        return jars;
    }

    @Override
    public final NewRelicConfig getNewRelicConfig() {
        // A null result from the unzip is passed on as no config.
        String newRelicYml = ZipUtils.unzipSingleEntry(content, "WEB-INF/newrelic.yml");
        if (newRelicYml == null) {
            return null;
        } else {
            return new NewRelicConfig(newRelicYml);
        }
    }

    @Override
    public final boolean hasCustomJre() {
        return hasBundledJre;
    }

    @Override
    public final byte[] getCacerts() {
        byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(content, "WEB-INF/cacerts");
        // Falls back to the bundled JRE's trust store only when the WEB-INF copy is absent and the
        // java binary was seen among the entries.
        if (cacerts == null && hasBundledJre) {
            cacerts = ZipUtils.unzipSingleEntryToByteArray(content, "WEB-INF/jre/lib/security/cacerts");
        }
        return cacerts;
    }

    @Override
    public final byte[] getLocalPolicy() {
        return ZipUtils.unzipSingleEntryToByteArray(content, "WEB-INF/local_policy.jar");
    }

    @Override
    public final byte[] getUsExportPolicy() {
        return ZipUtils.unzipSingleEntryToByteArray(content, "WEB-INF/US_export_policy.jar");
    }

    @Override
    public final byte[] getKeystore() {
        return ZipUtils.unzipSingleEntryToByteArray(content, "WEB-INF/keystore.jks");
    }

    @Override
    public final byte[] getServerXml() {
        return ZipUtils.unzipSingleEntryToByteArray(content, "WEB-INF/server.xml");
    }

    @Override
    public final DbType getDbType() {
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType) {
                // Unlike the exploded variant, the driver regex is matched against full entry
                // paths with WEB-INF/lib/ prefixed. The first DbType in declaration order with a
                // matching entry wins.
                String driverJarPattern = "WEB-INF/lib/" + dbType.getJdbcDriverJarRegex();
                for (String name : entries.keySet()) {
                    if (name.matches(driverJarPattern)) {
                        return dbType;
                    }
                }
            }
        }
        return DbType.NONE;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        if (entries.keySet().contains("WEB-INF/sysctl.conf")) {
            // Only the entry path is reported, with null content, when the entry exists.
            return Pair.of("WEB-INF/sysctl.conf", null);
        } else {
            return null;
        }
    }

    @Override
    public final void writeTo(ArchiveBuilder archiveBuilder, String targetDir) throws IOException {
        // jmxremote.password, in whichever folder, is never made executable
        archiveBuilder.addZipFiltered(content,
                targetDir,
                null,
                null,
                true,
                ".*/" + Pattern.quote("jmxremote.password"));
    }
}
