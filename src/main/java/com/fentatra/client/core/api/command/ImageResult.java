/*
 * Immutable holder for one coordinates string, stored and returned unchanged, null included.
 */
package com.fentatra.client.core.api.command;

public class ImageResult {

    private final String coordinates;

    public ImageResult(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getCoordinates() {
        return coordinates;
    }
}
