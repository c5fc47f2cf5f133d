/* Stand-in for Paper's org.bukkit.block.BlockState (API type): what the plugin and host use. */
package org.bukkit.block;

import org.bukkit.Material;

/** A snapshot of a block; changes reach the world only through update(). */
public interface BlockState {
    Block getBlock();

    Material getType();

    /** Writes the snapshot back to the block; false when the block changed type meanwhile. */
    boolean update();
}
