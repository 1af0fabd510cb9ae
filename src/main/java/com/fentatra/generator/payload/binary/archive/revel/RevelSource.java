/*
 * Executable payload that can also supply the text of its app.conf.
 */
package com.fentatra.generator.payload.binary.archive.revel;

import com.fentatra.generator.payload.binary.ExecutablePayload;

public interface RevelSource extends ExecutablePayload {
    String getAppConf();
}
