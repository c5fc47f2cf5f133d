/* Stand-in for Vystorm Core's GUI service (core.gui(), unnamed): panels, the player menu and the main menu with its /vmenu command. */
package Vystorm.vystorm_core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.panel.PanelRegistry;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenus;
import host.HostCommand;
import host.HostServer;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Core's screens as the stand-in keeps them. The main menu is a list of entries (registerMenu,
 * panels registered with menu(...), tutorials) that {@code /vmenu} prints for the player, showing
 * only the visible ones; {@code /vmenu <id>} opens one.
 */
public final class Gui {
    /** A main-menu entry; title and description are Lang refs. */
    public record MenuEntry(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
                            Consumer<Player> open, String group, String descriptionRef) { }

    static final String TUTORIAL = "tutorial";

    private final PanelRegistry panels = new PanelRegistry();
    private final PlayerMenus playerMenu = new PlayerMenus();
    private final Map<Plugin, Map<String, MenuEntry>> menus = new LinkedHashMap<>();

    // Whether /vmenu and the quit listener are in place (they need the Core plugin as owner).
    private boolean attached;

    public Gui() {
        HostServer.get().onPluginDisable(menus::remove);
        attach();
    }

    // Registers /vmenu and the quit listener once the Core stand-in plugin can be found: by its
    // name while it enables, else through the installed handle on the first later call.
    private void attach() {
        if (attached) return;
        HostServer server = HostServer.get();
        Plugin core = server.getPluginManager().getPlugin("VystormCore");
        if (!(core instanceof CorePlugin) || !core.isEnabled()) {
            CoreServices installed = CoreApi.installed();
            core = installed != null && installed.gui() == this ? installed.plugin() : null;
        }
        if (core == null) return;
        attached = true;
        // A player who leaves has no open panel any more.
        server.listen(core, PlayerQuitEvent.class, EventPriority.MONITOR, false,
                event -> panels.forget(event.getPlayer()));
        server.registerCommand(core, "vmenu", List.of(), new HostCommand() {
            @Override
            public void execute(CommandSender sender, String label, String[] args) {
                vmenu(sender, args);
            }

            @Override
            public List<String> complete(CommandSender sender, String label, String[] args) {
                if (args.length != 1 || !(sender instanceof Player player)) return List.of();
                String typed = args[0].toLowerCase(Locale.ROOT);
                return visible(player).stream().map(MenuEntry::id).distinct()
                        .filter(id -> id.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
            }
        });
    }

    public PanelRegistry panels() {
        attach();
        return panels;
    }

    public PlayerMenu playerMenu() {
        attach();
        return playerMenu;
    }

    /** The player menu with the stand-in's listing of its entries. */
    public PlayerMenus playerMenus() {
        return playerMenu;
    }

    /** Adds or replaces the owner's main-menu entry with this id. */
    public void registerMenu(Plugin owner, String id, String titleRef, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String descriptionRef) {
        Objects.requireNonNull(owner, "owner");
        if (id == null || id.isBlank()) throw new IllegalArgumentException("menu id must not be blank");
        Objects.requireNonNull(open, "open");
        attach();
        ScreensConsole.known(owner);
        menus.computeIfAbsent(owner, o -> new LinkedHashMap<>())
                .put(id, new MenuEntry(owner, id, titleRef, icon, visible, open, group, descriptionRef));
    }

    /** Removes the owner's entry; an absent one is ignored. */
    public void unregisterMenu(Plugin owner, String id) {
        Map<String, MenuEntry> owned = menus.get(owner);
        if (owned != null) owned.remove(id);
    }

    /** Adds the owner's "tutorial" entry, which walks through the features it declared. */
    public void registerTutorial(Plugin owner) {
        Objects.requireNonNull(owner, "owner");
        registerMenu(owner, TUTORIAL, "Tutorial: " + owner.getName(), Material.BOOK, player -> true,
                player -> tutorial(owner, player), "help", "Learn what " + owner.getName() + " offers");
    }

    /** Every main-menu entry, grouped, before visibility. */
    public List<MenuEntry> menuEntries() {
        List<MenuEntry> all = new ArrayList<>();
        for (Map<String, MenuEntry> owned : menus.values()) all.addAll(owned.values());
        all.addAll(panels.menuEntries());
        all.sort(Comparator.comparing((MenuEntry e) -> e.group() == null ? "" : e.group())
                .thenComparing(e -> e.owner().getName()).thenComparing(MenuEntry::id));
        return all;
    }

    /** The entries the player sees; a failing visibility rule hides its entry. */
    public List<MenuEntry> visible(Player player) {
        List<MenuEntry> shown = new ArrayList<>();
        for (MenuEntry entry : menuEntries()) {
            try {
                if (entry.visible() == null || entry.visible().test(player)) shown.add(entry);
            } catch (RuntimeException failure) {
                entry.owner().getLogger().log(Level.WARNING, "Menu entry " + entry.id() + " failed its visibility check", failure);
            }
        }
        return shown;
    }

    private void vmenu(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("The main menu is for players.");
            return;
        }
        String who = "[menu " + player.getName() + "] ";
        List<MenuEntry> shown = visible(player);
        if (args.length == 0) {
            ScreensConsole.print(who + "main menu (" + shown.size() + (shown.size() == 1 ? " entry)" : " entries)"));
            for (MenuEntry entry : shown)
                ScreensConsole.print("  " + key(entry, shown) + " " + quote(ScreensConsole.resolve(entry.titleRef()))
                        + " (" + entry.group() + (entry.icon() == null ? "" : ", " + entry.icon().name()) + ")"
                        + (entry.descriptionRef() == null ? "" : " - " + ScreensConsole.resolve(entry.descriptionRef())));
            return;
        }
        String wanted = String.join(" ", args);
        MenuEntry entry = shown.stream().filter(e -> key(e, shown).equalsIgnoreCase(wanted)
                || (e.owner().getName() + ":" + e.id()).equalsIgnoreCase(wanted)
                || e.id().equalsIgnoreCase(wanted)).findFirst().orElse(null);
        if (entry == null) {
            ScreensConsole.print(who + "no menu entry \"" + wanted + "\"");
            return;
        }
        ScreensConsole.print(who + "open " + key(entry, shown));
        entry.open().accept(player);
    }

    // The entry's id, prefixed with its plugin where another visible entry has the same id.
    private static String key(MenuEntry entry, List<MenuEntry> shown) {
        long same = shown.stream().filter(e -> e.id().equals(entry.id())).count();
        return same > 1 ? entry.owner().getName() + ":" + entry.id() : entry.id();
    }

    private static String quote(String text) {
        return "\"" + text + "\"";
    }

    private static void tutorial(Plugin owner, Player player) {
        String who = "[menu " + player.getName() + "] ";
        ScreensConsole.print(who + "tutorial of " + owner.getName());
        SettingsService settings = CoreApi.api().map(API::settings).orElse(null);
        List<SettingsService.Declared> declared = settings == null ? List.of() : settings.declared(owner);
        if (declared.isEmpty()) ScreensConsole.print("  " + owner.getName() + " declared no features");
        for (SettingsService.Declared d : declared)
            ScreensConsole.print("  " + ScreensConsole.resolve(d.labelRef()) + ": " + ScreensConsole.resolve(d.descriptionRef()));
    }
}
