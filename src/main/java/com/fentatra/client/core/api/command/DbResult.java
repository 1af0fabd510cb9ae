package com.fentatra.client.core.api.command;

/**
 * Immutable holder for the JDBC URL and credentials of an app's database, stored exactly as
 * passed in.
 */
public class DbResult {

    private final String url;
    private final String user;
    private final String password;

    public DbResult(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
