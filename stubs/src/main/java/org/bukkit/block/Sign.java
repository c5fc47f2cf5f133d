/* Stand-in for Paper's org.bukkit.block.Sign (API type): only the members the plugin calls. */
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** The state of a sign block with its two sides of text. */
public interface Sign extends BlockState {
    SignSide getSide(Side side);
}
