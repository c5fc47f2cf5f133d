/* Stand-in for Paper's org.bukkit.entity.Vehicle (API type). */
package org.bukkit.entity;

/** An entity others can ride. */
public interface Vehicle extends Entity {
}
