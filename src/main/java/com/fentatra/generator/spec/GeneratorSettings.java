/*
 * Read-only view of everything a generator run needs. It covers image coordinates, platforms,
 * payload, component versions, ports, healthcheck, logs and database types, plus debug and tracing
 * switches.
 */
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

	String getLinuxArgs();

	Payload getPayload();

	boolean isHealthcheckEnabled();

	boolean isDebugWait();

	boolean isStraceEnabled();

	Map<ComponentId, Version> getComponentVersions();

	DbType getDbType();

	LogsType getLogsType();

    PortName getHealthcheckPort();

	/**
	 * HealthcheckPortValidator looks up a port name in this map and checks that port's protocol,
	 * so a healthcheck port name that is not among the keys fails validation.
	 */
	Map<PortName, Port> getPorts();

	boolean isDebugEnabled();

	PortName getPayloadPort();

	HealthcheckTimeout getHealthcheckTimeout();

	Path getPayloadPath();

	Path getHealthcheckPath();

	TmpGB getTmpSpace();

	boolean isLive();
}
