/*
 * Works out, from Spring Boot properties, the main port and any management port, the context path,
 * the healthcheck path, the port name the healthcheck uses and the SSL keystore settings, all kept
 * in package-visible fields. Every lookup goes through getProperty, which replaces a value that is
 * a single ${name:default} placeholder with its default. normalizePath brings each path piece to
 * the form "a/b/" or "", so pieces can be joined without doubled slashes.
 */
package com.fentatra.generator.springboot;

import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.types.Path;
import com.fentatra.base.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringBootConfig {

    private static final Logger LOG = LoggerFactory.getLogger(SpringBootConfig.class);

    // Matches ${name:default} placeholders and captures the default value
    private static final String PROPERTY_PATTERN = Pattern.quote("${") + ".+" + Pattern.quote(":") + "(.+)" + Pattern.quote("}");

    final Map<PortName, Port> ports = new HashMap<>();

    final PortName mainPortName;
    final Path contextPath;
    final Path healthcheckPath;

    final PortName adminPortName;

    final boolean sslEnabled;
    final String keyStorePath;
    final String keyStorePassword;

    SpringBootConfig(Properties properties, boolean actuator) {
        boolean adminSslEnabled, healthcheckEnabled;
        String hcPath;

        String sslEnabledProperty = getProperty(properties, "server.ssl.enabled", null);
        keyStorePath = getProperty(properties, "server.ssl.key-store", null);
        keyStorePassword = getProperty(properties, "server.ssl.key-store-password", null);
        // SSL counts as on when server.ssl.enabled says so or, if that is unset or empty, when a
        // key-store is given: key-store=keystore.jks on its own yields true.
        sslEnabledProperty = StringUtils.hasLength(sslEnabledProperty) ? sslEnabledProperty : String.valueOf(StringUtils.hasLength(keyStorePath));
        sslEnabled = Boolean.parseBoolean(sslEnabledProperty);

        mainPortName = sslEnabled ? PortName.HTTPS : PortName.HTTP;
        Protocol protocol = sslEnabled ? Protocol.HTTPS : Protocol.HTTP;
        putPort(mainPortName, getProperty(properties, "server.port", "8080"), protocol);
        hcPath = getProperty(properties, "server.context-path", "/");
        hcPath = normalizePath(hcPath);
        String servletPath = normalizePath(getProperty(properties, "server.servlet-path", "/"));
        // Example: context-path "/api" and the default servlet-path give "api/" + "", so the path
        // is "/api/"; with both defaults the path is "/".
        contextPath = Path.of("/" + hcPath + servletPath);

        String managementPort = getProperty(properties, "management.port", null);
        // A management.port of -1 means there is no management port, and it also turns the
        // healthcheck off below.
        boolean adminPortExists = StringUtils.hasLength(managementPort) && !"-1".equals(managementPort);
        boolean managementSecurityEnabled = getBooleanProperty(properties, "management.security.enabled", false);
        boolean healthEnabled = getBooleanProperty(properties, "endpoints.health.enabled", true);
        boolean healthSensitive = getBooleanProperty(properties, "endpoints.health.sensitive", false);
        healthcheckEnabled = actuator && !"-1".equals(managementPort) && healthEnabled &&
                (!healthSensitive || !managementSecurityEnabled);

        if (adminPortExists) {
            String adminSslEnabledProperty = getProperty(properties, "management.ssl.enabled", null);
            if (!StringUtils.hasLength(adminSslEnabledProperty)) {
                String managementKeyStorePath = getProperty(properties, "management.ssl.key-store", null);
                // An unset management key-store leaves the admin side following sslEnabled; an
                // empty one counts as false.
                adminSslEnabledProperty = managementKeyStorePath == null ? null : String.valueOf(StringUtils.hasLength(managementKeyStorePath));
            }
            adminSslEnabled = adminSslEnabledProperty == null ? sslEnabled : Boolean.parseBoolean(adminSslEnabledProperty);

            PortName adminPortName = adminSslEnabled ? PortName.ADMIN_HTTPS : PortName.ADMIN_HTTP;
            putPort(adminPortName, managementPort, adminSslEnabled ? Protocol.HTTPS : Protocol.HTTP);
            // With the healthcheck off, the management port is still added, but the admin port
            // name falls back to the main port.
            this.adminPortName = healthcheckEnabled ? adminPortName : mainPortName;
        } else {
            this.adminPortName = mainPortName;
        }

        if (healthcheckEnabled) {
            // Example: without a management port, context-path "/api", management.context-path
            // "/manage" and the default health id give "/api/manage/health"; with a management
            // port the same settings give "/manage/health".
            hcPath = adminPortExists ? "" : hcPath + servletPath;
            hcPath = normalizePath(hcPath);
            hcPath = hcPath + normalizePath(getProperty(properties, "management.context-path", "/"));
            String healthId = normalizePath(getProperty(properties, "endpoints.health.id", "health"));
            healthId = healthId.endsWith("/") ? healthId.substring(0, healthId.length() - 1) : healthId;
            hcPath = hcPath + healthId;
            healthcheckPath = Path.of("/" + hcPath);
        } else {
            // With no reachable health endpoint, the healthcheck targets the context path.
            healthcheckPath = contextPath;
        }

    }

    private boolean getBooleanProperty(Properties properties, String propertyName, boolean defaultValue) {
        return Boolean.parseBoolean(getProperty(properties, propertyName, String.valueOf(defaultValue)));
    }

    private static String getProperty(Properties properties, String propertyName, String defaultValue) {
        String value = properties.getProperty(propertyName, defaultValue);
        // Only a value that is entirely one placeholder is replaced: "${PORT:8080}" becomes
        // "8080", but "x${PORT:8080}" is kept as it is.
        if (value != null && value.matches(PROPERTY_PATTERN)) {
            value = StringUtils.firstMatchingGroup(value, PROPERTY_PATTERN);
        }
        return value;
    }

    private void putPort(PortName portName, String port, Protocol protocol) {
        try {
            // Integer.parseInt rejects a value such as "80a"; the failure is logged and that port
            // is left out of ports.
            ports.put(portName, Port.of(Integer.parseInt(port) + "/" + protocol));
        } catch (Exception ex) {
            LOG.warn("Invalid port definition in application-fentatra.properties (" + portName + " -> " + port + "): " + ex.getMessage());
        }
    }

    /**
     * Expects a non-null path. It strips one leading slash, adds a missing trailing slash and
     * turns "/" into "": "/api" gives "api/", while "/" and "" both give "".
     */
    private static String normalizePath(String path) {
        path = path.startsWith("/") ? path.substring(1) : path;
        path = path.endsWith("/") ? path : path + "/";
        path = "/".equals(path) ? "" : path;
        return path;
    }
}
