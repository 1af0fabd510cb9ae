/*
 * Represents a TomEE app supplied as a .war held in memory. It is detected only for a non-dummy
 * payload whose name ends in .war, whose archive type is zip, and which contains
 * WEB-INF/resources.xml. readResourcesXml unzips that one entry from the in-memory bytes, so
 * TomeeComponent can choose the distribution without reading from disk.
 */
package com.fentatra.generator.tomee;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.tomcat.ZippedTomcatPayload;
import com.fentatra.generator.payload.ArchiveType;

import java.io.File;
import java.util.Map;

public final class TomeeWarPayload extends ZippedTomcatPayload implements TomeeResourcesProvider {
    public static boolean isTomeeWar(String filename, int archiveType, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        return (filename.endsWith(".war") && ArchiveType.ARCHIVE_TYPE_ZIP == archiveType && entries.keySet().contains("WEB-INF/resources.xml") && !dummyPayload);
    }

    public TomeeWarPayload(File file, byte[] content, Map<String, PayloadEntry> entries) {
        super(file, content, entries);
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.TOMEE;
    }

    @Override
    public final String readResourcesXml() {
        // Only this single entry is extracted from the zip bytes.
        return ZipUtils.unzipSingleEntry(content, "WEB-INF/resources.xml");
    }
}
