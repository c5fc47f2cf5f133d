/* Stand-in for Vystorm Core's placeholder handler (core.placeholders()): namespaces of values and rankings, resolved from the console. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import Vystorm.vystorm_core.ScreensConsole;
import host.HostServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Namespaces by name; each belongs to the plugin that registered it and goes when it disables. */
public final class Placeholders implements PlaceholderInterface {
    private final Map<String, Namespace> namespaces = new LinkedHashMap<>();

    public Placeholders() {
        HostServer.get().onPluginDisable(owner -> namespaces.values().removeIf(ns -> ns.owner == owner));
    }

    @Override
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        Objects.requireNonNull(owner, "owner");
        String name = normalise(namespace);
        Namespace existing = namespaces.get(name);
        if (existing != null) {
            // The same owner gets the same namespace back, values and rankings intact.
            if (existing.owner == owner) return existing;
            throw new IllegalStateException("placeholder namespace " + name + " belongs to " + existing.owner.getName());
        }
        ScreensConsole.known(owner);
        Namespace created = new Namespace(owner, name);
        namespaces.put(name, created);
        return created;
    }

    @Override
    public Optional<PlaceholderNamespace> namespace(String namespace) {
        return Optional.ofNullable(namespaces.get(normalise(namespace)));
    }

    /** Every namespace, in registration order. */
    public List<PlaceholderNamespace> all() {
        return new ArrayList<>(namespaces.values());
    }

    /**
     * Resolves {@code ns:key[:arg[:arg…]]} for a player, who is both the player and the viewer.
     * Throws IllegalArgumentException for an unknown namespace or key.
     */
    public Object resolve(String placeholder, Player player) {
        String[] parts = placeholder.split(":", -1);
        if (parts.length < 2) throw new IllegalArgumentException("expected <namespace>:<key>");
        Namespace ns = namespaces.get(normalise(parts[0]));
        if (ns == null) throw new IllegalArgumentException("no placeholder namespace " + parts[0]);
        PlaceholderValue value = ns.values.get(parts[1]);
        if (value == null) throw new IllegalArgumentException("no placeholder " + parts[0] + ":" + parts[1]);
        List<String> rest = Arrays.asList(parts).subList(2, parts.length);
        return value.resolve(new PlaceholderContext(player, player, rest));
    }

    private static String normalise(String namespace) {
        if (namespace == null || namespace.isBlank() || namespace.contains(":"))
            throw new IllegalArgumentException("bad namespace: " + namespace);
        return namespace.toLowerCase(Locale.ROOT);
    }

    private static final class Namespace implements PlaceholderNamespace {
        final Plugin owner;
        final String name;
        final Map<String, PlaceholderValue> values = new LinkedHashMap<>();
        final Map<String, Ranking> rankings = new LinkedHashMap<>();

        Namespace(Plugin owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        @Override public String name() { return name; }

        @Override
        public void add(PlaceholderValue value) {
            Objects.requireNonNull(value, "value");
            values.put(value.key(), value);
        }

        @Override
        public void ranking(String id, RankingInfo info, RankingSource source) {
            if (id == null || id.isBlank() || id.contains(":")) throw new IllegalArgumentException("bad ranking id: " + id);
            rankings.put(id, new Ranking(id, Objects.requireNonNull(info, "info"), Objects.requireNonNull(source, "source")));
        }

        @Override
        public void removeRanking(String id) {
            rankings.remove(id);
        }

        @Override
        public Map<String, PlaceholderValue> values() { return Collections.unmodifiableMap(values); }

        @Override
        public Map<String, Ranking> rankings() { return Collections.unmodifiableMap(rankings); }
    }
}
