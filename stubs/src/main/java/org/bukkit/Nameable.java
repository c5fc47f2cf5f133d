/* Stand-in for Paper's org.bukkit.Nameable (API type): only the members the plugin and host use. */
package org.bukkit;

/** Something that can carry a custom name. */
public interface Nameable {
    /** The custom name, or null when none is set. */
    String getCustomName();

    void setCustomName(String name);
}
