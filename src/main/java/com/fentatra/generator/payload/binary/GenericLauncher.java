/*
 * Builds the initrd for any executable payload. It writes the payload under "app" and adds the
 * bundled self-signed certificate and key when ACM TLS is configured. Its launch script runs
 * either the configured command or the payload's own executable from the /app directory.
 */
package com.fentatra.generator.payload.binary;

import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.image.archive.InitrdBuilder;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class GenericLauncher<P extends ExecutablePayload> extends InitrdBuilder<P> {

    public GenericLauncher(final Fusable target, final ComponentInventory inventory, final ConfiguredImage config, final Collection<ComponentArchive> dependencies) {
        super(target, inventory, config, dependencies);
    }

    @Override
    public final String getPayloadDirectory() {
        return "/app";
    }

    @Override
    public final void addPayloadFiles() throws IOException {
        // Paths in the archive carry no leading slash, so "app" here is the directory that
        // getPayloadDirectory reports as "/app".
        payload.writeTo(archive, "app");

        // Only the ACM TLS type gets the self-signed certificate and key, which are copied from
        // generator resources into app-config.
        if (config.tlsType == TlsType.ACM) {
            archive.addFile("app-config/fentatra-selfsigned-cert.pem",
                    false,
                    IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-cert.pem"));
            archive.addFile("app-config/fentatra-selfsigned-key.pem",
                    false,
                    IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-key.pem"));
        }
    }

    @Override
    public final String buildLaunchScript(final String argumentsTemplate, final Map<EnvVarName, EnvVarValue> env) {
        // The command is "./" plus the configured cmd if there is one, otherwise the payload's
        // executable name; a Revel payload, for example, gives "./run.sh". The env map is not read
        // here.
        return Template.process(
                "generator/launch-generic.template",
                getPayloadDirectory(),
                "./" + (config.getCmd() == null ? payload.executableName() : config.getCmd()),
                argumentsTemplate);
    }
}
