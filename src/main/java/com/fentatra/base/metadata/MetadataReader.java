package com.fentatra.base.metadata;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads image manifests.
 */
public final class MetadataReader {
    private MetadataReader() {
    }

    /**
     * Parses the manifest JSON; unknown properties are ignored.
     *
     * @param coordinates the image the manifest belongs to, for the error message.
     * @throws FentatraException when the JSON cannot be read as a manifest.
     */
    public static ImageMetadata toMetadata(ImageCoordinates coordinates, String json) {
        try {
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(json, ImageMetadata.class);
        } catch (Exception e) {
            throw new FentatraException("Invalid manifest of image " + coordinates + ": " + e.getMessage(), e);
        }
    }
}
