/* Stand-in for Paper's org.bukkit.event.entity.EntityDamageEvent (API type): only the members the plugin calls, plus getDamage, which the host reads back. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to take damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** What caused the damage. */
    public enum DamageCause {
        ENTITY_ATTACK,
        FIRE,
        FIRE_TICK,
        LAVA,
        HOT_FLOOR
    }
}
