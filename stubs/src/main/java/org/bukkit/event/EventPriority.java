/* Stand-in for Paper's org.bukkit.event.EventPriority (API type). */
package org.bukkit.event;

/** Handler order: LOW runs first, MONITOR last (and should only observe). */
public enum EventPriority {
    LOW,
    NORMAL,
    HIGH,
    MONITOR
}
