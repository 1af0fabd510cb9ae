package com.fentatra.client.core.disk;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.UuidUtils;
import com.fentatra.generator.image2.Image;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Creator of VHD images.
 */
public final class VhdDiskImage extends DiskImage {
	// VHD timestamps count from this point in time
	private static final long epochMillis = DateUtils.toUtcDateTimeMillis("2000-01-01 00:00:00.000").getTime();

	/**
	 * Initializes a new instance of the VhdDisk.
	 *
	 * @param generator The Image generator
	 * @param directory The directory for instance-specific files
	 */
	public VhdDiskImage(Image generator, File directory) {
		super(generator, directory);
	}

	/**
	 * @return The VHD-specific disk image file
	 */
	@Override
	public final File getImageFile() {
		return new File(directory, generator.getId() + ".vhd");
	}

	/**
	 * Unpacks the Fentatra Image to disk and adds the VHD footer.
	 */
	@Override
	public final void create() {
		File imageFile = getImageFile();

		// Copy Fentatra Image content to the generated disk image file
		try {
			IOUtils.copy(generator.openDiskStream(), imageFile);
		} catch (IOException e) {
			throw new FentatraException("Unable to extract disk image for " + generator.getImageCoordinates() + " (" + e.getMessage() + ")", e);
		}

		// Build VHD footer

		ByteBuffer buffer = ByteBuffer.allocate(512); // 512 bytes large footer
		buffer.put("conectix".getBytes(StandardCharsets.US_ASCII)); // cookie
		buffer.put(new byte[4]); // features
		buffer.putShort((short) 1); // fileFormatVersion: 1.0
		buffer.putShort((short) 0); // fileFormatVersion: 1.0
		// A fixed disk has no dynamic header, so dataOffset is all ones.
		buffer.put(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1}); // dataOffset
		buffer.put(ByteArrayUtils.fromInt((int) ((System.currentTimeMillis() - epochMillis) / 1000))); // timestamp in seconds
		buffer.put("boxf".getBytes(StandardCharsets.US_ASCII)); // creator application
		buffer.putShort((short) 1); // creatorVersion: 1.0
		buffer.putShort((short) 0); // creatorVersion: 1.0
		buffer.put(new byte[]{87, 105, 50, 107}); // creatorHostOs
		long diskSize = generator.getMetadata().size;
		buffer.putLong(diskSize); // originalSize
		buffer.putLong(diskSize); // currentSize
		long heads, cylinders, sectorsPerTrack;
		// Geometry is capped at 65535 cylinders, 16 heads and 255 sectors per track; the size
		// fields above still carry the real size.
		long sectors = diskSize / 512;
		if (sectors > 267382800) { // 65535 * 16 * 255
			sectors = 267382800;
		}
		if (sectors >= 66059280) { // 65535 * 16 * 63
			sectorsPerTrack = 255;
			heads = 16;
			// Here and below, cylinders holds cylinders times heads; it is divided by heads when
			// written.
			cylinders = sectors / sectorsPerTrack;
		} else {
			sectorsPerTrack = 17;
			cylinders = sectors / sectorsPerTrack;
			heads = (cylinders + 1023) / 1024;
			if (heads < 4) {
				heads = 4;
			}
			if (cylinders >= heads << 10 || heads > 16) {
				sectorsPerTrack = 31;
				heads = 16;
				cylinders = sectors / sectorsPerTrack;
			}
			if (cylinders >= heads << 10) {
				sectorsPerTrack = 63;
				heads = 16;
				cylinders = sectors / sectorsPerTrack;
			}
		}
		// Example: a 1 GiB disk has 2097152 sectors; 17 and 31 sectors per track give too many
		// cylinders, so 63 is used: 2097152 / 63 = 33287, / 16 heads = 2080 cylinders.
		buffer.putShort((short) (cylinders / heads));
		buffer.put((byte) heads);
		buffer.put((byte) sectorsPerTrack);
		buffer.putInt(2); // diskType : fixed
		buffer.putInt(0); // checksum, set later on completion
		buffer.put(UuidUtils.fromUUID(UUID.randomUUID())); // uniqueId
		buffer.put((byte) 0); // savedState
		// With a 16-byte uniqueId the fields fill exactly 512 bytes; resizing any field needs this
		// padding adjusted.
		buffer.put(new byte[427]); // reserved

		// Write footer after re-calculating checksum, based on UNIX sum of entire footer with the checksum field set to zero

		byte[] data = buffer.array();
		long checksum = 0;
		for (int i = 0; i < 512; i++) {
			checksum += (data[i] & 0xff);
		}
		// Offset 64 is the checksum field, still zero while summing; the sum is at most 512 * 255,
		// so the int cast keeps it whole.
		buffer.putInt(64, (int) ~checksum);

		// The footer must be the last 512 bytes of the file, right after the disk data.
		try (InputStream disk = generator.openDiskStream();
			 BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(getImageFile()))) {
			IOUtils.copyNoClose(disk, outputStream);
			IOUtils.copyNoClose(new ByteArrayInputStream(buffer.array()), outputStream);
		} catch (IOException e) {
			throw new FentatraException("Unable to create VHD: " + e.getMessage());
		}
	}
}
