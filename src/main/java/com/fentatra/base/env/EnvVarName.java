/*
 * Represents environment variable names as validated, comparable values. It offers constants for
 * the fixed FENTATRA_ variables and factories that derive names from port names and component ids.
 * Every path ends in the private constructor, so any instance has matched the name pattern. quote
 * renders the name as a shell reference for the launch line, and equality, hashing and order
 * follow the text, so names can key sorted maps.
 */
package com.fentatra.base.env;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.PortName;
import com.fentatra.base.types.ComponentId;

import java.util.Locale;

/**
 * The name of an environment variable of an instance: a letter or underscore, then letters, digits
 * and underscores. Ordered and compared by its text.
 */
public final class EnvVarName implements Comparable<EnvVarName> {
    /**
     * Each constant passes through the validating constructor when the class loads; a name
     * breaking the pattern here would stop the class from initialising.
     */
    public static final EnvVarName FENTATRA_ACCOUNT = new EnvVarName("FENTATRA_ACCOUNT");
    public static final EnvVarName FENTATRA_APP = new EnvVarName("FENTATRA_APP");
    public static final EnvVarName FENTATRA_CLOUDWATCHLOGS_ENDPOINT = new EnvVarName("FENTATRA_CLOUDWATCHLOGS_ENDPOINT");
    public static final EnvVarName FENTATRA_DATABASE_HOST = new EnvVarName("FENTATRA_DATABASE_HOST");
    public static final EnvVarName FENTATRA_DATABASE_NAME = new EnvVarName("FENTATRA_DATABASE_NAME");
    public static final EnvVarName FENTATRA_DATABASE_PASSWORD = new EnvVarName("FENTATRA_DATABASE_PASSWORD");
    public static final EnvVarName FENTATRA_DATABASE_PORT = new EnvVarName("FENTATRA_DATABASE_PORT");
    public static final EnvVarName FENTATRA_DATABASE_URL = new EnvVarName("FENTATRA_DATABASE_URL");
    public static final EnvVarName FENTATRA_DATABASE_USER = new EnvVarName("FENTATRA_DATABASE_USER");
    public static final EnvVarName FENTATRA_DEBUG = new EnvVarName("FENTATRA_DEBUG");
    public static final EnvVarName FENTATRA_DEBUG_WAIT = new EnvVarName("FENTATRA_DEBUG_WAIT");
    public static final EnvVarName FENTATRA_DEVAGENT = new EnvVarName("FENTATRA_DEVAGENT");
    public static final EnvVarName FENTATRA_ENV = new EnvVarName("FENTATRA_ENV");
    public static final EnvVarName FENTATRA_HOST_IP = new EnvVarName("FENTATRA_HOST_IP");
    public static final EnvVarName FENTATRA_IMAGE_COORDINATES = new EnvVarName("FENTATRA_IMAGE_COORDINATES");
    public static final EnvVarName FENTATRA_IMAGE_ID = new EnvVarName("FENTATRA_IMAGE_ID");
    public static final EnvVarName FENTATRA_IMAGE_VERSION = new EnvVarName("FENTATRA_IMAGE_VERSION");
    public static final EnvVarName FENTATRA_INSTANCE_ID = new EnvVarName("FENTATRA_INSTANCE_ID");
    public static final EnvVarName FENTATRA_INSTANCE_IP = new EnvVarName("FENTATRA_INSTANCE_IP");
    public static final EnvVarName FENTATRA_JVM_ARGS = new EnvVarName("FENTATRA_JVM_ARGS");
    public static final EnvVarName FENTATRA_JVM_JMX = new EnvVarName("FENTATRA_JVM_JMX");
    public static final EnvVarName FENTATRA_JVM_MAIN_ARGS = new EnvVarName("FENTATRA_JVM_MAIN_ARGS");
    public static final EnvVarName FENTATRA_JVM_MAIN_CLASS = new EnvVarName("FENTATRA_JVM_MAIN_CLASS");
    public static final EnvVarName FENTATRA_LIVE = new EnvVarName("FENTATRA_LIVE");
    public static final EnvVarName FENTATRA_PAYLOAD_NAME = new EnvVarName("FENTATRA_PAYLOAD_NAME");
    public static final EnvVarName FENTATRA_PORTS_ADMIN_HTTPS__REDIRECT = new EnvVarName("FENTATRA_PORTS_ADMIN_HTTPS__REDIRECT");
    public static final EnvVarName FENTATRA_PORTS_HTTPS__REDIRECT = new EnvVarName("FENTATRA_PORTS_HTTPS__REDIRECT");
    public static final EnvVarName FENTATRA_TMP = new EnvVarName("FENTATRA_TMP");
    public static final EnvVarName FENTATRA_VERSION = new EnvVarName("FENTATRA_VERSION");
    public static final EnvVarName FENTATRA_WINDOWS_PASSWORD = new EnvVarName("FENTATRA_WINDOWS_PASSWORD");
    public static final EnvVarName FENTATRA_WINDOWS_USER = new EnvVarName("FENTATRA_WINDOWS_USER");

    private final String name;

    private EnvVarName(String name) {
        // The whole name must match: 2FOO and MY-VAR are rejected, _x1 is accepted. A null name
        // throws NullPointerException from matches rather than FentatraException.
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new FentatraException("Invalid environment variable name: " + name
                    + "\n=> use letters, digits and underscores, not starting with a digit");
        }
        this.name = name;
    }

    /**
     * @throws FentatraException when the name is not in the form above.
     */
    public static EnvVarName of(String name) {
        return new EnvVarName(name);
    }

    /**
     * The variable holding the port number of a port, e.g. FENTATRA_PORTS_ADMIN_HTTP for
     * "admin-http".
     */
    public static EnvVarName of(PortName portName) {
        // admin-http becomes ADMIN_HTTP, giving FENTATRA_PORTS_ADMIN_HTTP. The result still goes
        // through the constructor check, so a port name holding characters other than letters,
        // digits, dashes and underscores throws here.
        return new EnvVarName("FENTATRA_PORTS_" + upperCase(portName.getName()));
    }

    /**
     * The variable holding the version of a component, e.g. FENTATRA_COMPONENTS_OPENJDK_COMPACT3.
     */
    public static EnvVarName of(ComponentId componentId) {
        // Same mapping as for ports, so component ids that differ only by case, or by a dash
        // versus an underscore, map to the same variable.
        return new EnvVarName("FENTATRA_COMPONENTS_" + upperCase(componentId.getId()));
    }

    private static String upperCase(String id) {
        // Locale.ENGLISH keeps the mapping independent of the default locale; under Turkish rules,
        // for example, i would upper-case to a dotted capital I, which then fails the name
        // pattern.
        return id.toUpperCase(Locale.ENGLISH).replace('-', '_');
    }

    public String getName() {
        return name;
    }

    /**
     * The reference ${NAME} for a command line that the shell evaluates once more (the JVM launch
     * line): there the value is split into words, honouring the quotes within it, and an empty or
     * unset variable adds no word at all.
     */
    public String quote() {
        // No double quotes surround the reference, because quoting would keep an empty value as
        // one empty word and would stop the word splitting described above.
        return "${" + name + "}";
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnvVarName && name.equals(((EnvVarName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int compareTo(EnvVarName o) {
        // Plain String order, so upper-case names come before lower-case ones and FENTATRA_DEBUG
        // sorts before FENTATRA_DEBUG_WAIT.
        return name.compareTo(o.name);
    }
}
