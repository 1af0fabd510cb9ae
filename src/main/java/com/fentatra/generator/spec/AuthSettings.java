package com.fentatra.generator.spec;

/**
 * Authentication settings.
 *
 */
public interface AuthSettings {
	String getAccessKey();

	String getSecretKey();

	String getRegion();

	boolean isTemporary();
}
