package com.fentatra.generator.spec;

import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.enums.PlatformType;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.HealthcheckTimeout;
import com.fentatra.base.types.Path;
import com.fentatra.base.types.TmpGB;
import com.fentatra.base.types.Version;
import com.fentatra.generator.payload.Payload;

import java.util.Map;

/**
 * Settings for the Generator.
 *
 */
public interface GeneratorSettings {
	ImageCoordinates getImageCoordinates();

	PlatformType[] getPlatformTypes();

	AuthSettings getAuthSettings();

	String getAppName();

	Payload getTarget();

	boolean isPublic();

	boolean isSslEnabled();

	boolean isDebug();

	Map<ComponentId, Version> getComponentVersions();

	DbType getDbType();

	LogsType getLogsType();

    PortName getPrimaryPort();

	/**
	 * HealthcheckPortValidator accepts only names that are keys of this map, and only for ports
	 * whose protocol is HTTP or HTTPS.
	 */
	Map<PortName, Port> getPorts();

	boolean isHealthcheckEnabled();

	PortName getHealthcheckPort();

	HealthcheckTimeout getHealthcheckTimeout();

	Path getSourcePath();

	Path getTargetPath();

	TmpGB getTmpSpace();

	boolean isDryRun();
}
