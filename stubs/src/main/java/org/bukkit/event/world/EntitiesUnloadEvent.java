/* Stand-in for Paper's org.bukkit.event.world.EntitiesUnloadEvent (API type): only the members the plugin calls. */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** The entities of a chunk are about to be unloaded. */
public class EntitiesUnloadEvent extends Event {
    private final List<Entity> entities;

    public EntitiesUnloadEvent(List<Entity> entities) {
        this.entities = List.copyOf(entities);
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
