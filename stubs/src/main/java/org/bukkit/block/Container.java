/* Stand-in for Paper's org.bukkit.block.Container (API type): only the members the plugin calls. */
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** The state of a block with an inventory (chest, barrel, hopper...); getInventory is the live inventory. */
public interface Container extends BlockState, InventoryHolder {
}
