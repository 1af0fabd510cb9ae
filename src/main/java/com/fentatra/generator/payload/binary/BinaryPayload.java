/*
 * Represents a gzipped tarball payload that holds at least one executable entry. isApplicable
 * decides whether a file qualifies, writeTo hands the tarball to the archive, and executableName
 * reports which entry the launcher should run.
 */
package com.fentatra.generator.payload.binary;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Pair;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.payload.ArchiveType;
import com.fentatra.generator.payload.ByteArrayPayload;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A tarball that contains at least one executable file.
 */
public final class BinaryPayload extends ByteArrayPayload implements ExecutablePayload {

    public BinaryPayload(final File sourceFile, final byte[] bytes, final Map<String, PayloadEntry> entries) {
        super(sourceFile, bytes, entries);
    }

    /**
     * Needs a tarball with at least one executable entry, and no dummy payload.
     */
    public static boolean isApplicable(final int type, final Map<String, PayloadEntry> entries, final boolean dummyPayload) {
        // Rejects anything that is not a tarball, and any dummy payload, before the entries are
        // scanned.
        if (type != ArchiveType.TARBALL || dummyPayload) {
            return false;
        }

        // check for executable entry
        for (PayloadEntry entry : entries.values()) {
            // One executable entry is enough, and an empty map returns false.
            if (entry.isExecutable()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.LINUX_X64;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        // Only an entry keyed exactly "sysctl.conf" counts; the pair carries its name with null
        // bytes.
        if (entries.keySet().contains("sysctl.conf")) {
            return Pair.of("sysctl.conf", null);
        }

        return null;
    }

    @Override
    public final void writeTo(final ArchiveBuilder archive, final String directory) throws IOException {
        // The stored tarball bytes go to the archive unchanged, together with the target
        // directory.
        archive.addGzippedTar(content, directory);
    }

    @Override
    public final String executableName() {
        // Returns the name of the first executable entry in the map's iteration order, or null if
        // there is none.
        for (PayloadEntry entry : entries.values()) {
            if (entry.isExecutable()) {
                return entry.getName();
            }
        }
        return null;
    }
}
