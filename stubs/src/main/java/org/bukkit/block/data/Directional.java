/* Stand-in for Paper's org.bukkit.block.data.Directional (API type): only the members the plugin and host use. */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data with a facing; a wall sign faces away from the block it hangs on. */
public interface Directional extends BlockData {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
