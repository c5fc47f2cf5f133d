/* Stand-in for Paper's org.bukkit.scheduler.BukkitTask (API type). */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
}
