/* Stand-in for Paper's org.bukkit.event.Event (API type): without HandlerList machinery; the host dispatches by parameter type. */
package org.bukkit.event;

/** Base of all events. */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Whether the event was fired off the server thread. */
    public final boolean isAsynchronous() {
        return async;
    }
}
