/* Stand-in for Paper's org.bukkit.block.Block (API type): only the members the plugin calls, plus getState for the Core stand-in. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block position in a world and what is there. */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Material getType();

    /** A copy of the block's data; changes apply only through setBlockData. */
    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    /** A fresh snapshot of the block's state (a Sign, a Container or a plain state). */
    BlockState getState();

    Block getRelative(int dx, int dy, int dz);

    // The face forms are derived from the offset form, as on Bukkit.
    default Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    default Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    /** The block's corner (its integer coordinates) in its world. */
    default Location getLocation() {
        return new Location(getWorld(), getX(), getY(), getZ());
    }

    boolean isBlockPowered();

    boolean isBlockIndirectlyPowered();
}
