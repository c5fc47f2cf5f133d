/* Stand-in for Paper's org.bukkit.OfflinePlayer (API type): only the members the plugin calls. */
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    /** The last known name, or null when the server never saw this player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
