package com.fentatra.generator.payload;

import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.payload.PayloadType;

import java.io.File;

/**
 * The payload of an already fused image, as its metadata records it. It has no content: the size
 * is 0 and the file is known only for live images.
 */
public final class MetadataPayload implements Payload {
    private final ImageMetadata.Payload metadata;

    public MetadataPayload(ImageMetadata.Payload metadata) {
        this.metadata = metadata;
    }

    @Override
    public String getName() {
        return metadata.name;
    }

    @Override
    public PayloadType getType() {
        return metadata.type;
    }

    @Override
    public File getFile() {
        return metadata.file == null ? null : new File(metadata.file);
    }

    @Override
    public int getChecksum() {
        return metadata.checksum;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public String toString() {
        return metadata.name + " (" + metadata.type + ")";
    }
}
