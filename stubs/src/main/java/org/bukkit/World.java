/* Stand-in for Paper's org.bukkit.World (API type): only the members the plugin calls. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world; the same world is always the same instance. */
public interface World {
    UUID getUID();

    String getName();

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    /** The chunk at these chunk coordinates (loading it if needed). */
    Chunk getChunkAt(int chunkX, int chunkZ);

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    /** The highest non-air block of the column. */
    Block getHighestBlockAt(int x, int z);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra);

    Item dropItemNaturally(Location location, ItemStack item);
}
