/* Stand-in for Paper's org.bukkit.event.HandlerList (API type): a name only; the host keeps the handlers and dispatches by type. */
package org.bukkit.event;

/**
 * On the server each event class keeps its handlers here. The stand-in's host keeps them itself
 * and matches handlers by their parameter type, so this class holds nothing.
 */
public final class HandlerList {
    public HandlerList() {
    }
}
