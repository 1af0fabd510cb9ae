package com.fentatra.generator.payload;

/**
 * A payload as the image info text sees it: its identity only.
 */
public interface PayloadFile extends BasePayload {
}
