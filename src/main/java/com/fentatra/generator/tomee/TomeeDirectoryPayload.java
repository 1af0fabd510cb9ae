/*
 * Represents an exploded TomEE web app directory, recognized by the directory archive type plus a
 * WEB-INF/resources.xml entry. readResourcesXml reads that file from disk so TomeeComponent can
 * choose between the Plus and web-profile distributions.
 */
package com.fentatra.generator.tomee;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.tomcat.ExplodedTomcatPayload;
import com.fentatra.generator.payload.ArchiveType;

import java.io.File;
import java.util.Map;

public final class TomeeDirectoryPayload extends ExplodedTomcatPayload implements TomeeResourcesProvider {
    public static boolean isTomeeDirectory(int archiveType, Map<String, PayloadEntry> entries) {
        return ArchiveType.ARCHIVE_TYPE_DIRECTORY == archiveType && entries.keySet().contains("WEB-INF/resources.xml");
    }

    public TomeeDirectoryPayload(File file, long size, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        super(file, size, entries, dummyPayload);
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.TOMEE;
    }

    @Override
    public final String readResourcesXml() {
        // The path is built from the payload directory's absolute path rather than from the
        // entries map.
        return IOUtils.copyToString(new File(file.getAbsolutePath() + "/WEB-INF/resources.xml"));
    }
}
