/*
 * Extends the generator settings with identity, disk access, manifest and lifecycle calls, and
 * makes images comparable to any other Image. MetadataImage answers from parsed metadata, and
 * FileImage wraps one around a ZIP file.
 */
package com.fentatra.generator.image2;

import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.types.Version;
import com.fentatra.generator.spec.GeneratorSettings;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public interface Image extends GeneratorSettings, Comparable<Image> {

    String getId();

    Version getVersion();

    InputStream openDiskStream();

    File getFile();

    long getSize();

    Date getGenerated();

    Map<String, Object> getManifest();

    ImageMetadata getMetadata();

    void destroy();

    byte[] getSignature();
}
