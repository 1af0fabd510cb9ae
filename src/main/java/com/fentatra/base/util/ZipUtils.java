/*
 * Packs and unpacks zip, tar, gzip and xz data held in byte arrays, files or streams, and wraps
 * any IOException from the underlying java.util.zip or Commons Compress streams in an unchecked
 * FentatraException or FentatraBugException. The zip readers either scan sequentially with
 * ZipInputStream, for byte arrays and streams, or look an entry up directly through ZipFile, for
 * files. Tar readers always go through a gzip layer first. Each method opens and closes its own
 * streams, except unzipSingleEntryToStream, which hands an open stream to the caller. No state is
 * shared between calls.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {
    private static final Logger log = LoggerFactory.getLogger(ZipUtils.class);

    private ZipUtils() {
    }

    /**
     * Entry names are relative to the given directory, and the directory itself is not an entry; a
     * file at dir/a/b.txt is stored as "a/b.txt". If the argument is not a readable directory,
     * listFiles returns null and the result is a zip with no entries.
     */
    public static byte[] zipDirContents(File file) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);
        try {
            File[] filesToAdd = file.listFiles();
            if (filesToAdd != null) {
                for (File fileToAdd : filesToAdd) {
                    addToZip(zos, fileToAdd, null);
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to zip directory: " + file.getAbsolutePath(), e);
        } finally {
            IOUtils.close(zos);
        }

        // The bytes are taken only after zos has gone through IOUtils.close in the finally block,
        // which is where a ZipOutputStream writes its closing directory.
        return baos.toByteArray();
    }

    /**
     * Recurses depth-first, extending path by one name per directory level. Only files become
     * entries, so an empty subdirectory leaves nothing in the zip. Missing or null files are
     * skipped rather than failing.
     */
    private static void addToZip(ZipOutputStream zos, File file, String path) throws IOException {
        if ((file == null) || !file.exists()) {
            return;
        }

        String entry = file.getName();
        if ((path != null) && !path.isEmpty()) {
            entry = path + "/" + file.getName();
        }

        if (file.isDirectory()) {
            File[] filesToAdd = file.listFiles();
            if (filesToAdd != null) {
                for (File fileToAdd : filesToAdd) {
                    addToZip(zos, fileToAdd, entry);
                }
            }
        } else {
            try (FileInputStream fis = new FileInputStream(file)) {
                ZipEntry zipEntry = new ZipEntry(entry);
                zos.putNextEntry(zipEntry);
                IOUtils.copyNoClose(fis, zos);
                zos.closeEntry();
            }
        }
    }

    /**
     * An empty or random array yields no first entry and gives false, and so does a read error.
     * Only the first header is checked, not the whole archive.
     */
    public static boolean isZipFile(byte[] data) {

        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {

            // Data that does not start with a zip entry header yields no entry.
            return zis.getNextEntry() != null;

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opening a ZipFile reads the archive's central directory. Any IOException, including a
     * missing file or a ZipException from bad content, is reported as false.
     */
    public static boolean isZipFile(File file) {
        try {
            ZipFile zipFile = new ZipFile(file);
            zipFile.close();
            return true;

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a TreeMap, so iteration is sorted by entry name. Directory entries are left out, and
     * every entry is marked non-executable because zip modes are not read. A name that appears
     * twice keeps only one map slot.
     */
    public static Map<String, PayloadEntry> listEntries(byte[] data) {
        Map<String, PayloadEntry> result = new TreeMap<>();
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    result.put(entry.getName(), new PayloadEntry(entry.getName(), false));
                }
            }

        } catch (IOException e) {
            throw new FentatraException("Unable to read zip file (" + e.getMessage() + ") => ensure it isn't corrupt and try again", e);

        } finally {
            IOUtils.close(zis);
        }

        return result;
    }

    public static Map<String, PayloadEntry> listTarGzEntries(byte[] data) {
        Map<String, PayloadEntry> result = new TreeMap<>();
        TarArchiveInputStream tais = null;

        try {
            tais = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
            TarArchiveEntry tarEntry;

            while ((tarEntry = tais.getNextEntry()) != null) {
                if (!tarEntry.isDirectory()) {
                    // executable if any of the user, group or other execute bits is set
                    result.put(tarEntry.getName(), new PayloadEntry(tarEntry.getName(), (tarEntry.getMode() & 0111) != 0));
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to read tar.gz file (" + e.getMessage() + ")", e);
        } finally {
            IOUtils.close(tais);
        }

        return result;
    }

    /**
     * Uses String.matches, so the regex must match the whole entry name. For example,
     * "lib/.*\\.jar" matches "lib/a.jar" but not "x/lib/a.jar". Directory entries are never
     * tested, because listEntries drops them.
     */
    public static boolean containsEntryMatching(byte[] data, String regex) {
        for (String entry : listEntries(data).keySet()) {
            if (entry.matches(regex)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts null and swallows the IOException from close, so it can run in finally blocks
     * without hiding the original exception.
     */
    public static void close(ZipFile fd) {
        try {
            if (fd != null) {
                fd.close();
            }
        } catch (IOException ignore) {
            // ignore
        }
    }

    /**
     * Looks the entry up directly instead of scanning. The "not found" FentatraException is not an
     * IOException, so it passes through the catch unwrapped.
     */
    public static byte[] unzipSingleEntryToByteArray(File file, String entryName) {
        ZipFile zipFile = null;
        InputStream fis = null;

        try {
            zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                throw new FentatraException("Unable to find " + entryName + " in " + file.getAbsolutePath());
            }
            // fis is assigned inline so that the finally block can close the entry stream before
            // the ZipFile that owns it.
            return IOUtils.copyToByteArray(fis = zipFile.getInputStream(entry));

        } catch (IOException e) {
            throw new FentatraException("Unable to extract " + entryName + " from " + file.getAbsolutePath(), e);

        } finally {
            IOUtils.close(fis);
            ZipUtils.close(zipFile);
        }
    }


    /**
     * Scans entries in order and returns the first one whose name is equal to entryName. It
     * returns null when none matches, rather than throwing as the File overload does.
     */
    public static byte[] unzipSingleEntryToByteArray(byte[] data, String entryName) {
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new ByteArrayInputStream(data));

            for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null; ) {
                if (entryName.equals(zipEntry.getName())) {
                    // Reads to the end of the current entry only, because a ZipInputStream reports
                    // end of data at each entry boundary.
                    return IOUtils.copyToByteArrayNoClose(zis);
                }
            }

            return null;
        } catch (IOException e) {
            throw new FentatraException("Unable to extract zip file entry: " + entryName, e);
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Works like the byte-array-returning File overload, but passes the entry's declared
     * uncompressed size, cast to int, to copyToString along with the stream.
     */
    public static String unzipSingleEntry(File file, String entryName) {
        ZipFile zipFile = null;
        InputStream fis = null;

        try {
            zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                throw new FentatraException("Unable to find " + entryName + " in " + file.getAbsolutePath());

            }
            return IOUtils.copyToString(fis = zipFile.getInputStream(entry), (int) entry.getSize());

        } catch (IOException e) {
            throw new FentatraException("Unable to extract " + entryName + " from " + file.getAbsolutePath(), e);

        } finally {
            IOUtils.close(fis);
            ZipUtils.close(zipFile);
        }
    }

    /**
     * Delegates to the byte-array scan, so a missing entry yields whatever toUtf8String makes of
     * null.
     */
    public static String unzipSingleEntry(byte[] data, String entryName) {
        return StringUtils.toUtf8String(unzipSingleEntryToByteArray(data, entryName));
    }

    /**
     * Matches by exact, case-sensitive name equality through a one-off filter.
     */
    public static InputStream unzipSingleEntryToStream(InputStream zip, final String entryName) {
        return unzipSingleEntryToStream(zip, new EntryFilter() {
            @Override
            public boolean matches(String name) {
                return name.equals(entryName);
            }
        });
    }

    /**
     * Returns the ZipInputStream itself, positioned at the start of the first entry the filter
     * accepts, so reads yield only that entry's bytes. The caller owns the returned stream and
     * must close it. The result is null when no entry matches.
     */
    public static InputStream unzipSingleEntryToStream(InputStream zip, EntryFilter filter) {
        try {
            ZipInputStream zis = new ZipInputStream(zip) {
                @Override
                public void close() throws IOException {
                    // consume the remaining zip entries, the rest of the current entry
                    // and the rest of the underlying input stream before closing it
                    while (getNextEntry() != null) {
                    }
                    while (read() >= 0) {
                    }
                    // After the zip structure ends, the caller's stream may still hold trailing
                    // bytes, and these are read to its end before super.close closes it.
                    while (zip.read() >= 0) {
                    }
                    super.close();
                }
            };
            for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null; ) {
                if (filter.matches(zipEntry.getName())) {
                    return zis;
                }
            }

        } catch (IOException e) {
            throw new FentatraException("Unable to stream zip file entry", e);
        }

        return null;
    }

    /**
     * Each entry's target path is checked against the canonical target directory before anything
     * is created or written. An escaping entry therefore aborts the extraction as a
     * FentatraException, leaving any earlier entries already written.
     */
    public static void unzip(byte[] data, File dir) {
        try {
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
            ZipEntry zipEntry;
            File baseDir = new File(dir + "/").getCanonicalFile();

            while ((zipEntry = zis.getNextEntry()) != null) {
                File zipEntryFile = new File(dir + "/" + zipEntry.getName());
                ensureInsideDir(baseDir, zipEntryFile, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    ShellUtils.mkdir(zipEntryFile.getPath());
                    // Directory entries only create the directory and skip the copy and
                    // closeEntry; the next getNextEntry call moves past them.
                    continue;
                }
                // Parent directories are created for each file, because zips often list files
                // without separate directory entries.
                ShellUtils.mkdir(zipEntryFile.getParent());
                try (FileOutputStream fos = new FileOutputStream(zipEntryFile)) {
                    IOUtils.copyNoClose(zis, fos);
                }
                log.debug("Unzipped " + zipEntry.getName());
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            throw new FentatraException("Unable to extract zip file data into " + dir.getAbsolutePath(), e);
        }

    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. With base
     * /tmp/out, entry "../etc/x" resolves to /tmp/etc/x and is rejected. Adding the separator to
     * the prefix stops /tmp/outside from passing as inside /tmp/out.
     */
    private static void ensureInsideDir(File baseDir, File file, String entryName) throws IOException {
        String basePath = baseDir.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
    }

    public static String untarGzSingleEntryToString(byte[] data, String entryName) {
        return StringUtils.toUtf8String(untarGzSingleEntryToByteArray(data, entryName));
    }

    /**
     * Returns null when the name is absent, because the map is pre-filled with null for each
     * requested name.
     */
    public static byte[] untarGzSingleEntryToByteArray(byte[] data, String entryName) {
        return untarGzEntriesToByteArrays(data, entryName).get(entryName);
    }

    public static Map<String, byte[]> untarGzEntriesToByteArrays(byte[] data, String... entryNames) {
        return untarGzEntriesToByteArrays(data, Arrays.asList(entryNames));
    }

    /**
     * Every requested name is a key in the result, with null meaning not found. The scan stops
     * once found reaches the list size. If the list repeats a name, that many matching archive
     * entries are needed before it stops early.
     */
    public static Map<String, byte[]> untarGzEntriesToByteArrays(byte[] data, List<String> entryNames) {
        Map<String, byte[]> entries = new HashMap<>();

        for (String entryName : entryNames) {
            entries.put(entryName, null);
        }

        TarArchiveInputStream tais = null;

        try {
            tais = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
            int found = 0;
            for (TarArchiveEntry tarEntry = null;
                 ((found < entryNames.size()) && (tarEntry = tais.getNextEntry()) != null);
                 ) {
                if (entryNames.contains(tarEntry.getName())) {
                    // Only regular files are returned, not directories etc...
                    if (tarEntry.getLinkFlag() == TarConstants.LF_OLDNORM || tarEntry.getLinkFlag() == TarConstants.LF_NORMAL || !tarEntry.getName().endsWith("/")) {
                        // The declared size is cast to int and read from the current tar entry
                        // without closing tais, which later entries still need.
                        entries.put(tarEntry.getName(), IOUtils.copyToByteArrayNoClose(tais, (int) tarEntry.getSize()));
                        found++;
                    } else {
                        throw new FentatraException("Unable to extract tar.gz entry (not a file): " + tarEntry.getName());
                    }
                }
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to extract tar.gz entries", e);
        } finally {
            IOUtils.close(tais);
        }

        return entries;
    }

    /**
     * The output buffer starts at the input length and grows as needed. Any failure is reported as
     * a FentatraBugException, not a FentatraException.
     */
    public static byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            IOUtils.copy(data, new GZIPOutputStream(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new FentatraBugException("Unable to Gzip " + data.length + " bytes", e);
        }
    }

    public static byte[] gzipUtf8(String data) {
        return gzip(data.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] gunzip(byte[] data) {
        try {
            // The initial capacity is only a starting size; decompressed data is usually larger,
            // and the buffer grows.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
            IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(data)), out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new FentatraBugException("Unable to Gzip " + data.length + " bytes", e);
        }
    }

    public static String gunzipUtf8(byte[] data) {
        return new String(gunzip(data), StandardCharsets.UTF_8);
    }

    /**
     * Builds an uncompressed tar with one entry owned by uid and gid 0, named root, with mode
     * 0777. The extra 1024 bytes of initial capacity leave room for the tar header and end blocks.
     */
    public static byte[] tar(String entryName, byte[] entryData) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(entryData.length + 1024);
            ArchiveStreamFactory factory = new ArchiveStreamFactory();
            ArchiveOutputStream tar = factory.createArchiveOutputStream("tar", out);
            TarArchiveEntry entry = new TarArchiveEntry(entryName);
            entry.setSize(entryData.length);
            entry.setUserId(0);
            entry.setGroupId(0);
            entry.setUserName("root");
            entry.setGroupName("root");
            entry.setMode(0777);
            tar.putArchiveEntry(entry);
            IOUtils.copyNoClose(entryData, tar);
            tar.closeArchiveEntry();
            // The tar stream is closed before out is read, so the archive's end-of-archive blocks
            // are in the returned bytes.
            tar.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new FentatraBugException("Unable to Tar " + entryName + " (" + entryData.length +" bytes)", e);
        }
    }

    /**
     * The second XZCompressorInputStream argument, true, makes it read concatenated xz streams one
     * after another. Data is copied in 1 MiB chunks. A failure is reported with the input path and
     * the original message only.
     */
    public static void unxz(File input, File output) {
        org.apache.commons.compress.compressors.xz.XZCompressorInputStream decompressed = null;
        FileOutputStream out = null;

        try {
            decompressed = new org.apache.commons.compress.compressors.xz.XZCompressorInputStream(new BufferedInputStream(new FileInputStream(input)), true);
            out = new FileOutputStream(output);

            final int bufferSize = 1024 * 1024;
            final byte[] buffer = new byte[bufferSize];
            int n;

            while (-1 != (n = decompressed.read(buffer))) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            throw new FentatraBugException("Unable to decompress " + input.getAbsolutePath() + " : " + e.getMessage());
        } finally {
            IOUtils.close(out);
            IOUtils.close(decompressed);
        }
    }

    /**
     * Called once per entry name, in archive order, by unzipSingleEntryToStream; the first name
     * for which it returns true is the one streamed.
     */
    public interface EntryFilter {
        boolean matches(String entryName);
    }
}
