/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.Chunk. */
package host;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;

/** A 16x16 column holding only the blocks that are not air (a sparse store), loaded unless unloaded. */
public final class HostChunk implements Chunk {
    /** What one block position holds: its data, its tile (sign text or inventory) and its power. */
    static final class Cell {
        HostBlockData data;
        Object tile;
        int power;
    }

    private final HostWorld world;
    private final int x;
    private final int z;
    final Map<Integer, Cell> cells = new HashMap<>();
    boolean loaded = true;

    HostChunk(HostWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** Index of a block inside the chunk: chunk-relative x and z (0-15), world y. */
    static int index(int localX, int y, int localZ) {
        return (y - HostWorld.MIN_HEIGHT) << 8 | (localZ & 15) << 4 | (localX & 15);
    }

    Cell cell(int blockX, int y, int blockZ) {
        return cells.get(index(blockX, y, blockZ));
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome,
            boolean includeBiomeTempRain) {
        // A copy of the types, so the snapshot can be read off the server thread.
        Map<Integer, Material> types = new HashMap<>();
        cells.forEach((index, cell) -> {
            if (cell.data != null) types.put(index, cell.data.getMaterial());
        });
        return (localX, y, localZ) -> {
            if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15)
                throw new IllegalArgumentException("Chunk-relative coordinates must be 0-15");
            return types.getOrDefault(index(localX, y, localZ), Material.AIR);
        };
    }

    @Override
    public boolean isEntitiesLoaded() {
        return loaded;
    }

    @Override
    public String toString() {
        return "chunk " + x + "," + z;
    }
}
