/* Stand-in for Paper's org.bukkit.event.vehicle.VehicleEvent (API type): base of the vehicle events. */
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/** An event about one vehicle. */
public abstract class VehicleEvent extends Event {
    protected Vehicle vehicle;

    protected VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public final Vehicle getVehicle() {
        return vehicle;
    }
}
