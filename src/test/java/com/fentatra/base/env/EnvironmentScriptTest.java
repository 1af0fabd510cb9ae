/*
 * Checks the export lines EnvironmentScript builds: as-is values go in single quotes with each
 * quote spliced as '\'', flexi values in double quotes with ", \ and ` escaped but $ left to
 * expand, the as-is line comes first, and an unset value yields no line.
 */
package com.fentatra.base.env;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnvironmentScriptTest {
    @Test
    void quotesAsIsLiterallyAndFlexiForExpansion() {
        Map<EnvVarName, EnvVarValue> env = new TreeMap<>();
        env.put(EnvVarName.of("A_FLEXI"), EnvVarValue.flexi("port \"$FENTATRA_PORTS_HTTP\" \\ `x`"));
        env.put(EnvVarName.of("B_AS_IS"), EnvVarValue.asIs("it's $HOME"));
        env.put(EnvVarName.of("C_UNSET"), EnvVarValue.asIs(null));
        assertEquals("export B_AS_IS='it'\\''s $HOME'\n"
                        + "export A_FLEXI=\"port \\\"$FENTATRA_PORTS_HTTP\\\" \\\\ \\`x\\`\"\n",
                new EnvironmentScript(env).getScript());
    }
}
