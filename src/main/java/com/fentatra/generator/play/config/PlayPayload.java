/*
 * Common contract for Play directory and zip payloads, adding config parsing and app root.
 */
package com.fentatra.generator.play.config;

import com.fentatra.base.enums.TlsType;
import com.fentatra.generator.payload.jvm.JvmPayload;

public interface PlayPayload extends JvmPayload {
    PlayApplicationConf parseConfig(TlsType tlsType);
    String getAppRoot();
}
