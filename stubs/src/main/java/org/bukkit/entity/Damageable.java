/* Stand-in for Paper's org.bukkit.entity.Damageable (API type): only the members the plugin calls. */
package org.bukkit.entity;

/** An entity with health. */
public interface Damageable extends Entity {
    /** Deals damage caused by the source entity. */
    void damage(double amount, Entity source);
}
