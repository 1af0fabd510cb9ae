/*
 * Enumerates the kinds of archive entry: regular file, symlink, directory, block device and
 * character device.
 */
package com.fentatra.generator.image.archive;

public enum FileType {

    FILE,

    SYMLINK,

    DIRECTORY,

    BLOCK_DEVICE,

    CHARACTER_DEVICE
}
