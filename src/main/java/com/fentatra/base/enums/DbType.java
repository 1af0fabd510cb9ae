package com.fentatra.base.enums;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.Protocol;
import com.fentatra.base.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * The database provisioned for an app. The name is the config and console spelling and the JDBC
 * URL scheme; NONE has no client, driver or port (null).
 */
public enum DbType {
    NONE("none", "None", null, null, null, 0),
    MYSQL("mysql", "MySQL", "mysql", "com.mysql.jdbc.Driver", "mysql-connector-j(ava)?-.+\\.jar", 3306),
    POSTGRESQL("postgresql", "PostgreSQL", "psql", "org.postgresql.Driver", "postgresql-.+\\.jar", 5432);

    private final String name;
    private final String description;
    private final String executable;
    private final String jdbcDriverClass;
    private final String jdbcDriverJarRegex;
    private final Port port;

    DbType(String name, String description, String executable, String jdbcDriverClass, String jdbcDriverJarRegex, int port) {
        this.name = name;
        this.description = description;
        this.executable = executable;
        this.jdbcDriverClass = jdbcDriverClass;
        this.jdbcDriverJarRegex = jdbcDriverJarRegex;
        this.port = port == 0 ? null : Port.of(port, Protocol.TCP, null);
    }

    /**
     * Matching is exact. Null gives null, any other unknown value throws, listing the choices.
     */
    @JsonCreator
    public static DbType of(String name) {
        if (name == null) {
            return null;
        }
        for (DbType dbType : values()) {
            if (dbType.name.equals(name)) {
                return dbType;
            }
        }
        throw new FentatraException("Unknown DB type: " + name + " (possible choices: "
                + StringUtils.collectionToDelimitedString(Arrays.asList(values()), ", ") + ")");
    }

    /**
     * As {@link #of(String)}, but null throws too.
     */
    public static DbType fromName(String name) {
        if (name == null) {
            throw new FentatraException("Missing DB type");
        }
        return of(name);
    }

    @JsonValue
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The command-line client, without ".exe".
     */
    public String getExecutable() {
        return executable;
    }

    public String getJdbcDriverClass() {
        return jdbcDriverClass;
    }

    /**
     * Matches the whole file name of the driver jar.
     */
    public String getJdbcDriverJarRegex() {
        return jdbcDriverJarRegex;
    }

    /**
     * The port the database listens on.
     */
    public Port getPort() {
        return port;
    }

    @Override
    public String toString() {
        return name;
    }
}
