package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Where an app's TLS certificate comes from: nowhere, or the AWS Certificate Manager, whose
 * certificates only a load balancer can serve. The name is the config and console spelling.
 */
public enum TlsType {
    NONE("none"),
    ACM("acm");

    private final String name;

    TlsType(String name) {
        this.name = name;
    }

    /**
     * Matching is exact. Null gives null, any other unknown value throws, listing the choices.
     */
    @JsonCreator
    public static TlsType of(String name) {
        if (name == null) {
            return null;
        }
        for (TlsType tlsType : values()) {
            if (tlsType.name.equals(name)) {
                return tlsType;
            }
        }
        throw new FentatraException("Unknown TLS type: " + name + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    /**
     * As {@link #of(String)}, but null throws too.
     */
    public static TlsType fromName(String name) {
        if (name == null) {
            throw new FentatraException("Missing TLS type");
        }
        return of(name);
    }

    /**
     * @throws FentatraException when apps of this type cannot use this TLS type: ACM needs a
     *                           load-balanced-https app.
     */
    public void ensureSupports(AppType appType) {
        if (this == ACM && appType != AppType.LOAD_BALANCED_HTTPS) {
            throw new FentatraException("tls.type " + name + " is not supported by " + appType + " apps"
                    + "\n=> use app.type " + AppType.LOAD_BALANCED_HTTPS + " or tls.type " + NONE);
        }
    }

    @JsonValue
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
