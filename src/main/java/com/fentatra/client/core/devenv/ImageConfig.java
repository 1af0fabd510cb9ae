/*
 * Mutable holder for an image's settings: metadata, CPU count, RAM, a key-ordered map of integer
 * properties, a name and a debug flag, all as public fields that callers set directly. equals and
 * hashCode both cover all six fields, so two configs with the same settings compare and hash
 * alike.
 */
package com.fentatra.client.core.devenv;

import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.generator.config.CpuCount;
import com.fentatra.generator.config.RamMB;

import java.util.SortedMap;
import java.util.TreeMap;

public class ImageConfig {

    public ImageMetadata metadata = new ImageMetadata();

    public CpuCount cpus;

    public RamMB ram;

    public SortedMap<String, Integer> properties = new TreeMap<String, Integer>();

    public String name;

    public Boolean debug;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageConfig that = (ImageConfig) o;

        // Each nullable field is compared null-safely, so two nulls count as equal. metadata and
        // properties are dereferenced directly, so they must stay non-null.
        if (debug != null ? !debug.equals(that.debug) : that.debug != null) return false;
        if (cpus != null ? !cpus.equals(that.cpus) : that.cpus != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (!properties.equals(that.properties)) return false;
        if (!metadata.equals(that.metadata)) return false;
        return ram != null ? ram.equals(that.ram) : that.ram == null;
    }

    @Override
    public int hashCode() {
        // Folds the same six fields as equals with the multiplier 31, and a null field contributes
        // 0.
        int result = metadata.hashCode();
        result = 31 * result + (cpus != null ? cpus.hashCode() : 0);
        result = 31 * result + (ram != null ? ram.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (debug != null ? debug.hashCode() : 0);
        result = 31 * result;
        return result;
    }

}
