/*
 * Describes an application Jar held as one archive in memory, and answers the JVM launcher's
 * questions by checking entry names in the entries map or by unzipping single entries from
 * content, mostly under dirPrefix. writeTo copies the Jar unchanged to path/fileName and also
 * extracts its javaagents folder to "javaagents". getExtraJars reports the agents under
 * "/javaagents/". addJre and addNative unzip the jre and native folders into the image instead of
 * linking them, and the JRE copy leaves out jmxremote.password files. The manifest is read from
 * the archive root regardless of dirPrefix.
 */
package com.fentatra.generator.jar.app;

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
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Represents a packed Jar payload, read from the bytes of the archive,
 * and identifies relevant characteristics thereof.
 */
public class PackedJarPayload extends ByteArrayPayload implements AppJarPayload {
    private static final Logger LOG = LoggerFactory.getLogger(PackedJarPayload.class);

    /**
     * Caches the result of hasCustomJre: it stays null until the first call, so the entry set is
     * searched only once.
     */
    private Boolean jreFound;

    /**
     * A non-empty value needs a trailing slash, because it is joined directly to entry names such
     * as "jre/bin/java".
     */
    protected String dirPrefix = ""; // path prefix of the app's entries within the archive

    /**
     * True only for names ending in .jar, when archiveType equals ArchiveType.FILE and live is
     * false.
     */
    public static boolean isPackedJar(String fileName, int archiveType, boolean live) {
        // For example, "app.jar" with ArchiveType.FILE and live false gives true, while "app.war",
        // or the same Jar with live true, gives false.
        return (fileName.endsWith(".jar") && ArchiveType.FILE == archiveType && !live);
    }

    public PackedJarPayload(File file, byte[] content, Map<String, PayloadEntry> entries) {
        super(file, content, entries);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.JAR;
    }

    @Override
    public final Collection<String> getExtraJars() {
        List<String> extraJars = new ArrayList<>();

        // register all Java Agents (.jar files within the ${dirPrefix}javaagents/ folder)
        for (String fileName : entries.keySet()) {
            // With an empty prefix this is "javaagents/". The trailing slash keeps a sibling entry
            // such as "javaagentsX/a.jar" from matching.
            String relativePath = getJavaAgentsDir() + "/";
            if (fileName.startsWith(relativePath)) {
                LOG.debug("Extracting Java Agent file: " + fileName);

                fileName = fileName.substring(relativePath.length());
                // Only direct children count: javaagents/a.jar is registered as
                // "/javaagents/a.jar", while javaagents/lib/b.jar becomes "lib/b.jar", contains a
                // slash, and is skipped.
                if (fileName.endsWith(".jar") && !fileName.contains("/")) {
                    LOG.debug("Registering Java Agent: " + fileName);
                    // The path points at the javaagents folder that writeTo extracts from the
                    // archive, not at a location inside the Jar.
                    extraJars.add("/javaagents/" + fileName);
                }
            }
        }
        return extraJars;
    }

    @Override
    public final NewRelicConfig getNewRelicConfig() {
        // The result is null when the entry is missing, and then no config is returned.
        String newRelicYaml = ZipUtils.unzipSingleEntry(content, dirPrefix + "newrelic.yml");
        if (newRelicYaml == null)
            return null;

        return new NewRelicConfig(newRelicYaml);
    }

    @Override
    public final boolean hasCustomJre() {
        if (jreFound == null) {
            // The entry name must match exactly, including dirPrefix.
            jreFound = entries.keySet().contains(dirPrefix + "jre/bin/java");
        }
        return jreFound;
    }

    @Override
    public final byte[] getCacerts() {
        byte[] cacerts = ZipUtils.unzipSingleEntryToByteArray(content, dirPrefix + "cacerts");
        // A null result means the entry is missing, and the bundled JRE's trust store is then
        // tried, but only if hasCustomJre finds one.
        if (cacerts == null && hasCustomJre()) {
            // fall back to the cacerts of the bundled JRE
            cacerts = ZipUtils.unzipSingleEntryToByteArray(content, dirPrefix + "jre/lib/security/cacerts");
        }
        return cacerts;
    }

    @Override
    public final byte[] getLocalPolicy() {
        return ZipUtils.unzipSingleEntryToByteArray(content, dirPrefix + "local_policy.jar");
    }

    @Override
    public final byte[] getUsExportPolicy() {
        return ZipUtils.unzipSingleEntryToByteArray(content, dirPrefix + "US_export_policy.jar");
    }

    @Override
    public DbType getDbType() {
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType && entries.keySet().contains(dbType.getJdbcDriverClass().replace(".", "/") + ".class"))
                return dbType;
        }
        return DbType.NONE;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        // This method never returns null itself: the name is null, and the bytes are null only
        // when the archive has no sysctl.conf.
        return Pair.of(null, ZipUtils.unzipSingleEntryToByteArray(content, dirPrefix + "sysctl.conf"));
    }

    @Override
    public void writeTo(ArchiveBuilder archive, String path) throws IOException {

        // The whole Jar is stored unchanged, so with path "app" it ends up at app/<fileName>, the
        // path that getAppPath reports.
        archive.addFile(path + "/" + fileName, false, content);
        // extract the ${dirPrefix}javaagents folder of the archive into javaagents
        archive.addZip(content, "javaagents", getJavaAgentsDir(), false);
    }

    @Override
    public final byte[] getManifest() {
        return ZipUtils.unzipSingleEntryToByteArray(content, "META-INF/MANIFEST.MF");
    }

    @Override
    public final String getAppPath() {
        return "/app/" + fileName;
    }

    @Override
    public final void addJre(ArchiveBuilder archive, String path) throws IOException {
        // The pattern needs a slash before the file name, so jmxremote.password is left out at any
        // depth below the extracted jre folder.
        archive.addZipFiltered(content, path, dirPrefix + "jre/", null, true, ".*/" + Pattern.quote("jmxremote.password"));
    }

    @Override
    public final void addNative(ArchiveBuilder archive, String path) throws IOException {
        // The trailing slash in the prefix limits extraction to entries inside the native folder.
        archive.addZip(content, path, dirPrefix + "native/", true);
    }

    private String getJavaAgentsDir() {
        // The result has no trailing slash, so getExtraJars adds one itself before matching
        // entries.
        return dirPrefix + "javaagents";
    }
}
