/*
 * Handles an unpacked Spring Boot application. The constructor tells the layout from where the
 * spring-boot jars lie and sets dirPrefix for classes and libDirectory for jars. These two then
 * drive the choice between Grails, JHipster and plain Spring Boot, the database driver and
 * actuator lookups, keystore copying, class file reading and the classpath.
 */
package com.fentatra.generator.springboot;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.console.session.AppDetails;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.jar.app.ExplodedJarPayload;
import com.fentatra.generator.payload.ArchiveType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringBootPayload extends ExplodedJarPayload implements SpringBootInspector {

    /**
     * True only for exploded archives with at least one entry starting with spring-boot- under
     * lib/, BOOT-INF/lib/ or WEB-INF/lib/.
     */
    public static boolean isSpringBootPayload(int archiveType, Map<String, PayloadEntry> entries) {
        if (ArchiveType.EXPLODED == archiveType) {
            boolean springbootJar = false;
            for (String entry : entries.keySet()) {
                if (entry.startsWith("lib/spring-boot-") || entry.startsWith("BOOT-INF/lib/spring-boot-") ||
                        entry.startsWith("WEB-INF/lib/spring-boot-")) {
                    springbootJar = true;
                    break;
                }
            }
            if (springbootJar) {
                return true;
            }
        }
        return false;
    }

    private static final Logger LOG = LoggerFactory.getLogger(SpringBootPayload.class);
    private final PayloadType payloadType;
    private String libDirectory;

    public SpringBootPayload(File file, long size, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        super(file, size, entries, dummyPayload);

        // WEB-INF is checked before BOOT-INF, and anything else falls back to the flat lib/ layout
        // with classes at the root.
        if (StringUtils.containsMatching(entries.keySet(), "WEB-INF/lib/spring-boot-.*\\.jar")) {
            LOG.debug("Detected Spring Boot 1.4 exploded war");
            dirPrefix = "WEB-INF/classes/";
            libDirectory = "WEB-INF/lib/";
        } else if (StringUtils.containsMatching(entries.keySet(), "BOOT-INF/lib/spring-boot-.*\\.jar")) {
            LOG.debug("Detected Spring Boot 1.4 or newer");
            dirPrefix = "BOOT-INF/classes/";
            libDirectory = "BOOT-INF/lib/";
        } else {
            LOG.debug("Detected Spring Boot 1.3 or older");
            dirPrefix = "";
            libDirectory = "lib/";
        }

        // Grails is tested first, so a payload matching both Grails and JHipster counts as Grails.
        if (StringUtils.containsMatching(this.entries.keySet(), libDirectory + "grails-core-.*\\.jar")) {
            payloadType = PayloadType.GRAILS;
        } else if (StringUtils.containsMatching(this.entries.keySet(), dirPrefix + ".*/config/JHipsterProperties.class")) {
            payloadType = PayloadType.JHIPSTER;
        } else {
            payloadType = PayloadType.SPRINGBOOT;
        }
    }

    @Override
    public final PayloadType getType() {
        return payloadType;
    }

    @Override
    public final DbType getDbType() {
        // The first DbType in declaration order whose driver jar is present wins.
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType && StringUtils.containsMatching(entries.keySet(), libDirectory + dbType.getJdbcDriverJarRegex())) {
                return dbType;
            }
        }
        return DbType.NONE;
    }

    @Override
    public final void writeTo(ArchiveBuilder builder, String path) throws IOException {
        super.writeTo(builder, path);

        for (String entry : entries.keySet()) {
            // Only keystores directly under dirPrefix are copied, and they keep their full path:
            // "BOOT-INF/classes/server.jks" goes to "app/BOOT-INF/classes/server.jks".
            if (entry.startsWith(dirPrefix) && !entry.substring(dirPrefix.length()).contains("/") && (entry.endsWith(".jks") || entry.endsWith(".keystore"))) {
                byte[] fileContent = IOUtils.copyToByteArray(new File(file.getAbsolutePath() + "/" + entry));
                builder.addFile("app/" + entry, false, fileContent);
            }
        }
    }

    @Override
    public final boolean hasActuator() {
        return StringUtils.containsMatching(entries.keySet(), libDirectory + "spring-boot-actuator-.*\\.jar");
    }

    @Override
    public final String readClassesFile(String entry) {
        // The entry is relative to the classes directory, so dirPrefix is added before reading.
        return IOUtils.copyToString(new File(file.getAbsolutePath() + "/" + dirPrefix + entry));
    }

    @Override
    public final String getAppPath() {
        return "\"" + "/app:" + "/app/" + libDirectory + "*:" + "/app/" + libDirectory.substring(0, libDirectory.length()-1) + "-provided/*:" + "/app/" + dirPrefix + "\"";
    }

    @Override
    public final String getStartClass() {
        // Read from the Start-Class attribute of the manifest.
        return AppDetails.getAttribute(getManifest(), "Start-Class");
    }
}
