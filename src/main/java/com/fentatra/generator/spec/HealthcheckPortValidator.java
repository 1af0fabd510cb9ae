/*
 * Checks that a healthcheck port name refers to a port defined in the settings, and that the port
 * uses HTTP or HTTPS. The ports map is fetched from the settings on each call rather than held.
 */
package com.fentatra.generator.spec;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates a port name against the ports of the given settings. Every failure is a
 * FentatraException whose message lists the accepted choices.
 */
public final class HealthcheckPortValidator {
    /**
     * Only these two protocols can serve a healthcheck here. The list order sets the order of
     * choices shown in the error message.
     */
    private static final List<Protocol> SUPPORTED_PROTOCOLS = Arrays.asList(Protocol.HTTP, Protocol.HTTPS);

    private final GeneratorSettings settings;

    public HealthcheckPortValidator(GeneratorSettings settings) {
        this.settings = settings;
    }

    public final void validateHealthcheckPort(PortName portName) {
        Map<PortName, Port> ports = settings.getPorts();
        // An unknown name fails here, before ports.get, so the protocol lookup below only runs for
        // a key that the map holds.
        if (!ports.containsKey(portName)) {
            throw new FentatraException("Unknown healthcheck port: " + portName + " (Should be one of: " +
                    StringUtils.collectionToDelimitedString(ports.keySet(), ", ") + ")");
        }
        Protocol protocol = ports.get(portName).getProtocol();
        if (!SUPPORTED_PROTOCOLS.contains(protocol)) {
            throw new FentatraException(
                    "Unsupported protocol for healthcheck port \"" + portName + "\": " + protocol + " (Should be one of: " +
                            StringUtils.collectionToDelimitedString(SUPPORTED_PROTOCOLS, ", ") + ")");
        }
    }
}
