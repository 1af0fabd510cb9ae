/*
 * Turns a path on disk into a Payload by reading it and asking each payload class's static check
 * in a fixed order, taking the first that accepts. loadPayload resolves one location and throws
 * when nothing fits, while findPayload tries a directory's own files before the directory itself
 * and returns null instead. Both go through detect, which hands directories to detectDirectory and
 * reads any other file whole into memory, with its entry list, before the checks run. The live
 * flag reaches every check and every directory payload built.
 */
package com.fentatra.generator.payload;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.dropwizard.ExplodedDropwizardPayload;
import com.fentatra.generator.dropwizard.JarDropwizardPayload;
import com.fentatra.generator.image.archive.nodejs.NodejsDirectoryPayload;
import com.fentatra.generator.image.archive.nodejs.NodejsTarballPayload;
import com.fentatra.generator.jar.app.ExplodedJarPayload;
import com.fentatra.generator.jar.app.PackedJarPayload;
import com.fentatra.generator.payload.binary.BinaryPayload;
import com.fentatra.generator.payload.binary.LinuxX64Payload;
import com.fentatra.generator.payload.binary.archive.revel.RevelPayload;
import com.fentatra.generator.play.config.PlayDirPayload;
import com.fentatra.generator.play.config.PlayZipPayload;
import com.fentatra.generator.springboot.SpringBootPayload;
import com.fentatra.generator.springboot.SpringBootPayloadSource;
import com.fentatra.generator.tomcat.ExplodedTomcatPayload;
import com.fentatra.generator.tomcat.ZippedTomcatPayload;
import com.fentatra.generator.tomee.TomeeDirectoryPayload;
import com.fentatra.generator.tomee.TomeeWarPayload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Reads a payload from disk and picks its payload class through each class's own detection
 * method, the specific ones before the generic ones (e.g. a TomEE war before a plain war, a Spring
 * Boot jar before a plain jar). A live payload must be a directory: every file check rejects it.
 */
public final class PayloadLoader {

    private PayloadLoader() {
    }

    /**
     * @param location a payload file or directory
     * @throws FentatraException when the location does not exist or is no known payload
     */
    public static Payload loadPayload(String location, boolean live) {
        // Resolving to an absolute, normalized path gives the payload a real file name, e.g. "."
        // becomes the current directory's own name, while messages still quote the location as
        // typed.
        File file = new File(location).toPath().toAbsolutePath().normalize().toFile();
        // Without this, a missing file with no archive suffix would reach the ELF header read and
        // fail with a read error instead.
        if (!file.exists()) {
            throw new FentatraException("Payload not found: " + location + "\n=> check the path and try again");
        }
        Payload payload = detect(file, live);
        if (payload == null) {
            throw new FentatraException("Unsupported payload: " + location
                    + "\n=> ensure it is one of these payload types: " + StringUtils.arrayToDelimitedString(PayloadType.values(), ", ")
                    + (live ? "\n=> ensure the live payload is a directory or fuse a regular image instead" : ""));
        }
        return payload;
    }

    /**
     * The first payload among the files directly inside searchDir, in name order, else searchDir
     * itself as a directory payload. Subdirectories are not searched.
     *
     * @return null when nothing matches
     */
    public static Payload findPayload(File searchDir, boolean live) {
        File dir = searchDir.toPath().toAbsolutePath().normalize().toFile();
        // listFiles returns null when dir is not a directory or cannot be read, so such a
        // searchDir gives null here rather than an exception.
        File[] files = dir.listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        // listFiles has no set order; sorting by path makes the pick repeatable, e.g. if "a.jar"
        // and "b.war" both match, "a.jar" wins.
        Arrays.sort(files);
        for (File file : files) {
            Payload payload = detect(file, live);
            if (payload != null) {
                return payload;
            }
        }
        // Reached only when no single file matched, so an accepted jar beside exploded classes
        // wins over the directory.
        return detect(dir, live);
    }

    /**
     * A .jar/.war/.zip is read as a zip and a .tar.gz/.tgz as a tarball; any other file counts only
     * as a Linux x86-64 ELF executable. Null when no payload class accepts it.
     */
    private static Payload detect(File file, boolean live) {
        if (file.isDirectory()) {
            return detectDirectory(file, live);
        }
        String name = file.getName();
        int type;
        // Suffixes match case-sensitively: "SHOP.JAR" is not read as a zip and passes only if its
        // header is an x86-64 ELF one.
        if (name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".zip")) {
            type = ArchiveType.ZIP;
        } else if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
            type = ArchiveType.TARBALL;
        } else if (isLinuxX64Executable(file)) {
            type = ArchiveType.BINARY;
        } else {
            return null;
        }
        byte[] content = IOUtils.copyToByteArray(file);
        // A binary has no inner listing, so it gets an empty map.
        Map<String, PayloadEntry> entries = type == ArchiveType.ZIP ? ZipUtils.listEntries(content)
                : type == ArchiveType.TARBALL ? ZipUtils.listTarGzEntries(content) : new TreeMap<>();

        // Order settles overlaps: Spring Boot and Dropwizard jars come before PackedJarPayload,
        // and a TomEE war before ZippedTomcatPayload, which looks only at name, type and live, so
        // "shop.war" lacking what isTomeeWar looks for goes to ZippedTomcatPayload.
        if (SpringBootPayloadSource.isSpringBootArchive(name, type, content, entries, live)) {
            return new SpringBootPayloadSource(file, content, entries);
        } else if (JarDropwizardPayload.isDropwizardJar(name, type, entries, live)) {
            return new JarDropwizardPayload(file, content, entries);
        } else if (TomeeWarPayload.isTomeeWar(name, type, entries, live)) {
            return new TomeeWarPayload(file, content, entries);
        } else if (ZippedTomcatPayload.isWarFile(name, type, live)) {
            return new ZippedTomcatPayload(file, content, entries);
        } else if (PlayZipPayload.matchesPlayZip(name, type, entries, live)) {
            return new PlayZipPayload(file, content, entries);
        } else if (PackedJarPayload.isPackedJar(name, type, live)) {
            return new PackedJarPayload(file, content, entries);
        } else if (NodejsTarballPayload.isNodejsTarball(name, type, entries, live)) {
            return new NodejsTarballPayload(file, content, entries);
        } else if (RevelPayload.isApplicable(name, type, entries, live)) {
            return new RevelPayload(file, content, entries);
        } else if (BinaryPayload.isApplicable(type, entries, live)) {
            return new BinaryPayload(file, content, entries);
        } else if (LinuxX64Payload.isApplicable(type, live)) {
            return new LinuxX64Payload(file, content, entries);
        }
        return null;
    }

    /**
     * Entries are the regular files below dir, named by their '/'-separated relative path.
     */
    private static Payload detectDirectory(File dir, boolean live) {
        // A TreeMap keeps the paths sorted, so the directory payload's checksum, which walks these
        // keys in turn, does not depend on the order Files.walk yields them.
        Map<String, PayloadEntry> entries = new TreeMap<>();
        long size = 0;
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Files.walk also yields the directory itself and its subdirectories; only regular
            // files become entries and count toward the size.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Keys use '/' on every platform, so lookups such as the Dropwizard service path
                // below also match on Windows.
                String name = dir.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                entries.put(name, new PayloadEntry(name, Files.isExecutable(path)));
                size += Files.size(path);
            }
        } catch (IOException e) {
            // Any read failure during the walk, e.g. a file deleted before its size is read,
            // surfaces here with the directory named.
            throw new FentatraException("Unable to read payload directory " + dir + ": " + e.getMessage(), e);
        }
        int type = ArchiveType.DIRECTORY;

        // Order matters here too: TomEE before exploded Tomcat, and Spring Boot and Dropwizard
        // before the plain exploded jar.
        if (TomeeDirectoryPayload.isTomeeDirectory(type, entries)) {
            return new TomeeDirectoryPayload(dir, size, entries, live);
        } else if (SpringBootPayload.isSpringBootPayload(type, entries)) {
            return new SpringBootPayload(dir, size, entries, live);
        } else if (entries.containsKey("META-INF/services/io.dropwizard.server.ServerFactory")) {
            return new ExplodedDropwizardPayload(dir, size, entries, live);
        } else if (ExplodedTomcatPayload.isTomcatArchive(type, entries)) {
            return new ExplodedTomcatPayload(dir, size, entries, live);
        } else if (ExplodedJarPayload.isJarWithManifest(type, entries)) {
            return new ExplodedJarPayload(dir, size, entries, live);
        } else if (PlayDirPayload.matchesPlay(type, entries)) {
            return new PlayDirPayload(dir, size, entries, live);
        } else if (NodejsDirectoryPayload.isNodejsProject(type, dir, entries)) {
            return new NodejsDirectoryPayload(dir, size, entries, live);
        }
        return null;
    }

    /**
     * An ELF header ("\177ELF") of a 64-bit (class 2) x86-64 (machine 62) file.
     */
    private static boolean isLinuxX64Executable(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // readNBytes returns fewer bytes for files shorter than 20, which the length check
            // turns into false rather than an index error.
            byte[] header = in.readNBytes(20);
            // The machine field spans bytes 18 and 19, little-endian, so 62 also needs byte 19 to
            // be 0.
            return header.length == 20 && header[0] == 0x7f && header[1] == 'E' && header[2] == 'L' && header[3] == 'F'
                    && header[4] == 2 && header[18] == 62 && header[19] == 0;
        } catch (IOException e) {
            throw new FentatraException("Unable to read " + file + ": " + e.getMessage(), e);
        }
    }
}
