/*
 * Drives each vault job end to end through the command line against the console process that the
 * base class starts, and checks exit codes and printed text. Each test fuses jars made by the jar
 * helper into its own home, then pushes, lists, pulls or removes them. The asserts show image
 * names such as demo/vjpush:1.1 taken from the jar file name. App names differ per test because
 * the console process is shared across tests.
 */
package com.fentatra.client.commandline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.fentatra.generator.payload.PayloadLoaderTest.zip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The jobs with the vault: push, fuse -vault=true, ls -vault=true, pull and rm -vault=true.
 */
class VaultJobsTest extends StandInTest {

    /**
     * A plain jar named name in its own folder, with text as its only entry.
     */
    private File jar(String name, String text) throws IOException {
        // Putting each jar in a folder named after its text lets two jars share a file name, as
        // vjfp.jar does below, without one overwriting the other.
        File folder = new File(basedir, "payloads/" + text);
        folder.mkdirs();
        // The text.txt entry makes jars with the same manifest differ in content, which the
        // fingerprint test relies on.
        return zip(new File(folder, name).toPath(), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: app.Main\n",
                "text.txt", text).toFile();
    }

    @Test
    void pushOfAnAppSendsItsLatestLocalImageOnce() throws IOException {
        // Fusing two versions without -vault leaves both only in the local home.
        ok("fuse", jar("vjpush-1.0.jar", "a").getPath());
        ok("fuse", jar("vjpush-1.1.jar", "b").getPath());
        // A push of the bare app name verifies and sends 1.1, the later of the two local versions.
        assertTrue(ok("push", "vjpush").out.contains("Verifying demo/vjpush:1.1"));
        // Pushing a version that is already in the vault still exits with 0 and only reports it.
        assertTrue(ok("push", "vjpush:1.1").out.contains("demo/vjpush:1.1 already exists in the Fentatra Vault. No need to push."));
        // 1.0 was never sent, so push of an app sends one image, not all of them.
        assertFalse(ok("ls", "-vault=true").out.contains("demo/vjpush:1.0"));
    }

    @Test
    void aLiveImageIsNotPushed() throws IOException {
        // A directory holding only a manifest is enough to fuse with -live=true, and -image names
        // it vjlive:1.0.
        File folder = new File(basedir, "live/META-INF");
        folder.mkdirs();
        Files.writeString(new File(folder, "MANIFEST.MF").toPath(), "Manifest-Version: 1.0\nMain-Class: app.Main\n");
        ok("fuse", folder.getParent(), "-live=true", "-image=vjlive:1.0");
        // fentatra rather than ok, because this push must fail with exit code 1 and give its
        // reason on stderr.
        Result result = fentatra("push", "vjlive:1.0");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.err.contains("demo/vjlive:1.0 has been fused with live reloading and may not be pushed"), result.toString());
    }

    @Test
    void fuseWithVaultPushesTheImage() throws IOException {
        assertTrue(ok("fuse", jar("vjfuse-1.0.jar", "a").getPath(), "-vault=true").out.contains("Verifying demo/vjfuse:1.0"));
        assertTrue(ok("ls", "-vault=true").out.contains("| demo/vjfuse:1.0 "));
    }

    @Test
    void lsOfAnAppInTheVaultListsAllItsImagesAndNoOthers() throws IOException {
        // vjlsother starts with vjls, so the listing must match the app name exactly and not by
        // prefix.
        ok("fuse", jar("vjls-1.0.jar", "a").getPath(), "-vault=true");
        ok("fuse", jar("vjls-1.1.jar", "b").getPath(), "-vault=true");
        ok("fuse", jar("vjlsother-1.0.jar", "c").getPath(), "-vault=true");
        String out = ok("ls", "vjls", "-vault=true").out;
        assertTrue(out.contains("demo/vjls:1.0") && out.contains("demo/vjls:1.1") && !out.contains("vjlsother"), out);
    }

    @Test
    void lsOfTheVaultIsRefusedOffline() {
        // This online run leaves cached data in the home; without it the offline run would stop at
        // startup instead of reaching the vault check.
        ok("ls", "-vault=true");
        int port = consolePort;
        // consolePort is static and shared by every test in the JVM, so it is restored in finally
        // or later tests would also get the unreachable proxy.
        consolePort = 1;
        try {
            Result result = fentatra("ls", "-vault=true");
            assertEquals(1, result.exitCode, result.toString());
            assertTrue(result.err.contains("You must be online to query the Fentatra Vault"), result.toString());
        } finally {
            consolePort = port;
        }
    }

    @Test
    void pullBringsBackTheImageAsPushedAndSkipsALocalOne() throws IOException {
        ok("fuse", jar("vjpull-1.0.jar", "a").getPath(), "-vault=true");
        // Only one image has been fused in this home, so the first file in work/Images is that
        // image.
        File image = new File(basedir, "work/Images").listFiles()[0];
        byte[] pushed = Files.readAllBytes(image.toPath());
        // A local rm deletes the image file but leaves the pushed copy in the vault.
        ok("rm", "vjpull:1.0");
        assertFalse(image.exists());
        ok("pull", "vjpull:1.0");
        // Pull writes the image back to the same path with exactly the bytes that were pushed.
        assertArrayEquals(pushed, Files.readAllBytes(image.toPath()));
        assertTrue(ok("pull", "vjpull:1.0").out.contains("demo/vjpull:1.0 already exists locally. No need to pull."));
    }

    @Test
    void pullOfAPayloadFindsItsImageInTheVaultByFingerprint() throws IOException {
        File payload = jar("vjfp.jar", "a");
        ok("fuse", payload.getPath(), "-image=vjfp:1.0", "-vault=true");
        ok("fuse", jar("vjfp.jar", "b").getPath(), "-image=vjfp:2.0", "-vault=true");
        // Later runs use an empty home with no local images, while the payload file stays where it
        // was, so pull can only find the image through the vault.
        basedir = new File(basedir, "fresh");
        // The match must be 1.0, fused from this exact file, and not 2.0 from the other file of
        // the same name.
        assertTrue(ok("pull", payload.getPath()).out.contains("Pulling demo/vjfp:1.0 ..."));
    }

    @Test
    void pullOfAnAppWithoutImagesSaysSo() {
        // create registers the app without fusing any image, so pull has nothing to fetch.
        ok("create", "vjempty");
        Result result = fentatra("pull", "vjempty");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.err.contains("No Images found for demo/vjempty"), result.toString());
    }

    @Test
    void rmInTheVaultRemovesAnImageOrAllImagesOfAnApp() throws IOException {
        for (String version : new String[] {"1.0", "1.1", "1.2"}) {
            ok("fuse", jar("vjrm-" + version + ".jar", version).getPath(), "-vault=true");
        }
        // With a version, rm removes only that image from the vault.
        assertTrue(ok("rm", "vjrm:1.2", "-vault=true").out.contains("Removed demo/vjrm:1.2 from the vault"));
        String out = ok("ls", "vjrm", "-vault=true").out;
        assertTrue(out.contains("demo/vjrm:1.1") && !out.contains("demo/vjrm:1.2"), out);
        // With a bare app name, rm removes every remaining version, and the listing then shows the
        // placeholder row.
        ok("rm", "vjrm", "-vault=true");
        assertTrue(ok("ls", "vjrm", "-vault=true").out.contains("No Images found !"));
    }
}
