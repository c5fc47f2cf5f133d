/* Stand-in for Paper's org.bukkit.inventory.InventoryView (API type): what the plugin and the click events use. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: an opened inventory on top, the player's own below. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();
}
