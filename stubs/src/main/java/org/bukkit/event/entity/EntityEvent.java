/* Stand-in for Paper's org.bukkit.event.entity.EntityEvent (API type): base of the entity events. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about one entity. */
public abstract class EntityEvent extends Event {
    protected Entity entity;

    protected EntityEvent(Entity what) {
        this.entity = what;
    }

    public Entity getEntity() {
        return entity;
    }
}
