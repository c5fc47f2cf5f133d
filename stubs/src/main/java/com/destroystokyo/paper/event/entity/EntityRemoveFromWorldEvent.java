/* Stand-in for Paper's com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent (API type): only the members the plugin calls. */
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

/**
 * Paper: an entity left its world for any reason (removed, died, or its chunk unloaded). A
 * removed or dead entity reports isDead(); an unloaded one does not.
 */
public class EntityRemoveFromWorldEvent extends EntityEvent {
    public EntityRemoveFromWorldEvent(Entity entity) {
        super(entity);
    }
}
