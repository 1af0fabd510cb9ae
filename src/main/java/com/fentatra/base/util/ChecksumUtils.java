/*
 * Computes CRC-32 checksums of a byte array or of a whole stream, returning the unsigned 32-bit
 * value in the low bits of a long.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class ChecksumUtils {
    private ChecksumUtils() {
    }

    public static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static long crc32(InputStream in) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[64 * 1024];
        try {
            // Feeds only the n bytes actually read, so a short last read adds no stale bytes from
            // the 64 KiB buffer.
            for (int n; (n = in.read(buffer)) != -1; ) {
                crc.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new FentatraException("Unable to compute checksum: " + e.getMessage(), e);
        } finally {
            // Runs in finally so the stream is closed after a read failure too.
            IOUtils.close(in);
        }
        return crc.getValue();
    }
}
