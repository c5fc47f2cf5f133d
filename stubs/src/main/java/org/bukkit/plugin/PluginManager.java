/* Stand-in for Paper's org.bukkit.plugin.PluginManager (API type): only the members the plugin, host and Core use. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Plugins and their event listeners. */
public interface PluginManager {
    /** Registers every @EventHandler method of the listener for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the event through the handlers by priority; the caller inspects it afterwards. */
    void callEvent(Event event);

    /** The loaded plugin with this name, or null. */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
