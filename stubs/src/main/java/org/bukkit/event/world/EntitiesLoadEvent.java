/* Stand-in for Paper's org.bukkit.event.world.EntitiesLoadEvent (API type): only the members the plugin calls. */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** The entities of a chunk were loaded. */
public class EntitiesLoadEvent extends Event {
    private final List<Entity> entities;

    public EntitiesLoadEvent(List<Entity> entities) {
        this.entities = List.copyOf(entities);
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
