package com.fentatra.base.env;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A sh script exporting environment variables, one "export NAME=value" line each. As-is values come
 * first, in single quotes so the shell takes them literally; flexi values follow, in double quotes so
 * references to other variables (as-is ones included) expand while spaces stay in the value.
 * Variables with a null value are left out.
 */
public final class EnvironmentScript {
    private final String script;

    public EnvironmentScript(Map<EnvVarName, EnvVarValue> environment) {
        StringBuilder asIs = new StringBuilder();
        StringBuilder flexi = new StringBuilder();
        for (Map.Entry<EnvVarName, EnvVarValue> entry : environment.entrySet()) {
            String value = entry.getValue().getValue();
            if (value == null) {
                continue;
            }
            if (entry.getValue().isFlexi()) {
                flexi.append("export ").append(entry.getKey()).append("=\"")
                        .append(value.replaceAll("([\"\\\\`])", "\\\\$1")).append("\"\n");
            } else {
                asIs.append("export ").append(entry.getKey()).append("='")
                        .append(value.replace("'", "'\\''")).append("'\n");
            }
        }
        script = asIs.append(flexi).toString();
    }

    public String getScript() {
        return script;
    }

    /**
     * The script in UTF-8.
     */
    public byte[] getScriptAsBytes() {
        return script.getBytes(StandardCharsets.UTF_8);
    }
}
