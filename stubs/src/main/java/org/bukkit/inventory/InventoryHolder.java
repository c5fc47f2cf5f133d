/* Stand-in for Paper's org.bukkit.inventory.InventoryHolder (API type). */
package org.bukkit.inventory;

/** Owner of an inventory: a container, a storage cart, a player or a plugin's menu. */
public interface InventoryHolder {
    Inventory getInventory();
}
