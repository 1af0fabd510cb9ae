/*
 * Launches Revel payloads like any generic executable. Before configuring, it reads the payload's
 * app.conf and copies any ports found there into the image config, skipping ports the user already
 * set. It then runs the base beforeConfigure.
 */
package com.fentatra.generator.payload.binary.archive.revel;

import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.payload.binary.GenericLauncher;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevelLauncher extends GenericLauncher<RevelSource> {
    /** logger instance */
    private static final Logger log = LoggerFactory.getLogger(RevelLauncher.class);

    public RevelLauncher(final Fusable target, final ComponentInventory inventory, final ConfiguredImage config, final Collection<ComponentArchive> dependencies) {
        super(target, inventory, config, dependencies);
    }

    @Override
    public final void beforeConfigure() {
        final String appConf = payload.getAppConf();

        if (appConf != null && !configured) {
            log.debug("Found app.conf");
        }

        // add ports from app.conf that are not configured yet
        final PortConfig portConfig = new PortConfig(appConf);
        for (Map.Entry<PortName, Port> portEntry : portConfig.ports.entrySet()) {
            // User-configured ports win: a key already in config.ports keeps its value even if
            // app.conf names a different port.
            if (!this.config.ports.containsKey(portEntry.getKey())) {
                // add port
                this.config.ports.put(portEntry.getKey(), portEntry.getValue());
                if (!configured) {
                    log.debug("Auto-configured " + portEntry.getKey().getName() + " port to " + portEntry.getValue());
                }
            }
        }

        // The base step runs last, so it sees the ports that were merged in above.
        super.beforeConfigure();
    }
}
