/* Stand-in for Paper's org.bukkit.block.BlockState (API type): a type only; the plugin reads its Sign and Container forms. */
package org.bukkit.block;

/** A snapshot of a block: a Sign, a Container or a plain state. */
public interface BlockState {
}
