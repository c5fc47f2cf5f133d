/* Stand-in for Paper's org.bukkit.event.entity.EntityCombustEvent (API type): only the members the plugin calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to catch fire. */
public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private float duration;
    private boolean cancelled;

    /** The duration is in seconds. */
    public EntityCombustEvent(Entity combustee, float duration) {
        super(combustee);
        this.duration = duration;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
