/* Stand-in for Paper's org.bukkit.block.sign.Side (API type). */
package org.bukkit.block.sign;

/** The two sides of a sign. */
public enum Side {
    FRONT,
    BACK
}
