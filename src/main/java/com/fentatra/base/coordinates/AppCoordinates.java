package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * An app of an owner, written "owner/app", or just "app" for an app of the default owner.
 */
public final class AppCoordinates implements Comparable<AppCoordinates> {
    private final Owner owner;
    private final AppName name;

    public AppCoordinates(Owner owner, AppName name) {
        this.owner = owner;
        this.name = name;
    }

    /**
     * Parses "owner/app" or "app"; the latter takes defaultOwner, which may be null only when the
     * text names the owner.
     *
     * @throws FentatraException when the text is not in one of these forms.
     */
    public AppCoordinates(String coordinates, Owner defaultOwner) {
        int slash = coordinates.indexOf('/');
        if (slash < 0 && defaultOwner == null) {
            throw new FentatraException("Missing owner in app " + coordinates + " => use owner/app");
        }
        this.owner = slash < 0 ? defaultOwner : new Owner(coordinates.substring(0, slash));
        this.name = AppName.of(coordinates.substring(slash + 1));
    }

    /**
     * Null gives null; otherwise as {@link #AppCoordinates(String, Owner)}.
     */
    public static AppCoordinates of(String coordinates, Owner defaultOwner) {
        return coordinates == null ? null : new AppCoordinates(coordinates, defaultOwner);
    }

    /**
     * Whether {@link #AppCoordinates(String, Owner)} accepts the text; false for null.
     */
    public static boolean validate(String coordinates, Owner defaultOwner) {
        try {
            return coordinates != null && new AppCoordinates(coordinates, defaultOwner) != null;
        } catch (FentatraException e) {
            return false;
        }
    }

    public Owner getOwner() {
        return owner;
    }

    public AppName getName() {
        return name;
    }

    /**
     * The full form "owner/app", which both parsers read back.
     */
    @JsonValue
    public String getCoordinates() {
        return owner + "/" + name;
    }

    @Override
    public String toString() {
        return getCoordinates();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppCoordinates && getCoordinates().equals(((AppCoordinates) o).getCoordinates());
    }

    @Override
    public int hashCode() {
        return getCoordinates().hashCode();
    }

    /**
     * By owner, then by app name.
     */
    @Override
    public int compareTo(AppCoordinates o) {
        int result = owner.getOwner().compareTo(o.owner.getOwner());
        return result != 0 ? result : name.getName().compareTo(o.name.getName());
    }
}
