/*
 * Wraps an image packaged as a ZIP file whose entries share a base name. Settings queries pass
 * straight to the wrapped metadata view, while the raw manifest map, the signature bytes and the
 * disk stream come from the ZIP itself. Disk, signature and file access first check a destroyed
 * flag that destroy sets. After destroy those three calls throw, while the metadata getters and
 * getSize keep working.
 */
package com.fentatra.generator.image2;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.metadata.MetadataReader;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.payload.Payload;
import com.fentatra.generator.spec.AuthSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Image stored as a .fentatra ZIP file. Metadata getters delegate to a MetadataImage parsed from
 * the manifest entry, while disk, signature and file access read the ZIP directly. The manifest is
 * parsed once, in the constructor.
 */
public final class FileImage implements Image {
    private final Image delegate;
    private final File file;
    /**
     * Set by destroy and never cleared, so the image cannot be revived.
     */
    private boolean destroyed;
    private final Map<String, Object> manifest;

    public FileImage(File file) {
        this.file = file;

        // The image id is the file name without its extension, for example "abc.fentatra" gives
        // "abc". The entries are then "abc.manifest", "abc.disk.gz" or "abc.disk", and "abc.sig".
        String imageId = file.getName().replace(".fentatra", "");
        try {
            // Parse provided image in file system
            String manifestJson = ZipUtils.unzipSingleEntry(file, imageId + ".manifest");
            // The same manifest text feeds both the raw map returned by getManifest and the typed
            // metadata below.
            this.manifest = JsonUtils.jsonToMap(manifestJson);
            // toMetadata receives the placeholder coordinates unknown/unknown:0. The coordinates
            // this image reports are read from the resulting metadata's owner, name and version.
            this.delegate = new MetadataImage(MetadataReader.toMetadata(new ImageCoordinates("unknown/unknown:0"), manifestJson));
        } catch (FentatraException e) {
            // Only a FentatraException from reading or parsing is wrapped. The new one names the
            // absolute path and takes over the original's cause rather than the original.
            throw new FentatraException("Unable to read manifest from Image: " + file.getAbsolutePath(), e.getCause());
        }
    }

    @Override
    public ImageMetadata getMetadata() {
        return delegate.getMetadata();
    }

    @Override
    public String getId() {
        // The id comes from the manifest, not from the file name, and later entry lookups in the
        // ZIP are built from it.
        return delegate.getId();
    }

    @Override
    public Version getVersion() {
        return delegate.getVersion();
    }

    @Override
    public ImageCoordinates getImageCoordinates() {
        return delegate.getImageCoordinates();
    }

    @Override
    public PlatformType[] getPlatformTypes() {
        return delegate.getPlatformTypes();
    }

    @Override
    public boolean isLive() {
        return delegate.isLive();
    }

    @Override
    public Payload getPayload() {
        return delegate.getPayload();
    }

    @Override
    public Path getPayloadPath() {
        return delegate.getPayloadPath();
    }

    @Override
    public PortName getPayloadPort() {
        return delegate.getPayloadPort();
    }

    @Override
    public DbType getDbType() {
        return delegate.getDbType();
    }

    @Override
    public LogsType getLogsType() {
        return delegate.getLogsType();
    }

    @Override
    public Map<PortName, Port> getPorts() {
        return delegate.getPorts();
    }

    @Override
    public boolean isHealthcheckEnabled() {
        return delegate.isHealthcheckEnabled();
    }

    @Override
    public Path getHealthcheckPath() {
        return delegate.getHealthcheckPath();
    }

    @Override
    public PortName getHealthcheckPort() {
        return delegate.getHealthcheckPort();
    }

    @Override
    public HealthcheckTimeout getHealthcheckTimeout() {
        return delegate.getHealthcheckTimeout();
    }

    @Override
    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    @Override
    public boolean isDebugWait() {
        return delegate.isDebugWait();
    }

    @Override
    public boolean isStraceEnabled() {
        return delegate.isStraceEnabled();
    }

    @Override
    public InputStream openDiskStream() {
        ensureNotDestroyed();
        try {
            // Extract the image from the ZIP
            InputStream diskStream;
            // For id "abc", the gzip entry "abc.disk.gz" is tried first. A null stream means it is
            // absent, and "abc.disk" is read unpacked instead. Each attempt opens a new
            // FileInputStream on the file, and the returned stream is the caller's to close.
            InputStream gzipStream = ZipUtils.unzipSingleEntryToStream(new FileInputStream(this.file), this.getId() + ".disk.gz");
            if (gzipStream == null) {
                diskStream = ZipUtils.unzipSingleEntryToStream(new FileInputStream(this.file), this.getId() + ".disk");
            } else {
                diskStream = new GZIPInputStream(gzipStream);
            }
            return diskStream;
        } catch (IOException e) {
            // Only the IOException's message is kept, together with the image coordinates.
            throw new FentatraException("Unable to read disk image for " + getImageCoordinates() + " (" + e.getMessage() + ")");
        }
    }

    @Override
    public byte[] getSignature() {
        ensureNotDestroyed();
        // Reads the whole signature entry into a byte array on every call.
        return ZipUtils.unzipSingleEntryToByteArray(this.file, this.getId() + ".sig");
    }

    @Override
    public File getFile() {
        ensureNotDestroyed();
        return file;
    }

    @Override
    public long getSize() {
        // Not guarded by the destroyed flag, and File.length gives 0 when the file is missing.
        return file.length();
    }

    @Override
    public Date getGenerated() {
        return delegate.getGenerated();
    }

    @Override
    public Map<ComponentId, Version> getComponentVersions() {
        return delegate.getComponentVersions();
    }

    @Override
    public String getLinuxArgs() {
        return delegate.getLinuxArgs();
    }

    @Override
    public AuthSettings getAuthSettings() {
        return delegate.getAuthSettings();
    }

    @Override
    public TmpGB getTmpSpace() {
        return delegate.getTmpSpace();
    }

    @Override
    public Map<String, Object> getManifest() {
        return manifest;
    }

    @Override
    public void destroy() {
        // A second call throws, since the flag is checked before it is set. The file on disk is
        // left untouched.
        ensureNotDestroyed();
        this.destroyed = true;
    }

    private void ensureNotDestroyed() {
        if (destroyed) {
            // getId goes through the delegate, so this message can still be built after destroy.
            throw new FentatraException("Image " + getId() + " has been destroyed and is no longer available!");
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileImage fileImage = (FileImage) o;
        // The destroyed flag is part of equality and the hash, so destroying an image changes
        // both. A destroyed image held in a hash set may no longer be found.
        return destroyed == fileImage.destroyed &&
                file.equals(fileImage.file) &&
                delegate.equals(fileImage.delegate);
    }

    @Override
    public int hashCode() {
        int result = delegate.hashCode();
        result = 31 * result + file.hashCode();
        result = 31 * result + (destroyed ? 1 : 0);
        return result;
    }

    @Override
    public int compareTo(final Image o) {
        // Ordering is by image coordinates only, through the delegate, and ignores the file and
        // the flag.
        return delegate.compareTo(o);
    }
}
