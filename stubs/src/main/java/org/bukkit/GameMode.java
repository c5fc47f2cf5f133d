/* Stand-in for Paper's org.bukkit.GameMode (API type). */
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
