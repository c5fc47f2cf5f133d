/* Stand-in for Vystorm Core's command service (unnamed in the plugin): register(owner, lang, spec), refresh(). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.commands.RegisteredCommand;
import Vystorm.vystorm_core.lang.Lang;
import host.HostServer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;

/** Puts command trees on the server's command map and re-reads their visibility on refresh. */
public final class CommandService {
    private final Map<Plugin, List<RegisteredCommand>> commands = new ConcurrentHashMap<>();

    public CommandService() {
        // The host drops the plugin's commands itself; the records go with them.
        HostServer.get().onPluginDisable(commands::remove);
    }

    /** Registers the tree under its name and aliases, answering in the owner's Lang. */
    public void register(Plugin owner, Lang lang, CommandSpec spec) {
        RegisteredCommand command = new RegisteredCommand(owner, lang, spec);
        List<RegisteredCommand> owned = commands.computeIfAbsent(owner, o -> new CopyOnWriteArrayList<>());
        // Registering the same name again replaces the earlier tree.
        owned.removeIf(old -> old.name().equalsIgnoreCase(spec.name()));
        owned.add(command);
        HostServer.get().registerCommand(owner, spec.name(), spec.aliases(), command);
    }

    /** Re-evaluates every visibleWhen of every registered tree (no tree yet is fine). */
    public void refresh() {
        commands.values().forEach(owned -> owned.forEach(RegisteredCommand::refresh));
    }
}
