/* Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent (API type): only the members the plugin calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player joined the server. */
public class PlayerJoinEvent extends Event {
    private final Player player;

    public PlayerJoinEvent(Player playerJoined) {
        this.player = playerJoined;
    }

    public Player getPlayer() {
        return player;
    }
}
