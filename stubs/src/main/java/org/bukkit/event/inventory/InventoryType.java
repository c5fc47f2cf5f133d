/* Stand-in for Paper's org.bukkit.event.inventory.InventoryType (API type): the kinds the host creates; the plugin reads name(). */
package org.bukkit.event.inventory;

/** Inventory kinds with their default sizes. */
public enum InventoryType {
    CHEST(27),
    BARREL(27),
    SHULKER_BOX(27),
    HOPPER(5),
    DISPENSER(9),
    DROPPER(9),
    FURNACE(3),
    BLAST_FURNACE(3),
    SMOKER(3),
    CRAFTING(5),
    PLAYER(41);

    private final int defaultSize;

    InventoryType(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int getDefaultSize() {
        return defaultSize;
    }
}
