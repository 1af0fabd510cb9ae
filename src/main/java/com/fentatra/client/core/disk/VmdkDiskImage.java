package com.fentatra.client.core.disk;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.image2.Image;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Creator of VMDK images.
 */
public final class VmdkDiskImage extends DiskImage {
	/**
	 * Initializes a new instance of the VmdkDisk.
	 *
	 * @param generator The Image generator
	 * @param directory The directory for instance-specific files
	 */
	public VmdkDiskImage(Image generator, File directory) {
		super(generator, directory);
	}

	/**
	 * @return The VMDK-specific disk image file
	 */
	@Override
	public final File getImageFile() {
		return new File(directory, generator.getId() + ".vmdk");
	}

	/**
	 * Unpacks the Fentatra Image to disk and adds the VMDK descriptor file.
	 */
	@Override
	public final void create() {
		// Raw disk data goes to a separate -flat.vmdk file; getImageFile returns the small
		// descriptor that points to it.
		File flatFile = new File(directory, generator.getId() + "-flat.vmdk");
		try {
			IOUtils.copy(generator.openDiskStream(), flatFile);
		} catch (IOException e) {
			throw new FentatraException("Unable to extract disk image for " + generator.getImageCoordinates() + " (" + e.getMessage() + ")", e);
		}

		// Size is given in 512-byte sectors, e.g. 1073741824 bytes gives 2097152; a fresh UUID is
		// used on every create.
		String descriptor = Template.process("vmdk/vmdk.template", flatFile.length() / 512, flatFile.getName(), UUID.randomUUID().toString());
		IOUtils.copy(descriptor, getImageFile());
	}
}
