/* Stand-in for Paper's org.bukkit.event.entity.EntityRemoveEvent (API type): deprecated on Paper, as here. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * An entity was removed from its world. Deprecated as on current Paper, which points to its own
 * EntityRemoveFromWorldEvent instead.
 */
@Deprecated
public class EntityRemoveEvent extends EntityEvent {
    private final Cause cause;

    public EntityRemoveEvent(Entity what, Cause cause) {
        super(what);
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }

    /** Why the entity left its world. */
    public enum Cause {
        DEATH,
        PLAYER_QUIT,
        PLUGIN,
        UNLOAD
    }
}
