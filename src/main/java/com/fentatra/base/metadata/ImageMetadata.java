package com.fentatra.base.metadata;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.port.Restriction;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The manifest stored in an image, (de)serialised as JSON by Jackson through its public fields.
 * The nested groups are never null. Equal when the JSON of both is.
 */
public class ImageMetadata {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper SORTED_JSON = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    public String id;
    public long size;
    public boolean live;
    public Owner owner;
    public AppName name;
    public Version version;
    public Generated generated = new Generated();
    public Payload payload = new Payload();
    public Database database = new Database();
    public Logs logs = new Logs();
    public List<PlatformType> platforms;
    public Map<PortName, PortMetadata> ports;
    public Healthcheck healthcheck = new Healthcheck();
    public Debug debug = new Debug();
    public Strace strace = new Strace();
    public TmpGB tmp;
    public Map<ComponentId, Version> components;
    public Linux linux = new Linux();
    public Jvm jvm = new Jvm();

    public static class Generated {
        /**
         * The client version that fused the image.
         */
        public Version fentatra;
        public Date utc;
    }

    public static class Payload {
        public String name;
        /**
         * The payload's absolute path, for live images only.
         */
        public String file;
        public PayloadType type;
        public int checksum;
        public PortName port;
        public Path path;
    }

    public static class Database {
        public DbType type;
    }

    public static class Logs {
        public LogsType type;
    }

    public static class PortMetadata {
        public int number;
        public Protocol protocol;
        public Restriction restriction;
    }

    public static class Healthcheck {
        public boolean enabled;
        public PortName port;
        public Path path;
        public HealthcheckTimeout timeout;
    }

    public static class Debug {
        public boolean enabled;
        public boolean wait;
    }

    public static class Strace {
        public boolean enabled;
    }

    public static class Linux {
        public String args;
    }

    public static class Jvm {
        public String args;
        public String mainClass;
        public String mainArgs;
        public Jmx jmx = new Jmx();
    }

    public static class Jmx {
        public boolean enabled;
    }

    /**
     * Identifies what was fused, whatever id, size, version and time it got. It is the Java
     * String.hashCode() (31 * h + c over the UTF-16 code units, as a signed 32-bit int) of the compact
     * JSON of this metadata without the top-level keys "id", "size", "version" and "generated",
     * with null values left out and the keys of every object sorted alphabetically.
     */
    public int fingerprint() {
        Map<?, ?> json = SORTED_JSON.convertValue(this, Map.class);
        json.keySet().removeAll(Arrays.asList("id", "size", "version", "generated"));
        try {
            return SORTED_JSON.writeValueAsString(json).hashCode();
        } catch (JsonProcessingException e) {
            throw new FentatraBugException("Unable to compute the fingerprint of image " + id, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass()
                && JSON.valueToTree(this).equals(JSON.valueToTree(o));
    }

    @Override
    public int hashCode() {
        return JSON.valueToTree(this).hashCode();
    }
}
