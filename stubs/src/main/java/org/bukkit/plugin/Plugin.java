/* Stand-in for Paper's org.bukkit.plugin.Plugin (API type): only the members the plugin and host use. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plugin as the server and other plugins see it. */
public interface Plugin {
    Server getServer();

    Logger getLogger();

    String getName();

    boolean isEnabled();

    /** The plugin's own folder, plugins/&lt;name&gt;. */
    File getDataFolder();
}
