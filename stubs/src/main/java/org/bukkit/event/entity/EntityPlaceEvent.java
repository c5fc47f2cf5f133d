/* Stand-in for Paper's org.bukkit.event.entity.EntityPlaceEvent (API type): only the members the plugin calls. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

/** A player placed an entity item (a minecart on a rail, a boat...). */
public class EntityPlaceEvent extends EntityEvent implements Cancellable {
    private final Player player;
    private final Block block;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public EntityPlaceEvent(Entity entity, Player player, Block block, BlockFace blockFace, EquipmentSlot hand) {
        super(entity);
        this.player = player;
        this.block = block;
        this.blockFace = blockFace;
        this.hand = hand;
    }

    /** The placing player, or null (a dispenser). */
    public Player getPlayer() {
        return player;
    }

    /** The block the entity was placed on. */
    public Block getBlock() {
        return block;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
