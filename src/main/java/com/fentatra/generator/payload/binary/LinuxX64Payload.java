/*
 * Represents a payload that is one raw binary. It matches only the BINARY archive type when the
 * payload is not a dummy, and it has no sysctl.conf. The binary is written as a single file named
 * after its source file, and that same name is what the launcher runs.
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
 * A binary.
 */
public final class LinuxX64Payload extends ByteArrayPayload implements ExecutablePayload {

    public LinuxX64Payload(final File sourceFile, final byte[] bytes, final Map<String, PayloadEntry> entries) {
        super(sourceFile, bytes, entries);
    }

    /**
     * Only for a plain binary; dummy payloads never match, even if the type does.
     */
    public static boolean isApplicable(final int type, final boolean dummyPayload) {
        return type == ArchiveType.BINARY && !dummyPayload;
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.LINUX_X64;
    }

    @Override
    public final Pair<String, byte[]> sysctlConf() {
        // A lone binary has no entries that could hold a sysctl.conf.
        return null;
    }

    @Override
    public final void writeTo(final ArchiveBuilder archive, final String directory) throws IOException {
        // Directory "app" and fileName "server" give "app/server". The flag is true here, unlike
        // the false used for the certificate files.
        archive.addFile(directory + "/" + fileName, true, content);
    }

    @Override
    public final String executableName() {
        return fileName;
    }
}
