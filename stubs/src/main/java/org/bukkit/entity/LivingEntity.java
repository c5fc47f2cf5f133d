/* Stand-in for Paper's org.bukkit.entity.LivingEntity (API type). */
package org.bukkit.entity;

/** A living entity (mob or player). */
public interface LivingEntity extends Damageable {
}
