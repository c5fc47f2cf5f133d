/* Stand-in for Vystorm Core's player menu service (core.gui().playerMenu()): keeps entries per plugin. */
package Vystorm.vystorm_core.playermenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core.ScreensConsole;
import host.HostServer;
import org.bukkit.plugin.Plugin;

/** The player menu's entries, by owner; the console lists and clicks them. */
public final class PlayerMenus implements PlayerMenu {
    private final Map<Plugin, Map<String, PlayerMenuEntry>> entries = new LinkedHashMap<>();

    public PlayerMenus() {
        HostServer.get().onPluginDisable(entries::remove);
    }

    @Override
    public void register(Plugin owner, PlayerMenuEntry entry) {
        if (owner == null || entry == null) throw new IllegalArgumentException("owner and entry are required");
        ScreensConsole.known(owner);
        entries.computeIfAbsent(owner, o -> new LinkedHashMap<>()).put(entry.id(), entry);
    }

    /** Every entry, by priority then id. */
    public List<PlayerMenuEntry> entries() {
        List<PlayerMenuEntry> all = new ArrayList<>();
        for (Map<String, PlayerMenuEntry> owned : entries.values()) all.addAll(owned.values());
        all.sort(Comparator.comparingInt(PlayerMenuEntry::priority).thenComparing(PlayerMenuEntry::id));
        return all;
    }
}
