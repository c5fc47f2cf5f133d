/* Stand-in for Paper's org.bukkit.Bukkit (API type): only the members the plugin calls, plus the setServer hook. */
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;

/** Static facade that forwards every call to the {@link Server} the host has set. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Stand-in hook: the host sets (or clears, with null) the running server. */
    public static void setServer(Server server) {
        Bukkit.server = server;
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

    // Like Bukkit before a server exists: calling the facade is a programming error.
    private static Server running() {
        Server current = server;
        if (current == null) throw new IllegalStateException("No server is running");
        return current;
    }
}
