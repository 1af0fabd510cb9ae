/*
 * Parses package.json and npm-shrinkwrap.json text into the fields that the Node.js component and
 * payload classes read directly. Those fields are the app name, module version, engines.node
 * version, start script, main file and dependency names. A name or version that fails validation
 * is logged and left null rather than stopping the build. Dependency names from both files are
 * merged into one set, which hasDependency queries.
 */
package com.fentatra.generator.image.archive.nodejs;

import com.fentatra.base.coordinates.AppName;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.JsonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageInfo {
    private static final Logger log = LoggerFactory.getLogger(PackageInfo.class);

    /**
     * Package-private so classes in this package read them directly; null means absent or
     * rejected.
     */
    AppName appName;
    Version version, nodeVersion;
    String startCommand;
    String main;

    private final Set<String> dependencies = new HashSet<>();

    public PackageInfo(String packageJson, String npmShrinkwrapJson) {

        if (packageJson != null) {
            Map<String, Object> packageContent = JsonUtils.jsonToMap(packageJson);
            // The casts are unchecked, so a non-object "scripts" or a non-string "start" surfaces
            // as a ClassCastException only where the value is used as that type.
            Map<String, String> scripts = (Map<String, String>) packageContent.get("scripts");

            if (scripts != null) {
                startCommand = scripts.get("start");
            } else {
                startCommand = null;
            }
            main = (String) packageContent.get("main");

            String name = (String) packageContent.get("name");
            if (name != null) {
                // An invalid name is dropped, which lets getAppName in the payloads fall back to
                // the base class.
                if (AppName.validate(name)) {
                    appName = AppName.of(name);
                } else {
                    log.debug("Ignoring invalid app name from package.json: " + name);
                }
            }

            String version = (String) packageContent.get("version");
            if (version != null) {
                // A version string that Version rejects is logged as non-fixed and leaves version
                // null.
                try {
                    this.version = new Version(version);
                } catch (FentatraException e) {
                    log.debug("Ignoring non-fixed module version: " + version);
                    this.version = null;
                }
            }

            Map<String, String> engines = (Map<String, String>) packageContent.get("engines");
            if (engines != null) {
                String nodeVersion = engines.get("node");
                try {
                    if (nodeVersion != null) {
                        // A rejected or missing engines.node leaves nodeVersion null, which makes
                        // NodejsComponent resolve the runtime from configuration.
                        this.nodeVersion = new Version(nodeVersion);
                    }
                } catch (FentatraException e) {
                    log.debug("Ignoring non-fixed Node.js engine version: " + nodeVersion);
                    this.nodeVersion = null;
                }
            }

            Map<String, String> deps = (Map<String, String>) packageContent.get("dependencies");
            if (deps != null) {
                // Only dependency names are kept and their version ranges are ignored; the set
                // removes duplicates between the two files.
                dependencies.addAll(deps.keySet());
            }
        }

        // The shrinkwrap is parsed independently, even when packageJson is null.
        if (npmShrinkwrapJson != null) {
            Map<String, Object> npmShrinkwrapContent = JsonUtils.jsonToMap(npmShrinkwrapJson);
            Map<String, String> shrinkwrapDeps = (Map<String, String>) npmShrinkwrapContent.get("dependencies");
            if (shrinkwrapDeps != null) {
                dependencies.addAll(shrinkwrapDeps.keySet());
            }
        }
    }

    public final boolean hasDependency(String name) {
        return dependencies.contains(name);
    }
}
