/*
 * Builds CPU count values for JSON or code from any object's string form, using RestrictedInteger
 * with bounds 1 and 256; null yields null.
 */
package com.fentatra.generator.config;

import com.fentatra.base.types.RestrictedInteger;
import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * CPU count value type.
 *
 */
public class CpuCount extends RestrictedInteger<CpuCount> {
	@JsonCreator
	public static CpuCount of(Object o) {
		if (o == null) {
			return null;
		}

		return new CpuCount(o.toString());
	}

	private CpuCount(String cpu) {
		super(cpu, "cpus", null, 1, 256);
	}
}
