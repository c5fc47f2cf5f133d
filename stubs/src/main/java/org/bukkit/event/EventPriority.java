/* Stand-in for Paper's org.bukkit.event.EventPriority (API type). */
package org.bukkit.event;

/** Handler order: LOWEST runs first, MONITOR last (and should only observe). */
public enum EventPriority {
    LOWEST(0),
    LOW(1),
    NORMAL(2),
    HIGH(3),
    HIGHEST(4),
    MONITOR(5);

    private final int slot;

    EventPriority(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
