/*
 * Runs the local image jobs through the StandInTest harness as a user would: version and upgrade
 * info, inventory, fuse of each payload family, and ls and rm. Payloads are built on the fly under
 * basedir/payloads with the zip and tarGz helpers, and the built images are counted as files in
 * work/Images. initrd unpacks the one local image to check the file modes that fuse gives inside
 * it. rows counts the image rows of an ls table.
 */
package com.fentatra.client.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.fentatra.generator.payload.PayloadLoaderTest.tarGz;
import static com.fentatra.generator.payload.PayloadLoaderTest.zip;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

/**
 * Version, upgrade info, inventory, fuse, ls and rm of local images, run as a user runs them.
 */
class ImageJobsTest extends StandInTest {
    /**
     * A main class is enough for a plain executable jar payload. Adding marker entries turns it
     * into the other jar families.
     */
    private static final String MANIFEST = "Manifest-Version: 1.0\nMain-Class: shop.Main\n";

    /**
     * Builds a payload under the given directory and returns the path that fuse is given. It may
     * be a file, or the directory itself for the Node.js case.
     */
    interface Input {
        Path make(Path dir) throws IOException;
    }

    @Test
    void versionPrintsTheVersionAndTheClientInfo() {
        Result result = ok("-v");
        // The first line must be "Fentatra client v." followed by three numbers, and a later line
        // must start with JVM.
        assertTrue(result.out.matches("(?s)Fentatra client v\\.[0-9]+\\.[0-9]+\\.[0-9]+\n.*\nJVM +: .*"), result.toString());
    }

    @Test
    void upgradeInfoShowsTheOfferedUpgradeOrNone() throws IOException {
        assertTrue(fentatra("-u").out.contains("No upgrade is offered"));
        Process offering = new ProcessBuilder("python3", "stubs/console/console.py", "--port", "0", "--update-version", "9.9.9",
                "--update-url", "http://example.invalid/fentatra.jar").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The harness's console port is saved and restored in finally, so later tests use the
        // original console even if this one fails.
        int port = consolePort;
        try {
            consolePort = Integer.parseInt(new BufferedReader(new InputStreamReader(offering.getInputStream())).readLine().trim());
            Result result = fentatra("-u");
            assertTrue(result.out.contains("Fentatra client 9.9.9 is available at http://example.invalid/fentatra.jar"), result.toString());
        } finally {
            consolePort = port;
            offering.destroy();
        }
    }

    @Test
    void inventoryLeavesOutTheDevHddAndNarrowsToOneComponent() {
        assertFalse(fentatra("inventory").out.contains("fentatra-dev-hdd"));
        Result result = fentatra("inventory", "-component=nodejs");
        // The table must hold only the nodejs row, then the closing border, then "Total: 2".
        assertTrue(result.out.matches("(?s).*\n\\| nodejs +\\| 8\\.11\\.3 +\\| 6\\.14\\.3 +\\|\n\\+-[-+]*\nTotal: 2\n.*"), result.toString());
        result = fentatra("inventory", "-component=nosuch");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.err.contains("Unknown component: nosuch"), result.toString());
    }

    /**
     * Each case is the expected image, a payload maker and extra settings. Normally the image
     * comes from the file name, as imgjar-1.0.jar gives imgjar:1.0. The Revel tarball and the bare
     * binary carry no version in their names, so they pass -image.
     */
    static Stream<Arguments> payloads() {
        return Stream.of(
                Arguments.of("imgjar:1.0", (Input) dir -> zip(dir.resolve("imgjar-1.0.jar"), "META-INF/MANIFEST.MF", MANIFEST), ""),
                Arguments.of("imgboot:1.1", (Input) dir -> zip(dir.resolve("imgboot-1.1.jar"),
                        "META-INF/MANIFEST.MF", MANIFEST, "BOOT-INF/lib/spring-boot-2.0.0.jar", ""), ""),
                Arguments.of("imgwar:1.2", (Input) dir -> zip(dir.resolve("imgwar-1.2.war"), "WEB-INF/web.xml", "<web-app/>"), ""),
                Arguments.of("imgtomee:1.3", (Input) dir -> zip(dir.resolve("imgtomee-1.3.war"),
                        "WEB-INF/web.xml", "<web-app/>", "WEB-INF/resources.xml", "<resources/>"), ""),
                Arguments.of("imgdw:1.4", (Input) dir -> zip(dir.resolve("imgdw-1.4.jar"), "META-INF/MANIFEST.MF", MANIFEST,
                        "META-INF/services/io.dropwizard.server.ServerFactory", "", "fentatra.yml", "server: {}"), ""),
                Arguments.of("imgplay:1.5", (Input) dir -> zip(dir.resolve("imgplay-1.5.zip"),
                        "imgplay-1.5/lib/com.typesafe.play.play_2.11-2.5.0.jar", "", "imgplay-1.5/conf/application.conf", ""), ""),
                Arguments.of("imgnode:1.0.0", (Input) dir -> {
                    Files.writeString(dir.resolve("package.json"), "{\"name\": \"imgnode\", \"version\": \"1.0.0\", \"main\": \"index.js\"}");
                    return dir;
                }, ""),
                Arguments.of("imgnodetgz:2.0.0", (Input) dir -> tarGz(dir.resolve("imgnodetgz-2.0.0.tgz"), "package/package.json",
                        "{\"name\": \"imgnodetgz\", \"version\": \"2.0.0\", \"main\": \"index.js\"}", "package/index.js", ""), ""),
                Arguments.of("imgrevel:1.2", (Input) dir -> tarGz(dir.resolve("imgrevel.tar.gz"),
                        "run.sh", "#!/bin/sh", "imgrevel", "", "src/imgrevel/conf/app.conf", "http.port = 9000"), "-image=imgrevel:1.2"),
                Arguments.of("imgbin:1.2", (Input) dir -> {
                    // A 64-byte ELF header: the magic, class 2 (64-bit), data 1 (little-endian)
                    // and version 1, with e_machine at offset 18 set to 62, which the ELF standard
                    // assigns to x86-64.
                    byte[] elf = new byte[64];
                    System.arraycopy(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1}, 0, elf, 0, 7);
                    elf[18] = 62;
                    return Files.write(dir.resolve("imgbin"), elf);
                }, "-image=imgbin:1.2 -ports.http=8080"));
    }

    @ParameterizedTest
    @MethodSource("payloads")
    void fuseMakesAnImageOfEachPayloadFamilyAndCreatesItsApp(String image, Input input, String settings) throws IOException {
        // The settings are split on spaces together with the path, so neither may contain a space.
        // trim removes the trailing blank when settings is empty.
        String[] args = ("fuse " + input.make(payloadDir()) + " " + settings).trim().split(" ");
        Result result = ok(args);
        assertTrue(result.out.contains("Created demo/" + image.split(":")[0] + " (")
                && result.out.contains(" -> demo/" + image + "\n"), result.toString());
        // This fuse must have left exactly one image file.
        String[] files = new File(basedir, "work/Images").list();
        assertTrue(files.length == 1 && files[0].endsWith(".fentatra"), Arrays.toString(files));
    }

    @Test
    void fusingAgainReusesTheMatchingImageAndNeverReplacesAnother() throws IOException {
        Path jar = zip(payloadDir().resolve("imgagain-1.0.jar"), "META-INF/MANIFEST.MF", MANIFEST);
        fentatra("fuse", jar.toString());
        assertTrue(fentatra("fuse", jar.toString()).out.contains("Found matching local image: demo/imgagain:1.0"));
        // The jar is rewritten under the same name with an extra class, so the image name matches
        // but the content does not.
        zip(jar, "META-INF/MANIFEST.MF", MANIFEST, "shop/Main.class", "");
        Result result = fentatra("fuse", jar.toString());
        assertTrue(result.out.contains("There is already another Image called demo/imgagain:1.0"), result.toString());
        // The other image is kept beside the first rather than replacing it.
        assertEquals(2, new File(basedir, "work/Images").list().length);
    }

    @Test
    void fuseRefusesAMissingPayloadAndOneOfNoKnownKind() throws IOException {
        Path notes = Files.writeString(payloadDir().resolve("notes.txt"), "not a payload");
        // This path was never created.
        Result result = fentatra("fuse", payloadDir().resolve("imgnone-1.0.jar").toString());
        assertTrue(result.exitCode == 1 && result.err.startsWith("Payload not found: "), result.toString());
        result = fentatra("fuse", notes.toString());
        assertTrue(result.exitCode == 1 && result.err.startsWith("Unsupported payload: "), result.toString());
    }

    @Test
    void fuseLinksAPlayZipsSysctlConfAndNeverMakesAWarsJmxPasswordFileExecutable() throws IOException {
        fentatra("fuse", zip(payloadDir().resolve("imgpz-1.0.zip"), "imgpz-1.0/lib/com.typesafe.play.play_2.11-2.5.0.jar", "",
                "imgpz-1.0/conf/sysctl.conf", "net.core.somaxconn = 1024").toString());
        // 120000 is the POSIX mode of a symbolic link, whose content is its target, so
        // etc/sysctl.conf must point into the unpacked app.
        assertEquals("120000 /app/imgpz-1.0/conf/sysctl.conf", initrd().get("etc/sysctl.conf"));
        // The Play image is removed so that initrd finds the WAR image as the only one.
        fentatra("rm", "imgpz");
        fentatra("fuse", zip(payloadDir().resolve("imgjmx-1.0.war"), "WEB-INF/web.xml", "<web-app/>",
                "WEB-INF/classes/jmxremote.password", "admin secret").toString());
        // 100400 is a regular file readable only by its owner, with no execute bit.
        assertEquals("100400 admin secret", initrd().get("tomcat/webapps/ROOT/WEB-INF/classes/jmxremote.password"));
    }

    @Test
    void fuseReadsTheVersionAndApplicationConfOfAnUnpackedPlayApp() throws IOException {
        // An unpacked Play app: application.conf under conf, with the Play jars in the sibling lib
        // directory.
        Path dir = Files.createDirectories(payloadDir().resolve("imgpd/conf"));
        Files.writeString(dir.resolve("application.conf"), "play.server.http.port = 9123");
        Files.createDirectories(dir.resolveSibling("lib"));
        Files.writeString(dir.resolveSibling("lib/com.typesafe.play.play_2.12-2.6.0.jar"), "");
        Files.writeString(dir.resolveSibling("lib/com.typesafe.play.play-exceptions-2.6.0.jar"), "");
        // The root logback logger is set back to INFO after the -X run, so its level does not
        // carry into later tests in this JVM.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        try {
            Result result = fentatra("fuse", dir.getParent().toString(), "-image=imgpd:1.0", "-X");
            // The Play version 2.6.0 comes from the name of the play_2.12 jar in lib.
            assertTrue(result.out.contains("\nimage -> demo/imgpd:1.0\n") && result.out.contains("Detected Play 2.6.x or newer"), result.toString());
        } finally {
            root.setLevel(Level.INFO);
        }
        // The HTTP port shown by ls is the 9123 taken from application.conf.
        assertTrue(fentatra("ls", "imgpd").out.contains(" | http=9123 | "));
    }

    @Test
    void lsListsTheLocalImagesOfAnAppOrOneImage() throws IOException {
        fuseThreeImages();
        assertEquals(3, rows(fentatra("ls")));
        Result result = fentatra("ls", "imgls");
        assertTrue(result.out.contains("Images available locally matching demo/imgls :"), result.toString());
        assertEquals(2, rows(result));
        result = fentatra("ls", "imgls:1.1");
        // The debug column shows true for the image fused with -debug=true.
        assertTrue(result.out.contains("| demo/imgls:1.1 | imgls-1.0.jar | true  |"), result.toString());
        assertEquals(1, rows(result));
    }

    @Test
    void rmRemovesOneImageOrAllOfAnApp() throws IOException {
        fuseThreeImages();
        ok("rm", "imgls:1.1");
        assertEquals(2, rows(fentatra("ls")));
        ok("rm", "imgls");
        assertEquals(0, rows(fentatra("ls", "imgls")));
        assertEquals(1, rows(fentatra("ls")));
    }

    @Test
    void rmWithNothingNamedIsRefused() {
        Result result = fentatra("rm");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.err.contains("No App or Image specified"), result.toString());
    }

    /** imgls:1.0, imgls:1.1 (debug) and imgother:2.0. */
    private void fuseThreeImages() throws IOException {
        Path jar = zip(payloadDir().resolve("imgls-1.0.jar"), "META-INF/MANIFEST.MF", MANIFEST);
        fentatra("fuse", jar.toString());
        fentatra("fuse", jar.toString(), "-image=imgls:1.1", "-debug=true");
        fentatra("fuse", zip(payloadDir().resolve("imgother-2.0.jar"), "META-INF/MANIFEST.MF", MANIFEST).toString());
    }

    /**
     * The files in the initrd of the one local image, each as its octal mode and content.
     */
    private Map<String, String> initrd() throws IOException {
        // listFiles gives no order, so the caller must leave exactly one image.
        File image = new File(basedir, "work/Images").listFiles()[0];
        try (ZipFile zip = new ZipFile(image)) {
            // The disk entry has the image's name with .disk.gz in place of .fentatra, and is
            // gunzipped whole into memory.
            byte[] disk = new GZIPInputStream(zip.getInputStream(zip.getEntry(image.getName().replace(".fentatra", ".disk.gz")))).readAllBytes();
            // Each offset holding the gzip magic bytes 1f 8b is tried as the start of a gzipped
            // cpio archive. A false start throws and is skipped.
            for (int at = 0; at < disk.length - 2; at++) {
                if (disk[at] == 0x1f && disk[at + 1] == (byte) 0x8b) {
                    Map<String, String> files = new HashMap<String, String>();
                    try (CpioArchiveInputStream cpio = new CpioArchiveInputStream(new GZIPInputStream(
                            new ByteArrayInputStream(disk, at, disk.length - at)))) {
                        // The mode is written in octal, followed by a space and the content read
                        // as UTF-8.
                        for (CpioArchiveEntry entry; (entry = cpio.getNextCPIOEntry()) != null; ) {
                            files.put(entry.getName(), Long.toOctalString(entry.getMode()) + " "
                                    + new String(cpio.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    } catch (IOException end) {
                        // the end of the entries, which no trailer entry closes, or no initrd here
                    }
                    // An empty map means nothing was read at this offset, so the scan goes on to
                    // the next candidate.
                    if (!files.isEmpty()) {
                        return files;
                    }
                }
            }
        }
        throw new AssertionError("No initrd in " + image);
    }

    private static int rows(Result result) {
        // Each image row starts a line with "| demo/". The limit of -1 keeps trailing parts, so
        // the count is parts minus one. For example, two rows give three parts and a count of 2.
        return result.out.split("\n\\| demo/", -1).length - 1;
    }

    private Path payloadDir() throws IOException {
        // createDirectories does not fail when the directory already exists, so repeated calls
        // return the same path.
        return Files.createDirectories(basedir.toPath().resolve("payloads"));
    }
}
