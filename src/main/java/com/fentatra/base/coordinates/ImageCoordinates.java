package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Version;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An image of an app, written "owner/app:version". The owner may be left out for the default owner
 * ("app:version") and the version may be left out when it is still to be resolved ("owner/app",
 * "app"); {@link #getVersion()} is then null.
 */
public final class ImageCoordinates implements Comparable<ImageCoordinates> {
    private final AppCoordinates appCoordinates;
    private final Version version;

    /**
     * @param version may be null.
     */
    public ImageCoordinates(AppCoordinates appCoordinates, Version version) {
        this.appCoordinates = appCoordinates;
        this.version = version;
    }

    public ImageCoordinates(Owner owner, AppName name, Version version) {
        this(new AppCoordinates(owner, name), version);
    }

    /**
     * Parses text that names the owner, e.g. "owner/app:1.0".
     */
    public ImageCoordinates(String coordinates) {
        this(coordinates, null);
    }

    /**
     * Parses "owner/app:version", "app:version", "owner/app" or "app"; the forms without owner take
     * defaultOwner, which may be null only when the text names the owner.
     *
     * @throws FentatraException when the text is not in one of these forms.
     */
    public ImageCoordinates(String coordinates, Owner defaultOwner) {
        int colon = coordinates.indexOf(':');
        this.appCoordinates = new AppCoordinates(colon < 0 ? coordinates : coordinates.substring(0, colon), defaultOwner);
        this.version = colon < 0 ? null : new Version(coordinates.substring(colon + 1));
    }

    /**
     * Null gives null; otherwise as {@link #ImageCoordinates(String, Owner)}.
     */
    public static ImageCoordinates of(String coordinates, Owner defaultOwner) {
        return coordinates == null ? null : new ImageCoordinates(coordinates, defaultOwner);
    }

    /**
     * Whether {@link #ImageCoordinates(String, Owner)} accepts the text; false for null.
     */
    public static boolean validate(String coordinates, Owner defaultOwner) {
        try {
            return coordinates != null && new ImageCoordinates(coordinates, defaultOwner) != null;
        } catch (FentatraException e) {
            return false;
        }
    }

    public AppCoordinates getAppCoordinates() {
        return appCoordinates;
    }

    public Owner getOwner() {
        return appCoordinates.getOwner();
    }

    public AppName getName() {
        return appCoordinates.getName();
    }

    /**
     * May be null.
     */
    public Version getVersion() {
        return version;
    }

    /**
     * The full form "owner/app:version", or "owner/app" without version, which both parsers read
     * back.
     */
    @JsonValue
    public String getCoordinates() {
        return appCoordinates.getCoordinates() + (version == null ? "" : ":" + version);
    }

    @Override
    public String toString() {
        return getCoordinates();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageCoordinates)) return false;
        ImageCoordinates that = (ImageCoordinates) o;
        return appCoordinates.equals(that.appCoordinates)
                && (version == null ? that.version == null : version.equals(that.version));
    }

    @Override
    public int hashCode() {
        return 31 * appCoordinates.hashCode() + (version == null ? 0 : version.hashCode());
    }

    /**
     * By app, then by version, a missing version first.
     */
    @Override
    public int compareTo(ImageCoordinates o) {
        int result = appCoordinates.compareTo(o.appCoordinates);
        if (result != 0 || version == o.version) {
            return result;
        }
        if (version == null || o.version == null) {
            return version == null ? -1 : 1;
        }
        return version.compareTo(o.version);
    }
}
