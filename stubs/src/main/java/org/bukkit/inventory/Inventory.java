/* Stand-in for Paper's org.bukkit.inventory.Inventory (API type): only the members the plugin calls. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** A grid of item slots. */
public interface Inventory {
    int getSize();

    /** How many items one slot of this inventory takes (64 normally). */
    int getMaxStackSize();

    InventoryType getType();

    /** The stack in the slot, or null when empty. */
    ItemStack getItem(int index);

    /** Puts the stack in the slot; null empties it. */
    void setItem(int index, ItemStack item);

    /** Copies of the storage slots (null for empty ones). */
    ItemStack[] getStorageContents();

    /**
     * Adds the stacks, filling similar stacks first and then empty slots; returns what did not
     * fit, keyed by the argument's index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void clear();

    void clear(int index);

    /** The players looking at this inventory. */
    List<HumanEntity> getViewers();

    InventoryHolder getHolder();

    /** Where the inventory's block or entity is, or null for a virtual inventory. */
    Location getLocation();
}
