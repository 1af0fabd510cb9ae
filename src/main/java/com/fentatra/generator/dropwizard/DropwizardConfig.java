/*
 * Reads a Dropwizard YAML configuration and works out the ports the server will listen on, the
 * application path and the healthcheck path, and stores them in package-visible fields for
 * DropwizardGenerator. The constructor does all the work. A "simple" server takes one connector
 * and defaults its context paths to /application and /admin. Any other server type reads the
 * applicationConnectors and adminConnectors lists, and a config with no server section gets HTTP
 * 8080 and admin HTTP 8081. Each connector goes through parseConnector, which skips entries it
 * cannot turn into a port.
 */
package com.fentatra.generator.dropwizard;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropwizardConfig {

    private static final Logger LOG = LoggerFactory.getLogger(DropwizardConfig.class);

    /**
     * Keyed by port name, so a later connector that yields the same name replaces an earlier one.
     */
    final Map<PortName, Port> ports = new HashMap<>();

    final Path applicationPath;
    final Path healthcheckPath;

    @SuppressWarnings("unchecked")
    DropwizardConfig(String yml) {
        // SnakeYAML returns null for an empty document, which is rejected below; malformed YAML
        // throws YAMLException instead, and this constructor does not catch it.
        Map<String, Object> settings = new Yaml().load(yml);
        if (settings == null) {
            throw new FentatraException("Invalid Dropwizard config: " + yml);
        }

        Map<String, Object> server = (Map<String, Object>) settings.get("server");
        String applicationContextPath = "";
        String adminContextPath = "";
        // These defaults are kept when there is no server section, giving an application path of
        // "/" and a healthcheck path of "/healthcheck".
        String rootPath = "/";
        if (server != null) {
            applicationContextPath = (String) server.get("applicationContextPath");
            adminContextPath = (String) server.get("adminContextPath");
            String configuredRootPath = (String) server.get("rootPath");

            // Example: type simple with no context paths set gives an application path of
            // "/application/" and a healthcheck path of "/admin/healthcheck".
            if ("simple".equals(server.get("type"))) {
                applicationContextPath = applicationContextPath != null ? applicationContextPath : "/application";
                adminContextPath = adminContextPath != null ? adminContextPath : "/admin";

                Map<String, Object> connector = (Map<String, Object>) server.get("connector");
                if (connector != null) {
                    parseConnector(ports, connector, "");
                } else {
                    ports.put(PortName.HTTP, Port.of("8080/http"));
                }
            } else {
                applicationContextPath = applicationContextPath != null ? applicationContextPath : "";
                adminContextPath = adminContextPath != null ? adminContextPath : "";

                List<Map<String, Object>> applicationConnectors = (List<Map<String, Object>>) server.get("applicationConnectors");
                if (applicationConnectors != null) {
                    for (Map<String, Object> connector : applicationConnectors) {
                        parseConnector(ports, connector, "");
                    }
                } else {
                    ports.put(PortName.HTTP, Port.of("8080/http"));
                }

                List<Map<String, Object>> adminConnectors = (List<Map<String, Object>>) server.get("adminConnectors");
                if (adminConnectors != null) {
                    for (Map<String, Object> connector : adminConnectors) {
                        // The prefix keeps admin connector names distinct from application ones,
                        // so type http becomes the name admin-http.
                        parseConnector(ports, connector, "admin-");
                    }
                } else {
                    ports.put(PortName.ADMIN_HTTP, Port.of("8081/http"));
                }
            }

            rootPath = configuredRootPath != null ? configuredRootPath : "/";
            rootPath = rootPath.startsWith("/") ? rootPath : "/" + rootPath;
            // Example: rootPath "api" becomes "/api/", and with applicationContextPath "/ctx/" the
            // application path is "/ctx/api/".
            rootPath = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        } else {
            ports.put(PortName.HTTP, Port.of("8080/http"));
            ports.put(PortName.ADMIN_HTTP, Port.of("8081/http"));
        }

        // A trailing slash of a context path is dropped so that joining it with the root path does
        // not double the slash: "/" + "/api/" would be "//api/", but after this step the result is
        // "/api/".
        applicationContextPath = applicationContextPath.endsWith("/") ? applicationContextPath.substring(0, applicationContextPath.length() - 1) : applicationContextPath;
        adminContextPath = adminContextPath.endsWith("/") ? adminContextPath.substring(0, adminContextPath.length() - 1) : adminContextPath;

        applicationPath = Path.of(applicationContextPath + rootPath);
        healthcheckPath = Path.of(adminContextPath + "/healthcheck");
    }

    /**
     * Adds one connector to ports under PortName.of(prefix + type), valued Port.of(port + "/" +
     * type). A connector without a type is ignored without any log message.
     */
    private static void parseConnector(Map<PortName, Port> ports, Map<String, Object> connector, String prefix) {
        String type = (String) connector.get("type");
        Object portObj = connector.get("port");
        if (type != null) {
            if (portObj != null) {
                // A quoted port such as "8443" loads as a String, not an Integer, so it is skipped
                // here.
                if (!(portObj instanceof Integer)) {
                    LOG.warn("Skipping invalid port definition in fentatra.yml (" + type + " -> " + portObj + "): port should be a number between 1 and 65535");
                    return;
                }
            } else {
                // A missing port defaults to 8080, for admin connectors as well.
                portObj = 8080;
            }

            try {
                ports.put(PortName.of(prefix + type), Port.of(portObj + "/" + type));
            } catch (Exception ex) {
                LOG.warn("Skipping invalid port definition in fentatra.yml (" + type + " -> " + portObj + "): " + ex.getMessage());
            }
        }
    }
}
