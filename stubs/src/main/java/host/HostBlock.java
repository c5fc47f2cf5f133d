/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.block.Block. */
package host;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A block position in a world; every read goes to the world's store, so it never goes stale. */
public final class HostBlock implements Block {
    private final HostWorld world;
    private final int x;
    private final int y;
    private final int z;

    HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public HostWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Material getType() {
        return world.data(x, y, z).getMaterial();
    }

    public void setType(Material type) {
        world.set(x, y, z, HostBlockData.of(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.data(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        // No physics in the stand-in: applyPhysics changes nothing.
        world.set(x, y, z, ((HostBlockData) data).clone());
    }

    /**
     * The block's state: a Sign, a Container or a plain state. A sign's state holds a copy of its
     * text; a container's inventory is always the live one, as on Bukkit.
     */
    @Override
    public BlockState getState() {
        return HostBlockState.of(this);
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new HostBlock(world, x + dx, y + dy, z + dz);
    }

    /** The power level (0-15) set on this block. */
    public int power() {
        return world.power(x, y, z);
    }

    @Override
    public boolean isBlockPowered() {
        return power() > 0;
    }

    @Override
    public boolean isBlockIndirectlyPowered() {
        if (isBlockPowered()) return true;
        for (BlockFace face : new BlockFace[] {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST,
                BlockFace.UP, BlockFace.DOWN})
            if (world.power(x + face.getModX(), y + face.getModY(), z + face.getModZ()) > 0) return true;
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostBlock block && block.world == world && block.x == x && block.y == y
                && block.z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return getType() + " at " + x + "," + y + "," + z;
    }
}
