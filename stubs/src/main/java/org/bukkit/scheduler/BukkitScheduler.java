/* Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler (API type): only the members VystormRails calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks for plugins on the server thread (next tick) or on a worker thread. */
public interface BukkitScheduler {
    /** Runs the task on the server thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on a worker thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
