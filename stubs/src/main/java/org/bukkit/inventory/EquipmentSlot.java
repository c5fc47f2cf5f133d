/* Stand-in for Paper's org.bukkit.inventory.EquipmentSlot (API type). */
package org.bukkit.inventory;

/** Equipment slots; HAND and OFF_HAND tell which hand an interaction used. */
public enum EquipmentSlot {
    HAND,
    OFF_HAND
}
