/* Stand-in for Paper's org.bukkit.event.block.BlockBreakEvent (API type): only the members the plugin calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player breaks a block (fired before the block is removed). */
public class BlockBreakEvent extends Event implements Cancellable {
    private final Block block;
    private boolean cancelled;

    public BlockBreakEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
