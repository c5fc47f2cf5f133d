/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.entity.Entity. */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import net.kyori.adventure.util.TriState;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * An entity: position, velocity, passengers and vehicle, flags and persistent data. Riders move
 * with their vehicle. It is valid while alive and its chunk loaded.
 */
public abstract class HostEntity implements Entity {
    final HostWorld world;
    private final UUID id;
    private final EntityType type;
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    private Vector velocity = new Vector();
    boolean dead;
    boolean unloaded;
    private boolean gravity = true;
    private int fireTicks;
    private TriState visualFire = TriState.NOT_SET;
    private final HostDataContainer data = new HostDataContainer();
    private HostEntity vehicle;
    private final List<HostEntity> passengers = new ArrayList<>();

    HostEntity(HostWorld world, UUID id, EntityType type, Location at) {
        this.world = world;
        this.id = id;
        this.type = type;
        this.x = at.getX();
        this.y = at.getY();
        this.z = at.getZ();
        this.yaw = at.getYaw();
        this.pitch = at.getPitch();
    }

    HostServer server() {
        return world.server();
    }

    /** The bottom vehicle of this entity's stack (itself when it rides nothing). */
    HostEntity root() {
        return vehicle == null ? this : vehicle.root();
    }

    boolean inChunk(int chunkX, int chunkZ) {
        return ((int) Math.floor(x) >> 4) == chunkX && ((int) Math.floor(z) >> 4) == chunkZ;
    }

    /** Moves the entity and its riders. */
    void moveTo(double toX, double toY, double toZ) {
        x = toX;
        y = toY;
        z = toZ;
        for (HostEntity passenger : passengers) passenger.moveTo(toX, toY, toZ);
    }

    /** A short name for the console. */
    public String label() {
        return type.name().toLowerCase(java.util.Locale.ROOT);
    }

    // ---- riding

    /** The rider gets on (VehicleEnterEvent for a vehicle); false when refused or cancelled. */
    public boolean mount(HostEntity rider) {
        if (rider == this || rider.vehicle == this || !isValid() || !rider.isValid()) return false;
        if (this instanceof Vehicle vehicleSelf) {
            var event = new VehicleEnterEvent(vehicleSelf, rider);
            server().callEvent(event);
            if (event.isCancelled()) return false;
        }
        if (rider.vehicle != null && !rider.vehicle.dismount(rider, true)) return false;
        passengers.add(rider);
        rider.vehicle = this;
        rider.moveTo(x, y, z);
        return true;
    }

    /**
     * The rider gets off (VehicleExitEvent for a living rider of a vehicle); when cancellable, a
     * cancelled event keeps the rider on.
     */
    public boolean dismount(HostEntity rider, boolean cancellable) {
        if (!passengers.contains(rider)) return false;
        if (this instanceof Vehicle vehicleSelf && rider instanceof LivingEntity living) {
            var event = new VehicleExitEvent(vehicleSelf, living);
            server().callEvent(event);
            if (cancellable && event.isCancelled()) return false;
        }
        passengers.remove(rider);
        rider.vehicle = null;
        return true;
    }

    @Override
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        return dismount((HostEntity) passenger, true);
    }

    @Override
    public boolean eject() {
        boolean any = false;
        for (HostEntity passenger : List.copyOf(passengers)) any |= dismount(passenger, true);
        return any;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    // ---- leaving the world

    /**
     * Leaves the world: an unload keeps the entity (back on load, and till then it reads dead, as
     * a removed entity does on Paper); any other cause ejects its riders, leaves its vehicle and
     * kills it. Fires EntityRemoveEvent and Paper's EntityRemoveFromWorldEvent, as Paper does.
     */
    @SuppressWarnings("deprecation")
    void leaveWorld(EntityRemoveEvent.Cause cause) {
        boolean unload = cause == EntityRemoveEvent.Cause.UNLOAD;
        if (unload) unloaded = true;
        else {
            for (HostEntity passenger : List.copyOf(passengers)) dismount(passenger, false);
            if (vehicle != null) vehicle.dismount(this, false);
            if (cause != EntityRemoveEvent.Cause.PLAYER_QUIT) dead = true;
        }
        server().callEvent(new EntityRemoveEvent(this, cause));
        server().callEvent(new EntityRemoveFromWorldEvent(this));
        if (!unload) world.forget(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void remove() {
        if (dead) return;
        leaveWorld(EntityRemoveEvent.Cause.PLUGIN);
    }

    @Override
    public boolean isValid() {
        return !dead && !unloaded;
    }

    @Override
    public boolean isDead() {
        return dead || unloaded;
    }

    // ---- position and motion

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public HostWorld getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    /** Moves the entity, riders included; a rider first gets off its vehicle. Other worlds are refused. */
    @Override
    public boolean teleport(Location location) {
        if (location.getWorld() != world || dead) return false;
        if (vehicle != null) vehicle.dismount(this, false);
        yaw = location.getYaw();
        pitch = location.getPitch();
        moveTo(location.getX(), location.getY(), location.getZ());
        return true;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** On a rail, or just above a solid block; riders are never on the ground. */
    @Override
    public boolean isOnGround() {
        if (vehicle != null) return false;
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        Material at = world.data(blockX, (int) Math.floor(y), blockZ).getMaterial();
        if (at.name().endsWith("RAIL")) return true;
        return y - Math.floor(y) < 0.05 && world.data(blockX, (int) Math.floor(y - 0.05), blockZ).getMaterial().isSolid();
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setVisualFire(TriState fire) {
        visualFire = fire;
    }

    public TriState visualFire() {
        return visualFire;
    }

    /** Null: nothing in the stand-in gives an entity a custom name. */
    @Override
    public String getCustomName() {
        return null;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public String toString() {
        return label() + " " + id;
    }
}
