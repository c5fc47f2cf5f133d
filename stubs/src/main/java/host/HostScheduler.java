/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.scheduler.BukkitScheduler. */
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Server-thread tasks run at ticks (in due order); async tasks run on worker threads. Safe to
 * schedule from any thread.
 */
public final class HostScheduler implements BukkitScheduler {
    private final HostServer server;
    private final List<Task> tasks = new ArrayList<>();
    private ExecutorService workers;
    private long tick;
    private int lastId;

    /** A scheduled task; period 0 runs once. */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, long due, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    HostScheduler(HostServer server) {
        this.server = server;
    }

    private synchronized Task add(Plugin owner, Runnable body, long delay, long period) {
        // A task never runs in the tick it was scheduled from: delay 0 means the next tick.
        Task task = new Task(++lastId, owner, body, tick + Math.max(1, delay), period <= 0 ? 0 : Math.max(1, period));
        tasks.add(task);
        return task;
    }

    /** Runs the task every periodTicks, first after delayTicks; returns its id. */
    public int timer(Plugin owner, Runnable task, long delayTicks, long periodTicks) {
        return add(owner, task, delayTicks, Math.max(1, periodTicks)).id;
    }

    /** Runs the task once after delayTicks; returns its id. */
    public int later(Plugin owner, Runnable task, long delayTicks) {
        return add(owner, task, delayTicks, 0).id;
    }

    /** Runs the task on a worker thread now. */
    public void async(Plugin owner, Runnable task) {
        runTaskAsynchronously(owner, task);
    }

    private synchronized Task runAsync(Plugin owner, Runnable body, int id) {
        Task task = new Task(id, owner, body, tick, 0);
        if (workers == null) workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Host worker");
            thread.setDaemon(true);
            return thread;
        });
        workers.execute(() -> {
            if (task.cancelled) return;
            try {
                body.run();
            } catch (Throwable failure) {
                server.logger().log(Level.WARNING, "Async task of " + owner.getName() + " failed", failure);
            }
        });
        return task;
    }

    public synchronized void cancel(int id) {
        for (Task task : tasks) if (task.id == id) task.cancelled = true;
        tasks.removeIf(task -> task.id == id);
    }

    synchronized void cancelAll(Plugin owner) {
        for (Task task : tasks) if (task.owner == owner) task.cancelled = true;
        tasks.removeIf(task -> task.owner == owner);
    }

    /** One tick: the due tasks in due order, then the ones they scheduled for this tick wait for the next. */
    void runTick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(task -> task.due <= tick).sorted(Comparator.comparingLong((Task task) -> task.due)
                    .thenComparingInt(task -> task.id)).toList();
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            synchronized (this) {
                if (task.period > 0) task.due = tick + task.period;
                else tasks.remove(task);
            }
            try {
                task.body.run();
            } catch (Throwable failure) {
                server.logger().log(Level.WARNING, "Task #" + task.id + " of " + task.owner.getName() + " failed",
                        failure);
            }
        }
    }

    /** Stops the worker threads, letting running async work (file writes) finish first. */
    void shutdown() {
        ExecutorService pool;
        synchronized (this) {
            tasks.clear();
            pool = workers;
            workers = null;
        }
        if (pool == null) return;
        pool.shutdown();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException interrupted) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    // ---- org.bukkit.scheduler.BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        int id;
        synchronized (this) {
            id = ++lastId;
        }
        return runAsync(plugin, task, id);
    }
}
