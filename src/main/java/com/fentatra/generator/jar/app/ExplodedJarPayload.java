/*
 * Describes an application Jar that is already unpacked into a directory, and answers the JVM
 * launcher's questions by checking files under that directory plus dirPrefix. Java agents, the New
 * Relic config, cacerts, the policy jars and a bundled JRE are each found by joining the
 * directory's absolute path, dirPrefix and a fixed relative name. The JDBC driver lookup and the
 * sysctl.conf check instead use the entries map given to the constructor. writeTo puts the
 * directory under "app", or a symlink to /live for a dummy payload, and addJre and addNative link
 * image paths to folders under /app plus dirPrefix.
 */
package com.fentatra.generator.jar.app;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.payload.jvm.NewRelicConfig;
import com.fentatra.generator.payload.ArchiveType;
import com.fentatra.generator.payload.DirectoryPayload;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * <p>
 * Represents a Jar payload that has been exploded into a directory
 * and identifies relevant characteristics thereof.
 */
public class ExplodedJarPayload extends DirectoryPayload implements AppJarPayload {

    /**
     * Caches the result of hasCustomJre: it stays null until the first call, so the file system is
     * checked once per instance.
     */
    private Boolean jreFound;

    /**
     * A non-empty value needs a trailing slash, because it is joined directly to names such as
     * "javaagents" and "jre".
     */
    protected String dirPrefix = ""; // path prefix of the app's files within the payload

    /**
     * True only when archiveType equals ArchiveType.DIRECTORY and a manifest entry sits at the root of
     * the entries.
     */
    public static boolean isJarWithManifest(int archiveType, Map<String, PayloadEntry> entries) {
        // The key must match exactly, so a manifest stored only under a subfolder does not count.
        return (ArchiveType.DIRECTORY == archiveType && entries.keySet().contains("META-INF/MANIFEST.MF"));
    }

    public ExplodedJarPayload(File directory, long size, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        super(directory, size, entries, dummyPayload);
    }

    @Override
    public PayloadType getType() {
        return PayloadType.JAR;
    }

    @Override
    public final Collection<String> getExtraJars() {
        List<String> extraJars = new ArrayList<>();

        // register all Java Agents (.jar files within the ${dirPrefix}javaagents/ folder)
        File dir = new File(file.getAbsolutePath() + '/' + dirPrefix + "javaagents");
        if (dir.isDirectory() && dir.canRead()) {
            // listFiles returns null when the directory cannot be listed, which is why the result
            // is checked before the loop.
            File[] jars = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) { return name.endsWith(".jar"); }
            });
            if (jars != null) {
                // With an empty prefix, javaagents/agent.jar becomes "/app/javaagents/agent.jar",
                // the path it has inside the image once writeTo has placed the directory under
                // "app".
                for (File jar : jars)
                    extraJars.add("/app/" + dirPrefix + "javaagents/" + jar.getName());
            }
        }
        return extraJars;
    }

    @Override
    public final NewRelicConfig getNewRelicConfig() {
        File newRelicYml = new File(file.getAbsolutePath() + '/' + dirPrefix + "newrelic.yml");
        // isFile is false for a directory or a missing path, and in either case no config is
        // returned.
        if (newRelicYml.isFile())
            return new NewRelicConfig(IOUtils.copyToString(newRelicYml));
        return null;
    }

    @Override
    public final boolean hasCustomJre() {
        if (jreFound == null) {
            jreFound = new File(file.getAbsolutePath() + '/' + dirPrefix + "jre/bin/java").isFile();
        }
        return jreFound;
    }

    @Override
    public final byte[] getCacerts() {
        // A null result counts as a missing file and triggers the fallback to the JRE's own trust
        // store, which is only tried when a bundled JRE exists.
        byte[] cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + '/' + dirPrefix + "cacerts"));
        if (cacerts == null && hasCustomJre()) {
            // fall back to the cacerts of the bundled JRE
            cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + '/' + dirPrefix + "jre/lib/security/cacerts"));
        }
        return cacerts;
    }

    @Override
    public final byte[] getLocalPolicy() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + '/' + dirPrefix + "local_policy.jar"));
    }

    @Override
    public final byte[] getUsExportPolicy() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + '/' + dirPrefix + "US_export_policy.jar"));
    }

    @Override
    public DbType getDbType() {
        for (DbType dbType : DbType.values()) {
            // A driver class such as a.b.Driver is looked up as the entry key a/b/Driver.class.
            // The first match in enum declaration order wins, and NONE is skipped so it is only
            // the fallback.
            if (DbType.NONE != dbType && entries.keySet().contains(dbType.getJdbcDriverClass().replace(".", "/") + ".class"))
                return dbType;
        }
        return DbType.NONE;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        // Only the name is returned and the content stays null, because the file remains in the
        // copied app directory.
        if (entries.keySet().contains("sysctl.conf"))
            return Pair.of("sysctl.conf", null);
        return null;
    }

    @Override
    public void writeTo(ArchiveBuilder archive, String path) throws IOException {
        // When dummyPayload is true, /live is linked rather than the files being copied. Otherwise
        // jmxremote.password is left out of the copy.
        if (dummyPayload) {
            // link the app directory to /live instead of copying the directory's files
            archive.addSymlink("app", "/live");
        } else
            archive.addDirectoryFiltered(file, "app", true, Pattern.quote("jmxremote.password"));
    }

    @Override
    public final byte[] getManifest() {
        // The manifest is always read from the directory root, without dirPrefix.
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/META-INF/MANIFEST.MF"));
    }

    @Override
    public String getAppPath() {
        // The directory itself is the classpath entry, so the generator builds -cp "/app".
        return "/app";
    }

    @Override
    public final void addJre(ArchiveBuilder archive, String path) throws IOException {
        // path is the relative image name passed in by the generator, for example "jre", which
        // becomes a link into the app's own jre folder.
        archive.addSymlink(path, "/app/" + dirPrefix + "jre");
    }

    @Override
    public final void addNative(ArchiveBuilder archive, String path) throws IOException {
        archive.addSymlink(path, "/app/" + dirPrefix + "native");
    }
}
