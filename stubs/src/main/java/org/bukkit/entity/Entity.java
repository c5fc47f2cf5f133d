/* Stand-in for Paper's org.bukkit.entity.Entity (API type): only the members the plugin calls, plus teleport for the host. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.util.TriState;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/** Any entity in a world. */
public interface Entity extends PersistentDataHolder, Nameable {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    /** A copy of the current position. */
    Location getLocation();

    /** Moves the entity (and, for a vehicle, its riders); false when it cannot move. */
    boolean teleport(Location location);

    /** A copy of the current velocity in blocks per tick. */
    Vector getVelocity();

    void setVelocity(Vector velocity);

    void setRotation(float yaw, float pitch);

    /** Alive and in a loaded world. */
    boolean isValid();

    boolean isDead();

    void remove();

    boolean isOnGround();

    void setGravity(boolean gravity);

    void setFireTicks(int ticks);

    /** Paper: forces the burning look on or off, or leaves it to the fire ticks (NOT_SET). */
    void setVisualFire(TriState fire);

    List<Entity> getPassengers();

    boolean removePassenger(Entity passenger);

    /** Removes all passengers; false when there were none. */
    boolean eject();

    /** The vehicle this entity rides, or null. */
    Entity getVehicle();
}
