/* Stand-in for Paper's org.bukkit.block.data.type.WallSign (API type): only the members the plugin calls. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

/** Data of a sign on a wall; getFacing points away from the wall. */
public interface WallSign extends Directional, Waterlogged {
}
