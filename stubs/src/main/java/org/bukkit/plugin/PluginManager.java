/* Stand-in for Paper's org.bukkit.plugin.PluginManager (API type): only the members the plugin and Core use. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Plugins and their event listeners. */
public interface PluginManager {
    /** Registers every @EventHandler method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The loaded plugin with this name, or null. */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
