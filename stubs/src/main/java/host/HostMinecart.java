/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.entity.Minecart and RideableMinecart. */
package host;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEntityCollisionEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A minecart of one kind: rideable (a RideableMinecart), chest and hopper (InventoryHolders with
 * their inventory), furnace, tnt, command block and spawner. Max speed 0.4 by default. The
 * console knows each cart by its number (#1, #2…).
 */
public class HostMinecart extends HostEntity implements Minecart {
    private final int number;
    private double maxSpeed = 0.4;
    private Vector derailed = new Vector(0.5, 0.5, 0.5);
    private Vector flying = new Vector(0.95, 0.95, 0.95);

    HostMinecart(HostWorld world, Location at, EntityType type, int number) {
        super(world, UUID.randomUUID(), type, at);
        this.number = number;
    }

    /** A cart of a kind: rideable (or minecart), chest, hopper, furnace, tnt, command, spawner. */
    static HostMinecart create(HostWorld world, String kind, Location at, int number) {
        return switch (kind.toLowerCase(Locale.ROOT)) {
            case "", "rideable", "minecart" -> new Rideable(world, at, number);
            case "chest" -> new Storage(world, at, EntityType.CHEST_MINECART, number, InventoryType.CHEST);
            case "hopper" -> new Storage(world, at, EntityType.HOPPER_MINECART, number, InventoryType.HOPPER);
            case "furnace" -> new HostMinecart(world, at, EntityType.FURNACE_MINECART, number);
            case "tnt" -> new HostMinecart(world, at, EntityType.TNT_MINECART, number);
            case "command" -> new HostMinecart(world, at, EntityType.COMMAND_BLOCK_MINECART, number);
            case "spawner" -> new HostMinecart(world, at, EntityType.SPAWNER_MINECART, number);
            default -> throw new IllegalArgumentException(
                    "Unknown cart kind " + kind + " (rideable, chest, hopper, furnace, tnt, command, spawner)");
        };
    }

    /** The console's number of this cart. */
    public int number() {
        return number;
    }

    /** rideable, chest, hopper, furnace, tnt, command or spawner. */
    public String kind() {
        return switch (getType()) {
            case CHEST_MINECART -> "chest";
            case HOPPER_MINECART -> "hopper";
            case FURNACE_MINECART -> "furnace";
            case TNT_MINECART -> "tnt";
            case COMMAND_BLOCK_MINECART -> "command";
            case SPAWNER_MINECART -> "spawner";
            default -> "rideable";
        };
    }

    /** The item a broken cart drops. */
    Material item() {
        Material item = Material.matchMaterial(getType().name());
        return item == null ? Material.MINECART : item;
    }

    @Override
    public String label() {
        return "#" + number;
    }

    @Override
    public double getMaxSpeed() {
        return maxSpeed;
    }

    @Override
    public void setMaxSpeed(double speed) {
        // As on Bukkit, a negative speed is ignored.
        if (speed >= 0) maxSpeed = speed;
    }

    public Vector getDerailedVelocityMod() {
        return derailed.clone();
    }

    @Override
    public void setDerailedVelocityMod(Vector derailed) {
        this.derailed = derailed.clone();
    }

    public Vector getFlyingVelocityMod() {
        return flying.clone();
    }

    @Override
    public void setFlyingVelocityMod(Vector flying) {
        this.flying = flying.clone();
    }

    /**
     * One hit breaks the cart: VehicleDamageEvent, then VehicleDestroyEvent (attacker may be null,
     * as for fire or lava). Unless either is cancelled, the cart drops its item (not for a
     * creative player) and its contents, and dies. True when it was destroyed here.
     */
    @SuppressWarnings("deprecation")
    public boolean hit(HostEntity attacker) {
        var damage = new VehicleDamageEvent(this, attacker);
        server().callEvent(damage);
        if (damage.isCancelled()) return false;
        var destroy = new VehicleDestroyEvent(this, attacker);
        server().callEvent(destroy);
        // A handler may have taken the cart away itself (returned it to its owner).
        if (destroy.isCancelled() || !isValid()) return false;
        Location at = getLocation();
        if (!(attacker instanceof HostPlayer player && player.getGameMode() == GameMode.CREATIVE))
            world.dropItemNaturally(at, new ItemStack(item()));
        if (this instanceof Storage storage)
            for (ItemStack stack : storage.getInventory().getStorageContents())
                if (stack != null) world.dropItemNaturally(at, stack);
        leaveWorld(EntityRemoveEvent.Cause.DEATH);
        return true;
    }

    /**
     * Runs into the entity: VehicleEntityCollisionEvent. Unless cancelled, an empty rideable cart
     * picks up a mob (unless pickup is cancelled), else the entity stops the cart (unless the
     * collision is cancelled). Returns what happened: cancelled, picked up, stopped or passed through.
     */
    public String collide(HostEntity other) {
        var event = new VehicleEntityCollisionEvent(this, other);
        server().callEvent(event);
        if (event.isCancelled()) return "cancelled";
        if (!event.isPickupCancelled() && this instanceof Rideable && other instanceof HostLiving
                && !(other instanceof HostPlayer) && getPassengers().isEmpty() && mount(other))
            return "picked up";
        if (event.isCollisionCancelled()) return "passed through";
        setVelocity(new Vector());
        return "stopped";
    }

    /** The plain minecart a player sits in. */
    public static final class Rideable extends HostMinecart implements RideableMinecart {
        Rideable(HostWorld world, Location at, int number) {
            super(world, at, EntityType.MINECART, number);
        }
    }

    /** A chest or hopper minecart with its inventory. */
    public static final class Storage extends HostMinecart implements InventoryHolder {
        private final HostInventory inventory;

        Storage(HostWorld world, Location at, EntityType type, int number, InventoryType inventoryType) {
            super(world, at, type, number);
            inventory = new HostInventory(this, inventoryType.getDefaultSize(), type.name().toLowerCase(Locale.ROOT).replace('_', ' '),
                    inventoryType);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
