/* Stand-in for Paper's org.bukkit.Nameable (API type): only the members the plugin calls. */
package org.bukkit;

/** Something that can carry a custom name. */
public interface Nameable {
    /** The custom name, or null when none is set. */
    String getCustomName();
}
