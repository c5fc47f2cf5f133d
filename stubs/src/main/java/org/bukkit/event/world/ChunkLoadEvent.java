/* Stand-in for Paper's org.bukkit.event.world.ChunkLoadEvent (API type): only the members the plugin calls. */
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** A chunk was loaded. */
public class ChunkLoadEvent extends Event {
    private final Chunk chunk;

    public ChunkLoadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
