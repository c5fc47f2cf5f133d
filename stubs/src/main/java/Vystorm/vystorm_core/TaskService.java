/* Stand-in for Vystorm Core's task service (unnamed in the plugin): of(owner, name). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core.schedule.TaskGroup;
import host.HostServer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.Plugin;

/** Named task groups per plugin; a plugin's groups are cancelled when it disables. */
public final class TaskService {
    // owner -> group name -> group
    private final Map<Plugin, Map<String, TaskGroup>> groups = new ConcurrentHashMap<>();

    public TaskService() {
        HostServer.get().onPluginDisable(owner -> {
            Map<String, TaskGroup> owned = groups.remove(owner);
            if (owned != null) owned.values().forEach(TaskGroup::cancel);
        });
    }

    /** The owner's group with this name, created on first use. */
    public TaskGroup of(Plugin owner, String name) {
        return groups.computeIfAbsent(owner, o -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, n -> new TaskGroup.Host(owner, n));
    }
}
