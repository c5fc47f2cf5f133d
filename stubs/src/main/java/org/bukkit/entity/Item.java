/* Stand-in for Paper's org.bukkit.entity.Item (API type): a dropped item stack. */
package org.bukkit.entity;

/** An item lying in the world. */
public interface Item extends Entity {
}
