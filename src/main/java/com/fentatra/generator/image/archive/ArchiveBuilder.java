/*
 * Writes a cpio archive in the new portable (newc) format to the given stream, stamping every
 * entry with the single timestamp passed to the constructor. Tar streams, zip bytes and filesystem
 * directories are walked, and each item is passed to addFile, addSymlink or addDirectoryEntry.
 * Those methods and the two device methods are the only ones that write entries. Each normalizes
 * the path and returns early if the entries map already holds it, so the first entry for a path
 * wins. It then creates missing parent directories, records the entry, and writes the cpio header
 * and data.
 */
package com.fentatra.generator.image.archive;

import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Builds an archive from files, directories, tar streams and zips
public class ArchiveBuilder {
    private static final Logger log = LoggerFactory.getLogger(ArchiveBuilder.class);

    private static final List<String> ignoredNames = Arrays.asList(".git", ".idea", ".gradle");

    private final CpioArchiveOutputStream archive;
    private final Date timestamp;

    // Normalized No leading or trailing slash(es)
    private Map<String, FileType> entries = new HashMap<>();

    public ArchiveBuilder(OutputStream out, Date timestamp) {
        archive = new CpioArchiveOutputStream(out, CpioConstants.FORMAT_NEW);
        this.timestamp = timestamp;
    }


    /**
     * Removes at most one slash from each end, so "/usr/lib/" becomes "usr/lib"; null passes
     * through.
     */
    private static String normalizePath(String path) {
        if (path == null)
            return null;
        // No leading slash(es)
        if (path.startsWith("/"))
            path = path.substring(1);

        // No trailing slash(es)
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        return path;
    }

    // For appending the containing tar.gz without path segment offset
    // Equivalent to addGzippedTarFrom("")
    public final void addGzippedTar(byte[] gzippedTar, String target) throws IOException {
        addGzippedTarFrom(gzippedTar, target, "", false);
    }


    public final void addGzippedTarFrom(byte[] gzippedTar, String target, String path, boolean forceExecutable) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzippedTar));
        addTarStream(target, path, null, forceExecutable, in);
    }

    public void addTarStream(String target, String path, String filter, boolean forceExecutable, InputStream in) throws IOException {
        // An empty target normalizes to "", so target + "/" + name becomes "/name", which the add
        // methods normalize again to "name".
        target = normalizePath(target);

        String prefix;
        path = normalizePath(path);
        if (!StringUtils.hasLength(path))
            prefix = "";
        else
            prefix = path + "/";

        TarArchiveInputStream tarInput = new TarArchiveInputStream(in);
        TarArchiveEntry tarEntry;
        while ((tarEntry = tarInput.getNextEntry()) != null) {

            String name = tarEntry.getName();
            // When a path is given, only entries under that directory are kept and the prefix is
            // cut off; for example, path "opt/app" keeps "opt/app/bin/run" as "bin/run".
            if (StringUtils.hasLength(prefix) && !name.startsWith(prefix))
                continue;

            name = name.replace("\\", "/");
            name = name.substring(prefix.length());
            // The filter is a regular expression that must match the whole remaining name, as
            // String.matches requires.
            if (filter != null && !name.matches(filter))
                continue;


            if (tarEntry.isDirectory())
                addDirectoryEntry(target + "/" + name);

            else if (tarEntry.getLinkFlag() == TarConstants.LF_SYMLINK)
                addSymlink(target + "/" + name, tarEntry.getLinkName());

            else { // Regular file
                // Bit 1 of the mode is execute-for-others, so mode 0755 counts as executable and
                // 0644 does not; forceExecutable overrides this.
                boolean executable = (tarEntry.getMode() & 1) != 0;
                if (forceExecutable)
                    executable = true;

                // The entry's bytes are read from tarInput itself, which at this point yields only
                // the current entry's data; the size is cast to int.
                addFile(target + "/" + name, executable, IOUtils.copyToByteArrayNoClose(tarInput, (int) tarEntry.getSize()));
            }
        }

        // Closing the tar stream also closes in.
        tarInput.close();
    }

    // Equivalent to addZipFiltered(zip, target, path, null, false, null)
    public final void addZip(byte[] zip, String target, String path, boolean forceExecutable) throws IOException {
        addZipFiltered(zip, target, path, null, forceExecutable, null);
    }

    public final void addZipFiltered(byte[] zip, String target, String path, String filter, boolean forceExecutable, String exceptReExecutable) throws IOException {
        target = normalizePath(target);

        String prefix;
        path = normalizePath(path);
        if (!StringUtils.hasLength(path))
            prefix = "";
        else
            prefix = path + "/";

        try (ZipArchiveInputStream zipInput = new ZipArchiveInputStream(new ByteArrayInputStream(zip))) {
            ZipArchiveEntry zipEntry;
            while ((zipEntry = zipInput.getNextEntry()) != null) {

                String name = zipEntry.getName();
                if (StringUtils.hasLength(prefix) && !name.startsWith(prefix))
                    continue;

                name = name.substring(prefix.length());
                // Zip directory entries are skipped, because addFile creates any parent
                // directories a file needs.
                if (zipEntry.isDirectory())
                    continue;

                if (filter != null && !name.matches(filter))
                    continue;

                boolean isExecutable = forceExecutable;
                // A name matching exceptReExecutable is never executable, even when
                // forceExecutable is set.
                if (exceptReExecutable != null && name.matches(exceptReExecutable))
                    isExecutable = false;


                byte[] bytes;
                int size = (int) zipEntry.getSize();
                // getSize returns -1 when the zip does not record the size ahead of the data, and
                // the entry is then read to its end instead.
                if (size < 0)
                    bytes = IOUtils.copyToByteArrayNoClose(zipInput);
                else
                    bytes = IOUtils.copyToByteArrayNoClose(zipInput, size);

                addFile(target + "/" + name, isExecutable, bytes);
            }
        }
    }

    // Equivalent to addDirectoryFiltered(dir, target, forceExecutable, null)
    public final void addDirectory(File dir, String target, boolean forceExecutable ) throws IOException {
        addDirectoryFiltered(dir, target, forceExecutable, null);
    }

    // Recursively adds a filesystem directory; files whose name matches filter are never marked executable
    public final void addDirectoryFiltered(File dir, String target, boolean forceExecutable, String filter) throws IOException {
        target = normalizePath(target);

        // listFiles returns null when dir is not a readable directory, and nothing is added in
        // that case.
        File[] files = dir.listFiles();

        if (files == null)
            return;

        for (File file : files) {

            String toFilename = target + "/" + file.getName();

            if (file.isDirectory()) {
                // The ignored names skip only directories; a plain file named .git is still added.
                if (!ignoredNames.contains(file.getName()))
                    addDirectory(file, toFilename, forceExecutable);

            } else if (file.canRead()) {
                // A file is executable if forced or if the current process may execute it; a
                // filter match then clears the flag.
                boolean isExecutable = forceExecutable || file.canExecute();
                if (filter != null && file.getName().matches(filter))
                    isExecutable = false;
                addFile(toFilename, isExecutable, IOUtils.copyToByteArray(new FileInputStream(file)));

            } else
                log.warn("Unable to read " + file.getAbsolutePath());
        }
    }

    public final void addDirectoryEntry(String dirName) throws IOException {
        dirName = normalizePath(dirName);
        // Returns when the path is already known, which also ends the recursion once an existing
        // ancestor is reached.
        if (entries.containsKey(dirName))
            return;

        // add parent directory
        if (dirName.contains("/")) {
            String parent = dirName.substring(0, dirName.lastIndexOf("/"));
            // Parents are added before the child, so "a/b/c" on an empty builder writes "a", "a/b"
            // and "a/b/c" in that order.
            addDirectoryEntry(parent);
        }

        recordEntry(FileType.DIRECTORY, dirName, false);

        CpioArchiveEntry dirEntry = new CpioArchiveEntry(CpioConstants.FORMAT_NEW, dirName);
        // Octal 040500 is the directory type with read and execute for the owner only.
        dirEntry.setMode(040500);
        dirEntry.setTime(timestamp.getTime());
        this.archive.putArchiveEntry(dirEntry);
        this.archive.closeArchiveEntry();
    }


    private void recordEntry(FileType type, String name, boolean isExecutable) {
        recordWithTarget(type, name, null, isExecutable);
    }

    private void recordWithTarget(FileType type, String name, String target, boolean isExecutable) {
        // The message is built only when trace logging is enabled.
        if (log.isTraceEnabled()) {
            String symlink = "";
            if (target != null)
                symlink = " -> " + target;
            String executable = "";
            if (isExecutable)
                executable = " +x";
            log.trace("Adding " + type.name() + ": " + name + symlink + executable);
        }

        // put would overwrite an existing type, but every caller checks containsKey first.
        this.entries.put(name, type);
    }

    public final void addTextFile(String fileName, boolean isExecutable, String contents) throws IOException {
        addFile(fileName, isExecutable, contents.getBytes(StandardCharsets.UTF_8));
    }

    public final void addFile(String fileName, boolean isExecutable, byte[] bytes) throws IOException {
        fileName = normalizePath(fileName);
        // A later entry whose path is already recorded, whether as a file, directory or symlink,
        // is dropped silently.
        if (this.entries.containsKey(fileName))
            return;

        // add parent directory
        if (fileName.contains("/")) {
            String parent = fileName.substring(0, fileName.lastIndexOf("/"));
            addDirectoryEntry(parent);
        }

        // A null payload becomes an empty file rather than an error.
        if (bytes == null)
            bytes = new byte[0];


        recordEntry(FileType.FILE, fileName, isExecutable);

        // Create a new archive entry with the file information
        CpioArchiveEntry entry = new CpioArchiveEntry(CpioConstants.FORMAT_NEW, fileName);
        // Octal 0100400 is a regular file readable by the owner; adding 0100 sets owner execute,
        // which gives 0100500.
        int mode = 0100400;
        if (isExecutable)
            mode += 0100;
        entry.setMode(mode);

        entry.setSize(bytes.length);
        entry.setTime(timestamp.getTime());
        this.archive.putArchiveEntry(entry);
        this.archive.write(bytes);
        this.archive.closeArchiveEntry();

    }

    /**
     * path is the link's own path. target is stored as the entry content, encoded as UTF-8.
     */
    public final void addSymlink(String path, String target) throws IOException {
        path = normalizePath(path);
        if (this.entries.containsKey(path))
            return;

        // add parent directory
        if (path.contains("/")) {
            String parent = path.substring(0, path.lastIndexOf("/"));
            addDirectoryEntry(parent);
        }

        recordWithTarget(FileType.SYMLINK, path, target, false);

        // The link target becomes the entry's data and its byte length becomes the entry size; a
        // null target throws here.
        byte[] dst = target.getBytes(StandardCharsets.UTF_8);

        CpioArchiveEntry entry = new CpioArchiveEntry(CpioConstants.FORMAT_NEW, path );
        // The mode holds only the symlink type bits, with no permission bits set.
        entry.setMode(CpioConstants.C_ISLNK);
        entry.setSize(dst.length);
        entry.setTime(timestamp.getTime());
        this.archive.putArchiveEntry(entry);
        this.archive.write(dst);
        this.archive.closeArchiveEntry();
    }

    /**
     * Package-private; writes a header with no data and carries the device numbers in the entry's
     * rdev fields.
     */
    final void addBlockDevice(String path, int major, int minor) throws IOException {
        path = normalizePath(path);
        if (this.entries.containsKey(path))
            return;

        // add parent directory
        if (path.contains("/")) {
            String parent = path.substring(0, path.lastIndexOf("/"));
            addDirectoryEntry(parent);
        }

        recordEntry(FileType.BLOCK_DEVICE, path, false);

        CpioArchiveEntry entry = new CpioArchiveEntry(CpioConstants.FORMAT_NEW, path);
        // Octal 060400 is a block device readable by the owner.
        entry.setMode(060400);
        entry.setRemoteDeviceMaj(major);
        entry.setRemoteDeviceMin(minor);
        entry.setTime(timestamp.getTime());
        this.archive.putArchiveEntry(entry);
        this.archive.closeArchiveEntry();
    }

    final void addCharDevice(String path, int major, int minor) throws IOException {
        path = normalizePath(path);
        if (this.entries.containsKey(path))
            return;

        // add parent directory
        if (path.contains("/")) {
            String parent = path.substring(0, path.lastIndexOf("/"));
            addDirectoryEntry(parent);
        }

        recordEntry(FileType.CHARACTER_DEVICE, path, false);

        CpioArchiveEntry entry = new CpioArchiveEntry(CpioConstants.FORMAT_NEW, path);
        // Octal 020400 is a character device readable by the owner.
        entry.setMode(020400);
        entry.setRemoteDeviceMaj(major);
        entry.setRemoteDeviceMin(minor);
        entry.setTime(timestamp.getTime());
        this.archive.putArchiveEntry(entry);
        this.archive.closeArchiveEntry();
    }
}
