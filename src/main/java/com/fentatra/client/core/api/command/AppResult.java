/*
 * Immutable holder for a single URL string returned by a command.
 */
package com.fentatra.client.core.api.command;

public class AppResult {

    private final String url;

    public AppResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
