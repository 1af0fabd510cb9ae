/*
 * Builds the Node.js part of an image from a NodejsComponentSource payload. The constructor picks
 * the Node.js runtime archive and adds it to the component list. If the image config names no
 * Node.js component and package.json declares an engines.node version that parses as a Version,
 * that version is used; otherwise the configured one is resolved. addPlatformFiles unpacks the
 * runtime into nodejs/, and addPayloadFiles writes the app under app/ with optional certificate
 * files. buildLaunchScript turns the package.json start script or main file into the command for
 * the launch template. beforeConfigure supplies a default HTTP port, which customizeEnvironment
 * later exposes as PORT.
 */
package com.fentatra.generator.image.archive.nodejs;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.generator.image.archive.InitrdBuilder;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodejsComponent extends InitrdBuilder<NodejsComponentSource> {
    private static final Logger log = LoggerFactory.getLogger(NodejsComponent.class);

    private final String debugStartCommand;
    private ComponentArchive nodejsArchive;
    private PackageInfo packageInfo;

    public NodejsComponent(Fusable target, ComponentInventory inventory, ConfiguredImage config, Collection<ComponentArchive> components) {
        super(target, inventory, config, components);

        // The payload's base command plus a literal " $debug " placeholder that is left in the
        // script text; for "node" and main "index.js", buildLaunchScript produces "node $debug
        // index.js".
        debugStartCommand = payload.getStartCommand() + " $debug ";
        packageInfo = payload.getPackageInfo();

        // An explicit Node.js entry in the config always wins. Auto-detection needs a non-null
        // nodeVersion, which PackageInfo leaves null when engines.node is absent or is rejected by
        // Version.
        if (!config.config.components.containsKey(ComponentId.NODEJS) && packageInfo.nodeVersion != null) {
            log.debug("Auto-detected Node.js version in package.json: " + packageInfo.nodeVersion);
            nodejsArchive = inventory.getComponent(ComponentId.NODEJS, packageInfo.nodeVersion);
        } else {
            nodejsArchive = resolveComponent(ComponentId.NODEJS);
        }

        // Registering the runtime archive here makes it part of the components the builder works
        // with, alongside those passed in.
        this.components.add(nodejsArchive);
    }

    @Override
    public final void addPlatformFiles() throws IOException {
        archive.addDirectoryEntry("nodejs");
        // The prefix names the top-level directory of the Node.js Linux x64 tarball for this
        // version, and the pattern keeps only bin/node and LICENSE. The destination nodejs/
        // matches the /nodejs/bin entry in getPathSuffix. The archive file is read fully into
        // memory and then xz-decompressed.
        archive.addTarStream(
                "nodejs/",
                "node-v" + nodejsArchive.version + "-linux-x64/",
                "^bin/node$|^LICENSE$", false,
                new org.apache.commons.compress.compressors.xz.XZCompressorInputStream(new ByteArrayInputStream(IOUtils.copyToByteArray(nodejsArchive.file))));
    }

    @Override
    public final void beforeConfigure() {
        // A default is added only when neither port is set, so an HTTPS-only config is left as it
        // is; the debug message is skipped once configured is true.
        if (!config.ports.containsKey(PortName.HTTP) && !config.ports.containsKey(PortName.HTTPS)) {
            config.ports.put(PortName.HTTP, Port.HTTP);
            if (!configured) {
                log.debug("Auto-configured http port to 80");
            }
        }
    }

    @Override
    public final DbType detectDatabase() {
        // The checks run in order, so an app listing both pg and mysql gets POSTGRESQL. The names
        // come from package.json and npm-shrinkwrap.json combined.
        if (packageInfo.hasDependency("pg")) {
            return DbType.POSTGRESQL;
        } else if (packageInfo.hasDependency("mysql")) {
            return DbType.MYSQL;
        } else {
            return DbType.NONE;
        }
    }

    @Override
    public final void customizeEnvironment(Map<EnvVarName, EnvVarValue> env) {
        // HTTPS is preferred over HTTP. When neither port exists, no PORT variable is added.
        Port port = config.ports.get(PortName.HTTPS);
        if (port == null) {
            port = config.ports.get(PortName.HTTP);
        }
        if (port != null) {
            env.put(EnvVarName.of("PORT"), EnvVarValue.asIs(String.valueOf(port.getNumber())));
        }
    }

    @Override
    public final String getPayloadDirectory() {
        return "/app";
    }

    @Override
    public final void addPayloadFiles() throws IOException {
        payload.writeTo(archive, "app");

        // The CA bundle is added only for PostgreSQL; other database types get no cacerts file.
        if (config.dbType == DbType.POSTGRESQL) {
            archive.addFile("cacerts/rds.pem", false, IOUtils.copyToByteArray("rds-combined-ca-bundle.pem"));
        }

        // With ACM TLS, the bundled self-signed certificate and key go under app-config/.
        if (config.tlsType == TlsType.ACM) {
            archive.addFile("app-config/fentatra-selfsigned-cert.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-cert.pem"));
            archive.addFile("app-config/fentatra-selfsigned-key.pem", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned-key.pem"));
        }
    }

    @Override
    public final String buildLaunchScript(String straceLaunchPrefix, Map<EnvVarName, EnvVarValue> env) {
        String startScript;

        // A start script takes precedence over main, and main is used only when there is no start
        // script. Start scripts beginning with npm or yarn are rejected because only node is in
        // the image. "node server.js" is rewritten to "node $debug server.js", and any other
        // script is passed through verbatim. If neither main nor a start script is present, an
        // exception is thrown.
        if (packageInfo.main != null || packageInfo.startCommand != null) {
            if (packageInfo.startCommand == null) {
                startScript = debugStartCommand + packageInfo.main;
            } else {
                startScript = packageInfo.startCommand;

                if (startScript.startsWith("npm ")) {
                    throw new FentatraException("Your application is configured to use \"" + startScript + "\" to start, " +
                                               "however npm is not present inside a Fentatra image => ensure all yarn build steps have run first and your application only needs node to start");
                }

                if (startScript.startsWith("yarn ")) {
                    throw new FentatraException("Your application is configured to use \"" + startScript + "\" to start, " +
                                               "however yarn is not present inside a Fentatra image => ensure all yarn build steps have run first and your application only needs node to start");
                }

                if (startScript.startsWith("node ")) {
                    startScript = debugStartCommand + packageInfo.startCommand.substring("node ".length());
                }
            }
        } else {
            throw new FentatraException("Unable to determine how to start application => ensure either main or a start script is defined in package.json");
        }

        // The template receives the app directory, the chosen start command and the strace prefix
        // in that order.
        return Template.process("generator/launch-nodejs.template", "/app", startScript, straceLaunchPrefix);
    }

    @Override
    public final String getPathSuffix() {
        // /nodejs/bin is where addPlatformFiles places the node binary; /app/native/bin and
        // /app/native/lib point into the payload directory.
        return ":/nodejs/bin:/app/native/bin";
    }

    @Override
    public final String getLibraryPathSuffix() {
        return ":/app/native/lib";
    }
}
