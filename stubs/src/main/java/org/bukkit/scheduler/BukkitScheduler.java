/* Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler (API type): the members the plugin calls plus those the host and Core use. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks for plugins on the server thread (next tick) or on a worker thread. */
public interface BukkitScheduler {
    /** Runs the task on the server thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on the server thread after the delay in ticks. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task on the server thread after the delay, then every period ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs the task on a worker thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTask(int taskId);

    /** Cancels every task of the plugin. */
    void cancelTasks(Plugin plugin);
}
