/* Stand-in for Paper's com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent (API type): only the members the plugin calls. */
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

/**
 * Paper: an entity left its world for any reason (removed, died, or its chunk unloaded). As on
 * Paper, the entity already reports isDead() here, an unloaded one too, and the event holds no cause.
 */
public class EntityRemoveFromWorldEvent extends EntityEvent {
    public EntityRemoveFromWorldEvent(Entity entity) {
        super(entity);
    }
}
