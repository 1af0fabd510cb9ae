/*
 * Turns the arguments into a command, an optional target and -key=value flags, and handles the
 * -X/-XX, -v and -u flags first. It then merges the settings into one map and builds a Fentatra
 * client from the connection settings. It sorts the target into payload, image or app, and runs
 * the command with the full config. Any failure is logged and, once the client exists, reported,
 * and the process ends with code 1.
 */
package com.fentatra.client.commandline;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Pair;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.Fentatra;
import com.fentatra.client.core.FentatraConnectConfig;
import com.fentatra.client.core.api.command.InstanceResult;
import com.fentatra.client.core.api.command.RunResult;
import com.fentatra.client.core.privateuse.util.ClientInfo;
import com.fentatra.client.core.privateuse.util.ConfigUtils;
import com.fentatra.generator.config.FentatraConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Fentatra command line: {@code fentatra <command> [payload|image|app] [-key=value ...]}.
 * <p/>
 * Settings are read from, later over earlier: the standard config files, the file named by -configfile,
 * the -Dfentatra.&lt;key&gt; system properties and the -key=value arguments. A flag without a value is "true".
 */
public class FentatraCommandLine {
    private static final Logger logger = LoggerFactory.getLogger(FentatraCommandLine.class);

    /**
     * Only these names get past validation; execute's default branch runs pull, so a name added
     * here without its own case in execute would run pull.
     */
    private static final List<String> COMMANDS = Arrays.asList("inventory", "fuse", "ls", "rm", "run", "scale", "info",
            "open", "logs", "ps", "kill", "create", "destroy", "cfg", "push", "convert", "pull");

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs one command and returns the process exit code: 0 on success, 1 on any error.
     */
    static int run(String[] args) {
        Fentatra fentatra = null;
        FentatraConfig config = null;
        try {
            String command = null;
            String target = null;
            Map<String, String> arguments = new LinkedHashMap<String, String>();
            // Only the first '=' splits a flag, so "-k=a=b" gives key "k" and value "a=b". A
            // repeated key keeps its last value, and a third bare word throws.
            for (String arg : args) {
                if (arg.startsWith("-")) {
                    int separator = arg.indexOf('=');
                    arguments.put(separator < 0 ? arg.substring(1) : arg.substring(1, separator),
                            separator < 0 ? "true" : arg.substring(separator + 1));
                } else if (command == null) {
                    command = arg;
                } else if (target == null) {
                    target = arg;
                } else {
                    throw new FentatraException("Unexpected argument: " + arg + "\n=> use fentatra <command> [payload|image|app] [-key=value ...]");
                }
            }
            // Set before any other step so all later logging uses it; when both flags are given,
            // TRACE wins.
            if (arguments.containsKey("X") || arguments.containsKey("XX")) {
                ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME))
                        .setLevel(arguments.containsKey("XX") ? Level.TRACE : Level.DEBUG);
            }
            // Checked before the command checks, so -v works without a command.
            if (arguments.containsKey("v")) {
                Fentatra.printVersion();
                logger.info(ClientInfo.getInfo());
                return 0;
            }
            // -u may come without a command; its branch returns before execute, so a null command
            // never reaches the switch.
            if (command == null && !arguments.containsKey("u")) {
                throw new FentatraException("No command specified\n=> use one of: " + StringUtils.collectionToDelimitedString(COMMANDS, ", "));
            }
            if (command != null && !COMMANDS.contains(command)) {
                throw new FentatraException("Unknown command: " + command + "\n=> use one of: " + StringUtils.collectionToDelimitedString(COMMANDS, ", "));
            }

            Map<String, String> raw = new LinkedHashMap<String, String>();
            ConfigUtils.addConfigFromStandardConfigFiles(raw, projectOf(target, arguments));
            // The config file is looked up after the standard files are loaded and before system
            // properties are added, so only the arguments or those files can name it.
            String configFile = arguments.containsKey("configfile") ? arguments.get("configfile") : raw.get("configfile");
            ConfigUtils.addConfigFromConfigFile(raw, configFile == null ? null : new File(configFile));
            ConfigUtils.addConfigFromProperties(raw, System.getProperties());
            // Added last so the command-line flags override every other source.
            raw.putAll(arguments);
            ConfigUtils.validateConfig(new HashMap<String, String>(raw));

            FentatraConnectConfig connectConfig = new FentatraConnectConfig();
            connectConfig.configure(raw);
            // The client is built from the connection settings alone, because it is needed both
            // for the upgrade check and for checking the target's coordinates.
            fentatra = new Fentatra(connectConfig, "CommandLine", true, false);

            if (arguments.containsKey("u")) {
                Pair<String, String> upgrade = fentatra.getCommandLineUpgradeInfo();
                logger.info(upgrade.getLeft() == null ? "No upgrade is offered: this client is up to date."
                        : "Fentatra client " + upgrade.getLeft() + " is available at " + upgrade.getRight());
                return 0;
            }

            // The target is tested in order: an existing file is a payload; text with ':' that is
            // valid image coordinates is an image; valid app coordinates is an app; anything else
            // is a payload. It goes in after the flags, so it overrides a -payload, -image or -app
            // flag.
            if (target != null) {
                raw.put(new File(target).exists() ? "payload"
                        : target.contains(":") && fentatra.validImageCoordinates(target) ? "image"
                        : fentatra.validAppCoordinates(target) ? "app" : "payload", target);
            }
            config = fentatra.createConfig();
            config.configure(raw);
            execute(fentatra, command, config);
            return 0;
        } catch (Throwable t) {
            // Some throwables, such as a NullPointerException, have no message, so toString is
            // logged instead.
            logger.error(t.getMessage() == null ? t.toString() : t.getMessage());
            logger.debug("Error details", t);
            // Reporting needs the client, so failures before it is built are only logged; config
            // is still null if the failure comes before createConfig. The first argument is true
            // for anything that is not a FentatraException.
            if (fentatra != null) {
                try {
                    fentatra.reportClientError(!(t instanceof FentatraException), config, t);
                } catch (Exception e) {
                    logger.debug("Unable to report the error", e);
                }
            }
            return 1;
        }
    }

    private static void execute(Fentatra fentatra, String command, FentatraConfig config) {
        switch (command) {
            case "inventory": fentatra.inventory(config); break;
            case "fuse": fentatra.fuse(config); break;
            case "ls": fentatra.ls(config); break;
            case "rm": fentatra.rm(config); break;
            case "run": printRunResult(fentatra.run(config)); break;
            case "scale": fentatra.scale(config); break;
            case "info": fentatra.info(config); break;
            case "open": fentatra.open(config); break;
            case "logs": fentatra.logs(config); break;
            case "ps": fentatra.ps(config); break;
            case "kill": fentatra.kill(config); break;
            case "create": fentatra.create(config); break;
            case "destroy": fentatra.destroy(config); break;
            case "cfg": fentatra.cfg(config); break;
            case "push": fentatra.push(config); break;
            case "convert": fentatra.convert(config); break;
            default: fentatra.pull(config); break;
        }
    }

    /**
     * Prints where the app runs: its URL, its database (when it has one) and each instance.
     */
    private static void printRunResult(RunResult result) {
        // Logs an empty URL when the result has no app.
        logger.info("App URL: " + (result.getApp() == null ? "" : result.getApp().getUrl()));
        if (result.getDb() != null) {
            logger.info("Database: " + result.getDb().getUrl() + " (user: " + result.getDb().getUser() + ", password: " + result.getDb().getPassword() + ")");
        }
        for (InstanceResult instance : result.getInstances()) {
            logger.info("Instance: " + instance.getId() + " " + instance.getUrl());
        }
    }

    /**
     * The project of the fentatra-&lt;project&gt;.conf files: the app named by the argument, -app or -image, without owner
     * and version. A payload file names no project.
     */
    private static String projectOf(String target, Map<String, String> arguments) {
        // A target that is not an existing file names the project; otherwise -app is used, then
        // -image. "acme/shop:1.2" loses "acme/" and then ":1.2", giving "shop".
        String name = target != null && !new File(target).exists() ? target
                : arguments.containsKey("app") ? arguments.get("app") : arguments.get("image");
        if (name == null) {
            return null;
        }
        // Without a '/', indexOf gives -1, so the substring starts at 0 and the name stays whole.
        name = name.substring(name.indexOf('/') + 1);
        return name.contains(":") ? name.substring(0, name.indexOf(':')) : name;
    }
}
