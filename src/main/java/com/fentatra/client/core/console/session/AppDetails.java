package com.fentatra.client.core.console.session;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.types.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.SortedSet;
import java.util.jar.Manifest;

/**
 * The details of an app in one environment: its URL and its database (state, host, port, database
 * name and credentials). Any of them may be null, e.g. the database fields of an app without a
 * database. Also holds the version and manifest helpers shared by the inventory and the payloads.
 */
public class AppDetails {

    public final AppCoordinates appCoordinates;
    public final String url;

    /**
     * The database state, "available" once it can be used; null when no database runs.
     */
    public final String state;
    public final String host;
    public final Port port;
    public final String database;
    public final String user;
    public final String password;

    public AppDetails(AppCoordinates appCoordinates, String url, String state, String host, Port port, String database, String user, String password) {
        this.appCoordinates = appCoordinates;
        this.url = url;
        this.state = state;
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    /**
     * Reads one entry of the "apps" list the console answers to "ps": the keys are the field names,
     * with appCoordinates as "owner/name" text and port as a number.
     */
    public AppDetails(Map<String, Object> app) {
        this(AppCoordinates.of((String) app.get("appCoordinates"), null), (String) app.get("url"), (String) app.get("state"),
                (String) app.get("host"), app.get("port") == null ? null : Port.getUnrestrictedTcpPort(((Number) app.get("port")).intValue()),
                (String) app.get("database"), (String) app.get("user"), (String) app.get("password"));
    }

    /**
     * The latest of a non-empty set of versions.
     */
    public static Version latestVersion(SortedSet<Version> versions) {
        return versions.last();
    }

    /**
     * The version used when none is given: the latest of a non-empty set of versions.
     */
    public static Version defaultVersion(SortedSet<Version> versions) {
        return latestVersion(versions);
    }

    /**
     * The Main-Class of a JAR manifest, or null when the manifest is null or has none.
     */
    public static String extractMainClass(byte[] manifest) {
        return getAttribute(manifest, "Main-Class");
    }

    /**
     * A main attribute of a JAR manifest, or null when the manifest is null or has none.
     *
     * @throws FentatraException when the manifest cannot be parsed.
     */
    public static String getAttribute(byte[] manifest, String name) {
        if (manifest == null) {
            return null;
        }
        try {
            return new Manifest(new ByteArrayInputStream(manifest)).getMainAttributes().getValue(name);
        } catch (IOException e) {
            throw new FentatraException("Unable to read JAR manifest: " + e.getMessage(), e);
        }
    }
}
