/*
 * Sets up the image for a Jar application on top of JvmLauncher and hands the steps that depend on
 * the payload to an AppJarPayload, so the same code serves packed and exploded Jars. If no ports
 * are configured, it adds the HTTP port. It writes the payload under "app", plus a keystore when
 * TLS uses ACM, and builds the classpath option from the payload's app path. A main class must
 * come from the configuration or from the Jar's manifest. The JRE and native libraries are added
 * through the payload under "jre" and "native".
 */
package com.fentatra.generator.jar.app;

import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.console.session.AppDetails;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;
import com.fentatra.generator.payload.jvm.JvmLauncher;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.image2.ConfiguredImage;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Generator for Jar payloads,
 * launched with the main class from the configuration or from the Jar's manifest.
 *
 */
public class JavaAppGenerator<P extends AppJarPayload> extends JvmLauncher<P> {
	private static final Logger LOG = LoggerFactory.getLogger(JavaAppGenerator.class);

	public JavaAppGenerator(Fusable fusable, ComponentInventory componentInventory, ConfiguredImage config, Collection<ComponentArchive> componentArchives) {

		super(fusable, componentInventory, config, componentArchives);
	}

    @Override
    public void beforeConfigure() {
        // The parent's preparation runs first, and only then is the port map checked and filled.
        super.beforeConfigure();

        // This is the configuration's own map, so the default port added below becomes part of the
        // configuration.
        Map<PortName, Port> ports = config.ports;
        if (ports.isEmpty()) {

            // The debug message is logged only when the configuration is unset, but the HTTP port
            // is added in both cases.
            if (!configured) {
                LOG.debug("Auto-configured " + PortName.HTTP + " port to " + Port.HTTP);
            }
            ports.put(PortName.HTTP, Port.HTTP);
        }
    }

    @Override
    public void addPayloadFiles() throws IOException {
        // For a packed Jar this gives app/<fileName>, which matches the "/app/" + fileName that
        // the payload reports as its app path.
        payload.writeTo(archive, "app");

        if (TlsType.ACM == config.tlsType) {
            // The keystore is added only when the TLS type is ACM, and it is read from a resource
            // path.
            archive.addFile("app-config/fentatra-selfsigned.jks", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks"));
        }
    }

    @Override
    public final String getPayloadDirectory() {
        return "/app";
    }

    @Override
    public String getMainCommand() {
        String path = payload.getAppPath();
        // A packed app.jar gives -cp "/app/app.jar", an exploded payload gives -cp "/app", and an
        // empty path gives no classpath option at all.
        return StringUtils.hasLength(path) ? "-cp \"" + path + "\"" : "";
    }

    @Override
    public void addPayloadEnvVars(Map<EnvVarName, EnvVarValue> env) {
        // A main class set in the configuration takes precedence, and the manifest is only read
        // when it is empty.
        if (!StringUtils.hasLength(config.getAuthSettings().getMainClass())) {
            String mainClass = readMainClass();
            if (mainClass == null) {
                throw new FentatraException("No main class specified for Jar Payload: " + config.payload.getFile().getAbsolutePath()+
                        " => set jvm.main.class or make sure the Jar contains a manifest with a valid Main-Class attribute");
            }

            putIfAbsent(env, EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.flexi(mainClass));
        }
    }

    /** Return the name of the main class. May return null */
    public String readMainClass() {
        // The manifest bytes may themselves be null when the Jar has no manifest.
        return AppDetails.extractMainClass(payload.getManifest());
    }


    @Override
    public final void installJvm() throws IOException {
        payload.addJre(archive, "jre");
    }

    @Override
    public final void addFinalFiles() throws IOException {
        payload.addNative(archive, "native");
    }
}
