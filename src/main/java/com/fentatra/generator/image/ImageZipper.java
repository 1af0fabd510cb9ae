/*
 * Writes a zip archive to the given stream holding three entries named after imageId: the metadata
 * bytes as a deflated .manifest, the disk image stream copied unchanged as a stored .disk.gz, and
 * the signature bytes as a deflated .sig. The disk entry's size and CRC come from the caller, who
 * must compute them over exactly the bytes diskImage will yield.
 */
package com.fentatra.generator.image;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ImageZipper {

    public static void fuse(String imageId, byte[] metadata, InputStream diskImage, long size, long crc, byte[] signature, OutputStream out) {
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(out);
            zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

            ZipEntry zipEntry = new ZipEntry(imageId + ".manifest");
            zipEntry.setSize(metadata.length);
            zipOutputStream.putNextEntry(zipEntry);

            InputStream in = new ByteArrayInputStream(metadata);
            IOUtils.copyNoClose(in, zipOutputStream);
            zipOutputStream.closeEntry();

            zipEntry = new ZipEntry(imageId + ".disk.gz");
            // A STORED entry needs its size, compressed size and CRC set before putNextEntry;
            // ZipOutputStream checks them when the entry is closed and throws a ZipException on
            // any mismatch.
            zipEntry.setSize(size);
            zipEntry.setCompressedSize(size);
            zipEntry.setCrc(crc);
            zipEntry.setMethod(ZipEntry.STORED); //do not compress
            zipOutputStream.putNextEntry(zipEntry);

            IOUtils.copyNoClose(diskImage, zipOutputStream, 8092);
            zipOutputStream.closeEntry();

            zipEntry = new ZipEntry(imageId + ".sig");
            zipEntry.setSize(signature.length);
            zipOutputStream.putNextEntry(zipEntry);

            in = new ByteArrayInputStream(signature);
            IOUtils.copyNoClose(in, zipOutputStream);
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            throw new FentatraException("Unable to fuse Image: " + e.getMessage());
        } finally {
            // Both streams are closed on success and on failure, and closing the zip stream also
            // closes out.
            IOUtils.close(diskImage);
            IOUtils.close(zipOutputStream);
        }
    }

}
