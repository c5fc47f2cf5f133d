/* Stand-in for Paper's org.bukkit.event.world.ChunkLoadEvent (API type): only the members the plugin calls. */
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

/** A chunk was loaded. */
public class ChunkLoadEvent extends Event {
    private final Chunk chunk;
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        this.chunk = chunk;
        this.newChunk = newChunk;
    }

    public Chunk getChunk() {
        return chunk;
    }

    /** Whether the chunk was generated just now. */
    public boolean isNewChunk() {
        return newChunk;
    }
}
