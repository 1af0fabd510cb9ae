package com.fentatra.generator.payload.binary;

import com.fentatra.generator.image.archive.Payload;

/**
 * Payload that is essentially an executable.
 */
public interface ExecutablePayload extends Payload {

    /**
     * The name the generic launcher runs as "./name" from the payload directory, unless a command
     * is configured.
     */
    String executableName();

}
