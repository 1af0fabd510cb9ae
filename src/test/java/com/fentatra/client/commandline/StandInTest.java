package com.fentatra.client.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the job tests: runs the command line in this JVM, as a user would, against the console stand-in
 * (stubs/console/console.py), which is started once for all tests. Each test gets its own Fentatra home.
 */
abstract class StandInTest {
    static final String USER = "0123456789abcdef0123456789abcdef";
    static final String SECRET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz01";

    private static Process console;
    static int consolePort;

    @TempDir
    File basedir;

    @BeforeAll
    static synchronized void startConsole() throws IOException {
        if (console == null) {
            console = new ProcessBuilder("python3", "stubs/console/console.py", "--port", "0")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            consolePort = Integer.parseInt(new BufferedReader(new InputStreamReader(console.getInputStream())).readLine().trim());
            Runtime.getRuntime().addShutdownHook(new Thread(console::destroy));
        }
    }

    /**
     * What one command printed and its exit code.
     */
    static final class Result {
        final int exitCode;
        final String out;
        final String err;

        Result(int exitCode, String out, String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exit code " + exitCode + "\n" + out + err;
        }
    }

    /**
     * Runs {@code fentatra <args>} with the credentials, this test's home and the stand-in's proxy settings added.
     */
    Result fentatra(String... args) {
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("-user=" + USER, "-secret=" + SECRET, "-basedir=" + basedir.getAbsolutePath(),
                "-proxy=http://127.0.0.1:" + consolePort, "-insecure=true"));
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
            int exitCode = FentatraCommandLine.run(all.toArray(new String[0]));
            return new Result(exitCode, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
    }

    /**
     * Runs {@code fentatra <args>} as {@link #fentatra} does and asserts that it succeeds.
     */
    Result ok(String... args) {
        Result result = fentatra(args);
        assertEquals(0, result.exitCode, result.toString());
        return result;
    }
}
