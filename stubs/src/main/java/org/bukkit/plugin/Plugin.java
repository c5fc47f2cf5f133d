/* Stand-in for Paper's org.bukkit.plugin.Plugin (API type): only the members the plugin, host and Core use. */
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

/** A plugin as the server and other plugins see it. */
public interface Plugin {
    Server getServer();

    Logger getLogger();

    String getName();

    boolean isEnabled();
}
