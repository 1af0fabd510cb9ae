/*
 * A JVM payload that can also supply a keystore and a server.xml for Tomcat.
 */
package com.fentatra.generator.tomcat;

import com.fentatra.generator.payload.jvm.JvmPayload;

public interface TomcatPayload extends JvmPayload {

    byte[] getKeystore();
    byte[] getServerXml();

}
