/*
 * Recognises Spring Boot, JHipster and Grails archives packed as a jar or war, and answers the
 * generator's lookups against them. isSpringBootArchive is the static test for a candidate
 * archive. The constructor then fixes the classes and lib prefixes for the archive's layout and
 * picks the payload type, and the instance methods resolve entry names against those prefixes.
 * writeTo extends the parent's output by also copying keystore files from the classes root under
 * app/.
 */
package com.fentatra.generator.springboot;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.payload.PayloadType;
import com.fentatra.base.util.StringUtils;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.client.core.console.session.AppDetails;
import com.fentatra.generator.image.archive.ArchiveBuilder;
import com.fentatra.generator.jar.app.PackedJarPayload;
import com.fentatra.generator.payload.ArchiveType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpringBootPayloadSource extends PackedJarPayload implements SpringBootInspector {
    private static final Logger logger = LoggerFactory.getLogger(SpringBootPayloadSource.class);

    private final PayloadType payloadType;
    /**
     * Always one of WEB-INF/lib/, BOOT-INF/lib/ or lib/, and assigned once in the constructor.
     */
    private String libPrefix;

    /**
     * Returns true only for a zip whose entries include a spring-boot- library under lib/,
     * BOOT-INF/lib/ or WEB-INF/lib/, and only when dummyPayload is false. A .jar then qualifies by name
     * alone. A .war also needs a manifest that names a main class. Any other name gives false.
     */
    public static boolean isSpringBootArchive(String name, int type, byte[] content, Map<String, PayloadEntry> entries, boolean dummyPayload) {
        if (ArchiveType.ZIP == type) {
            boolean hasSpringBoot = false;
            // The loop stops at the first matching entry, so one spring-boot library in any of the
            // three folders is enough.
            for (String entry : entries.keySet()) {
                if (entry.startsWith("lib/spring-boot-") ||
                    entry.startsWith("BOOT-INF/lib/spring-boot-") ||
                    entry.startsWith("WEB-INF/lib/spring-boot-")) {
                    hasSpringBoot = true;
                    break;
                }
            }

            if (hasSpringBoot) {
                if (!dummyPayload) {
                    // For example, a .war that contains a spring-boot library but whose manifest
                    // has no main class returns false.
                    if (name.endsWith(".war")) {
                        byte[] manifestFileBytes = ZipUtils.unzipSingleEntryToByteArray(content, "META-INF/MANIFEST.MF");
                        if (manifestFileBytes != null && AppDetails.extractMainClass(manifestFileBytes) != null) {
                            return true;
                        }
                    } else if (name.endsWith(".jar")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public SpringBootPayloadSource(File file, byte[] content, Map<String, PayloadEntry> entries) {
        super(file, content, entries);

        // The WEB-INF check comes first, so an archive with both layouts is treated as a war. The
        // two prefixes set here drive every later lookup: getDbType, writeTo, hasActuator and
        // readClassesFile.
        if (StringUtils.containsMatching(entries.keySet(), "WEB-INF/lib/spring-boot-.*\\.jar")) {
            this.dirPrefix = "WEB-INF/classes/";
            this.libPrefix = "WEB-INF/lib/";

            // JHipster is recognised either by a jhipster library jar or by a JHipsterProperties
            // class in a config package. These checks run only for wars, and the Grails check runs
            // only for jars, so a war that contains grails-core is typed SPRINGBOOT.
            if (StringUtils.containsMatching(this.entries.keySet(), this.libPrefix + "jhipster-.*\\.jar") ||
                    StringUtils.containsMatching(this.entries.keySet(), this.dirPrefix + ".*/config/JHipsterProperties.class")) {
                logger.debug("Detected JHipster war");
                payloadType = PayloadType.JHIPSTER;
            } else {
                logger.debug("Detected Spring Boot war");
                payloadType = PayloadType.SPRINGBOOT;
            }
        } else {
            final String springBootVersion;
            if (StringUtils.containsMatching(entries.keySet(), "BOOT-INF/lib/spring-boot-.*\\.jar")) {
                springBootVersion = "1.4 or newer";
                this.dirPrefix = "BOOT-INF/classes/";
                this.libPrefix = "BOOT-INF/lib/";
            } else {
                // In this flat layout the classes sit at the archive root, so an empty dirPrefix
                // makes readClassesFile("application.yml") look up the root entry application.yml.
                springBootVersion = "1.3 or older";
                this.dirPrefix = "";
                this.libPrefix = "lib/";
            }

            if (StringUtils.containsMatching(this.entries.keySet(), this.libPrefix + "grails-core-.*\\.jar")) {
                logger.debug("Detected Grails jar (using Spring Boot " + springBootVersion + ")");
                payloadType = PayloadType.GRAILS;
            } else {
                logger.debug("Detected Spring Boot " + springBootVersion + " jar");
                payloadType = PayloadType.SPRINGBOOT;
            }
        }
    }

    @Override
    public final PayloadType getType() {
        return payloadType;
    }

    @Override
    public final DbType getDbType() {
        // Values are checked in declaration order and the first matching driver jar wins, so if an
        // archive holds drivers for two databases, the one declared earlier in DbType is reported.
        for (DbType dbType : DbType.values()) {
            if (DbType.NONE != dbType) {
                if (StringUtils.containsMatching(entries.keySet(), libPrefix + dbType.getJdbcDriverJarRegex())) {
                    return dbType;
                }
            }
        }

        return DbType.NONE;
    }

    @Override
    public final void writeTo(ArchiveBuilder builder, String path) throws IOException {
        super.writeTo(builder, path);

        for (String entry : entries.keySet()) {
            // Collect all files in the classdir root (not in subdirectories) that are keystore files
            if (entry.startsWith(dirPrefix) && !entry.substring(dirPrefix.length()).contains("/")) {
                if (entry.endsWith(".jks") || entry.endsWith(".keystore")) {
                    // The local variable content shadows the field, so this.content is needed to
                    // read from the archive bytes.
                    byte[] content = ZipUtils.unzipSingleEntryToByteArray(this.content, entry);
                    builder.addFile("app/" + entry, false, content);
                }
            }
        }
    }

    @Override
    public final boolean hasActuator() {
        return StringUtils.containsMatching(entries.keySet(), libPrefix + "spring-boot-actuator-.*\\.jar");
    }

    @Override
    public final String readClassesFile(String path) {
        // The path is relative to the classes directory. For example, config/application.yml under
        // the BOOT-INF layout reads BOOT-INF/classes/config/application.yml, and the generator
        // treats a null result as a missing file.
        return ZipUtils.unzipSingleEntry(content, dirPrefix + path);
    }

    @Override
    public final String getStartClass() {
        // The start class comes from the archive's manifest, obtained through the parent's
        // getManifest.
        return AppDetails.extractMainClass(getManifest());
    }
}
