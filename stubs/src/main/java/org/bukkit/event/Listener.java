/* Stand-in for Paper's org.bukkit.event.Listener (API type). */
package org.bukkit.event;

/** Marker for classes with @EventHandler methods. */
public interface Listener {
}
