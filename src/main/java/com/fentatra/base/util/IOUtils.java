package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Methods that are handed a stream pass its IOException on; methods working on files, classpath
 * resources or in-memory data throw FentatraException instead. copy* methods close the streams
 * they are given, copy*NoClose methods leave them open. Text is always UTF-8.
 */
public class IOUtils {
    private static final int BUFFER_SIZE = 64 * 1024;

    private IOUtils() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
                // nothing left to do with it
            }
        }
    }

    public static void copyNoClose(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    public static void copyNoClose(InputStream in, OutputStream out) throws IOException {
        copyNoClose(in, out, BUFFER_SIZE);
    }

    public static void copyNoClose(byte[] data, OutputStream out) throws IOException {
        out.write(data);
        out.flush();
    }

    /**
     * Closes both streams, so a compressing output stream is finished afterwards.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try (in; out) {
            copyNoClose(in, out);
        }
    }

    /**
     * Closes the output stream, so a compressing output stream is finished afterwards.
     */
    public static void copy(byte[] data, OutputStream out) throws IOException {
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public static void copy(File file, OutputStream out) throws IOException {
        copy(Files.newInputStream(file.toPath()), out);
    }

    /**
     * Writes the stream to the file, replacing it, and closes the stream.
     */
    public static void copy(InputStream in, File file) throws IOException {
        try {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            close(in);
        }
    }

    public static void copy(byte[] data, File file) {
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new FentatraException("Unable to write " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public static void copy(String text, File file) {
        copy(text.getBytes(StandardCharsets.UTF_8), file);
    }

    public static void copy(File source, File target) {
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FentatraException("Unable to copy " + source.getAbsolutePath() + " to " + target.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads the stream to its end; the expected size only sizes the buffer.
     */
    public static byte[] copyToByteArrayNoClose(InputStream in, int expectedSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(expectedSize, 0));
        copyNoClose(in, out);
        return out.toByteArray();
    }

    public static byte[] copyToByteArrayNoClose(InputStream in) throws IOException {
        return copyToByteArrayNoClose(in, BUFFER_SIZE);
    }

    public static byte[] copyToByteArray(InputStream in) throws IOException {
        try {
            return copyToByteArrayNoClose(in);
        } finally {
            close(in);
        }
    }

    /**
     * The file's bytes, or null when it is not an existing file.
     */
    public static byte[] copyToByteArray(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new FentatraException("Unable to read " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The bytes of a classpath resource, e.g. "generator/init.template". A missing resource is a
     * bug of the build.
     */
    public static byte[] copyToByteArray(String classpathResource) {
        InputStream in = IOUtils.class.getClassLoader().getResourceAsStream(classpathResource);
        if (in == null) {
            throw new FentatraBugException("Missing classpath resource: " + classpathResource);
        }
        try {
            return copyToByteArray(in);
        } catch (IOException e) {
            throw new FentatraBugException("Unable to read classpath resource: " + classpathResource, e);
        }
    }

    /**
     * Reads the stream to its end and closes it; the expected size only sizes the buffer.
     */
    public static String copyToString(InputStream in, int expectedSize) throws IOException {
        try {
            return new String(copyToByteArrayNoClose(in, expectedSize), StandardCharsets.UTF_8);
        } finally {
            close(in);
        }
    }

    public static String copyToString(InputStream in) throws IOException {
        return copyToString(in, BUFFER_SIZE);
    }

    /**
     * The file's text, or null when it is not an existing file.
     */
    public static String copyToString(File file) {
        byte[] data = copyToByteArray(file);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
