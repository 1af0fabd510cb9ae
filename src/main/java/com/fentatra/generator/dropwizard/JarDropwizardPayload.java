package com.fentatra.generator.dropwizard;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.jar.app.PackedJarPayload;
import com.fentatra.generator.payload.ArchiveType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class JarDropwizardPayload extends PackedJarPayload implements DropwizardPayload {

    /**
     * Counts as a Dropwizard jar only when the name ends in .jar, it is packed, it declares the
     * Dropwizard ServerFactory service and the dummyPayload flag is false.
     */
    public static boolean isDropwizardJar(String filename, int type, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        return (filename.endsWith(".jar") && ArchiveType.PACKED == type &&
                entries.keySet().contains("META-INF/services/io.dropwizard.server.ServerFactory") &&
                !dummyPayload);
    }

    public JarDropwizardPayload(File file, byte[] content, Map<String, PayloadEntry> entries) {
        super(file, content, entries);
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.DROPWIZARD;
    }

    @Override
    public final void writeTo(ArchiveBuilder builder, String path) throws IOException {
        super.writeTo(builder, path);

        for (String key : entries.keySet()) {
            // Only top-level jar entries qualify, and .json files are copied as well as .yml files
            // and keystores. Each one is extracted from the jar bytes and placed under app/.
            if (!key.contains("/") && (key.endsWith(".yml") || key.endsWith(".json") ||
                    key.endsWith(".jks") || key.endsWith(".keystore"))) {
                byte[] fileContent = ZipUtils.unzipSingleEntryToByteArray(content, key);
                builder.addFile("app/" + key, false, fileContent);
            }
        }
    }

    @Override
    public final byte[] getFentatraYml() {
        // Reads fentatra.yml from the jar root. DropwizardGenerator treats a null result as absent.
        return ZipUtils.unzipSingleEntryToByteArray(content, "fentatra.yml");
    }
}
