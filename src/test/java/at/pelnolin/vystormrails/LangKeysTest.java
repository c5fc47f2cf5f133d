package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Every language key the plugin uses has an English text carrying each placeholder the code passes. */
class LangKeysTest {
    private static final Path SOURCES = Path.of("src/main/java/at/pelnolin/vystormrails");
    /** Lang methods, panel/command context methods and the plugin's own helpers that take a key. */
    private static final Pattern CALL = Pattern.compile("(?:\\blang(?:\\(\\))?\\.(send|component|plain|actionBar|name|lore|ref|apply)"
            + "|\\bctx\\.(reply|fail|text)|(?<![.\\w])(button|control|leave|sendBlocks))\\(");
    /** Index of the key argument; ref, apply and the ctx methods take it first. */
    private static final Map<String, Integer> KEY_ARG = Map.of("send", 1, "component", 1, "plain", 1, "actionBar", 1,
            "name", 2, "lore", 2, "control", 3, "leave", 4, "sendBlocks", 1);
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    /** Keys handed around in variables before they reach Lang (rider notices, block rows, route status). */
    private static final Pattern ROUTED = Pattern.compile("\"(blocks-(?!header)[a-z-]+|signal-[a-z]+|slide-passive|rail-route-[a-z]+)\"");

    private final Map<String, Object> english = load();

    @Test
    void literalKeysHaveTexts() throws IOException {
        Map<String, Set<String>> keys = new TreeMap<>();
        for (String source : sources()) {
            Matcher call = CALL.matcher(source);
            while (call.find()) {
                String method = call.group(1) != null ? call.group(1) : call.group(2) != null ? call.group(2) : call.group(3);
                List<String> args = arguments(source, call.end());
                int index = KEY_ARG.getOrDefault(method, 0);
                // StationPicker and FavoritesMenu both have a button helper: the key follows the Material.
                if (method.equals("button")) index = args.stream().filter(a -> a.startsWith("Material.")).findFirst().map(args::indexOf).orElse(99) + 1;
                // A computed key ("map-" + direction) is covered by the built keys.
                if (index >= args.size() || args.get(index).contains("+")) continue;
                Set<String> names = new TreeSet<>();
                for (int i = index + 1; i < args.size(); i += 2)
                    if (LITERAL.matcher(args.get(i)).matches()) names.add(args.get(i).substring(1, args.get(i).length() - 1));
                // A key chosen by a ternary shares the names with its other branch, which may not use them all.
                Matcher literal = LITERAL.matcher(args.get(index));
                if (!literal.matches()) names.clear();
                literal.reset();
                while (literal.find()) keys.computeIfAbsent(literal.group(1), k -> new TreeSet<>()).addAll(names);
            }
            for (Matcher routed = ROUTED.matcher(source); routed.find(); ) {
                String key = routed.group(1);
                keys.computeIfAbsent(key, k -> new TreeSet<>()).addAll(key.startsWith("blocks-") ? Set.of("block") : key.startsWith("rail-route-") ? Set.of("dest") : Set.of());
            }
        }
        // Guards the regex: far fewer keys would mean it stopped matching the calls.
        assertTrue(keys.size() > 180, "only " + keys.size() + " keys found");
        check(keys);
    }

    @Test
    void builtKeysHaveTexts() throws IOException {
        Map<String, Set<String>> keys = new TreeMap<>();
        for (String path : RailSwitches.all()) {
            keys.put(RailSwitches.labelKey(path), Set.of());
            keys.put(RailSwitches.descriptionKey(path), Set.of());
        }
        for (RailsFlags.Key flag : RailsFlags.Key.values()) {
            keys.put("area-flag." + flag.id(), Set.of());
            keys.put("area-flag." + flag.id() + "-desc", Set.of());
        }
        Matcher value = Pattern.compile("PlaceholderValue\\.\\w+\\(\"([a-z_]+)\"").matcher(Files.readString(SOURCES.resolve("RailsPlaceholders.java")));
        while (value.find()) keys.put("placeholder." + value.group(1), Set.of());
        RailsPlaceholders.KEYS.forEach(key -> keys.put("placeholder." + key, Set.of()));
        // RailsPanel labels its map buttons "map-" + direction.
        Matcher directions = Pattern.compile("String direction : List\\.of\\(([^)]*)\\)").matcher(Files.readString(SOURCES.resolve("RailsPanel.java")));
        assertTrue(directions.find(), "map directions not found");
        Matcher direction = LITERAL.matcher(directions.group(1));
        while (direction.find()) keys.put("map-" + direction.group(1), Set.of());
        assertTrue(keys.size() > 90, "only " + keys.size() + " built keys");
        check(keys);
    }

    private void check(Map<String, Set<String>> keys) {
        List<String> problems = new ArrayList<>();
        keys.forEach((key, names) -> {
            String text = text(key);
            if (text == null) problems.add("missing " + key);
            else for (String name : names)
                if (!text.contains("{" + name + "}")) problems.add(key + " lacks {" + name + "}");
        });
        assertEquals(List.of(), problems);
    }

    /** A flat key first, then the dotted path through nested maps. */
    private String text(String key) {
        if (english.get(key) instanceof String flat) return flat;
        Object node = english;
        for (String part : key.split("\\."))
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        return node instanceof String text ? text : null;
    }

    private static Map<String, Object> load() {
        InputStream in = LangKeysTest.class.getClassLoader().getResourceAsStream("lang/en.yml");
        assertNotNull(in, "lang/en.yml is not on the classpath");
        return new Yaml().load(in);
    }

    private static List<String> sources() throws IOException {
        try (Stream<Path> files = Files.list(SOURCES)) {
            List<String> texts = new ArrayList<>();
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).sorted().toList()) texts.add(Files.readString(file));
            return texts;
        }
    }

    /** Top-level arguments of the call whose '(' ends at start; string literals may hold brackets or commas. */
    private static List<String> arguments(String source, int start) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        for (int i = start; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '"' || c == '\'') {
                int end = i + 1;
                while (source.charAt(end) != c) end += source.charAt(end) == '\\' ? 2 : 1;
                current.append(source, i, end + 1);
                i = end;
                continue;
            }
            // Comments between arguments are dropped, so an apostrophe in them cannot open a literal.
            if (source.startsWith("//", i)) { i = source.indexOf('\n', i); continue; }
            if (source.startsWith("/*", i)) { i = source.indexOf("*/", i) + 1; continue; }
            // A closing bracket at depth 0 ends the call.
            if ((c == ')' || c == ']' || c == '}') && depth-- == 0) break;
            if (c == '(' || c == '[' || c == '{') depth++;
            if (c == ',' && depth == 0) {
                args.add(current.toString().strip());
                current.setLength(0);
            } else current.append(c);
        }
        args.add(current.toString().strip());
        return args;
    }
}
