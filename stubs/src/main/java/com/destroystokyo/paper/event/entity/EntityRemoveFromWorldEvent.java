/* Stand-in for Paper's com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent (API type): only the members the plugin calls. */
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntityRemoveEvent;

/**
 * Paper: an entity left its world for any reason (removed, died, or its chunk unloaded). As on
 * Paper, the entity already reports isDead() here, an unloaded one too; getCause tells them apart.
 */
public class EntityRemoveFromWorldEvent extends EntityEvent {
    private final EntityRemoveEvent.Cause cause;

    public EntityRemoveFromWorldEvent(Entity entity, EntityRemoveEvent.Cause cause) {
        super(entity);
        this.cause = cause;
    }

    public EntityRemoveEvent.Cause getCause() {
        return cause;
    }
}
