/*
 * Supplies JVM arguments, main class and arguments, and a JMX switch.
 */
package com.fentatra.generator.spec;

/**
 * Authentication settings.
 *
 */
public interface AuthSettings {
	String getJvmArgs();

	String getMainClass();

	String getMainArgs();

	boolean isJmxEnabled();
}
