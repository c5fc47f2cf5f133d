/* Stand-in for Vystorm Core's gameplay helper (unnamed in the plugin): getTargetEntity. */
package Vystorm.vystorm_core.compat;

import host.HostPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Player-centred queries. */
public final class Gameplay {
    /** The entity the player looks at, when it is in the player's world within maxDistance blocks; else null. */
    public Entity getTargetEntity(Player player, int maxDistance) {
        if (!(player instanceof HostPlayer host)) return null;
        Entity target = host.lookingAt();
        if (target == null || target.getWorld() != player.getWorld()) return null;
        return target.getLocation().distance(player.getLocation()) <= maxDistance ? target : null;
    }
}
