package com.fentatra.generator.payload;

import com.fentatra.base.payload.PayloadEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * A payload that is a directory on disk. Its files are read when the image is written.
 */
public abstract class DirectoryPayload implements Payload, com.fentatra.generator.image.archive.Payload {
    protected final File file;
    /** The total size of the files in the directory, in bytes. */
    protected final long size;
    /** The files, keyed by their '/'-separated path relative to the directory. */
    protected final Map<String, PayloadEntry> entries;
    /**
     * True for a live payload: its content is not copied into the image, the payload directory is
     * linked to /live, where the directory is shared at run time.
     */
    protected final boolean dummyPayload;

    protected DirectoryPayload(File file, long size, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        this.file = file;
        this.size = size;
        this.entries = entries;
        this.dummyPayload = dummyPayload;
    }

    @Override
    public final Map<String, PayloadEntry> entries() {
        return entries;
    }

    @Override
    public final String getName() {
        return file.getName();
    }

    @Override
    public final File getFile() {
        return file;
    }

    @Override
    public final long getSize() {
        return size;
    }

    /**
     * CRC32 over each file's path, length and modification time, so it changes whenever a file
     * is added, removed or rewritten.
     */
    @Override
    public final int getChecksum() {
        CRC32 crc = new CRC32();
        for (String name : entries.keySet()) {
            File entry = new File(file, name);
            crc.update((name + ":" + entry.length() + ":" + entry.lastModified() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return (int) crc.getValue();
    }

    @Override
    public String toString() {
        return file.getPath() + " (" + getType() + ")";
    }
}
