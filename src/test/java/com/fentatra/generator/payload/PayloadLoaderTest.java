/*
 * Checks that PayloadLoader.loadPayload returns the expected payload class for one small sample of
 * each payload family. payloads pairs each expected class with an Input that writes the sample
 * into a fresh temp directory and returns its path. The parameterized test builds the sample,
 * loads it and compares classes. Several samples share a base, such as a jar with a manifest or a
 * tarball, and differ only in marker entries, so checks made in the wrong order return a sibling
 * class. zip and tarGz build archives from name, content pairs and are public so other tests can
 * use them.
 */
package com.fentatra.generator.payload;

import com.fentatra.generator.dropwizard.JarDropwizardPayload;
import com.fentatra.generator.image.archive.nodejs.NodejsDirectoryPayload;
import com.fentatra.generator.image.archive.nodejs.NodejsTarballPayload;
import com.fentatra.generator.jar.app.PackedJarPayload;
import com.fentatra.generator.payload.binary.LinuxX64Payload;
import com.fentatra.generator.payload.binary.archive.revel.RevelPayload;
import com.fentatra.generator.play.config.PlayZipPayload;
import com.fentatra.generator.springboot.SpringBootPayloadSource;
import com.fentatra.generator.tomcat.ZippedTomcatPayload;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * PayloadLoader picks the exact payload class of each payload family, so a generic check that ran
 * before a specific one would show here as the wrong class.
 */
public class PayloadLoaderTest {
    private static final String MANIFEST = "Manifest-Version: 1.0\nMain-Class: shop.Main\n";
    private static final String PACKAGE_JSON = "{\"name\": \"shop\", \"version\": \"1.0.0\"}";

    /**
     * Builds a payload inside the given directory and returns the path to load, which may be the
     * directory itself.
     */
    interface Input {
        Path make(Path dir) throws IOException;
    }

    static Stream<Arguments> payloads() {
        // The packed, Spring Boot and Dropwizard jars share one manifest; only a BOOT-INF/lib jar,
        // or a Dropwizard service file plus fentatra.yml, sets them apart.
        return Stream.of(
                Arguments.of(PackedJarPayload.class, (Input) dir -> zip(dir.resolve("shop-1.0.jar"),
                        "META-INF/MANIFEST.MF", MANIFEST, "shop/Main.class", "")),
                Arguments.of(SpringBootPayloadSource.class, (Input) dir -> zip(dir.resolve("shop-1.0.jar"),
                        "META-INF/MANIFEST.MF", MANIFEST, "BOOT-INF/lib/spring-boot-2.0.0.jar", "")),
                Arguments.of(ZippedTomcatPayload.class, (Input) dir -> zip(dir.resolve("shop-1.0.war"),
                        "WEB-INF/web.xml", "<web-app/>", "index.html", "")),
                Arguments.of(JarDropwizardPayload.class, (Input) dir -> zip(dir.resolve("shop-1.0.jar"),
                        "META-INF/MANIFEST.MF", MANIFEST, "META-INF/services/io.dropwizard.server.ServerFactory", "",
                        "fentatra.yml", "server: {}")),
                Arguments.of(PlayZipPayload.class, (Input) dir -> zip(dir.resolve("shop-1.0.zip"),
                        "shop-1.0/lib/com.typesafe.play.play_2.11-2.5.0.jar", "", "shop-1.0/conf/application.conf", "")),
                Arguments.of(NodejsDirectoryPayload.class, (Input) dir -> {
                    // A package.json at the top of the temp directory makes the directory itself
                    // the Node.js payload.
                    Files.writeString(dir.resolve("package.json"), PACKAGE_JSON);
                    return dir;
                }),
                Arguments.of(NodejsTarballPayload.class, (Input) dir -> tarGz(dir.resolve("shop-1.0.0.tgz"),
                        "package/package.json", PACKAGE_JSON, "package/index.js", "")),
                Arguments.of(LinuxX64Payload.class, (Input) dir -> {
                    // Only the start of an ELF header is filled in, the 0x7f E L F magic and a few
                    // header bytes; the rest of the buffer stays zero.
                    byte[] elf = new byte[64];
                    System.arraycopy(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1}, 0, elf, 0, 7);
                    elf[18] = 62;
                    return Files.write(dir.resolve("shop"), elf);
                }),
                Arguments.of(RevelPayload.class, (Input) dir -> tarGz(dir.resolve("shop.tar.gz"),
                        "run.sh", "#!/bin/sh", "shop", "", "src/shop/conf/app.conf", "http.port = 9000")));
    }

    @ParameterizedTest
    @MethodSource("payloads")
    void picksTheClassOfEachPayloadFamily(Class<?> expected, Input input, @TempDir Path dir) throws IOException {
        // @TempDir gives each invocation a new directory, so no sample sees another's files.
        assertEquals(expected, PayloadLoader.loadPayload(input.make(dir).toString(), false).getClass());
    }

    /** Entries are given as name, content pairs. */
    public static Path zip(Path file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            // Stepping by two reads a name and then its content; an odd number of arguments fails
            // with ArrayIndexOutOfBoundsException on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                // Empty content gives an entry of zero bytes, which is enough where only the entry
                // name matters.
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** Entries are given as name, content pairs; every entry is executable. */
    public static Path tarGz(Path file, String... entries) throws IOException {
        // The tar stream is declared last, so it closes first and writes its end blocks before the
        // gzip stream finishes.
        try (OutputStream gzip = new GZIPOutputStream(Files.newOutputStream(file));
             TarArchiveOutputStream out = new TarArchiveOutputStream(gzip)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] content = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(entries[i]);
                // The tar header records the size, so it must be set before putArchiveEntry;
                // writing more bytes than declared fails.
                entry.setSize(content.length);
                // Octal 0755 gives the owner read, write and execute, and everyone else read and
                // execute.
                entry.setMode(0755);
                out.putArchiveEntry(entry);
                out.write(content);
                out.closeArchiveEntry();
            }
        }
        return file;
    }
}
