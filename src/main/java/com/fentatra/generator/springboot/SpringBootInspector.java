/*
 * Adds to the app jar payload the three lookups the Spring Boot config generator reads.
 */
package com.fentatra.generator.springboot;

import com.fentatra.generator.jar.app.AppJarPayload;

public interface SpringBootInspector extends AppJarPayload {
    boolean hasActuator();
    String readClassesFile(String path);
    String getStartClass();
}
