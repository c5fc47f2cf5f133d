/* Stand-in for Paper's org.bukkit.Bukkit (API type): only the members the plugin calls, plus the setServer hook. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static facade that forwards every call to the {@link Server} the host has set. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Stand-in hook: the host sets (or clears, with null) the running server. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    /** The running server, or null before the host started one. */
    public static Server getServer() {
        return server;
    }

    public static World getWorld(UUID uid) {
        return running().getWorld(uid);
    }

    public static List<World> getWorlds() {
        return running().getWorlds();
    }

    public static Entity getEntity(UUID uuid) {
        return running().getEntity(uuid);
    }

    public static Player getPlayer(UUID uuid) {
        return running().getPlayer(uuid);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return running().getOfflinePlayer(uuid);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return running().getOnlinePlayers();
    }

    public static PluginManager getPluginManager() {
        return running().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return running().getScheduler();
    }

    // Like Bukkit before a server exists: calling the facade is a programming error.
    private static Server running() {
        Server current = server;
        if (current == null) throw new IllegalStateException("No server is running");
        return current;
    }
}
