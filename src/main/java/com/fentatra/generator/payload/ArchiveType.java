package com.fentatra.generator.payload;

/**
 * How a payload's content is stored, as PayloadLoader hands it to each payload class's static
 * detection method. The names in one group are aliases for the same value.
 */
public final class ArchiveType {
    /** A directory on disk, walked file by file. */
    public static final int DIRECTORY = 1;
    public static final int ARCHIVE_TYPE_DIRECTORY = DIRECTORY;
    public static final int EXPLODED = DIRECTORY;

    /** A single zip-format file (.jar, .war, .zip). */
    public static final int ZIP = 2;
    public static final int ARCHIVE_TYPE_ZIP = ZIP;
    public static final int FILE = ZIP;
    public static final int PACKED = ZIP;

    /** A gzipped tar file (.tar.gz, .tgz). */
    public static final int TARBALL = 3;
    public static final int ARCHIVE_TYPE_TGZ = TARBALL;

    /** A plain executable file (a Linux x86-64 ELF binary). */
    public static final int BINARY = 4;

    private ArchiveType() {
    }
}
