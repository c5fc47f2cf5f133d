/* Stand-in for Paper's org.bukkit.event.world.EntitiesLoadEvent (API type): only the members the plugin calls. */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** The entities of a chunk were loaded. */
public class EntitiesLoadEvent extends Event {
    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        this.chunk = chunk;
        this.entities = List.copyOf(entities);
    }

    public Chunk getChunk() {
        return chunk;
    }

    public List<Entity> getEntities() {
        return entities;
    }
}
