/* Stand-in for Paper's org.bukkit.event.world.EntitiesUnloadEvent (API type): only the members the plugin calls. */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** The entities of a chunk are about to be unloaded. */
public class EntitiesUnloadEvent extends Event {
    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesUnloadEvent(Chunk chunk, List<Entity> entities) {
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
