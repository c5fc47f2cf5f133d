/* Stand-in for Paper's org.bukkit.inventory.EquipmentSlot (API type): only the constant the plugin names. */
package org.bukkit.inventory;

/** Equipment slots; HAND tells that an interaction used the main hand. */
public enum EquipmentSlot {
    HAND
}
