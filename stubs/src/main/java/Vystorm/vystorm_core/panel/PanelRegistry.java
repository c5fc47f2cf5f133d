/* Stand-in for Vystorm Core's panel registry (core.gui().panels(), unnamed): keeps panels per plugin and each player's open panel. */
package Vystorm.vystorm_core.panel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.Gui;
import Vystorm.vystorm_core.ScreensConsole;
import host.HostServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The panel runtime as the stand-in has it: a panel is rendered into its widget tree, kept as the
 * player's open panel and printed; the console prints it again and presses its widgets, which runs
 * the plugin's handlers with a {@link PanelAction}.
 */
public final class PanelRegistry {
    private final Map<Plugin, Owned> owners = new LinkedHashMap<>();
    private final Map<UUID, Shown> open = new HashMap<>();
    private final Map<UUID, Pending> pending = new HashMap<>();

    public PanelRegistry() {
        HostServer.get().onPluginDisable(this::drop);
    }

    /** The panels of one plugin; fails on a Core started without panels, as an older Core has none. */
    public Panels of(Plugin owner) {
        if (!CorePlugin.panels) throw new IllegalStateException("This Vystorm Core has no panels");
        if (owner == null) throw new IllegalArgumentException("owner must not be null");
        ScreensConsole.known(owner);
        return owners.computeIfAbsent(owner, Owned::new);
    }

    /** Main-menu entries of the panels registered with menu(...). */
    public List<Gui.MenuEntry> menuEntries() {
        List<Gui.MenuEntry> entries = new ArrayList<>();
        for (Owned owned : owners.values())
            for (Map.Entry<String, PanelSpec> e : owned.specs.entrySet()) {
                PanelSpec spec = e.getValue();
                if (spec.menuCategory() == null) continue;
                String id = e.getKey();
                entries.add(new Gui.MenuEntry(owned.plugin, id, spec.titleRef(), spec.menuIcon(), spec::mayOpen,
                        player -> {
                            if (owned.open(player, id) == PanelOpenResult.NONE)
                                ScreensConsole.print("[panel " + player.getName() + "] " + id + " could not be opened");
                        },
                        spec.menuCategory().group(), spec.menuDescriptionRef()));
            }
        return entries;
    }

    /** Drops the player's open panel and pending confirmation, as when the player leaves. */
    public void forget(Player player) {
        open.remove(player.getUniqueId());
        pending.remove(player.getUniqueId());
    }

    /** Prints the player's open panel as an indented widget tree. */
    public void print(Player player) {
        Shown shown = open.get(player.getUniqueId());
        if (shown == null) { say(player, "no panel open"); return; }
        print(player, shown);
    }

    /**
     * Presses a widget of the player's open panel: a button, a tab (by its id, or the tabs' id with
     * a tab id), a table (row key, "page N" counted from 1, or "sort COLUMN [asc|desc]"), a row key
     * alone, a search input (its text) or a select (an option value).
     */
    public void press(Player player, String id, String value) {
        Shown shown = open.get(player.getUniqueId());
        if (shown == null) { say(player, "no panel open"); return; }
        List<Ui.Node> visible = new ArrayList<>();
        for (Ui.Node node : shown.panel.children()) collect(node, visible);
        visible.addAll(shown.panel.footer());
        Ui.Node target = visible.stream().filter(n -> id.equals(n.id)).findFirst().orElse(null);
        if (target == null && value == null) {
            // A tab id or a row key alone also names what it belongs to.
            for (Ui.Node node : visible) {
                if (node instanceof Ui.Tabs tabs && tabs.tab(id) != null) { pressTabs(player, shown, tabs, id); return; }
                if (node instanceof Ui.Table table && table.row(id) != null) { pressTable(player, shown, table, id); return; }
            }
        }
        if (target == null) {
            say(player, "no widget \"" + id + "\" on the panel");
            return;
        }
        switch (target) {
            case Ui.Button button -> pressButton(player, shown, button);
            case Ui.Tabs tabs -> pressTabs(player, shown, tabs, value);
            case Ui.Table table -> pressTable(player, shown, table, value);
            case Ui.Input input -> {
                String text = value == null ? "" : value;
                if (input.maxLength > 0 && text.length() > input.maxLength) {
                    say(player, "input " + input.id + " takes at most " + input.maxLength + " characters");
                    return;
                }
                if (input.onSearch == null) { say(player, "input " + input.id + " does nothing"); return; }
                run(player, shown, a -> input.onSearch.apply(a, text));
            }
            case Ui.Select select -> {
                if (value == null || !select.has(value)) {
                    say(player, "select " + select.id + " has no option \"" + value + "\"");
                    return;
                }
                if (select.onChange == null) { say(player, "select " + select.id + " does nothing"); return; }
                run(player, shown, a -> select.onChange.apply(a, value));
            }
            default -> say(player, "\"" + id + "\" cannot be pressed");
        }
    }

    /** Runs the button press waiting for confirmation. */
    public void confirm(Player player) {
        Pending waiting = pending.remove(player.getUniqueId());
        if (waiting == null) { say(player, "nothing to confirm"); return; }
        if (open.get(player.getUniqueId()) != waiting.shown) { say(player, "the panel has closed"); return; }
        say(player, "confirmed " + waiting.button.id);
        run(player, waiting.shown, waiting.button.onClick);
    }

    /** Drops the button press waiting for confirmation. */
    public void cancel(Player player) {
        Pending waiting = pending.remove(player.getUniqueId());
        say(player, waiting == null ? "nothing to cancel" : "cancelled " + waiting.button.id);
    }

    private void pressButton(Player player, Shown shown, Ui.Button button) {
        if (button.disabled) { say(player, "button " + button.id + " is disabled"); return; }
        if (button.onClick == null) { say(player, "button " + button.id + " does nothing"); return; }
        if (button.confirms()) {
            // The question comes first; the handler runs only on "confirm".
            pending.put(player.getUniqueId(), new Pending(shown, button));
            say(player, "confirm: " + nonNull(button.confirmTitle) + " - " + nonNull(button.confirmMessage)
                    + " (confirm / cancel)");
            return;
        }
        run(player, shown, button.onClick);
    }

    private void pressTabs(Player player, Shown shown, Ui.Tabs tabs, String tabId) {
        if (tabId == null || tabs.tab(tabId) == null) {
            say(player, "tabs " + tabs.id + " has no tab \"" + tabId + "\"");
            return;
        }
        if (tabs.onTab == null) { say(player, "tabs " + tabs.id + " does nothing"); return; }
        run(player, shown, a -> tabs.onTab.apply(a, tabId));
    }

    private void pressTable(Player player, Shown shown, Ui.Table table, String value) {
        String[] words = value == null ? new String[0] : value.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            say(player, "press " + table.id + " <row key> | page <n> | sort <column> [asc|desc]");
            return;
        }
        if (table.row(value.trim()) != null) {
            if (table.onSelect == null) { say(player, "table " + table.id + " has no selection"); return; }
            String key = value.trim();
            run(player, shown, a -> table.onSelect.apply(a, key));
            return;
        }
        boolean page = words[0].equals("page") && words.length == 2;
        if (page || (words.length == 1 && words[0].matches("[0-9]+"))) {
            String number = page ? words[1] : words[0];
            if (!number.matches("[0-9]+")) { say(player, "not a page number: " + number); return; }
            if (table.onPage == null) { say(player, "table " + table.id + " has no paging"); return; }
            // Pages are counted from 1 on the console, as printed, and from 0 by the handler.
            int requested = Integer.parseInt(number) - 1;
            run(player, shown, a -> table.onPage.apply(a, requested));
            return;
        }
        boolean sort = words[0].equals("sort") && words.length >= 2;
        String column = sort ? words[1] : words[0];
        Ui.Table.Column c = table.column(column);
        if ((sort || words.length == 1) && c != null) {
            if (!c.sortable || table.onSort == null) { say(player, "column " + column + " is not sortable"); return; }
            // Clicking the sorted header again reverses it; a new column starts ascending.
            boolean descending = sort && words.length >= 3 ? words[2].equalsIgnoreCase("desc")
                    : column.equals(table.sortColumn) && !table.descending;
            Ui.Sort order = new Ui.Sort(column, descending);
            run(player, shown, a -> table.onSort.apply(a, order));
            return;
        }
        say(player, "table " + table.id + " has no row, page or sortable column \"" + value.trim() + "\"");
    }

    // Runs a handler, prints its result, then what closeAndThen queued.
    private void run(Player player, Shown shown, Function<PanelAction, Result> handler) {
        Action action = new Action(player, shown);
        Result result;
        try {
            result = handler.apply(action);
        } catch (RuntimeException failure) {
            shown.owner.plugin.getLogger().log(Level.SEVERE, "Panel handler of " + shown.owner.plugin.getName() + " failed", failure);
            result = null;
        } finally {
            action.pressing = false;
        }
        if (result == null) say(player, "(no result)");
        else say(player, result.toString());
        for (Runnable after : action.after) after.run();
    }

    private PanelOpenResult open(Owned owned, Player player, String id) {
        PanelSpec spec = owned.specs.get(id);
        if (spec == null || player == null) return PanelOpenResult.NONE;
        if (!spec.mayOpen(player)) return PanelOpenResult.NONE;
        Panel panel;
        try {
            panel = render(owned, spec, player);
        } catch (RuntimeException failure) {
            owned.plugin.getLogger().log(Level.WARNING, "Panel " + id + " of " + owned.plugin.getName() + " failed to render", failure);
            // The plugin's own screen stands in when the panel cannot be shown.
            if (spec.fallback() == null) return PanelOpenResult.NONE;
            spec.fallback().accept(player);
            return PanelOpenResult.FALLBACK;
        }
        Shown shown = new Shown(owned, id, spec, panel);
        open.put(player.getUniqueId(), shown);
        pending.remove(player.getUniqueId());
        print(player, shown);
        return PanelOpenResult.PANEL;
    }

    private void close(Owned owned, Player player, String id) {
        Shown shown = open.get(player.getUniqueId());
        if (shown == null || shown.owner != owned || !shown.id.equals(id)) return;
        open.remove(player.getUniqueId());
        pending.remove(player.getUniqueId());
        say(player, "closed " + id);
    }

    private static Panel render(Owned owned, PanelSpec spec, Player player) {
        Panel panel = spec.render().apply(new Context(owned.plugin, player));
        if (panel == null) throw new IllegalStateException("render returned no panel");
        return panel;
    }

    private void drop(Plugin plugin) {
        Owned owned = owners.remove(plugin);
        if (owned == null) return;
        open.values().removeIf(shown -> shown.owner == owned);
        pending.values().removeIf(waiting -> waiting.shown.owner == owned);
    }

    private static void collect(Ui.Node node, List<Ui.Node> into) {
        into.add(node);
        for (Ui.Node child : node.shown()) collect(child, into);
    }

    private static void print(Player player, Shown shown) {
        Panel panel = shown.panel;
        List<String> lines = new ArrayList<>();
        lines.add("[panel " + player.getName() + "] " + shown.id + " " + Ui.q(panel.title()) + " (" + panel.size().name()
                + (panel.icon() == null ? "" : ", icon " + panel.icon().material.name()) + ")");
        if (panel.subtitle() != null) lines.add("  subtitle " + Ui.q(panel.subtitle()));
        for (Ui.Node node : panel.children()) node.print(lines, "  ");
        if (!panel.footer().isEmpty()) {
            lines.add("  footer");
            for (Ui.Button button : panel.footer()) button.print(lines, "    ");
        }
        for (String line : lines) ScreensConsole.print(line);
    }

    private static void say(Player player, String text) {
        ScreensConsole.print("[panel " + player.getName() + "] " + text);
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    /** One plugin's panels. */
    private final class Owned implements Panels {
        final Plugin plugin;
        final Map<String, PanelSpec> specs = new LinkedHashMap<>();

        Owned(Plugin plugin) { this.plugin = plugin; }

        @Override
        public void register(String id, PanelSpec spec) {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("panel id must not be blank");
            if (spec == null) throw new IllegalArgumentException("panel spec must not be null");
            specs.put(id, spec);
        }

        @Override
        public void unregister(String id) {
            if (specs.remove(id) == null) return;
            for (Shown shown : List.copyOf(open.values()))
                if (shown.owner == this && shown.id.equals(id)) {
                    open.values().remove(shown);
                    pending.values().removeIf(waiting -> waiting.shown == shown);
                }
        }

        @Override
        public PanelOpenResult open(Player player, String id) {
            return PanelRegistry.this.open(this, player, id);
        }

        @Override
        public void close(Player player, String id) {
            PanelRegistry.this.close(this, player, id);
        }
    }

    /** A player's open panel. */
    private static final class Shown {
        final Owned owner;
        final String id;
        final PanelSpec spec;
        Panel panel;

        Shown(Owned owner, String id, PanelSpec spec, Panel panel) {
            this.owner = owner;
            this.id = id;
            this.spec = spec;
            this.panel = panel;
        }
    }

    private record Pending(Shown shown, Ui.Button button) { }

    /** Render context: the viewer and the owner's texts. */
    private record Context(Plugin owner, Player player) implements PanelContext {
        @Override
        public String text(String key, Object... placeholders) {
            return ScreensConsole.text(owner, player, key, placeholders);
        }
    }

    /** What a handler gets for one press. */
    private final class Action implements PanelAction {
        final Player player;
        final Shown shown;
        final List<Runnable> after = new ArrayList<>();
        boolean pressing = true;

        Action(Player player, Shown shown) {
            this.player = player;
            this.shown = shown;
        }

        @Override
        public Player player() { return player; }

        @Override
        public void refresh() {
            // Only a panel that is still open is drawn again.
            if (open.get(player.getUniqueId()) != shown) return;
            try {
                shown.panel = render(shown.owner, shown.spec, player);
                say(player, shown.id + " refreshed");
            } catch (RuntimeException failure) {
                shown.owner.plugin.getLogger().log(Level.WARNING, "Panel " + shown.id + " failed to render again", failure);
            }
        }

        @Override
        public void closeAndThen(Consumer<Player> then) {
            close(shown.owner, player, shown.id);
            // Runs once the handler has returned, so the next screen opens on a closed panel.
            if (pressing) after.add(() -> then.accept(player));
            else then.accept(player);
        }
    }
}
