/* Stand-in for Paper's org.bukkit.entity.HumanEntity (API type): only the members the plugin calls. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: has an inventory and can look into another one. */
public interface HumanEntity extends LivingEntity {
    GameMode getGameMode();

    PlayerInventory getInventory();

    /** Opens the inventory as the top of a new view and returns that view. */
    InventoryView openInventory(Inventory inventory);

    /** The open view; with nothing open, the player's own inventory view. */
    InventoryView getOpenInventory();

    void closeInventory();
}
