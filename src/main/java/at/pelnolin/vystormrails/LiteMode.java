/*
 * Sets each minecart's speed cap whenever it enters a new block, based on the block under the rail
 * it is on. It also sends operators a notice when they join. The move handler runs at MONITOR
 * priority and finds the rail through Track. It then maps the supporting block to a cap through
 * speed. For caps above 0.4, it looks three blocks ahead along the cart's heading and drops the
 * cap to 0.4 if a bend lies there.
 */
package at.pelnolin.vystormrails;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Minecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.util.Vector;

/**
 * Fallback behaviour without Vystorm Core: the block under a rail sets the cart's speed cap,
 * lowered to the default cap before a bend.
 */
final class LiteMode implements Listener {
    static final String MESSAGE =
        "Running in Lite mode. Install Vystorm Core for menus, settings and more: https://downloads.example/core/";

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (event.getPlayer().isOp()) {
            event.getPlayer().sendMessage(MESSAGE);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(VehicleMoveEvent event) {
        if (!(event.getVehicle() instanceof Minecart cart)) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        // Comparing block coordinates skips moves that stay inside one block, so the rail lookup
        // and bend scan run once per block entered.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return; // still on the same block
        }
        Block rail = Track.railAt(to.getBlock());
        if (rail == null) {
            return;
        }
        double cap = speed(rail.getRelative(BlockFace.DOWN).getType());
        if (cap > 0.4) {
            // Fall back to the default cap when a bend lies within the next few blocks.
            Vector velocity = cart.getVelocity();
            BlockFace heading = Track.heading(velocity.getX(), velocity.getZ());
            if (heading == null) {
                // A cart with no usable velocity heading falls back to the direction of this move;
                // if that also gives null, no bend check is made.
                heading = Track.heading(to.getX() - from.getX(), to.getZ() - from.getZ());
            }
            if (heading != null && Track.bendAhead(rail, heading, 3, ignored -> false)) {
                cap = 0.4;
            }
        }
        cart.setMaxSpeed(cap);
    }

    /** Speed cap for a rail resting on the given block. */
    static double speed(Material support) {
        return switch (support) {
            case DIAMOND_BLOCK -> 1.5;
            case GOLD_BLOCK -> 1.2;
            case SOUL_SAND, SOUL_SOIL -> 0.15;
            // For example, a block named OXIDIZED_COPPER ends with COPPER and gets 0.8, while
            // stone gets 0.4, the same cap used before bends.
            default -> support.name().endsWith("COPPER") || support.name().endsWith("COPPER_BLOCK") ? 0.8 : 0.4;
        };
    }
}
