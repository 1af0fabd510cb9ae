package com.fentatra.client.core.disk;

import com.fentatra.generator.image2.Image;

import java.io.File;

/**
 * Creator of disk images for payload instances
 */
public abstract class DiskImage {
	// The generator of the actual payload Image
	protected final Image generator;

	// Directory to place disk image in
	protected final File directory;

	/**
	 * Initializes a new instance of the DiskImage
	 *
	 * @param generator The Image generator
	 * @param directory The directory for instance-specific files
     */
	DiskImage(Image generator, File directory) {
		// Package-private constructor, so only subclasses in this package can be created. Both
		// fields are stored as given.
		this.generator = generator;
		this.directory = directory;
	}

	/**
	 * @return The instance-specific disk image file
	 */
	public abstract File getImageFile();

	/**
	 * Unpacks the Fentatra Image to disk, as well as creating any remaining files of the disk image.
	 */
	public abstract void create();
}
