/*
 * Builds the Tomcat part of an image from a TomcatPayload. The resolved Tomcat distribution is
 * unpacked under tomcat/ and the payload is deployed as webapps/ROOT. A keystore, server.xml and
 * web.xml are then added to match the configured ports. beforeConfigure fills in a default port
 * first, and addPayloadFiles relies on that port map to choose connectors and to reject missing
 * keystores. The JVM, native libraries and start class all point into the deployed payload, so
 * installJvm and addFinalFiles only create symlinks into /tomcat/webapps/ROOT/WEB-INF.
 */
package com.fentatra.generator.tomcat;

import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;
import com.fentatra.generator.payload.jvm.JvmLauncher;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.image2.ConfiguredImage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * P is bounded by TomcatPayload so addPayloadFiles can ask the payload for a keystore and a
 * server.xml.
 */
public class TomcatComponent<P extends TomcatPayload> extends JvmLauncher<P> {

    private static final Logger log = LoggerFactory.getLogger(TomcatComponent.class);

    /**
     * Field initialisers run after the superclass constructor returns, so resolveDistribution is called
     * after that constructor. The constructor then adds the result to components.
     */
    protected final ComponentArchive distribution = resolveDistribution();

    public TomcatComponent(Fusable fusable, ComponentInventory componentInventory, ConfiguredImage configuredImage, Collection<ComponentArchive> componentArchives) {
        super(fusable, componentInventory, configuredImage, componentArchives);
        // Adds the resolved Tomcat archive to the inherited components collection.
        components.add(distribution);
    }

    /**
     * It is called from a field initialiser, so an override runs before any subclass field
     * initialisers and must not read subclass fields.
     */
    public ComponentArchive resolveDistribution() {
        return resolveComponent(ComponentId.TOMCAT);
    }

    // Without any configured port, default to HTTPS for ACM and to HTTP otherwise
    @Override public final void beforeConfigure() {
        Map<PortName, Port> ports = config.ports;
        if (ports.get(PortName.HTTP) == null && ports.get(PortName.HTTPS) == null) {
            // Both choices follow tlsType: ACM yields PortName.HTTPS mapped to Port.HTTPS, and any
            // other type yields HTTP. A port already set under either name leaves the map
            // untouched.
            PortName name = config.tlsType == TlsType.ACM ? PortName.HTTPS : PortName.HTTP;
            Port value = config.tlsType == TlsType.ACM ? Port.HTTPS : Port.HTTP;
            // The message is skipped once configured is set.
            if (!configured) log.debug("Auto-configured " + name + " port to " + value);
            ports.put(name, value);
        }
        // The superclass step runs after the default is stored, so it sees the filled-in port.
        super.beforeConfigure();
    }

    @Override public void addPayloadFiles() throws IOException {
        // Add Tomcat distribution
        archive.addZipFiltered(IOUtils.copyToByteArray(distribution.file), "tomcat/", getDistributionPrefix()
                + distribution.version, getIncludePattern(), false, null);
        // Tomcat's temp folder is a link to /tmp rather than a folder in the image.
        archive.addSymlink("tomcat/temp", "/tmp");

        // Use the user-supplied KeyStore, or a self-signed one for ACM
        String keystorePassword = null;
        // A payload keystore is assumed to use the password changeit. The bundled self-signed one
        // is used only for ACM. In any other case both keystore and keystorePassword stay null.
        byte[] keystore = payload.getKeystore();
        if (keystore != null) {
            log.debug("Detected user-supplied KeyStore");
            keystorePassword = "changeit";
        } else if (config.tlsType == TlsType.ACM) {
            log.debug("Using automatically created KeyStore");
            keystore = IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks");
            keystorePassword = "fentatra-selfsigned";
        }

        Port portHttps = config.getPorts().get(PortName.HTTPS);
        // This check guarantees that whenever an HTTPS port exists, a keystore and its password
        // are set, which the generated HTTPS connector below depends on.
        if (portHttps != null && keystore == null) {
            throw new FentatraException("HTTPS port specified (" + portHttps.getNumber() +
                    "), but KeyStore is missing. Place the KeyStore with a single certificate " +
                    "under WEB-INF/keystore.jks (password: changeit) " +
                    "and Fentatra will automatically configure Tomcat to use it.");
        }

        if (keystore != null) {
            archive.addFile("tomcat/conf/keystore.jks", false, keystore);
        }

        // This is where we'll deploy the user's application
        payload.writeTo(archive, "tomcat/webapps/ROOT");

        // Reaching this point with neither port set raises an error, after the payload has already
        // been written to the archive.
        Port portHttp = config.getPorts().get(PortName.HTTP);
        if (portHttp == null && portHttps == null) {
            throw new FentatraException(
                    "Both the http and the https ports are disabled. " +
                            "You must specify at least one for Tomcat to work.");
        }

        // If user provided its own server.xml, place it into conf/ folder
        String serverXmlPath = "tomcat/conf/server.xml";
        // A user-supplied server.xml is copied as is. Connectors are generated only when it is
        // absent, so a user file must configure ports and the keystore itself.
        byte[] serverXml = payload.getServerXml();
        if (serverXml == null) {
            log.debug("Using automatically created server.xml");

            String connectorsConfig = "";
            // HTTPS alone gives one TLS connector, and HTTPS with HTTP adds a plain connector that
            // redirects to the HTTPS redirect port. HTTP alone gives one plain connector. Port
            // numbers stay as ${...} placeholders rather than literal numbers.
            if (portHttps != null) {
                connectorsConfig +=
                        String.format("<Connector port=\"${FENTATRA_PORTS_HTTPS}\" scheme=\"https\" " +
                                "secure=\"true\" SSLEnabled=\"true\" " +
                                "sslProtocol=\"TLS\" keystoreFile=\"/tomcat/conf/keystore.jks\" " +
                                "keystorePass=\"%s\"/>",
                                keystorePassword);
                if (portHttp != null) {
                    connectorsConfig += "<Connector port=\"${FENTATRA_PORTS_HTTP}\" "
                            + "redirectPort=\"${FENTATRA_PORTS_HTTPS__REDIRECT}\" connectionTimeout=\"20000\"/>";
                }
            } else {
                connectorsConfig += "<Connector port=\"${FENTATRA_PORTS_HTTP}\" connectionTimeout=\"20000\"/>";
            }

            // The connector markup is the single value passed to the template named by
            // getServerXmlTemplate, and the result is encoded as UTF-8.
            serverXml = Template.process(getServerXmlTemplate(),
                    connectorsConfig).getBytes(StandardCharsets.UTF_8);
        } else {
            log.debug("Detected user-supplied server.xml");
        }
        archive.addFile(serverXmlPath, false, serverXml);

        // Generate web.xml
        String webXml, authPlaceholderValue, webAppTag;
        // Tomcat 7 gets the Servlet 3.0 web-app header, and any other version gets the 3.1 header.
        if (isTomcat7()) {
            webAppTag  = "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\"\n";
            webAppTag += "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n";
            webAppTag += "         xsi:schemaLocation=\"http://java.sun.com/xml/ns/javaee\n";
            webAppTag += "                      http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd\"\n";
            webAppTag += "         version=\"3.0\">";
        } else {
            webAppTag  = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\"\n";
            webAppTag += "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n";
            webAppTag += "  xsi:schemaLocation=\"http://xmlns.jcp.org/xml/ns/javaee\n";
            webAppTag += "                      http://xmlns.jcp.org/xml/ns/javaee/web-app_3_1.xsd\"\n";
            webAppTag += "  version=\"3.1\">";
        }
        if (portHttps != null && portHttp != null) {
            authPlaceholderValue  = "<security-constraint>\n";
            authPlaceholderValue += "  <web-resource-collection>\n";
            authPlaceholderValue += "    <web-resource-name>Protected Context</web-resource-name>\n";
            authPlaceholderValue += "    <url-pattern>/*</url-pattern>\n";
            authPlaceholderValue += "  </web-resource-collection>\n";
            authPlaceholderValue += "  <user-data-constraint>\n";
            authPlaceholderValue += "    <transport-guarantee>CONFIDENTIAL</transport-guarantee>\n";
            authPlaceholderValue += "  </user-data-constraint>\n";
            authPlaceholderValue += "</security-constraint>";
        } else {
            authPlaceholderValue = "";
        }
        // The web-app header and the security block fill the template's two values, in that order.
        webXml = Template.process("generator/tomcat/web.xml",
                webAppTag,
                authPlaceholderValue);
        archive.addTextFile("tomcat/conf/web.xml", false, webXml);
    }

    public String getDistributionPrefix() {
        return "apache-tomcat-";
    }

    /**
     * Keeps jars under bin and lib, conf/catalina.* files, conf/logging.properties, and LICENSE
     * and NOTICE. For example, lib/catalina.jar is kept and webapps/docs/index.html is not.
     */
    public String getIncludePattern() {
        return "^bin/.+\\.jar$|^conf/catalina\\..+$|^conf/logging\\.properties$|^lib/.+\\.jar$|LICENSE|NOTICE";
    }

    public boolean isTomcat7() {
        // Looks only at the first character of the version string, so 7.0.109 counts as Tomcat 7
        // and 8.5.0 does not.
        return distribution.version.getVersion().startsWith("7");
    }

    public String getServerXmlTemplate() {
        return "generator/tomcat/server.xml";
    }

    /**
     * The link target is the deployed payload's WEB-INF/jre, so it resolves only when the payload
     * actually contains a JRE there.
     */
    @Override public final void installJvm() throws IOException {
        // Link the JRE bundled in the payload
        archive.addSymlink("jre", "/tomcat/webapps/ROOT/WEB-INF/jre");
    }

    @Override public final void addFinalFiles() throws IOException {
        // Like the jre link, native resolves into the deployed payload's WEB-INF.
        archive.addSymlink("native", "/tomcat/webapps/ROOT/WEB-INF/native");
    }

    @Override public final String getPayloadDirectory() {
        return "/tomcat";
    }

    @Override public String getMainCommand() {
        // Only a classpath covering every jar in /tomcat/bin is given here, with no class name.
        // addPayloadEnvVars supplies the class through FENTATRA_JVM_MAIN_CLASS.
        return "-cp \"/tomcat/bin/*\"";
    }

    @Override public final void addPayloadEnvVars(final Map<EnvVarName, EnvVarValue> env) {
        // Tomcat is started through its Bootstrap class
        putIfAbsent(env, EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("org.apache.catalina.startup.Bootstrap"));
    }
}
