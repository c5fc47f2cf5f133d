/* Stand-in for Paper's org.bukkit.event.EventHandler (API type). */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method; its one parameter is the event type it handles. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** When true, the handler is skipped for an event that is already cancelled. */
    boolean ignoreCancelled() default false;
}
