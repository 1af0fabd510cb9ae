package com.fentatra.base.payload;

/**
 * The kind of app a payload holds, which decides how it is fused. The description is its display
 * name and also its {@link #toString()}.
 */
public enum PayloadType {
    DROPWIZARD("Dropwizard"),
    GRAILS("Grails"),
    JAR("Java JAR"),
    JHIPSTER("JHipster"),
    LINUX_X64("Linux x64 binary"),
    NODEJS("Node.js"),
    PLAY("Play"),
    REVEL("Revel"),
    SPRINGBOOT("Spring Boot"),
    TOMCAT("Tomcat WAR"),
    TOMEE("TomEE WAR");

    private final String description;

    PayloadType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
