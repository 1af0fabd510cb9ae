/*
 * Reads the text of a Revel app.conf as INI to find a single port. http.ssl set to "true" selects
 * HTTPS, and anything else selects HTTP. Any parse failure is logged and leaves the map empty, and
 * RevelLauncher reads the map directly.
 */
package com.fentatra.generator.payload.binary.archive.revel;

import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.ini4j.Ini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortConfig {
    private static final Logger log = LoggerFactory.getLogger(PortConfig.class);

    final Map<PortName, Port> ports = new HashMap<>();

    public PortConfig(final String appConf) {
        try {
            // Prepending a "[default]" header lets top-level keys, which have no section of their
            // own, be read from that section.
            final Ini ini = new Ini(new StringReader("[default]\n" + appConf));
            final boolean httpsRequired = "true".equals(ini.get("default", "http.ssl"));
            final PortName portName = httpsRequired ? PortName.HTTPS : PortName.HTTP;
            final Protocol protocol = httpsRequired ? Protocol.HTTPS : Protocol.HTTP;
            final String port = ini.get("default", "http.port");
            try {
                // With http.port=9000 and http.ssl=true, this stores HTTPS mapped to
                // Port.of("9000/" + protocol). A missing or non-numeric port makes parseInt throw,
                // and the error is logged below.
                ports.put(portName, Port.of(Integer.parseInt(port) + "/" + protocol));
            }
            catch (Exception e) {
                log.warn("Invalid port definition in app.conf ("+ portName + " -> "+ port + "): " + e.getMessage());
            }
        }
        catch (Exception e) {
            log.warn("Unable to parse app.conf: " + e.getMessage());
        }
    }
}
