/* Stand-in for Paper's org.bukkit.Particle (API type): the particles the plugin spawns. */
package org.bukkit;

/** Particle kinds. */
public enum Particle {
    CRIT,
    FLAME,
    HAPPY_VILLAGER,
    ITEM_SLIME
}
