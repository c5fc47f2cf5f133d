/*
 * Works through a queue of chunks, those already loaded at start and each one loaded afterwards,
 * scanning one chunk at a time in slices of 16 columns per tick call. Rail blocks found go into
 * the world's Network by x and z, and sign blocks are handed to plugin.indexSign. The active key,
 * snapshot and column counter carry a chunk's progress from one tick to the next, and nothing is
 * queued until start has run.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Scans loaded chunks for rails and signs, 16 columns per tick. Chunks that are no longer loaded
 * are skipped.
 */
final class RailSurvey {
    private record Key(UUID world, int x, int z) {}

    private final RailsPlugin plugin;
    private final ArrayDeque<Key> queue = new ArrayDeque<>();
    /**
     * Holds every key that is queued or being scanned, so a chunk loaded twice is queued once;
     * finish removes it, after which the chunk can be queued again.
     */
    private final Set<Key> pending = new HashSet<>();
    private Key active;
    private ChunkSnapshot snapshot;
    private int column;
    private int completed;

    RailSurvey(RailsPlugin plugin) { this.plugin = plugin; }

    void start() {
        plugin.core().priority().stages().handle(plugin.owner, ChunkLoadEvent.class, EventStage.OBSERVE,
                event -> enqueue(event.getChunk()));
        for (World world : plugin.getServer().getWorlds())
            for (Chunk chunk : world.getLoadedChunks()) enqueue(chunk);
    }

    private void enqueue(Chunk chunk) {
        Key key = new Key(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        if (pending.add(key)) queue.add(key);
    }

    void tick() {
        if (active == null) active = queue.poll();
        if (active == null) return;
        World world = plugin.getServer().getWorld(active.world());
        // When the world or chunk is gone, the chunk is dropped without being counted as
        // completed.
        if (world == null || !world.isChunkLoaded(active.x(), active.z())) { finish(); return; }
        // The snapshot is taken once per chunk, without height map or biome data, and reused for
        // all 16 ticks of that chunk's scan.
        if (snapshot == null)
            snapshot = world.getChunkAt(active.x(), active.z()).getChunkSnapshot(false, false, false);
        Network network = plugin.network(world);
        int stop = column + 16;
        while (column < stop) {
            // Column runs 0..255 with x in the low four bits and z above them, so column 37 is
            // localX 5, localZ 2; each tick covers one z row of 16 x values, and after 16 ticks
            // column is exactly 256.
            int localX = column & 15;
            int localZ = column >> 4;
            int x = active.x() * 16 + localX;
            int z = active.z() * 16 + localZ;
            for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                Material material = snapshot.getBlockType(localX, y, localZ);
                // The snapshot only finds candidates; the live block confirms a rail before it is added.
                if (Track.isRail(material) && Track.isRail(world.getBlockAt(x, y, z).getType())) network.add(x, z);
                else if (material.name().endsWith("_SIGN")) {
                    Block sign = world.getBlockAt(x, y, z);
                    plugin.indexSign(sign);
                }
            }
            column++;
        }
        if (column == 256) {
            completed++;
            // Progress is logged every hundredth chunk and whenever the queue has drained.
            if (queue.isEmpty() || completed % 100 == 0)
                plugin.getLogger().info("Rail survey: " + completed + " chunks scanned, " + queue.size()
                        + " waiting, " + plugin.oldHeaderCount() + " signs with previous headers.");
            finish();
        }
    }

    private void finish() { pending.remove(active); active = null; snapshot = null; column = 0; }
}
