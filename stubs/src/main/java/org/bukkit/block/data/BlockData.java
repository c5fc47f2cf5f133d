/* Stand-in for Paper's org.bukkit.block.data.BlockData (API type): only the members the plugin and host use. */
package org.bukkit.block.data;

import org.bukkit.Color;
import org.bukkit.Material;

/** The data of a block beyond its type (rail shape, facing, waterlogging). */
public interface BlockData extends Cloneable {
    Material getMaterial();

    /** The colour the block shows on a map. */
    Color getMapColor();

    BlockData clone();
}
