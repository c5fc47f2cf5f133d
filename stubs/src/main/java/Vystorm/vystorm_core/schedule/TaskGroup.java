/* Stand-in for Vystorm Core's TaskGroup: only the members VystormRails calls, plus cancel. */
package Vystorm.vystorm_core.schedule;

import host.HostScheduler;
import host.HostServer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

/** A plugin's named group of tasks, cancelled together when the plugin disables. */
public interface TaskGroup {
    /** Runs the task on the server thread after delayTicks, then every periodTicks. */
    void timer(long delayTicks, long periodTicks, Runnable task);

    /** Runs the task once on the server thread after delayTicks; callable from any thread. */
    void later(long delayTicks, Runnable task);

    /** Runs the task on a worker thread. */
    void async(Runnable task);

    /** Cancels every task of the group; later calls schedule nothing. */
    void cancel();

    /** The stand-in's group on the server stand-in's scheduler. */
    final class Host implements TaskGroup {
        private final Plugin owner;
        private final String name;
        private final Set<Integer> ids = ConcurrentHashMap.newKeySet();
        private volatile boolean cancelled;

        public Host(Plugin owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        @Override
        public void timer(long delayTicks, long periodTicks, Runnable task) {
            if (open()) ids.add(scheduler().timer(owner, task, Math.max(0, delayTicks), Math.max(1, periodTicks)));
        }

        @Override
        public void later(long delayTicks, Runnable task) {
            // One-shot ids are not kept: the host forgets them once run, and cancels them with the owner.
            if (open()) scheduler().later(owner, task, Math.max(0, delayTicks));
        }

        @Override
        public void async(Runnable task) {
            if (open()) scheduler().async(owner, task);
        }

        @Override
        public void cancel() {
            cancelled = true;
            HostScheduler scheduler = scheduler();
            for (Integer id : ids) scheduler.cancel(id);
            ids.clear();
        }

        @Override
        public String toString() {
            return "TaskGroup[" + owner.getName() + "/" + name + ", " + ids.size() + " timers]";
        }

        // Nothing is scheduled for a cancelled group or a disabled owner.
        private boolean open() {
            return !cancelled && owner.isEnabled();
        }

        private static HostScheduler scheduler() {
            return (HostScheduler) HostServer.get().getScheduler();
        }
    }
}
