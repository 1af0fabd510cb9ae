package com.fentatra.generator.payload;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.types.Version;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What identifies a payload: its name, type, source file and checksum.
 */
public interface BasePayload {

    /**
     * The file or directory name, e.g. "shop-1.2.3.jar".
     */
    String getName();

    PayloadType getType();

    File getFile();

    int getChecksum();

    /**
     * In bytes; above 128 MiB the image is fused through temporary files instead of in RAM.
     */
    long getSize();

    /**
     * Inferred from the name: everything before the version, else the name without its archive
     * extension, e.g. "shop-1.2.3.jar" and "shop.jar" both give "shop".
     */
    default AppName getAppName() {
        Matcher matcher = nameAndVersion(getName());
        return AppName.of(matcher.matches() ? matcher.group(1) : stripExtension(getName()));
    }

    /**
     * Inferred from the name, e.g. "shop-1.2.3.jar" or "shop-1.2.3-SNAPSHOT.jar" give 1.2.3. When
     * the name holds no version this is null, or with errorOnUnknown a FentatraException.
     */
    default Version getVersion(boolean errorOnUnknown) {
        Matcher matcher = nameAndVersion(getName());
        if (matcher.matches()) {
            return new Version(matcher.group(2));
        }
        if (errorOnUnknown) {
            throw new FentatraException("Unable to detect the version of " + getName()
                    + "\n=> specify it with -image=app:version");
        }
        return null;
    }

    private static Matcher nameAndVersion(String name) {
        return Pattern.compile("(.+?)-([0-9]+(?:\\.[0-9]+)*)(?:[-.].*)?").matcher(stripExtension(name));
    }

    private static String stripExtension(String name) {
        return name.replaceFirst("\\.(jar|war|zip|tgz|tar\\.gz)$", "");
    }
}
