/* Stand-in for Paper's org.bukkit.event.entity.EntityCombustEvent (API type): only the members the plugin calls, plus getDuration, which the host reads back. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to catch fire. */
public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private final float duration;
    private boolean cancelled;

    /** The duration is in seconds. */
    public EntityCombustEvent(Entity combustee, float duration) {
        super(combustee);
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
