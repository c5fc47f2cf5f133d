/* Stand-in for Paper's org.bukkit.Server (API type): only the members the plugin calls. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server: worlds, players, plugins and the scheduler. */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    /** The world with this id, or null. */
    World getWorld(UUID uid);

    /** A loaded entity with this id, or null. */
    Entity getEntity(UUID uuid);

    /** The online player with this id, or null. */
    Player getPlayer(UUID uuid);

    /** Never null: an unknown id gives a player without a name. */
    OfflinePlayer getOfflinePlayer(UUID uuid);
}
