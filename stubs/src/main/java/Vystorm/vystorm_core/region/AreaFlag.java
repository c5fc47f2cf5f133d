/* Stand-in for Vystorm Core's region.AreaFlag (API type): one registered area flag. */
package Vystorm.vystorm_core.region;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A flag that allows or denies a feature where it applies. */
public interface AreaFlag {
    /** World flags concern places, player flags what a player does there. */
    enum Kind { WORLD, PLAYER }

    String id();

    Kind kind();

    String labelRef();

    String descriptionRef();

    boolean allowed(Location at);

    boolean allowed(Player player, Location at);

    /** Like allowed, and on refusal tells the player so. */
    boolean allowedOrTell(Player player, Location at);
}
