/*
 * Immutable id and URL pair for one instance; both strings are stored unchanged, null included.
 */
package com.fentatra.client.core.api.command;

public class InstanceResult {

    private final String id;
    private final String url;

    public InstanceResult(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
