/* Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent (API type): only the members the plugin calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player is leaving the server (still online while handlers run). */
public class PlayerQuitEvent extends Event {
    private final Player player;

    public PlayerQuitEvent(Player who) {
        this.player = who;
    }

    public Player getPlayer() {
        return player;
    }
}
