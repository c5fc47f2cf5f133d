/* Stand-in for Vystorm Core's Lang (a plugin's language bundle): only the members VystormRails calls,
   plus register/of/unregister, resolve and keyword for the Core stand-in's own screens. */
package Vystorm.vystorm_core.lang;

import Vystorm.vystorm_core.compat.HostPlatform;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * One plugin's texts, read from lang/en.yml in its jar. Placeholders are written {name} and filled
 * from name/value pairs with String.valueOf of the value, inserted as literal text. A key the file
 * lacks shows as the key itself. English is the only language of this stand-in, so every recipient
 * gets the English text.
 */
public final class Lang {
    /** The resource every plugin's texts are read from. */
    public static final String FILE = "lang/en.yml";
    /** Prefix of the tokens made by ref. */
    public static final String REF_PREFIX = "lang:";

    // plugin name -> its registered Lang, so refs can be resolved by name
    private static final Map<String, Lang> REGISTERED = new ConcurrentHashMap<>();
    // Sends action bars and edits item meta.
    private static final HostPlatform PLATFORM = new HostPlatform();

    private final Plugin plugin;
    // Keys as written in the file (top level) and the nested tree; replaced whole on reload.
    private volatile Map<?, ?> texts = Map.of();

    private Lang(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** The plugin's Lang: the one already registered for this plugin, or a newly loaded one. */
    public static Lang register(Plugin plugin) {
        return REGISTERED.compute(plugin.getName(),
                (name, old) -> old != null && old.plugin == plugin ? old : new Lang(plugin));
    }

    /** Drops the plugin's Lang (called when the plugin disables). */
    public static void unregister(Plugin plugin) {
        REGISTERED.computeIfPresent(plugin.getName(), (name, old) -> old.plugin == plugin ? null : old);
    }

    /** The Lang registered for this plugin, or null. */
    public static Lang of(Plugin plugin) {
        Lang lang = plugin == null ? null : REGISTERED.get(plugin.getName());
        return lang != null && lang.plugin == plugin ? lang : null;
    }

    /**
     * Turns a ref token ("lang:" + plugin + ":" + key) back into that plugin's English text with no
     * placeholders filled; a key the file lacks, or a plugin without a Lang, shows as the key.
     * Anything that is not a token comes back unchanged.
     */
    public static String resolve(String refOrText) {
        if (refOrText == null || !refOrText.startsWith(REF_PREFIX)) return refOrText;
        String rest = refOrText.substring(REF_PREFIX.length());
        int colon = rest.indexOf(':');
        if (colon < 0) return refOrText;
        String key = rest.substring(colon + 1);
        Lang lang = REGISTERED.get(rest.substring(0, colon));
        return lang == null ? key : lang.text(key);
    }

    /** Fills each {name} of the template with String.valueOf of its value, in one pass. */
    public static String fill(String template, Object... placeholders) {
        if (placeholders == null || placeholders.length < 2 || template.indexOf('{') < 0) return template;
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < placeholders.length; i += 2)
            values.put(String.valueOf(placeholders[i]), String.valueOf(placeholders[i + 1]));
        StringBuilder out = new StringBuilder(template.length() + 16);
        int at = 0;
        while (at < template.length()) {
            int open = template.indexOf('{', at);
            int close = open < 0 ? -1 : template.indexOf('}', open + 1);
            if (close < 0) break;
            String value = values.get(template.substring(open + 1, close));
            // A value is inserted as it is and never scanned again; unknown names stay as written.
            out.append(template, at, open).append(value != null ? value : template.substring(open, close + 1));
            at = close + 1;
        }
        return out.append(template, at, template.length()).toString();
    }

    /** Reads lang/en.yml again from the plugin's class loader; a missing or broken file leaves no texts. */
    public void reload() {
        Map<?, ?> loaded = Map.of();
        ClassLoader loader = plugin.getClass().getClassLoader();
        try (InputStream in = loader == null ? null : loader.getResourceAsStream(FILE)) {
            if (in == null) {
                plugin.getLogger().warning(FILE + " not found; message keys are shown as they are");
            } else {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Object root = stringYaml().load(reader);
                    if (root instanceof Map<?, ?> map) loaded = map;
                    else if (root != null) plugin.getLogger().warning(FILE + " is not a map of texts");
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            plugin.getLogger().log(Level.WARNING, FILE + " could not be read: " + unreadable);
        }
        texts = loaded;
    }

    /** The text of a key with no placeholders filled; the key itself when the file lacks it. */
    public String text(String key) {
        Object value = lookup(key);
        if (value instanceof List<?> lines) {
            List<String> parts = new ArrayList<>();
            for (Object line : lines) parts.add(String.valueOf(line));
            return String.join("\n", parts);
        }
        return value == null || value instanceof Map ? key : String.valueOf(value);
    }

    /** True when the file has a text for the key. */
    public boolean has(String key) {
        Object value = lookup(key);
        return value != null && !(value instanceof Map);
    }

    /** The plain text of a key in the recipient's language, placeholders filled. */
    public String plain(CommandSender to, String key, Object... placeholders) {
        return fill(text(key), placeholders);
    }

    /** The text as a plain Adventure text component (so replaceText finds inserted values). */
    public Component component(CommandSender to, String key, Object... placeholders) {
        return Component.text(plain(to, key, placeholders));
    }

    /** Sends the text as chat, one message per line. */
    public void send(CommandSender to, String key, Object... placeholders) {
        if (to == null) return;
        for (String line : plain(to, key, placeholders).split("\n", -1)) to.sendMessage(line);
    }

    /** Shows the text on the player's action bar. */
    public void actionBar(Player to, String key, Object... placeholders) {
        PLATFORM.sendActionBar(to, component(to, key, placeholders));
    }

    /** Sets the item's display name from the key and returns the item. */
    public ItemStack name(ItemStack item, Player viewer, String key, Object... placeholders) {
        Component name = component(viewer, key, placeholders);
        PLATFORM.editMeta(item, (ItemMeta meta) -> PLATFORM.displayName(meta, name));
        return item;
    }

    /** Sets the item's lore from the key, one line per text line, and returns the item. */
    public ItemStack lore(ItemStack item, Player viewer, String key, Object... placeholders) {
        List<Component> lines = new ArrayList<>();
        for (String line : plain(viewer, key, placeholders).split("\n", -1)) lines.add(Component.text(line));
        PLATFORM.editMeta(item, (ItemMeta meta) -> PLATFORM.lore(meta, lines));
        return item;
    }

    /** A token the Core stand-in's screens turn back into this plugin's text (see resolve). */
    public String ref(String key) {
        return REF_PREFIX + plugin.getName() + ":" + key;
    }

    /**
     * A command keyword as written in the recipient's language: the text under "keywords.<word>"
     * when the file has one, else the word itself.
     */
    public String keyword(CommandSender to, String word) {
        String key = "keywords." + word;
        return has(key) ? text(key).strip() : word;
    }

    // A flat dotted key first, then the nested path.
    private Object lookup(String key) {
        if (key == null) return null;
        Map<?, ?> root = texts;
        Object flat = root.get(key);
        if (flat != null) return flat;
        Object node = root;
        for (String part : key.split("\\.", -1)) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }

    // Every plain scalar stays a string, so "yes", "off" or "5" come back as written.
    private static Yaml stringYaml() {
        LoaderOptions options = new LoaderOptions();
        DumperOptions dump = new DumperOptions();
        Resolver strings = new Resolver() {
            @Override
            protected void addImplicitResolvers() {
                // No implicit types: no booleans, numbers or nulls.
            }
        };
        return new Yaml(new SafeConstructor(options), new Representer(dump), dump, options, strings);
    }
}
