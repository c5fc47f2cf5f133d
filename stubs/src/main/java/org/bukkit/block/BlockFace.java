/* Stand-in for Paper's org.bukkit.block.BlockFace (API type): only the members the plugin calls. */
package org.bukkit.block;

import org.bukkit.util.Vector;

/** A direction from a block to a neighbour; x grows east, z grows south. */
public enum BlockFace {
    NORTH(0, 0, -1),
    EAST(1, 0, 0),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0),
    NORTH_EAST(NORTH, EAST),
    NORTH_WEST(NORTH, WEST),
    SOUTH_EAST(SOUTH, EAST),
    SOUTH_WEST(SOUTH, WEST),
    SELF(0, 0, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    BlockFace(BlockFace first, BlockFace second) {
        this(first.modX + second.modX, first.modY + second.modY, first.modZ + second.modZ);
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }

    /** The unit vector of this face (EAST gives (1,0,0)); SELF gives the zero vector. */
    public Vector getDirection() {
        Vector direction = new Vector(modX, modY, modZ);
        if (modX != 0 || modY != 0 || modZ != 0) direction.normalize();
        return direction;
    }

    public BlockFace getOppositeFace() {
        for (BlockFace face : values())
            if (face.modX == -modX && face.modY == -modY && face.modZ == -modZ) return face;
        throw new AssertionError(this);
    }
}
