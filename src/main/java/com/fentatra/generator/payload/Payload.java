package com.fentatra.generator.payload;

/**
 * The payload an image is fused from, as the settings hold it. The objects PayloadLoader returns
 * also implement com.fentatra.generator.image.archive.Payload, which the initrd builders cast to.
 */
public interface Payload extends PayloadFile {
}
