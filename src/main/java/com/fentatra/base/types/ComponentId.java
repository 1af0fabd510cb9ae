package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A component fused into an image next to the payload. For each component:
 * <ul>
 * <li>id: its spelling in the config ("components.&lt;id&gt;"), the console and the inventory
 * file names "&lt;id&gt;/&lt;id&gt;-&lt;version&gt;.&lt;format&gt;";</li>
 * <li>format: the extension of its inventory file;</li>
 * <li>min/max version: the inclusive range of versions this client can fuse, others are ignored;</li>
 * <li>default version: a version always offered even when the console does not list it, or null;</li>
 * <li>overridden components: components this one replaces when it is configured.</li>
 * </ul>
 * The constants are declared in the order of their ids, which is the order of inventory listings.
 */
public enum ComponentId {
    BUSYBOX("busybox", "tar.gz", "0", null, null),
    CACERTS("cacerts", "tar.gz", "0", null, null),
    FENTATRA_DEV_HDD("fentatra-dev-hdd", "vdi.xz", "2016.02.09", "2016.02.09", "2016.02.09"),
    FREETYPE("freetype", "tar.gz", "0", null, null),
    GLIBC("glibc", "tar.gz", "0", null, null),
    LIBGCC("libgcc", "tar.gz", "0", null, null),
    LIBPNG("libpng", "tar.gz", "0", null, null),
    LINUX("linux", "tar.gz", "0", null, null),
    NEWRELIC_JAVA("newrelic-java", "zip", "0", null, null),
    NEWRELIC_SYSMOND("newrelic-sysmond", "tar.gz", "0", null, null),
    NODEJS("nodejs", "tar.xz", "0", null, null),
    // The JVM launch line passes -d64, which Java 10 and later reject.
    OPENJDK("openjdk", "tar.gz", "0", "9.999999", null),
    OPENJDK_COMPACT3("openjdk-compact3", "tar.gz", "0", "9.999999", null, OPENJDK),
    SPRINGLOADED("springloaded", "jar", "0", null, null),
    STRACE("strace", "tar.gz", "0", null, null),
    // Tomcat 7 and 8 or later get different server.xml settings.
    TOMCAT("tomcat", "zip", "7", null, null),
    // TomEE 1.7 runs on Tomcat 7, later TomEE versions on Tomcat 8 or later.
    TOMEE_PLUS("tomee-plus", "zip", "1.7", null, null),
    TOMEE_WEBPROFILE("tomee-webprofile", "zip", "1.7", null, null),
    TTF_BITSTREAM_VERA("ttf-bitstream-vera", "tar.gz", "0", null, null),
    VBOXSF("vboxsf", "tar.gz", "0", null, null),
    ZLIB("zlib", "tar.gz", "0", null, null);

    /**
     * The upper bound of components with no known newest version.
     */
    private static final String UNBOUNDED = "999999999999";

    private final String id;
    private final String format;
    private final Version minVersion;
    private final Version maxVersion;
    private final Version defaultVersion;
    private final List<ComponentId> overridenComponents;

    ComponentId(String id, String format, String minVersion, String maxVersion, String defaultVersion, ComponentId... overridenComponents) {
        this.id = id;
        this.format = format;
        this.minVersion = new Version(minVersion);
        this.maxVersion = new Version(maxVersion == null ? UNBOUNDED : maxVersion);
        this.defaultVersion = defaultVersion == null ? null : new Version(defaultVersion);
        this.overridenComponents = Collections.unmodifiableList(Arrays.asList(overridenComponents));
    }

    /**
     * Same as {@link #of(String, boolean)} with an error for an unknown id.
     */
    @JsonCreator
    public static ComponentId of(String id) {
        return of(id, true);
    }

    /**
     * Matches the id exactly. Null gives null; an unknown id throws a FentatraException listing the
     * known ids when errorOnUnknown is set, and gives null otherwise.
     */
    public static ComponentId of(String id, boolean errorOnUnknown) {
        if (id == null) {
            return null;
        }
        for (ComponentId componentId : values()) {
            if (componentId.id.equals(id)) {
                return componentId;
            }
        }
        if (!errorOnUnknown) {
            return null;
        }
        throw new FentatraException("Unknown component: " + id + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    @JsonValue
    public String getId() {
        return id;
    }

    public String getFormat() {
        return format;
    }

    public Version getMinVersion() {
        return minVersion;
    }

    public Version getMaxVersion() {
        return maxVersion;
    }

    /**
     * May be null.
     */
    public Version getDefaultVersion() {
        return defaultVersion;
    }

    /**
     * Always null: every component is downloaded through the console.
     */
    public String getDirectFetchUrl(Version version) {
        return null;
    }

    public Collection<ComponentId> getOverridenComponents() {
        return overridenComponents;
    }

    @Override
    public String toString() {
        return id;
    }
}
