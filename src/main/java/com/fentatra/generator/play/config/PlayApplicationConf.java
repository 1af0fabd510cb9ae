/*
 * Parses the text of a Play application.conf in HOCON form, and derives from it the HTTP and HTTPS
 * ports and a context path that always begins with "/". Placeholders that cannot be resolved are
 * kept during parsing, and isResolved then treats them as absent with a warning. When the config
 * yields no ports, one default port is chosen from the TLS type. PlayGenerator reads the
 * package-private fields empty, ports and contextPath.
 */
package com.fentatra.generator.play.config;

import com.typesafe.config.ConfigFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.Path;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks for 'play.server.http.port', 'play.server.https.port', 'play.http.context' and 'application.context'
 */
public class PlayApplicationConf {

    private static final Logger log = LoggerFactory.getLogger(PlayApplicationConf.class);

    /**
     * True when the parsed config has no entries, such as for empty text, which is what the
     * payloads pass when application.conf is absent.
     */
    final boolean empty;
    final Map<PortName, Port> ports = new HashMap<>();
    final Path contextPath;

    /**
     * Any parse or resolve error is rethrown as FentatraException carrying the library's message.
     */
    PlayApplicationConf(TlsType tlsType, String configFileContent) {
        Config applicationConf;
        try {
            ConfigParseOptions options = ConfigParseOptions.defaults();
            // noSystem stops ${...} references from being filled from system properties or
            // environment variables, and setAllowUnresolved keeps them instead of failing, so
            // hasPath on such a key throws NotResolved.
            applicationConf = ConfigFactory.parseString(configFileContent, options)
                    .resolve(ConfigResolveOptions.noSystem().setAllowUnresolved(true));
        } catch (com.typesafe.config.ConfigException e) {
            throw new FentatraException("Invalid Play configuration: " + e.getMessage());
        }

        empty = applicationConf.entrySet().isEmpty();

        // Get application context
        String appContext = isResolved(applicationConf, "application.context") ? applicationConf.getString("application.context") : "/";

        // play.http.context takes precedence over application.context
        String context = isResolved(applicationConf, "play.http.context") ? applicationConf.getString("play.http.context") : appContext;
        // Example: "myapp" becomes "/myapp", while "/" and "/myapp" stay as they are.
        this.contextPath = Path.of(context.startsWith("/") ? context : "/" + context);

        // Get HTTP port
        if (isResolved(applicationConf, "play.server.http.port")) {
            String httpPort = applicationConf.getString("play.server.http.port");
            // A "disabled" value adds no HTTP port, so if HTTPS is also absent the fallback below
            // adds a default.
            if (!"disabled".equals(httpPort)) {
                try {
                    // getInt accepts a number or a numeric string, giving for example "8080/http";
                    // a value such as "abc" throws, and the port is only logged and skipped.
                    ports.put(PortName.HTTP, Port.of(applicationConf.getInt("play.server.http.port") + "/http"));
                } catch (Exception e) {
                    log.warn("Invalid port definition in application.conf (play.server.http.port=" + httpPort + "): " + e.getMessage());
                }
            }
        }

        // Get HTTPS port
        if (isResolved(applicationConf, "play.server.https.port")) {
            try {
                // Unlike HTTP, "disabled" is not special here: it fails getInt and is only logged.
                ports.put(PortName.HTTPS, Port.of(applicationConf.getInt("play.server.https.port") + "/https"));
            } catch (Exception e) {
                log.warn("Invalid port definition in application.conf (play.server.https.port=" +
                        applicationConf.getString("play.server.https.port") + "): " + e.getMessage());
            }
        }

        // Fall back to default ports if nothing configured in application.conf
        if (ports.isEmpty()) {
            // With nothing configured, ACM gets "443/https" only and every other TLS type gets
            // "9000/http" only.
            if (tlsType == TlsType.ACM) {
                ports.put(PortName.HTTPS, Port.of("443/https"));
            } else {
                ports.put(PortName.HTTP, Port.of("9000/http"));
            }
        }
    }

    /**
     * Returns false for a missing key and also for an unresolved placeholder, logging a warning in
     * the second case.
     */
    private static boolean isResolved(Config config, String key) {
        try {
            return config.hasPath(key);
        } catch (com.typesafe.config.ConfigException.NotResolved e) {
            log.warn("Ignoring unresolved value for " + key + " in application.conf => replace placeholder with concrete value");
            return false;
        }
    }
}
