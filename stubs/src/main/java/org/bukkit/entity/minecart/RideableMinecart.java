/* Stand-in for Paper's org.bukkit.entity.minecart.RideableMinecart (API type). */
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

/** The plain minecart a player sits in. */
public interface RideableMinecart extends Minecart {
}
