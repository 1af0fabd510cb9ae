/*
 * Dropwizard payload read from an unpacked directory rather than a jar. writeTo adds the
 * superclass content and then copies the directory's top-level .yml, .jks and .keystore files into
 * app/. getFentatraYml reads fentatra.yml from the same root.
 */
package com.fentatra.generator.dropwizard;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.IOUtils;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.jar.app.ExplodedJarPayload;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public final class ExplodedDropwizardPayload extends ExplodedJarPayload implements DropwizardPayload {

    public ExplodedDropwizardPayload(File file, long size, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        super(file, size, entries, dummyPayload);
    }

    @Override
    public final PayloadType getType() {
        return PayloadType.DROPWIZARD;
    }

    @Override
    public final void writeTo(ArchiveBuilder builder, String path) throws IOException {
        super.writeTo(builder, path);

        for (String entry : entries.keySet()) {
            // An entry with no "/" sits at the root, so "server.yml" is copied to "app/server.yml"
            // while "config/server.yml" is skipped.
            if (!entry.contains("/") && (entry.endsWith(".yml") || entry.endsWith(".jks") || entry.endsWith(".keystore"))) {
                byte[] fileContent = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + entry));
                builder.addFile("app/" + entry, false, fileContent);
            }
        }
    }

    @Override
    public final byte[] getFentatraYml() {
        // fentatra.yml is read from the directory root.
        return IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/fentatra.yml"));
    }
}
