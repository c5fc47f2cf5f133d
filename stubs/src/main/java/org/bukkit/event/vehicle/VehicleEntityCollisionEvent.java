/* Stand-in for Paper's org.bukkit.event.vehicle.VehicleEntityCollisionEvent (API type): only the members the plugin calls, plus the two flags' getters, which the host reads back. */
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

/**
 * A vehicle ran into an entity. Cancelling stops the whole collision; the two flags stop only
 * the push or only the pick-up of the entity as a passenger.
 */
public class VehicleEntityCollisionEvent extends VehicleEvent implements Cancellable {
    private final Entity entity;
    private boolean cancelled;
    private boolean cancelledPickup;
    private boolean cancelledCollision;

    public VehicleEntityCollisionEvent(Vehicle vehicle, Entity entity) {
        super(vehicle);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isPickupCancelled() {
        return cancelledPickup;
    }

    public void setPickupCancelled(boolean cancel) {
        this.cancelledPickup = cancel;
    }

    public boolean isCollisionCancelled() {
        return cancelledCollision;
    }

    public void setCollisionCancelled(boolean cancel) {
        this.cancelledCollision = cancel;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
