/* Stand-in for Paper's org.bukkit.inventory.PlayerInventory (API type): only the members the plugin calls. */
package org.bukkit.inventory;

/** A player's own inventory. */
public interface PlayerInventory extends Inventory {
    /** The stack in the main hand; an AIR stack when empty. */
    ItemStack getItemInMainHand();
}
