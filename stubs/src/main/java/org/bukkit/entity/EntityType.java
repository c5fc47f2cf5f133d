/* Stand-in for Paper's org.bukkit.entity.EntityType (API type): the kinds the host creates; the plugin reads name() only. */
package org.bukkit.entity;

/** Entity kinds. */
public enum EntityType {
    PLAYER,
    MINECART,
    CHEST_MINECART,
    FURNACE_MINECART,
    HOPPER_MINECART,
    TNT_MINECART,
    COMMAND_BLOCK_MINECART,
    SPAWNER_MINECART,
    ITEM,
    ZOMBIE
}
