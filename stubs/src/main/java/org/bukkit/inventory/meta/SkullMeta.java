/* Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta (API type): only the members the plugin calls. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** The meta of a player head. */
public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
