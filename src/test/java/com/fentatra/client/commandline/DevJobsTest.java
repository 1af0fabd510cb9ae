package com.fentatra.client.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.fentatra.generator.payload.PayloadLoaderTest.zip;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs on the local VirtualBox (env dev): run, ps, logs, kill, info and open, with the dev database VM. VBoxManage is
 * the stand-in linked into /usr/local/bin; the pom gives it a state folder under target/. Each test removes its apps at
 * the end, which kills their instances and destroys their database VMs.
 */
class DevJobsTest extends StandInTest {
    /**
     * This one name serves as the dev database's name, user and password, as the info and openDb
     * checks show.
     */
    private static final String DB = "fentatra-dev-db";
    /**
     * Picks the vb- hex id of the new instance out of run's output.
     */
    private static final Pattern LAUNCHED = Pattern.compile("Instance launched in .* -> (vb-[0-9a-f]+)");

    /**
     * JUnit makes a new test instance per method by default, so this list only holds the apps of
     * the current test.
     */
    private final List<String> apps = new ArrayList<String>();

    @AfterEach
    void removeApps() {
        for (String app : apps) {
            // The result of rm is not checked, so an app whose run failed is still removed without
            // adding an error here.
            fentatra("rm", app);
        }
    }

    @Test
    void runStartsAnInstanceOfEachImageAndPsListsThemPerApp() throws IOException {
        String one = run("djps");
        String two = run("djps2");
        String all = ok("ps").out;
        assertTrue(all.contains(one) && all.contains("demo/djps2:1.0") && all.contains(two), all);
        // With an app name, ps shows that app's instances only, so the first app's instance must
        // be missing.
        String narrowed = ok("ps", "djps2").out;
        assertTrue(narrowed.contains(two) && !narrowed.contains(one), narrowed);
    }

    @Test
    void logsPrintsTheBootLinesAndTheEventsPostedForTheInstance() throws IOException {
        String id = run("djlogs");
        // The stream name is version/instance id. The second event goes to another instance and
        // must not appear in this app's logs.
        post("1.0/" + id, "WARN disk low");
        post("1.0/vb-other", "INFO not this instance");
        // The layout template's placeholders are filled per event, giving lines such as
        // "demo/djlogs:1.0 vb-… WARN: WARN disk low".
        String out = ok("logs", "djlogs", "-logs.layout={image} {instance} {level}: {message}").out;
        assertTrue(out.contains("VM " + id + " started by the VirtualBox stand-in"), out);
        assertTrue(out.contains("demo/djlogs:1.0 " + id + " WARN: WARN disk low") && !out.contains("not this instance"), out);
    }

    @Test
    void killStopsInstancesByIdOrAppAndTheDevAgentOnceIdle() throws IOException {
        String first = run("djkill");
        String second = run("djkill");
        // The dev agent's pid file exists while instances run, and must be gone once the last one
        // is killed.
        File agentPid = new File(basedir, "work/DevAgent/fentatra-dev-agent.pid");
        ok("kill", "-instances=" + first);
        String left = ok("ps", "djkill").out;
        assertTrue(left.contains(second) && !left.contains(first) && agentPid.exists(), left);
        ok("kill", "djkill");
        assertTrue(ok("ps", "djkill").out.contains("Total: 0"));
        assertFalse(agentPid.exists());
    }

    @Test
    void aPostgresqlAppRunsWithItsDevDatabaseShownByInfoAndOpenedInPsql() throws Exception {
        run("djpg", "-db.type=postgresql");
        String info = ok("info", "djpg").out;
        Matcher url = Pattern.compile("DB URL +: (jdbc:postgresql://localhost:(\\d+)/" + DB + ")").matcher(info);
        assertTrue(url.find() && info.contains("DB User     : " + DB) && info.contains("DB Password : " + DB)
                && info.contains("App URL     : http://127.0.0.1"), info);
        String jdbc = url.group(1) + "?ssl=true&sslfactory=org.postgresql.ssl.NonValidatingFactory";
        DriverManager.getConnection(jdbc, DB, DB).close();
        assertEquals("postgresql://" + DB + ":" + DB + "@localhost:" + url.group(2) + "/" + DB, openDb("djpg", "psql"));
        assertTrue(ok("kill", "djpg").out.contains("Shutting down Fentatra Dev VM for demo/djpg"));
        // Killing the last instance shuts down the database VM, so a new connection must fail.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(jdbc, DB, DB));
    }

    @Test
    void aMysqlAppRunsWithItsDevDatabaseAndRmOfItsImageKillsItFirst() throws Exception {
        run("djmy", "-db.type=mysql");
        Matcher url = Pattern.compile("DB URL +: (jdbc:mysql://localhost:(\\d+)/" + DB + ")").matcher(ok("info", "djmy").out);
        assertTrue(url.find());
        DriverManager.getConnection(url.group(1), DB, DB).close();
        assertEquals("--host=localhost --port=" + url.group(2) + " --user=" + DB + " --password=" + DB + " " + DB,
                openDb("djmy", "mysql"));
        // Removing the image by name:version kills its instances and destroys the database VM
        // before the image goes.
        String removed = ok("rm", "djmy:1.0").out;
        assertTrue(removed.contains("Killing all Instances of demo/djmy:1.0") && removed.contains("Destroying Fentatra Dev VM"), removed);
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url.group(1), DB, DB));
    }

    @Test
    void runChecksTheHealthOnTheImagesHealthcheckPortRatherThanThePayloadPort() throws IOException {
        // Registered by hand, since this test fuses and runs without the run helper.
        apps.add("djhc");
        // The Dropwizard service entry, together with adminContextPath /admin/ in fentatra.yml,
        // puts the health check at /admin/healthcheck on the admin-http port chosen by
        // -healthcheck.port.
        ok("fuse", zip(new File(basedir, "djhc-1.0.jar").toPath(), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: app.Main\n",
                "META-INF/services/io.dropwizard.server.ServerFactory", "", "fentatra.yml", "server: {adminContextPath: /admin/}").toString(),
                "-healthcheck.port=admin-http");
        // A one-second timeout makes the health check fail quickly. The error must name the
        // forwarded admin port, not the payload's port.
        Result result = fentatra("run", "djhc:1.0", "-env=dev", "-healthcheck.timeout=1");
        Matcher admin = Pattern.compile("Forwarding admin-http port localhost:(\\d+)").matcher(result.out);
        assertTrue(admin.find() && result.err.contains("within 1 seconds at http://127.0.0.1:" + admin.group(1) + "/admin/healthcheck"),
                result.toString());
    }

    @Test
    void openInTheBrowserNeedsADesktop() {
        // Without -db, open targets the browser, and this run must refuse it because there is no
        // desktop.
        Result result = fentatra("open", "djplain");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.err.contains("open is not supported on your system as you do not have a desktop"), result.toString());
    }

    @Test
    void logsAndOpenDbOfAnAppWithoutInstancesOrDatabaseAreRefused() throws IOException {
        // The app is only fused and never run, so it has no instances and no database.
        ok("fuse", jar("djplain").getPath());
        Result logs = fentatra("logs", "djplain");
        assertTrue(logs.err.contains("No running Instances found for demo/djplain"), logs.toString());
        Result open = fentatra("open", "djplain", "-db=true");
        assertTrue(open.err.contains("Unable to open database connection for demo/djplain in the dev environment as it has no database"),
                open.toString());
    }

    /**
     * Runs app:1.0 in dev (fused from a jar the first time) and answers the id of the new instance.
     */
    private String run(String app, String... settings) throws IOException {
        // The same app may be run more than once in one test, and it is listed only once so rm
        // runs once.
        if (!apps.contains(app)) {
            apps.add(app);
        }
        // The jar holds no class, so the health check is turned off. Extra settings such as a
        // database type follow the fixed arguments.
        List<String> args = new ArrayList<String>(Arrays.asList("run", jar(app).getPath(), "-env=dev", "-healthcheck=false"));
        args.addAll(Arrays.asList(settings));
        Matcher launched = LAUNCHED.matcher(ok(args.toArray(new String[0])).out);
        assertTrue(launched.find());
        return launched.group(1);
    }

    private File jar(String app) throws IOException {
        File file = new File(basedir, app + "-1.0.jar");
        // The jar is written only once per app, so later runs of the same app pass the same file.
        if (!file.exists()) {
            // The entry named after the app makes each app's jar content different.
            zip(file.toPath(), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: app.Main\n", app + ".txt", "");
        }
        return file;
    }

    /**
     * Posts one log event to this test's dev agent as an instance does.
     */
    private void post(String stream, String message) throws IOException {
        // The dev agent writes its port to this file under work/DevAgent.
        String port = Files.readString(new File(basedir, "work/DevAgent/fentatra-dev-agent.port").toPath());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/cloudwatchlogs").openConnection();
        connection.setDoOutput(true);
        // The body follows the CloudWatch Logs PutLogEvents shape, with the log group fixed to
        // demo/djlogs. The message is pasted in unescaped, so it must not contain quotes or
        // backslashes.
        connection.getOutputStream().write(("{\"logGroupName\": \"demo/djlogs\", \"logStreamName\": \"" + stream
                + "\", \"logEvents\": [{\"timestamp\": 1, \"message\": \"" + message + "\"}]}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Runs {@code open <app> -db=true} in a new JVM whose PATH starts with a database client that only records its
     * arguments (an interactive client would read this JVM's input), and answers them.
     */
    private String openDb(String app, String client) throws Exception {
        File bin = new File(basedir, "bin");
        File recorded = new File(basedir, client + ".args");
        bin.mkdirs();
        // The script overwrites the args file with its arguments on each call, so only the latest
        // call is read back.
        Files.writeString(new File(bin, client).toPath(), "#!/bin/sh\necho \"$@\" > " + recorded + "\n");
        new File(bin, client).setExecutable(true);
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), FentatraCommandLine.class.getName(), "open", app, "-db=true",
                "-user=" + USER, "-secret=" + SECRET, "-basedir=" + basedir, "-proxy=http://127.0.0.1:" + consolePort,
                "-insecure=true").redirectErrorStream(true).redirectOutput(new File(basedir, "open.out"));
        // bin goes first on PATH so the fake client is found before any real one.
        builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        // The child's combined output goes to open.out and is shown as the failure message if its
        // exit code is not 0.
        assertEquals(0, builder.start().waitFor(), Files.readString(new File(basedir, "open.out").toPath()));
        // trim drops the newline that echo adds.
        return Files.readString(recorded.toPath()).trim();
    }
}
