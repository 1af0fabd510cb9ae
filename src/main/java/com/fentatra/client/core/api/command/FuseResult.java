/*
 * Immutable wrapper holding a single ImageResult, stored as given without null checks.
 */
package com.fentatra.client.core.api.command;

public class FuseResult {

    private final ImageResult image;

    public FuseResult(ImageResult image) {
        this.image = image;
    }

    public ImageResult getImage() {
        return image;
    }
}
