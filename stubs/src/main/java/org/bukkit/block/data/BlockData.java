/* Stand-in for Paper's org.bukkit.block.data.BlockData (API type): only the members the plugin calls. */
package org.bukkit.block.data;

import org.bukkit.Color;

/** The data of a block beyond its type (rail shape, facing, waterlogging). */
public interface BlockData extends Cloneable {
    /** The colour the block shows on a map. */
    Color getMapColor();
}
