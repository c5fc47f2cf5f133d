/* Stand-in: the console side of the Vystorm Core stand-in's screens (panels, dialogs, menus, placeholders, rankings, config editor, area flags, setup). */
package Vystorm.vystorm_core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.Placeholders;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.compat.dialog.Dialogs;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.HostMeta;
import host.HostServer;
import net.kyori.adventure.text.Component;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Console verbs of the stand-in's screens, run for the console's current player:
 * <pre>
 * panel                              print the open panel as a widget tree
 * press &lt;id&gt; [value]                 press a widget (button; tabs + tab id or a tab id; table + row key,
 *                                    "page N" or "sort COLUMN [asc|desc]", or a row key; search input + text;
 *                                    select + option value)
 * confirm | cancel                   answer a button's confirmation question
 * dialog                             print the open dialog
 * answer &lt;button&gt; [input=value …]   press a dialog button (by name or number); answer cancel closes it
 * playermenu &lt;target&gt; [&lt;id&gt; [click]] list the player-menu entries for a target, or click one
 * placeholder [&lt;ns&gt;:&lt;key&gt;[:&lt;arg&gt;…]] resolve a placeholder, or list them all
 * ranking [&lt;ns&gt;:&lt;id&gt; [limit]]       print a ranking's top rows, or list the rankings
 * config [&lt;path&gt; &lt;value&gt;]            list the config editor's paths, or set one (saved, callback run)
 * flag [&lt;id&gt; allow|deny]              list the area flags, or set one for the current world
 * setup                              print the setup questions of each plugin's setup.yml
 * </pre>
 * Everything is printed through {@link HostServer#print}.
 */
public final class ScreensConsole {
    private static final Set<Plugin> KNOWN = new LinkedHashSet<>();

    private ScreensConsole() { }

    /** Runs a verb of the screens; false when the verb is not one of them. */
    public static boolean handle(Player current, String verb, String rest) {
        String args = rest == null ? "" : rest.strip();
        switch (verb.toLowerCase(Locale.ROOT)) {
            case "panel" -> withPlayer(current, p -> api().gui().panels().print(p));
            case "press" -> withPlayer(current, p -> press(p, args));
            case "confirm" -> withPlayer(current, p -> api().gui().panels().confirm(p));
            case "cancel" -> withPlayer(current, p -> api().gui().panels().cancel(p));
            case "dialog" -> withPlayer(current, p -> api().dialogs().print(p));
            case "answer" -> withPlayer(current, p -> answer(p, args));
            case "playermenu" -> withPlayer(current, p -> playerMenu(p, args));
            case "placeholder" -> placeholder(current, args);
            case "ranking" -> ranking(args);
            case "config" -> config(args);
            case "flag" -> flag(current, args);
            case "setup" -> setup();
            default -> { return false; }
        }
        return true;
    }

    /** Prints one line on the server's output. */
    public static void print(String line) {
        HostServer.get().print(line);
    }

    /** A Lang ref as its plugin's English text; other text unchanged, null as "". */
    public static String resolve(String ref) {
        return ref == null ? "" : Lang.resolve(ref);
    }

    /**
     * The owner's text for a key in the viewer's language, placeholders filled; the key itself
     * when the owner registered no Lang.
     */
    public static String text(Plugin owner, CommandSender viewer, String key, Object... placeholders) {
        Lang lang = Lang.of(owner);
        return lang == null ? Lang.fill(key, placeholders) : lang.plain(viewer, key, placeholders);
    }

    /** Notes a plugin that handed something to the screens (setup looks at these). */
    public static synchronized void known(Plugin owner) {
        if (owner != null) KNOWN.add(owner);
    }

    private static synchronized List<Plugin> knownPlugins() {
        // Plugins from an earlier run or disabled since are left out.
        KNOWN.removeIf(p -> !p.isEnabled());
        return new ArrayList<>(KNOWN);
    }

    private static API api() {
        return CoreApi.api().orElseThrow(() -> new IllegalStateException("Vystorm Core is not enabled"));
    }

    private interface PlayerVerb { void run(Player player); }

    private static void withPlayer(Player current, PlayerVerb verb) {
        if (current == null) { print("[screens] no current player"); return; }
        if (CoreApi.api().isEmpty()) { print("[screens] Vystorm Core is not enabled"); return; }
        verb.run(current);
    }

    private static void press(Player player, String args) {
        if (args.isEmpty()) { print("[panel " + player.getName() + "] usage: press <id> [value]"); return; }
        int space = args.indexOf(' ');
        String id = space < 0 ? args : args.substring(0, space);
        String value = space < 0 ? null : args.substring(space + 1).strip();
        api().gui().panels().press(player, id, value);
    }

    private static void answer(Player player, String args) {
        Dialogs dialogs = api().dialogs();
        if (args.isEmpty()) { print("[dialog " + player.getName() + "] usage: answer <button> [input=value ...] | answer cancel"); return; }
        int space = args.indexOf(' ');
        String button = space < 0 ? args : args.substring(0, space);
        String inputs = space < 0 ? "" : args.substring(space + 1);
        if (button.equalsIgnoreCase(Dialogs.CANCEL)) { dialogs.dismiss(player); return; }
        dialogs.answer(player, button, inputs(inputs));
    }

    /**
     * Parses {@code a=1 b=two words c="quoted"}: a value runs up to the next {@code name=} word,
     * so values may hold spaces; surrounding quotes are dropped.
     */
    static Map<String, String> inputs(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        String name = null;
        StringBuilder value = new StringBuilder();
        for (String word : text.strip().split(" ", -1)) {
            int eq = word.indexOf('=');
            if (eq > 0 && word.substring(0, eq).matches("[A-Za-z0-9_.-]+")) {
                if (name != null) values.put(name, unquote(value.toString()));
                name = word.substring(0, eq);
                value = new StringBuilder(word.substring(eq + 1));
            } else if (name != null) {
                value.append(' ').append(word);
            } else if (!word.isEmpty()) {
                print("[dialog] ignored \"" + word + "\" (expected input=value)");
            }
        }
        if (name != null) values.put(name, unquote(value.toString()));
        return values;
    }

    private static String unquote(String text) {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    private static void playerMenu(Player viewer, String args) {
        String who = "[playermenu " + viewer.getName() + "] ";
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        if (words.length == 0) { print(who + "usage: playermenu <target> [<id> [click]]"); return; }
        Player target = HostServer.get().player(words[0]);
        if (target == null) { print(who + "no player " + words[0]); return; }
        List<Drawn> drawn = new ArrayList<>();
        for (PlayerMenuEntry entry : api().gui().playerMenus().entries()) {
            try {
                if (!entry.visible(viewer, target)) continue;
                // The icon is drawn after the visibility check; no icon means not shown.
                ItemStack icon = entry.icon(viewer, target);
                if (icon != null) drawn.add(new Drawn(entry, icon));
            } catch (RuntimeException failure) {
                print(who + entry.id() + " failed: " + failure);
            }
        }
        if (words.length == 1) {
            print(who + "menu for " + target.getName() + " (" + drawn.size() + (drawn.size() == 1 ? " entry)" : " entries)"));
            for (Drawn d : drawn) {
                print("  " + d.entry.id() + " " + d.icon.getType().name() + " \"" + itemName(d.icon) + "\"");
                for (String line : itemLore(d.icon)) print("    lore \"" + line + "\"");
            }
            return;
        }
        Drawn chosen = drawn.stream().filter(d -> d.entry.id().equalsIgnoreCase(words[1])).findFirst().orElse(null);
        if (chosen == null) { print(who + "no entry " + words[1] + " for " + target.getName()); return; }
        ClickType click = ClickType.LEFT;
        if (words.length > 2) {
            try {
                click = ClickType.valueOf(words[2].toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                print(who + "no click type " + words[2]);
                return;
            }
        }
        PlayerMenu.Result result = chosen.entry.click(viewer, target, click);
        print(who + chosen.entry.id() + " -> " + result);
    }

    private record Drawn(PlayerMenuEntry entry, ItemStack icon) { }

    private static String itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof HostMeta host && host.displayName() != null) return HostServer.plain(host.displayName());
        return item.getType().name();
    }

    private static List<String> itemLore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        List<String> lines = new ArrayList<>();
        if (meta instanceof HostMeta host && host.lore() != null)
            for (Component line : host.lore()) lines.add(HostServer.plain(line));
        return lines;
    }

    private static void placeholder(Player current, String args) {
        Optional<API> core = CoreApi.api();
        if (core.isEmpty()) { print("[placeholder] Vystorm Core is not enabled"); return; }
        PlaceholderInterface registry = core.get().placeholders();
        if (!(registry instanceof Placeholders placeholders)) { print("[placeholder] not available"); return; }
        if (args.isEmpty()) {
            for (PlaceholderNamespace ns : placeholders.all())
                for (PlaceholderValue value : ns.values().values())
                    print("[placeholder] " + ns.name() + ":" + value.key()
                            + (value.usage() == null ? "" : ":" + value.usage())
                            + " (" + value.source().name().toLowerCase(Locale.ROOT) + ")"
                            + (value.descriptionRef() == null ? "" : " - " + resolve(value.descriptionRef())));
            return;
        }
        Object value;
        try {
            value = placeholders.resolve(args, current);
        } catch (IllegalArgumentException unknown) {
            print("[placeholder] " + unknown.getMessage());
            return;
        } catch (RuntimeException failure) {
            print("[placeholder] " + args + " failed: " + failure);
            return;
        }
        print("[placeholder] " + args + " = " + shown(value));
    }

    // null is unresolved, "" empty, booleans and numbers as themselves, text in quotes.
    static String shown(Object value) {
        if (value == null) return "(unresolved)";
        if (value instanceof String text) return text.isEmpty() ? "(empty)" : "\"" + text + "\"";
        if (value instanceof Component component) return "\"" + HostServer.plain(component) + "\"";
        return String.valueOf(value);
    }

    private static void ranking(String args) {
        Optional<API> core = CoreApi.api();
        if (core.isEmpty()) { print("[ranking] Vystorm Core is not enabled"); return; }
        if (!(core.get().placeholders() instanceof Placeholders placeholders)) { print("[ranking] not available"); return; }
        if (args.isEmpty()) {
            int n = 0;
            for (PlaceholderNamespace ns : placeholders.all())
                for (PlaceholderNamespace.Ranking r : ns.rankings().values()) {
                    n++;
                    print("[ranking] " + ns.name() + ":" + r.id() + " \"" + resolve(r.info().labelRef()) + "\""
                            + (r.info().descriptionRef() == null ? "" : " - " + resolve(r.info().descriptionRef())));
                }
            if (n == 0) print("[ranking] no rankings");
            return;
        }
        String[] words = args.split("\\s+");
        int limit = 10;
        if (words.length > 1) {
            try {
                limit = Integer.parseInt(words[1]);
            } catch (NumberFormatException bad) {
                print("[ranking] not a limit: " + words[1]);
                return;
            }
        }
        String[] id = words[0].split(":", 2);
        PlaceholderNamespace ns = id.length == 2 ? placeholders.namespace(id[0]).orElse(null) : null;
        PlaceholderNamespace.Ranking ranking = ns == null ? null : ns.rankings().get(id[1]);
        if (ranking == null) { print("[ranking] no ranking " + words[0]); return; }
        List<RankingSource.Row> rows = ranking.source().top(limit);
        print("[ranking] " + words[0] + " \"" + resolve(ranking.info().labelRef()) + "\" (" + rows.size()
                + (rows.size() == 1 ? " row)" : " rows)"));
        int place = 0;
        for (RankingSource.Row row : rows) {
            // The source may hand back more than asked; only the limit is shown.
            if (++place > limit) break;
            print("  " + place + ". " + row.name() + " " + ranking.info().show(row.value()));
        }
    }

    private static void config(String args) {
        Optional<API> core = CoreApi.api();
        if (core.isEmpty()) { print("[config] Vystorm Core is not enabled"); return; }
        SettingsService settings = core.get().settings();
        if (args.isEmpty()) {
            List<Plugin> plugins = settings.plugins();
            if (plugins.isEmpty()) print("[config] no plugin has an editable config");
            for (Plugin plugin : plugins) {
                print("[config] " + plugin.getName() + (settings.editable(plugin) ? "" : " (no edit callback)"));
                FileConfiguration config = plugin instanceof JavaPlugin java ? java.getConfig() : null;
                for (SettingsService.Declared d : settings.declared(plugin))
                    print("  " + (d.feature() ? "feature " : "label ") + d.path() + " = "
                            + (config == null ? "?" : String.valueOf(config.get(d.path())))
                            + " \"" + resolve(d.labelRef()) + "\" - " + resolve(d.descriptionRef()));
            }
            return;
        }
        int space = args.indexOf(' ');
        if (space < 0) { print("[config] usage: config <path> <value>"); return; }
        String path = args.substring(0, space);
        String text = args.substring(space + 1).strip();
        Plugin owner = null;
        for (Plugin plugin : settings.plugins()) {
            boolean declared = settings.declared(plugin).stream().anyMatch(d -> d.path().equals(path));
            if (declared || (plugin instanceof JavaPlugin java && java.getConfig().contains(path))) { owner = plugin; break; }
        }
        if (owner == null) { print("[config] no editable config has " + path); return; }
        Object current = ((JavaPlugin) owner).getConfig().get(path);
        boolean feature = settings.declared(owner).stream().anyMatch(d -> d.path().equals(path) && d.feature());
        Object value;
        try {
            value = parse(text, feature ? Boolean.FALSE : current);
        } catch (IllegalArgumentException bad) {
            print("[config] " + path + ": " + bad.getMessage());
            return;
        }
        Object stored;
        try {
            stored = settings.set(owner, path, value);
        } catch (IllegalArgumentException unsaved) {
            print("[config] " + unsaved.getMessage());
            return;
        }
        print("[config] " + owner.getName() + " " + path + " = " + stored + " (saved)");
    }

    // A console word as the type the path already holds; an unknown type is guessed.
    static Object parse(String text, Object current) {
        boolean bool = text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false");
        if (current instanceof Boolean) {
            if (!bool) throw new IllegalArgumentException("expected true or false, not " + text);
            return Boolean.parseBoolean(text.toLowerCase(Locale.ROOT));
        }
        if (current instanceof Integer || current instanceof Long || current instanceof Short) {
            try {
                long number = Long.parseLong(text);
                return number == (int) number ? Integer.valueOf((int) number) : Long.valueOf(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("expected a whole number, not " + text);
            }
        }
        if (current instanceof Number) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("expected a number, not " + text);
            }
        }
        if (current instanceof List<?>) throw new IllegalArgumentException("lists are not edited here");
        if (current != null) return text;
        if (bool) return Boolean.parseBoolean(text.toLowerCase(Locale.ROOT));
        if (text.matches("-?[0-9]{1,9}")) return Integer.parseInt(text);
        if (text.matches("-?[0-9]*\\.[0-9]+")) return Double.parseDouble(text);
        return text;
    }

    private static void flag(Player current, String args) {
        Optional<API> core = CoreApi.api();
        if (core.isEmpty()) { print("[flag] Vystorm Core is not enabled"); return; }
        AreaService area = core.get().area();
        World world = current != null ? current.getWorld() : HostServer.get().world();
        if (args.isEmpty()) {
            List<AreaFlag> flags = area.registered();
            if (flags.isEmpty()) print("[flag] no area flags");
            for (AreaFlag flag : flags)
                print("[flag] " + flag.id() + " " + flag.kind().name().toLowerCase(Locale.ROOT) + " \"" + resolve(flag.labelRef())
                        + "\" = " + (area.state(world, flag.id()) ? "allow" : "deny") + " in " + world.getName()
                        + " - " + resolve(flag.descriptionRef()));
            return;
        }
        String[] words = args.split("\\s+");
        if (words.length != 2 || !(words[1].equalsIgnoreCase("allow") || words[1].equalsIgnoreCase("deny"))) {
            print("[flag] usage: flag <id> allow|deny");
            return;
        }
        if (area.flag(words[0]) == null) { print("[flag] no area flag " + words[0]); return; }
        boolean allow = words[1].equalsIgnoreCase("allow");
        area.set(world, words[0], allow);
        print("[flag] " + words[0] + " = " + (allow ? "allow" : "deny") + " in " + world.getName());
    }

    private static void setup() {
        int shown = 0;
        for (Plugin plugin : knownPlugins()) {
            if (!(plugin instanceof JavaPlugin java)) continue;
            // Read as Core's wizard reads it: the plugin's own getResource, JSON inside.
            try (InputStream in = java.getResource("setup.yml")) {
                if (in == null) continue;
                JsonObject document = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                shown++;
                print("[setup] " + plugin.getName());
                for (JsonElement element : document.getAsJsonArray("questions")) {
                    JsonObject q = element.getAsJsonObject();
                    JsonObject text = q.has("text") && q.get("text").isJsonObject() ? q.getAsJsonObject("text") : null;
                    String english = text != null && text.has("en") ? text.get("en").getAsString() : "";
                    String recommended = q.has("recommended") && !q.get("recommended").isJsonNull()
                            ? (q.get("recommended").isJsonPrimitive() ? q.get("recommended").getAsString() : q.get("recommended").toString())
                            : "-";
                    print("  " + (q.has("id") ? q.get("id").getAsString() : "?") + ": " + english + " (recommended: " + recommended + ")");
                }
            } catch (Exception broken) {
                print("[setup] " + plugin.getName() + ": setup.yml cannot be read: " + broken);
            }
        }
        if (shown == 0) print("[setup] no plugin has setup questions");
    }
}
