/* Stand-in for Paper's org.bukkit.entity.Minecart (API type): only the members the plugin calls. */
package org.bukkit.entity;

import org.bukkit.util.Vector;

/** A minecart; storage carts also implement InventoryHolder. */
public interface Minecart extends Vehicle {
    /** Blocks per tick; 0.4 by default. */
    double getMaxSpeed();

    void setMaxSpeed(double speed);

    void setDerailedVelocityMod(Vector derailed);

    void setFlyingVelocityMod(Vector flying);
}
