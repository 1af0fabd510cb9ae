/*
 * Answers Image and settings queries from a single ImageMetadata value with no file behind it.
 * Plain getters return metadata fields as they stand, while coordinates, ports, payload, auth
 * settings and the manifest map are built anew on each call. The disk stream, signature and file
 * are null, and destroy does nothing. Equality and hashing follow the metadata; ordering and
 * toString follow the coordinates.
 */
package com.fentatra.generator.image2;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;
import com.fentatra.generator.payload.MetadataPayload;
import com.fentatra.generator.payload.Payload;
import com.fentatra.generator.spec.AuthSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public final class MetadataImage implements Image {
    private final ImageMetadata metadata;

    public MetadataImage(ImageMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public ImageMetadata getMetadata() {
        return metadata;
    }

    @Override
    public String getId() {
        return metadata.id;
    }

    @Override
    public Version getVersion() {
        // This is the version recorded under generated, not metadata.version, which goes into the
        // coordinates.
        return metadata.generated.fentatra;
    }

    @Override
    public ImageCoordinates getImageCoordinates() {
        return new ImageCoordinates(metadata.owner, metadata.name, metadata.version);
    }

    @Override
    public PlatformType[] getPlatformTypes() {
        // Copies the platform collection into a fresh array, so callers may change it freely.
        return metadata.platforms.toArray(new PlatformType[metadata.platforms.size()]);
    }

    @Override
    public boolean isLive() {
        return metadata.live;
    }

    @Override
    public Payload getPayload() {
        // A new payload wrapper is created on each call.
        return new MetadataPayload(metadata.payload);
    }

    @Override
    public Path getPayloadPath() {
        return metadata.payload.path;
    }

    @Override
    public PortName getPayloadPort() {
        return metadata.payload.port;
    }

    @Override
    public DbType getDbType() {
        return metadata.database.type;
    }

    @Override
    public LogsType getLogsType() {
        return metadata.logs.type;
    }

    @Override
    public Map<PortName, Port> getPorts() {
        // Rebuilt on every call as a TreeMap of new Port objects, so callers get a key-ordered
        // copy and their changes never reach the metadata.
        Map<PortName, Port> ports = new TreeMap<>();
        for (PortName portName : metadata.ports.keySet()) {
            ImageMetadata.PortMetadata portMetadata = metadata.ports.get(portName);
            ports.put(portName, Port.of(portMetadata.number, portMetadata.protocol, portMetadata.restriction));
        }
        return ports;
    }

    @Override
    public boolean isHealthcheckEnabled() {
        return metadata.healthcheck.enabled;
    }

    @Override
    public Path getHealthcheckPath() {
        return metadata.healthcheck.path;
    }

    @Override
    public PortName getHealthcheckPort() {
        return metadata.healthcheck.port;
    }

    @Override
    public HealthcheckTimeout getHealthcheckTimeout() {
        return metadata.healthcheck.timeout;
    }

    @Override
    public boolean isDebugEnabled() {
        return metadata.debug.enabled;
    }

    @Override
    public boolean isDebugWait() {
        return metadata.debug.wait;
    }

    @Override
    public boolean isStraceEnabled() {
        return metadata.strace.enabled;
    }

    @Override
    public InputStream openDiskStream() {
        // Always null here, as are getSignature and getFile, since only metadata is held;
        // FileImage supplies real values.
        return null;
    }

    @Override
    public byte[] getSignature() {
        return null;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public long getSize() {
        // The size recorded in the metadata, not measured from any file.
        return metadata.size;
    }

    @Override
    public Date getGenerated() {
        return metadata.generated.utc;
    }

    @Override
    public Map<ComponentId, Version> getComponentVersions() {
        return metadata.components;
    }

    @Override
    public String getLinuxArgs() {
        return metadata.linux.args;
    }

    @Override
    public AuthSettings getAuthSettings() {
        // Each call builds a new object. Through AbstractJvmSettings it equals any other such
        // settings with the same JVM args, main class, main args and JMX flag, including those
        // from ConfiguredImage.
        return new AbstractJvmSettings() {
            @Override
            public final String getJvmArgs() {
                return metadata.jvm.args;
            }

            @Override
            public final String getMainClass() {
                return metadata.jvm.mainClass;
            }

            @Override
            public final String getMainArgs() {
                return metadata.jvm.mainArgs;
            }

            @Override
            public final boolean isJmxEnabled() {
                return metadata.jvm.jmx.enabled;
            }
        };
    }

    @Override
    public TmpGB getTmpSpace() {
        return metadata.tmp;
    }

    @Override
    public Map<String, Object> getManifest() {
        try {
            // Serialises the metadata with a new Jackson ObjectMapper and parses the JSON back, so
            // each call returns a fresh map whose keys follow Jackson's default property naming. A
            // serialisation failure becomes a FentatraException naming the id.
            return JsonUtils.jsonToMap(new ObjectMapper().writeValueAsString(metadata));
        } catch (JsonProcessingException e) {
            throw new FentatraException("Unable to read manifest of Image: " + metadata.id, e);
        }
    }

    /**
     * Nothing is released, so repeated calls are allowed, unlike FileImage.
     */
    @Override
    public void destroy() {
        // NO OP
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MetadataImage that = (MetadataImage) o;
        return metadata.equals(that.metadata);
    }

    @Override
    public int hashCode() {
        return metadata.hashCode();
    }

    @Override
    public String toString() {
        return getImageCoordinates().toString();
    }

    @Override
    public int compareTo(final Image o) {
        // Compares only coordinates, so two images with different metadata but the same owner,
        // name and version order as equal.
        return getImageCoordinates().compareTo(o.getImageCoordinates());
    }

}
