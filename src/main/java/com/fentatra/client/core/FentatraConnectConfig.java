package com.fentatra.client.core;

import com.fentatra.base.types.Proxy;
import com.fentatra.client.core.privateuse.util.PlatformTypeConfig;
import com.fentatra.generator.config.ConfigUtils;
import com.fentatra.generator.config.FentatraConfigProperty;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * The settings for connecting to the Fentatra Console: the Fentatra home directory, the
 * credentials, the proxy, whether any certificate is trusted, which console to use and the local
 * platform. The generator and run options are in FentatraConfig.
 */
public class FentatraConnectConfig {

    /**
     * The Fentatra home directory, holding the cache and work directories. Defaults to
     * ~/.fentatra.
     */
    public final FentatraConfigProperty<File> basedir = new FentatraConfigProperty<File>(new File(System.getProperty("user.home"), ".fentatra"));

    /**
     * The credentials; the environment variables FENTATRA_USER and FENTATRA_SECRET stand in for unset keys.
     */
    public final FentatraConfigProperty<String> user = new FentatraConfigProperty<String>();

    public final FentatraConfigProperty<String> secret = new FentatraConfigProperty<String>();

    /**
     * The proxy every console call, component download and vault transfer goes through; none by
     * default.
     */
    public final FentatraConfigProperty<Proxy> proxy = new FentatraConfigProperty<Proxy>();

    /**
     * When true, any certificate and host name is trusted on those connections.
     */
    public final FentatraConfigProperty<Boolean> insecure = new FentatraConfigProperty<Boolean>(false);

    /**
     * Which console to connect to; unset means the production console.
     */
    public final FentatraConfigProperty<String> console = new FentatraConfigProperty<String>();

    public final FentatraConfigProperty<PlatformTypeConfig> platform = new FentatraConfigProperty<PlatformTypeConfig>(PlatformTypeConfig.AUTO);

    /**
     * Reads these settings from the flat property map, under the key names of the fields. Absent
     * keys leave the defaults in place.
     */
    public void configure(Map<String, String> properties) {
        String dir = properties.get("basedir");
        basedir.set(dir == null ? null : new File(dir));
        user.set(properties.get("user"), System.getenv("FENTATRA_USER"));
        secret.set(properties.get("secret"), System.getenv("FENTATRA_SECRET"));
        proxy.set(Proxy.of(properties.get("proxy")));
        insecure.set(ConfigUtils.booleanOf(properties, "insecure"));
        console.set(properties.get("console"));
        platform.set(PlatformTypeConfig.of(properties.get("platform")));
    }

    /**
     * Removes the key names of these settings from the caller's set, which must be mutable.
     */
    public static void removeAllValidKeys(Set<String> keys) {
        keys.removeAll(Arrays.asList(
                "basedir",
                "console",
                "insecure",
                "platform",
                "proxy",
                "secret",
                "user"
        ));
    }
}
