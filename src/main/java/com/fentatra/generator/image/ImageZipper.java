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

    /**
     * Writes three entries in this order: manifest, disk image, signature. diskImage and out are
     * closed on every path, including failure.
     */
    public static void fuse(String diskName, byte[] pkcs7Manifest, InputStream diskImage, long size, long crc, byte[] fentatraArtifact, OutputStream out) {
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(out);
            zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

            ZipEntry zipEntry = new ZipEntry(diskName + ".manifest");
            zipEntry.setSize(pkcs7Manifest.length);
            zipOutputStream.putNextEntry(zipEntry);

            InputStream in = new ByteArrayInputStream(pkcs7Manifest);
            IOUtils.copyNoClose(in, zipOutputStream);
            zipOutputStream.closeEntry();

            zipEntry = new ZipEntry(diskName + ".disk.gz");
            // A STORED entry needs size, compressed size and CRC set before putNextEntry. size and
            // crc must match the bytes diskImage yields, or closeEntry throws.
            zipEntry.setSize(size);
            zipEntry.setCompressedSize(size);
            zipEntry.setCrc(crc);
            zipEntry.setMethod(ZipEntry.STORED); //do not compress
            zipOutputStream.putNextEntry(zipEntry);

            IOUtils.copyNoClose(diskImage, zipOutputStream, 8092);
            zipOutputStream.closeEntry();

            zipEntry = new ZipEntry(diskName + ".sig");
            zipEntry.setSize(fentatraArtifact.length);
            zipOutputStream.putNextEntry(zipEntry);

            in = new ByteArrayInputStream(fentatraArtifact);
            IOUtils.copyNoClose(in, zipOutputStream);
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            throw new FentatraException("Unable to fuse Image: " + e.getMessage());
        } finally {
            IOUtils.close(diskImage);
            IOUtils.close(zipOutputStream);
        }
    }

}
