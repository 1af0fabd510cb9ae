/*
 * Immutable AMI and region strings, read from a value map.
 */
package com.fentatra.client.core.api.command;

import java.util.Map;

public class AwsResult {

    private final String ami;
    private final String region;

    /**
     * Missing keys give null; non-String values throw ClassCastException.
     */
    public AwsResult(Map<String, Object> values) {
        ami = (String) values.get("ami");
        region = (String) values.get("region");
    }

    public String getAmi() {
        return ami;
    }

    public String getRegion() {
        return region;
    }
}
