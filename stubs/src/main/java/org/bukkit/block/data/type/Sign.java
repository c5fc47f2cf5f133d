/* Stand-in for Paper's org.bukkit.block.data.type.Sign (API type): the standing sign's data, used in instanceof only. */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

/** Data of a standing sign. */
public interface Sign extends Waterlogged {
}
