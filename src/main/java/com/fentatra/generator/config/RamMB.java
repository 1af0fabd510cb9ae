/*
 * Builds RAM sizes in MB from any object's string form, using RestrictedInteger with bounds 256
 * and 16777216; null yields null.
 */
package com.fentatra.generator.config;

import com.fentatra.base.types.RestrictedInteger;
import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * RAM value type in MB.
 *
 */
public class RamMB extends RestrictedInteger<RamMB> {
	@JsonCreator
	public static RamMB of(Object o) {
		if (o == null) {
			return null;
		}

		return new RamMB(o.toString());
	}

	private RamMB(String ram) {
		super(ram, "ram", "MB", 256, 16777216); // 256MB - 16TB
	}
}
