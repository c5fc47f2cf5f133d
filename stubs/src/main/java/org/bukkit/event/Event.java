/* Stand-in for Paper's org.bukkit.event.Event (API type): without HandlerList machinery; the host dispatches by parameter type. */
package org.bukkit.event;

/** Base of all events. */
public abstract class Event {
}
