/* Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent (API type): only the members the plugin calls, plus canBuild, which the host reads back. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player placed a block (the block already holds the new type). */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placed;
    private final boolean canBuild;
    private boolean cancelled;

    public BlockPlaceEvent(Block placedBlock, boolean canBuild) {
        this.placed = placedBlock;
        this.canBuild = canBuild;
    }

    public Block getBlock() {
        return placed;
    }

    public boolean canBuild() {
        return canBuild;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
