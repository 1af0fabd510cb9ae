package com.fentatra.generator.payload.jvm;

import com.fentatra.base.enums.DbType;
import com.fentatra.generator.image.archive.Payload;

import java.util.Collection;

/**
 * Interface that someone needs to implement if they want to use the {@link JvmLauncher}.
 */
public interface JvmPayload extends Payload {

    Collection<String> getExtraJars();

    /**
     * Null when the payload has no newrelic.yml; the launcher then builds one from the configured
     * key.
     */
    NewRelicConfig getNewRelicConfig();

    boolean hasCustomJre();

    /**
     * Null keeps the default cacerts.
     */
    byte[] getCacerts();

    /**
     * Null keeps the JRE's own policy jar; the same goes for the US export policy. Both are only
     * used when there is no custom JRE.
     */
    byte[] getLocalPolicy();

    byte[] getUsExportPolicy();

    DbType getDbType();
}
