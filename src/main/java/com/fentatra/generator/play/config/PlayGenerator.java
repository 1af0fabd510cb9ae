/*
 * Builds the launch setup for a Play payload, with the behaviour depending on the Play version
 * found in the payload's play-exceptions jar name. beforeConfigure parses application.conf,
 * substitutes a generated default for an empty one on 2.5 and later, and fills in ports, payload
 * path and healthcheck path. addPayloadFiles, getMainCommand and addPayloadEnvVars then write the
 * files, the -D flags and the environment for that version. The applicationConf field is set only
 * in beforeConfigure, so addPayloadFiles and addPayloadEnvVars see it only if beforeConfigure has
 * already run.
 */
package com.fentatra.generator.play.config;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.env.EnvVarName;
import com.fentatra.base.env.EnvVarValue;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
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

public class PlayGenerator<P extends PlayPayload> extends JvmLauncher<P> {

    private static final Logger log = LoggerFactory.getLogger(PlayGenerator.class);

    /**
     * Encoded as major*10+minor, for example 24 for 2.4.x; it stays 21 when no play-exceptions jar
     * is found.
     */
    private final int playVersion;
    /**
     * Generated default configuration text; stays null unless beforeConfigure found an empty
     * config on 2.5 or later.
     */
    private String applicationConf;

    public PlayGenerator(Fusable fusable, ComponentInventory inventory, ConfiguredImage configuredImage,
                         Collection<ComponentArchive> usedComponents) {
        super(fusable, inventory, configuredImage, usedComponents);

        int playVersion = 21;
        for (String zipEntry : payload.entries().keySet()) {
            // The leading "/" lets a root-level "lib/..." key match like "myapp/lib/..."; for
            // example "...play-exceptions-2.4.8.jar" gives 24, and any version not listed, such as
            // 2.7, gives 26. Only the first matching entry is checked.
            if (("/" + zipEntry).contains("/lib/com.typesafe.play.play-exceptions-")) {
                if (zipEntry.contains("-2.2")) {
                    log.debug("Detected Play 2.2.x");
                    playVersion = 22;
                } else if (zipEntry.contains("-2.3")) {
                    log.debug("Detected Play 2.3.x");
                    playVersion = 23;
                } else if (zipEntry.contains("-2.4")) {
                    log.debug("Detected Play 2.4.x");
                    playVersion = 24;
                } else if (zipEntry.contains("-2.5")) {
                    log.debug("Detected Play 2.5.x");
                    playVersion = 25;
                } else {
                    log.debug("Detected Play 2.6.x or newer");
                    playVersion = 26;
                }
                break;
            }
        }
        this.playVersion = playVersion;

        if (playVersion == 21) {
            log.debug("Detected Play 2.1.x");
        }
    }

    @Override
    public final void addPayloadFiles() throws IOException {
        // Places the payload under "app", which is why other paths here begin with "/app".
        payload.writeTo(archive, "app");

        // Fentatra keystore
        if (config.tlsType == TlsType.ACM) {
            // The self-signed keystore ships only with ACM; getMainCommand uses it when the
            // payload has no conf/fentatra.jks.
            archive.addFile("app-config/fentatra-selfsigned.jks", false, IOUtils.copyToByteArray("generator/selfsigned/fentatra-selfsigned.jks"));
        }

        // application.conf
        if (applicationConf != null) {
            // Written only when beforeConfigure generated a default; addPayloadEnvVars then points
            // -Dconfig.file at this path.
            archive.addTextFile("app-config/application.conf", false, applicationConf);
        }
    }

    @Override
    public final String getPayloadDirectory() {
        // Gives "/app" for a directory payload and "/app/<root>" for a zip payload.
        return "/app" + payload.getAppRoot();
    }

    @Override
    public final void installJvm() throws IOException {
        // Links "jre" to the JRE bundled inside the payload's conf directory.
        archive.addSymlink("jre", getPayloadDirectory() + "/conf/jre");
    }

    @Override
    public final void addFinalFiles() throws IOException {
        archive.addSymlink("native", getPayloadDirectory() + "/conf/native");
    }

    @Override
    public final String getMainCommand() {
        String options = "";

        // Each -D flag is added only when the JVM args do not already carry it, so values
        // given there win.
        if (config.dbType != null && DbType.NONE != config.dbType) {
            String jvmArgs = config.getAuthSettings().getJvmArgs();

            if (!StringUtils.contains(jvmArgs, "-Ddb.default.driver=")) {
                options += " \"-Ddb.default.driver=" + config.dbType.getJdbcDriverClass() + "\"";
            }
            if (!StringUtils.contains(jvmArgs, "-Ddb.default.url=")) {
                options += " \"-Ddb.default.url=$FENTATRA_DATABASE_URL\"";
            }
            if (!StringUtils.contains(jvmArgs, "-Ddb.default.password=")) {
                options += " \"-Ddb.default.password=$FENTATRA_DATABASE_PASSWORD\" ";
            }

            // Play 2.4+ gets db.default.username plus Slick settings, while older versions get
            // db.default.user instead.
            if (playVersion >= 24) {
                if (!StringUtils.contains(jvmArgs, "-Ddb.default.username=")) {
                    options += " \"-Ddb.default.username=$FENTATRA_DATABASE_USER\"";
                }
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.db.user=")) {
                    options += " \"-Dslick.dbs.default.db.user=$FENTATRA_DATABASE_USER\"";
                }
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.db.driver=")) {
                    options += " \"-Dslick.dbs.default.db.driver=" + config.dbType.getJdbcDriverClass() + "\"";
                }
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.db.url=")) {
                    options += " \"-Dslick.dbs.default.db.url=$FENTATRA_DATABASE_URL\"";
                }
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.db.password=")) {
                    options += " \"-Dslick.dbs.default.db.password=$FENTATRA_DATABASE_PASSWORD\"";
                }
                if (!StringUtils.contains(jvmArgs, "-Dslick.dbs.default.driver=")) {
                    // Only MySQL and PostgreSQL get a Slick driver flag; other database types get
                    // none.
                    if (DbType.MYSQL == config.dbType) {
                        options += " \"-Dslick.dbs.default.driver=slick.driver.MySQLDriver$\"";
                    } else if (DbType.POSTGRESQL == config.dbType) {
                        options += " \"-Dslick.dbs.default.driver=slick.driver.PostgresDriver$\"";
                    }
                }
            } else {
                if (!StringUtils.contains(jvmArgs, "-Ddb.default.user=")) {
                    options += " \"-Ddb.default.user=$FENTATRA_DATABASE_USER\"";
                }
            }
        }

        Map<PortName, Port> ports = config.getPorts();
        Port http = ports.get(PortName.HTTP);
        Port https = ports.get(PortName.HTTPS);

        String cp = "/app" + payload.getAppRoot() + "/conf:/app" + payload.getAppRoot() + "/lib/*";
        String libs = " -cp \"" + cp + "\"";

        // Example: HTTPS on 443 gives " -Dhttps.port=443"; without HTTPS nothing is added.
        String httpsPort = https == null ? "" : (" -Dhttps.port=" + https.getNumber());

        // Use user-supplied keystore if it exists
        String userProvided = payload.getAppRoot() + "/conf/fentatra.jks";
        String ks = "";
        // getAppRoot is "" or "/root", so userProvided starts with "/"; stripping it matches entry
        // keys such as "myapp-1.0/conf/fentatra.jks".
        if (payload.entries().keySet().contains(userProvided.substring(1))) {
            log.debug("Detected user-supplied KeyStore at " + userProvided);
            // A keystore shipped in the payload takes precedence over the ACM self-signed one.
            ks = buildHttpsKeyStoreArgs("/app" + userProvided, "fentatra");
        } else if (config.tlsType == TlsType.ACM) {
            ks = buildHttpsKeyStoreArgs("/app-config/fentatra-selfsigned.jks", "fentatra-selfsigned");
        }

        // From Play 2.2 on, http is explicitly disabled when no http port is defined
        String httpPort = playVersion >= 22 ? "-Dhttp.port=" + (http == null ? "disabled" : http.getNumber()) :
            (http == null ? "" : ("-Dhttp.port=" + http.getNumber()));

        // httpPort is the only piece without a leading space, so it must come first in the
        // concatenation.
        return httpPort + httpsPort + ks + libs + options;
    }

    /**
     * Play 2.4+ uses the play.server.https.keyStore.* keys, and older versions use https.keyStore
     * and https.keyStorePassword.
     */
    private String buildHttpsKeyStoreArgs(String ksPath, String ksPass) {
        return playVersion >= 24 ?
            (" \"-Dplay.server.https.keyStore.path=" + ksPath + "\" -Dplay.server.https.keyStore.password=" + ksPass) :
            (" \"-Dhttps.keyStore=" + ksPath + "\" -Dhttps.keyStorePassword=" + ksPass);
    }

    @Override
    public final void addPayloadEnvVars(Map<EnvVarName, EnvVarValue> env) {
        if (playVersion >= 24) {
            // putIfAbsent keeps a main class already set in the environment.
            putIfAbsent(env, EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("play.core.server.ProdServerStart"));
        } else {
            putIfAbsent(env, EnvVarName.FENTATRA_JVM_MAIN_CLASS, EnvVarValue.asIs("play.core.server.NettyServer"));
        }

        if (applicationConf != null) {
            EnvVarValue jvmArgsEnv = env.get(EnvVarName.FENTATRA_JVM_ARGS);
            String jvmArgs = jvmArgsEnv == null ? "" : jvmArgsEnv.getValue();
            // An existing -Dconfig.file in the JVM args wins; otherwise the generated file is
            // appended to whatever args are present.
            if (!jvmArgs.contains("-Dconfig.file=")) {
                jvmArgs += " -Dconfig.file=/app-config/application.conf";
                env.put(EnvVarName.FENTATRA_JVM_ARGS, EnvVarValue.flexi(jvmArgs));
            }
        }
    }

    @Override
    public final void beforeConfigure() {
        PlayApplicationConf playConf = payload.parseConfig(config.tlsType);
        PlayApplicationConf playConfAfterDefaults = playConf;

        // The generated config holds a 64-character random secret key and a hosts filter allowing
        // "."; it is parsed again so that ports and context come from it.
        if (playConf.empty && playVersion >= 25) { // empty application.conf on 2.5+: use default conf
            log.debug("Found empty application.conf => using default configuration file");
            this.applicationConf = "play.http.secret.key=\"" + StringUtils.randomString(64) + "\"\n" +
                "play.filters.hosts {\n" +
                "  allowed = [\".\"]\n" +
                "}";
            playConfAfterDefaults = new PlayApplicationConf(config.tlsType, this.applicationConf);
        }

        // Modify ports
        applyPortDefaults(playConfAfterDefaults.ports);

        // Modify context path
        if (config.payloadPath == null) {
            config.payloadPath = playConfAfterDefaults.contextPath;
            if (!configured) {
                log.debug("Auto-configured payload path to " + config.payloadPath);
            }
        }
        if (config.healthcheckPath == null) {
            // Use context path by default
            config.healthcheckPath = playConfAfterDefaults.contextPath;
            if (!configured) {
                log.debug("Auto-configured healthcheck path to " + config.healthcheckPath);
            }
        }

        // Runs after this method has filled in ports and paths.
        super.beforeConfigure();
    }
}
