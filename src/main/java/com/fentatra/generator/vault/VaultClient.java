/*
 * Remote vault operations used by ImageVault: app listing, a three-step upload (startUpload,
 * requestUploadParts, completeUpload), image details for download, and purging.
 */
package com.fentatra.generator.vault;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.types.Version;
import com.fentatra.generator.app.AppRecord;

import java.util.List;
import java.util.Map;

public interface VaultClient {
    boolean isOnline();
    Map<AppCoordinates, AppRecord> getApps();
    Map<String, Object> startUpload(String id, ImageCoordinates imageCoords, String signature, long size, String generated, Map<String, Object> manifest);
    Map<String, Object> requestUploadParts(String id, ImageCoordinates imageCoords, long imageLength, List<Map<String, Object>> parts);
    /**
     * Receives one ETag per uploaded part, in part order.
     */
    void completeUpload(String id, List<String> partETags);
    Map<String, Object> getImageDetails(ImageCoordinates imageCoords);
    Map<String, Object> purgeImage(AppCoordinates appCoords, Version version);
}
