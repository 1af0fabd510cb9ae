/*
 * A Tomcat payload that can also return its WEB-INF/resources.xml text, which TomeeComponent scans
 * to choose the distribution.
 */
package com.fentatra.generator.tomee;

import com.fentatra.generator.tomcat.TomcatPayload;

public interface TomeeResourcesProvider extends TomcatPayload {
    String readResourcesXml();
}
