/* Stand-in for Paper's org.bukkit.Chunk (API type): only the members the plugin calls. */
package org.bukkit;

/** A 16x16 column of a world. */
public interface Chunk {
    World getWorld();

    int getX();

    int getZ();

    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);

    boolean isEntitiesLoaded();
}
