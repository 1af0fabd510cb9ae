package com.fentatra.generator.payload;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.util.ChecksumUtils;

import java.io.File;
import java.util.Map;

/**
 * A payload read whole into memory from a single file (jar, war, zip, tarball or binary).
 */
public abstract class ByteArrayPayload implements Payload, com.fentatra.generator.image.archive.Payload {
    protected final File file;
    /** The name of the source file, e.g. "shop-1.2.3.jar". */
    protected final String fileName;
    /** The whole content of the source file. */
    protected final byte[] content;
    protected final Map<String, PayloadEntry> entries;

    protected ByteArrayPayload(File file, byte[] content, Map<String, PayloadEntry> entries) {
        this.file = file;
        this.fileName = file.getName();
        this.content = content;
        this.entries = entries;
    }

    @Override
    public final Map<String, PayloadEntry> entries() {
        return entries;
    }

    @Override
    public final String getName() {
        return fileName;
    }

    @Override
    public final File getFile() {
        return file;
    }

    @Override
    public final long getSize() {
        return content.length;
    }

    /**
     * CRC32 of the content.
     */
    @Override
    public final int getChecksum() {
        return (int) ChecksumUtils.crc32(content);
    }

    @Override
    public String toString() {
        return file.getPath() + " (" + getType() + ")";
    }
}
