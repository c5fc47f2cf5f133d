/* Stand-in for Paper's org.bukkit.event.Cancellable (API type). */
package org.bukkit.event;

/** An event whose outcome a handler can cancel. */
public interface Cancellable {
    boolean isCancelled();
}
