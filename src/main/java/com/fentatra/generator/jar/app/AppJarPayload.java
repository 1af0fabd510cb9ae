package com.fentatra.generator.jar.app;

import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.payload.jvm.JvmPayload;

import java.io.IOException;

/**
 * <p>
 * An app Jar payload,
 * which can be packed or exploded.
 *
 */
public interface AppJarPayload extends JvmPayload {

    byte[] getManifest();
    /**
     * Used by the generator as the -cp value; an empty value omits -cp.
     */
    String getAppPath();
    /**
     * Places the payload's JRE at path inside the image archive.
     */
    void addJre(ArchiveBuilder archive, String path) throws IOException;
    void addNative(ArchiveBuilder archive, String path) throws IOException;
}
