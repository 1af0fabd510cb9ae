/*
 * Wraps an unpacked web application directory as a Tomcat payload. The file getters build a path
 * under WEB-INF from the directory's absolute path and read that file from disk on each call.
 * hasCustomJre is the exception: its answer is fixed once in the constructor. isTomcatArchive
 * decides whether a directory qualifies as this payload. writeTo copies the tree into the image,
 * or, for a dummy payload, links the target instead. Paths from getExtraJars assume the directory
 * is deployed at /tomcat/webapps/ROOT.
 */
package com.fentatra.generator.tomcat;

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
import java.util.Map;
import java.util.regex.Pattern;

public class ExplodedTomcatPayload extends DirectoryPayload implements TomcatPayload {

    private final boolean hasBundledJre;

    /**
     * Needs a DIRECTORY archive type and at least one entry key starting with WEB-INF/. For
     * example, an entry WEB-INF/web.xml in a directory archive gives true, while the same entries
     * in a FILE archive give false. The loop stops at the first match.
     */
    public static boolean isTomcatArchive(int archiveType, Map<String, PayloadEntry> entries) {
        boolean hasWebInf = false;
        for (String name : entries.keySet()) {
            if (name.startsWith("WEB-INF/")) {
                hasWebInf = true;
                break;
            }
        }
        return hasWebInf && ArchiveType.DIRECTORY == archiveType;
    }

    public ExplodedTomcatPayload(File file, long size, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        super(file, size, entries, dummyPayload);
        // This is checked once here, so a java binary added or removed later changes neither
        // hasCustomJre nor the cacerts fallback.
        this.hasBundledJre = new File(file.getAbsolutePath() + "/WEB-INF/jre/bin/java").isFile();
    }

    @Override public PayloadType getType() {
        return PayloadType.TOMCAT;
    }

    @Override
    public final Collection<String> getExtraJars() {
        Collection<String> jars = new ArrayList<String>();

        File webInfJavaagents = new File(file.getAbsolutePath() + "/WEB-INF/javaagents");
        if (webInfJavaagents.isDirectory() && webInfJavaagents.canRead()) {
            // listFiles yields null when the folder cannot be listed, and the null check below
            // turns that into an empty result. Subfolders are not searched.
            File[] jarFiles = webInfJavaagents.listFiles(new FilenameFilter() {
                @Override public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });
            if (jarFiles != null) {
                for (File jarFile : jarFiles) {
                    // Only the file name is kept and re-rooted at the deployed location. For
                    // example, WEB-INF/javaagents/agent.jar becomes
                    // /tomcat/webapps/ROOT/WEB-INF/javaagents/agent.jar.
                    jars.add("/tomcat/webapps/ROOT/WEB-INF/javaagents/" + jarFile.getName());
                }
            }
        }

        return jars;
    }

    @Override
    public final NewRelicConfig getNewRelicConfig() {
        // Without this file the result is null rather than a config, so callers must handle the
        // absent case.
        File newrelic = new File(file.getAbsolutePath() + "/WEB-INF/newrelic.yml");
        if (newrelic.isFile()) {
            return new NewRelicConfig(IOUtils.copyToString(newrelic));
        } else {
            return null;
        }
    }

    @Override
    public final boolean hasCustomJre() {
        return hasBundledJre;
    }

    @Override
    public final byte[] getCacerts() {
        byte[] cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/cacerts"));
        // When the read of WEB-INF/cacerts gives null, this falls back to the bundled JRE's trust
        // store, but only if that JRE was found at construction.
        if (cacerts == null && hasBundledJre) {
            cacerts = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/jre/lib/security/cacerts"));
        }
        return cacerts;
    }

    @Override
    public final byte[] getLocalPolicy() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/local_policy.jar"));
    }

    @Override
    public final byte[] getUsExportPolicy() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/US_export_policy.jar"));
    }

    @Override
    public final byte[] getKeystore() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/keystore.jks"));
    }

    @Override
    public final byte[] getServerXml() {
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/WEB-INF/server.xml"));
    }

    @Override
    public final DbType getDbType() {
        // Returns the first DbType, in enum declaration order, whose driver regex matches the
        // whole name of a regular file directly in WEB-INF/lib. NONE is never a candidate; it is
        // the result when the folder cannot be listed or nothing matches.
        File[] files = new File(file.getAbsolutePath() + "/WEB-INF/lib").listFiles();
        if (files != null) {
            for (DbType dbType : DbType.values()) {
                if (DbType.NONE != dbType) {
                    for (File candidate : files) {
                        if (candidate.isFile() && candidate.getName().matches(dbType.getJdbcDriverJarRegex())) {
                            return dbType;
                        }
                    }
                }
            }
        }
        return DbType.NONE;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        if (entries.keySet().contains("WEB-INF/sysctl.conf")) {
            // Only the entry path is reported, with null content.
            return Pair.of("WEB-INF/sysctl.conf", null);
        } else {
            return null;
        }
    }

    @Override
    public final void writeTo(ArchiveBuilder archiveBuilder, String targetDir) throws IOException {
        // Pattern.quote below makes the dot in the file name match literally.
        if (dummyPayload) {
            // With dummyPayload, nothing is copied. The target directory becomes a symlink to
            // /live instead.
            archiveBuilder.addSymlink(targetDir, "/live");
        } else {
            // when writing exploded directory,
            // do not copy jmxremote.password
            archiveBuilder.addDirectoryFiltered(file, targetDir, true, Pattern.quote("jmxremote.password"));
        }
    }
}
