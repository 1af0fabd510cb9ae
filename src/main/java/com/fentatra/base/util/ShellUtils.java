package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellUtils {
    private static final Logger log = LoggerFactory.getLogger(ShellUtils.class);

    private ShellUtils() {
    }

    public static boolean runningOnWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * True when the current user has uid 0 ("id -u"); always false on Windows.
     */
    public static boolean isRoot() {
        return !runningOnWindows() && "0".equals(execCommand("id", "-u").trim());
    }

    /**
     * Creates the directory and any missing parents; an existing directory is fine.
     */
    public static void mkdir(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new FentatraException("Unable to create directory " + dir.getAbsolutePath() + " => check the permissions of its parent directory");
        }
    }

    public static void mkdir(String dir) {
        mkdir(new File(dir));
    }

    /**
     * Deletes the file if it exists; null is ignored.
     */
    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            throw new FentatraException("Unable to delete " + file.getAbsolutePath() + " => ensure no other program is using it");
        }
    }

    /**
     * Deletes the directory with everything in it, if it exists. Links inside are removed, not
     * followed.
     */
    public static void deleteDir(File dir) {
        if (!dir.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to delete directory " + dir.getAbsolutePath() + ": " + e.getMessage() + " => ensure no other program is using it", e);
        }
    }

    /**
     * Moves the file to the target name, replacing an existing target.
     */
    public static void renameFile(File source, File target) {
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FentatraException("Unable to rename " + source.getAbsolutePath() + " to " + target.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Makes linkDir a Windows directory junction pointing to targetDir ("mklink /J").
     */
    public static void createDirHardLink(File linkDir, File targetDir) {
        execCommand("cmd", "/c", "mklink", "/J", linkDir.getAbsolutePath(), targetDir.getAbsolutePath());
    }

    /**
     * The absolute path of the first dirs[i]/command that is an executable file, or null. Null
     * entries in dirs are skipped.
     */
    public static String findCommandInDirs(String command, String[] dirs) {
        for (String dir : dirs) {
            if (dir != null) {
                File file = new File(dir, command);
                if (file.isFile() && file.canExecute()) {
                    return file.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * True when the command (with ".exe" on Windows) is an executable file in a directory of the
     * PATH.
     */
    public static boolean executableExists(String command) {
        String path = System.getenv("PATH");
        String name = runningOnWindows() ? command + ".exe" : command;
        return path != null && findCommandInDirs(name, path.split(File.pathSeparator)) != null;
    }

    /**
     * Runs the command and returns its standard output. A command that cannot be started or exits
     * with a code other than 0 throws FentatraException with its error output.
     */
    public static String execCommand(String... command) {
        return execCommandWithRetries(1, Collections.emptyList(), Collections.emptyMap(), command[0], Arrays.copyOfRange(command, 1, command.length));
    }

    /**
     * Runs the command and returns its standard output. When it exits with a code other than 0:
     * <ul>
     * <li>if its standard or error output contains a key of toleratedErrors whose value equals the
     * exit code, it counts as success and its standard output is returned;</li>
     * <li>else if that output contains one of knownBugs (transient errors of the called program), it
     * is run again after a second, at most retries times in all;</li>
     * <li>otherwise, or when the last try fails too, FentatraException is thrown with the exit code
     * and error output.</li>
     * </ul>
     */
    public static String execCommandWithRetries(int retries, List<String> knownBugs, Map<String, ?> toleratedErrors, String executable, String... args) {
        String[] command = new String[args.length + 1];
        command[0] = executable;
        System.arraycopy(args, 0, command, 1, args.length);
        String commandLine = String.join(" ", command);
        for (int attempt = 1; ; attempt++) {
            Result result = run(command);
            if (result.exitCode == 0) {
                return result.stdout;
            }
            String output = result.stdout + result.stderr;
            for (Map.Entry<String, ?> tolerated : toleratedErrors.entrySet()) {
                if (output.contains(tolerated.getKey()) && Integer.valueOf(result.exitCode).equals(tolerated.getValue())) {
                    return result.stdout;
                }
            }
            if (attempt >= retries || knownBugs.stream().noneMatch(output::contains)) {
                throw new FentatraException("Command failed with exit code " + result.exitCode + ": " + commandLine + "\n" + output.trim());
            }
            log.debug("Retrying after known error (" + attempt + "/" + retries + "): " + commandLine + "\n" + output.trim());
            ThreadUtils.sleep(1000);
        }
    }

    private record Result(int exitCode, String stdout, String stderr) {
    }

    private static Result run(String[] command) {
        try {
            Process process = new ProcessBuilder(command).start();
            process.getOutputStream().close();
            // The error output is read on its own thread so neither pipe can fill up and block.
            String[] stderr = new String[1];
            Thread stderrReader = new Thread(() -> stderr[0] = readQuietly(process.getErrorStream()));
            stderrReader.start();
            String stdout = readQuietly(process.getInputStream());
            int exitCode = process.waitFor();
            stderrReader.join();
            return new Result(exitCode, stdout, stderr[0]);
        } catch (IOException e) {
            throw new FentatraException("Unable to run " + String.join(" ", command) + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FentatraException("Interrupted while running " + String.join(" ", command), e);
        }
    }

    private static String readQuietly(InputStream in) {
        try {
            return new String(IOUtils.copyToByteArray(in), Charset.defaultCharset());
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Starts the command in the background with its output discarded, and returns at once.
     */
    public static void execCommandAsync(String... command) {
        try {
            new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new FentatraException("Unable to start " + String.join(" ", command) + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs the command on this console (input, output and errors are the user's) and waits until it
     * ends. Its exit code is only logged.
     */
    public static void execInteractiveCommand(String... command) {
        execInteractiveCommand(Collections.emptyMap(), command);
    }

    /**
     * Like {@link #execInteractiveCommand(String...)}, with these variables added to the
     * environment.
     */
    public static void execInteractiveCommand(Map<String, String> env, String... command) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
            builder.environment().putAll(env);
            int exitCode = builder.start().waitFor();
            log.debug(command[0] + " exited with code " + exitCode);
        } catch (IOException e) {
            throw new FentatraException("Unable to run " + command[0] + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FentatraException("Interrupted while running " + command[0], e);
        }
    }

    public static boolean isRunning(Integer pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Asks the process to terminate and waits up to 10 seconds for it to end; a process that is
     * gone already is fine. Throws FentatraException if it is still alive then.
     */
    public static void kill(Integer pid) {
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        if (process.isEmpty()) {
            return;
        }
        process.get().destroy();
        try {
            process.get().onExit().get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            if (process.get().isAlive()) {
                throw new FentatraException("Unable to kill process " + pid + ": " + e.getMessage());
            }
        }
    }
}
