/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.entity.LivingEntity. */
package host;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRemoveEvent;

/** A living entity with health: a mob for collisions, and the base of players. */
public class HostLiving extends HostEntity implements LivingEntity {
    private final String name;
    private double health = 20;

    HostLiving(HostWorld world, Location at, EntityType type, String name) {
        this(world, UUID.randomUUID(), at, type, name);
    }

    HostLiving(HostWorld world, UUID id, Location at, EntityType type, String name) {
        super(world, id, type, at);
        this.name = name;
    }

    @Override
    public String label() {
        return name;
    }

    @Override
    public void damage(double amount, Entity source) {
        hurt(EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount,
                source instanceof HostEntity attacker ? attacker.label() : null);
    }

    /**
     * Takes damage through EntityDamageEvent; a cancelled event leaves the health as it was. At
     * zero health the entity dies (players come back with full health).
     */
    @SuppressWarnings("deprecation")
    public boolean hurt(EntityDamageEvent.DamageCause cause, double amount, String by) {
        var event = new EntityDamageEvent(this, cause, amount);
        server().callEvent(event);
        if (event.isCancelled()) return false;
        health = Math.max(0, health - event.getDamage());
        server().print("[damage] " + label() + " takes " + HostWorld.number(event.getDamage()) + " (" + cause
                + (by == null ? "" : " by " + by) + "), health " + HostWorld.number(health));
        if (health == 0) {
            if (this instanceof HostPlayer) health = 20;
            else leaveWorld(EntityRemoveEvent.Cause.DEATH);
        }
        return true;
    }

    /** Catches fire through EntityCombustEvent (seconds); a cancelled event leaves it unburnt. */
    public boolean ignite(float seconds) {
        var event = new EntityCombustEvent(this, seconds);
        server().callEvent(event);
        if (event.isCancelled()) return false;
        setFireTicks(Math.round(event.getDuration() * 20));
        return true;
    }
}
