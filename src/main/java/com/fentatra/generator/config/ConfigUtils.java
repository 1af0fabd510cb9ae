package com.fentatra.generator.config;

import com.fentatra.base.aws.AwsSubnetId;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.util.StringUtils;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Fentatra configuration utility class.
 *
 */
public class ConfigUtils {

	// Disable external instantiation
	private ConfigUtils() {
	}

	/**
	 * Convert boolean string to Boolean object (or null).
	 *
	 * @param props Properties map
	 * @param key Properties key
	 * @return Boolean object or null
	 */
	public static Boolean booleanOf(Map<String, String> props, String key) {
		String value = props.get(key);
		if (value == null) {
			return null;
		}

		try {
			// Any value other than "true", in any letter case, yields false rather than an error,
			// e.g. "yes" gives false.
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
			throw new FentatraException("Invalid value for " + key + " : " + value + "(must be either true or false)");
		}
	}

	/**
	 * Convert delimited string of instance ids to Set<InstanceId> object.
	 * @param value String value to transform
	 * @return Set<InstanceId> object
	 */
	public static Set<InstanceId> instanceIdSetOf(String value) {
		// Null input returns null, not an empty set, so an absent value stays distinct from an
		// empty one.
		if (value == null) {
			return null;
		}

		// The TreeSet sorts and deduplicates ids by InstanceId order. One invalid id aborts the
		// whole set.
		Set<InstanceId> instanceIds = new TreeSet<>();
		for (String id : StringUtils.delimitedStringToArray(value, ",")) {
			instanceIds.add(new InstanceId(id));
		}
		return instanceIds;
	}

	/**
	 * Convert delimited string of subnet ids to Set<AwsSubnetId> object.
	 *
	 * @param value String value to transform
	 * @return Set<AwsSubnetId> object
	 */
	public static Set<AwsSubnetId> awsSubnetIdSetOf(String value) {
		if (value == null) {
			return null;
		}

		// Same sorting and deduplication for subnet ids.
		Set<AwsSubnetId> subnetIds = new TreeSet<>();
		for (String id : StringUtils.delimitedStringToArray(value, ",")) {
			subnetIds.add(AwsSubnetId.of(id));
		}
		return subnetIds;
	}

	/**
	 * Convert string value to File object.
	 *
	 * @param value String value to transform
	 * @return File object
	 */
	public static File fileOf(String value){
		if (value == null) {
			return null;
		}

		return new File(value);
	}
}
