/* Stand-in for Paper's org.bukkit.event.vehicle.VehicleDamageEvent (API type): only the members the plugin calls. */
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

/** A vehicle is about to take damage (from an entity, or from fire or lava with no attacker). */
public class VehicleDamageEvent extends VehicleEvent implements Cancellable {
    private final Entity attacker;
    private boolean cancelled;

    public VehicleDamageEvent(Vehicle vehicle, Entity attacker) {
        super(vehicle);
        this.attacker = attacker;
    }

    /** The attacking entity, or null. */
    public Entity getAttacker() {
        return attacker;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
