/* Stand-in for Vystorm Core's passengers helper (unnamed in the plugin): teleportRetainingPassengers. */
package Vystorm.vystorm_core.compat;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** Moves vehicles together with their riders. */
public final class Passengers {
    /** Teleports the vehicle to the location (yaw and pitch kept as given); its riders move with it. */
    public boolean teleportRetainingPassengers(Entity vehicle, Location to) {
        // The server stand-in's teleport carries the riders along.
        return vehicle != null && to != null && vehicle.teleport(to);
    }
}
