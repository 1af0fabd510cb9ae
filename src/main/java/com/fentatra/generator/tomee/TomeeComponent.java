/*
 * A Tomcat-based component for TomEE apps. resolveDistribution scans WEB-INF/resources.xml and
 * picks TomEE Plus when JMS-related text appears, otherwise the web profile. getDistributionPrefix
 * must name the directory prefix for that same choice. addPayloadFiles adds a tomee.xml after the
 * Tomcat payload files, declaring a DataSource when a database type is configured. The remaining
 * overrides add the OpenEJB java agent, set the ActiveMQ directory prefix and select the TomEE
 * server.xml template.
 */
package com.fentatra.generator.tomee;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.StringUtils;
import com.fentatra.generator.tomcat.TomcatComponent;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

public final class TomeeComponent extends TomcatComponent<TomeeResourcesProvider> {
    public TomeeComponent(Fusable target, ComponentInventory inventory, ConfiguredImage image, Collection<ComponentArchive> additionalComponents) {
        super(target, inventory, image, additionalComponents);
    }

    @Override
    public final ComponentArchive resolveDistribution() {
        String resources = payload.readResourcesXml();
        // These are plain substring checks, so any one of the three markers selects Plus. A null
        // resources string gives the web profile.
        boolean useJms = resources != null && (resources.contains("type=\"MESSAGE\"") || resources.contains("javax.jms") || resources.contains("ActiveMQResourceAdapter"));
        return resolveComponent(useJms ? ComponentId.TOMEE_PLUS : ComponentId.TOMEE_WEBPROFILE);
    }

    @Override
    public final String getIncludePattern() {
        // Keeps jars under bin/, lib/ and endorsed/, plus conf/catalina.*, conf/logging.properties
        // and conf/system.properties. LICENSE and NOTICE are unanchored, so any path containing
        // them also matches.
        return "^bin/.+\\.jar$|^conf/catalina\\..+$|^conf/logging\\.properties$|^lib/.+\\.jar$|LICENSE|NOTICE|^conf/system\\.properties$|^endorsed/.+\\.jar$";
    }

    @Override
    public final String getDistributionPrefix() {
        // Must agree with the component picked in resolveDistribution. Any component other than the web
        // profile gets the Plus prefix.
        return distribution.componentId == ComponentId.TOMEE_WEBPROFILE ? "apache-tomee-webprofile-" : "apache-tomee-plus-";
    }

    @Override
    public final void addPayloadFiles() throws IOException {
        super.addPayloadFiles();

        String tomeeXml;

        if (config.dbType == DbType.NONE) {
            //blank tomee.xml when no database is configured
            tomeeXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                       "<tomee>" +
                       "</tomee>";
        } else {
            // The driver jar is located among the app's own WEB-INF/lib entries by the database
            // type's regex and addressed under /tomcat/webapps/ROOT/. For example,
            // WEB-INF/lib/postgresql-42.jar becomes
            // /tomcat/webapps/ROOT/WEB-INF/lib/postgresql-42.jar.
            String containerCommonLoader = "/tomcat/webapps/ROOT/" + StringUtils.findFirstMatching(payload.entries().keySet(), Pattern.quote("WEB-INF/lib/") + config.dbType.getJdbcDriverJarRegex());

            // The URL, user and password are written as ${FENTATRA_DATABASE_*} placeholders rather
            // than literal values.
            tomeeXml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<tomee>\n" +
                    "<Resource id=\"fentatraDatabase\" type=\"DataSource\" classpath=\"%s\">\n" +
                    "    JdbcDriver  %s\n" +
                    "    JdbcUrl     ${FENTATRA_DATABASE_URL}\n" +
                    "    UserName    ${FENTATRA_DATABASE_USER}\n" +
                    "    Password    ${FENTATRA_DATABASE_PASSWORD}\n" +
                    "</Resource>\n" +
                    "</tomee>",
                    containerCommonLoader,
                    config.dbType.getJdbcDriverClass()
            );
        }
        // The file is written in both branches, so tomee.xml always exists, even if it is empty.
        archive.addTextFile("tomcat/conf/tomee.xml", false, tomeeXml);
    }

    @Override
    public final Collection<String> getExtraAgents() {
        return Collections.singletonList("/tomcat/lib/openejb-javaagent.jar");
    }

    @Override
    public final String getMainCommand() {
        // Adds a system property that puts ActiveMQ's default directory prefix at /tmp/.
        return super.getMainCommand() + " -Dorg.apache.activemq.default.directory.prefix=/tmp/";
    }

    @Override
    public final String getServerXmlTemplate() {
        return "generator/tomee/server.xml";
    }

    @Override
    public final boolean isTomcat7() {
        // This is a string prefix test on the distribution version, so 1.7.5 gives true and any
        // version not starting with "1.7" gives false.
        return distribution.version.getVersion().startsWith("1.7");
    }
}
