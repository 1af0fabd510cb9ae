package com.fentatra.client.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.fentatra.generator.payload.PayloadLoaderTest.zip;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The jobs on the test and prod environments, which the console stand-in plays.
 */
class CloudJobsTest extends StandInTest {

    /**
     * Fuses the jar &lt;app&gt;-1.0.jar (with a PostgreSQL database) and returns its image.
     */
    private String fuse(String app) throws IOException {
        // The jar holds only a manifest. Its name app-1.0.jar gives the image app:1.0, and the
        // PostgreSQL setting is what run later uses when it recreates the app.
        Path jar = zip(basedir.toPath().resolve(app + "-1.0.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: Main\n");
        ok("fuse", jar.toString(), "-db.type=postgresql");
        return app + ":1.0";
    }

    private static String firstInstance(Result result) {
        // Ids are "i-" plus lowercase hex followed by a space. find takes the first match, so with
        // several instances this is the first one printed.
        Matcher matcher = Pattern.compile("Instance: (i-[0-9a-f]+) ").matcher(result.out);
        assertTrue(matcher.find(), result.toString());
        return matcher.group(1);
    }

    private static void assertOut(Result result, String... expected) {
        assertEquals(0, result.exitCode, result.toString());
        for (String text : expected) {
            assertTrue(result.out.contains(text), text + " in " + result);
        }
    }

    private static void assertRefused(Result result, String expected) {
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.err.contains(expected), expected + " in " + result);
    }

    @Test
    void createKeepsAnAppWithTheSameTypesOnlyAndDestroyRemovesIt() {
        assertOut(fentatra("create", "kjobs-create", "-app.type=load-balanced", "-db.type=mysql", "-logs.type=none"),
                "Created demo/kjobs-create (type: load-balanced, tls: none, db: mysql, logs: none)");
        // The same settings spelled without dots must count as a match, so create skips rather
        // than refusing as it does for the worker type below.
        assertOut(fentatra("create", "kjobs-create", "-apptype=load-balanced", "-dbtype=mysql", "-logs.type=none"),
                "Skipping creation of demo/kjobs-create as it already exists");
        assertRefused(fentatra("create", "kjobs-create", "-app.type=worker", "-db.type=mysql", "-logs.type=none"),
                "already exists with different settings (type: load-balanced, tls: none, db: mysql, logs: none)");
        assertOut(fentatra("destroy", "kjobs-create"), "Destroyed demo/kjobs-create");
        // Destroy can be repeated: the second call reports there is nothing to do instead of
        // failing.
        assertOut(fentatra("destroy", "kjobs-create"), "No need to destroy demo/kjobs-create");
    }

    @Test
    void cfgSendsTheInfrastructureOutsideDevOnly() {
        assertOut(fentatra("create", "kjobs-cfg"));
        // The expected JSON has the subnets sorted, even though they were given in the other
        // order, and -tags.team nested as a tags object.
        assertOut(fentatra("cfg", "kjobs-cfg", "-env=prod", "-securitygroup=sg-0a1b2c3d", "-subnets=subnet-1a2b3c4d,subnet-0a1b2c3d", "-tags.team=core"),
                "\"securitygroup\": \"sg-0a1b2c3d\"", "\"subnets\": [\"subnet-0a1b2c3d\", \"subnet-1a2b3c4d\"], \"tags\": {\"team\": \"core\"}");
        assertRefused(fentatra("cfg", "kjobs-cfg", "-env=dev", "-securitygroup=sg-0a1b2c3d"),
                "Configuration is currently only supported on the test and prod environments");
    }

    @Test
    void scaleSendsTheCapacityAndNeedsOne() {
        assertOut(fentatra("create", "kjobs-scale"));
        // The descriptor is sent split into fields with the keys in alphabetical order and the
        // scaling type in upper case.
        assertOut(fentatra("scale", "kjobs-scale", "-env=prod", "-capacity=2-10:c4.large:netin1024-8300:60"),
                "{\"instanceMax\": 10, \"instanceMin\": 2, \"instanceType\": \"c4.large\", \"scalingAlarmDown\": 1024, "
                        + "\"scalingAlarmDuration\": 60, \"scalingAlarmUp\": 8300, \"scalingType\": \"NETIN\"}");
        assertRefused(fentatra("scale", "kjobs-scale", "-env=prod"), "Missing capacity info");
    }

    @Test
    void runCreatesTheAppPushesAndRunsTheImageThatPsThenLists() throws IOException {
        String image = fuse("kjobs-run");
        // Destroying first makes run create the app again, so the database type must come from the
        // image.
        assertOut(fentatra("destroy", "kjobs-run"));
        // the app is created again with the database of the image
        Result run = fentatra("run", image, "-env=prod");
        assertOut(run, "Created demo/kjobs-run (type: single-instance, tls: none, db: postgresql", "Verifying demo/kjobs-run:1.0",
                "App URL: https://kjobs-run-prod.apps.invalid", "Database: jdbc:postgresql://kjobs-run-prod.db.apps.invalid:5432/kjobs-run?ssl=true");
        // ps must list the instance that run reported.
        assertOut(fentatra("ps", "kjobs-run", "-env=prod"), firstInstance(run));
    }

    @Test
    void runWithTailShowsTheCloudWatchLogsUntilInterrupted() throws Exception {
        String image = fuse("kjobs-tail");
        AtomicReference<Result> run = new AtomicReference<Result>();
        // A tailing run blocks until interrupted, so it runs on its own thread. The
        // AtomicReference hands its Result back, and it is read only after join.
        Thread thread = new Thread(() -> run.set(fentatra("run", image, "-env=prod", "-logs.tail=true")));
        thread.start();
        // the tail has read once when its reader sleeps before the next read
        long end = System.currentTimeMillis() + 120000;
        while (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("prod CloudWatch Logs")
                && t.getState() == Thread.State.TIMED_WAITING) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        thread.interrupt();
        // join waits at most 30 seconds. If the run has not finished by then, run.get() is still
        // null.
        thread.join(30000);
        String instance = firstInstance(run.get());
        assertOut(run.get(), " INFO " + instance + " is running", "App URL: https://kjobs-tail-prod.apps.invalid");
    }

    @Test
    void psLogsInfoAndKillWorkOnTheAppAndOnOneInstance() throws IOException {
        String image = fuse("kjobs-ps");
        // A fixed capacity of 2 launches two instances, and firstInstance picks one of them for
        // the per-instance commands.
        Result run = fentatra("run", image, "-env=prod", "-capacity=2:t2.micro");
        String instance = firstInstance(run);
        assertOut(fentatra("ps", "-env=prod", "-instances=" + instance), "| " + instance + " | demo/kjobs-ps:1.0 | t2.micro");
        Result logs = fentatra("logs", "kjobs-ps", "-env=prod");
        assertOut(logs, " INFO Launched " + instance);
        // Besides the formatted line, the raw message must also start a line of its own.
        assertTrue(logs.out.matches("(?s).*\nLaunched " + instance + " .*"), logs.toString());
        assertOut(fentatra("logs", "-env=prod", "-instances=" + instance, "-logs.boot=false"), " INFO " + instance + " is running");
        assertOut(fentatra("info", "kjobs-ps", "-env=prod"), "App URL     : https://kjobs-ps-prod.apps.invalid", "DB Status   : available");
        // An unknown app is reported with no database rather than refused, while open -db on the
        // same app is refused.
        assertOut(fentatra("info", "kjobs-unknown", "-env=prod"), "DB Type     : None");
        assertRefused(fentatra("open", "kjobs-unknown", "-env=prod", "-db"), "as it has no database");
        assertOut(fentatra("kill", "-env=prod", "-instances=" + instance), "Terminated " + instance);
        // The first instance is already terminated, so killing by app must terminate only the
        // other one.
        Result killed = fentatra("kill", "kjobs-ps", "-env=prod");
        assertOut(killed, "Terminated ");
        assertFalse(killed.out.contains(instance), killed.toString());
        assertOut(fentatra("ps", "kjobs-ps", "-env=prod"), "No running Instances found");
    }

    @Test
    void convertPrintsTheAmiAndItsRegion() throws IOException {
        Result convert = fentatra("convert", fuse("kjobs-convert"));
        assertOut(convert, "\"region\":\"eu-central-1\"}}");
        // The AMI id is ami- followed by exactly eight hex digits, printed inside an aws object
        // together with the region.
        assertTrue(convert.out.matches("(?s).*\\{\"aws\":\\{\"ami\":\"ami-[0-9a-f]{8}\",.*"), convert.toString());
    }

    @Test
    void aFailingCommandIsReportedToTheConsole() throws IOException {
        // Scaling an app that was never created fails. The console must then hold a report marked
        // bug false, with the settings given and the stack trace.
        assertRefused(fentatra("scale", "kjobs-report", "-env=prod", "-capacity=5:t2.small"), "Unable to scale unknown app: demo/kjobs-report");
        try (InputStream errors = new URL("http://127.0.0.1:" + consolePort + "/errors").openStream()) {
            String reports = new String(errors.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reports.matches("(?s).*\"bug\": false, \"config\": \\{\"app\": \"[a-z/]*kjobs-report\", \"capacity\": \"5:t2.small\", \"env\": \"prod\"}, "
                    + "\"stacktrace\": \"com.fentatra.base.exception.FentatraException: Unable to scale unknown app: demo/kjobs-report.*"), reports);
        }
    }
}
