/*
 * Holds the config paths of the feature switches and optional settings, and derives language keys
 * from them. on reads a switch, all gathers every listed path into one list, and descriptionKey
 * and labelKey turn a path into the keys for its text.
 */
package at.pelnolin.vystormrails;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/** Config paths of the feature switches. */
final class RailSwitches {
    static final String SPEED_BLOCKS = "speed-blocks.enabled";
    static final String SLIDE = "cart-blocks.slide.enabled";
    static final String JUMP = "cart-blocks.jump.enabled";
    static final String BOUNCE = "cart-blocks.bounce.enabled";
    static final String SHIFT = "cart-blocks.shift.enabled";
    static final String SPIN = "cart-blocks.spin.enabled";
    static final String ELEVATOR = "cart-blocks.elevator.enabled";
    static final String FLOAT = "cart-blocks.float.enabled";
    static final String SIGNAL = "cart-blocks.signal.enabled";
    static final String SIGNS = "signs.enabled";
    static final String DESTINATIONS = "destinations.enabled";
    static final String MAP = "map.enabled";
    static final String STATIONS = "stations.enabled";
    static final String FAVORITES = "favorites.enabled";
    static final String LINES = "lines.enabled";
    static final String INFO = "info.enabled";
    static final String TUTORIAL = "tutorial.enabled";
    static final String RANKINGS = "rankings.enabled";
    /**
     * Kept out of NEW, yet all still lists it, after OLDER.
     */
    static final List<String> LATER = List.of(RANKINGS);
    static final String OFF = "feature-off";
    static final String NEEDS = "feature-needs";

    static final List<String> NEW = List.of(
            SPEED_BLOCKS, SLIDE, JUMP, BOUNCE, SHIFT, SPIN, ELEVATOR, FLOAT, SIGNAL,
            SIGNS, DESTINATIONS, MAP, STATIONS, FAVORITES, LINES, INFO, TUTORIAL);

    /**
     * "speedometer" has no ".enabled" suffix, so its language keys keep the bare name.
     */
    static final List<String> OLDER = List.of(
            "cart-blocks.steer.enabled", "trains.enabled", "routing.enabled",
            "fares.enabled", "freight.enabled", "speedometer");

    /** Optional settings that are listed alongside the switches. */
    static final List<String> DECLARED = List.of(
            "speed.slow-before-curves", "collisions.push-mobs", "collisions.pass-through-players",
            "collisions.empty-carts-pick-up-mobs", "pickup.on-exit", "pickup.on-break", "arrival.title",
            "arrival.clear-destination", "routing.player-menu", "cart-blocks.spin.reverse",
            "cart-blocks.float.visual-fire");

    private RailSwitches() { }

    static boolean on(ConfigurationSection config, String path) {
        // Both a missing config and a missing key count as on, so switches are enabled by default.
        return config == null || config.getBoolean(path, true);
    }

    static List<String> all() {
        // Builds a fresh mutable list on each call, in the order NEW, OLDER, LATER, DECLARED, so
        // callers can change it without touching the constants.
        List<String> values = new ArrayList<>(NEW);
        values.addAll(OLDER);
        values.addAll(LATER);
        values.addAll(DECLARED);
        return values;
    }

    /**
     * Reuses descriptionKey and swaps the prefix, so "cart-blocks.slide.enabled" gives
     * "feature-names.cart-blocks-slide".
     */
    static String labelKey(String path) { return "feature-names." + descriptionKey(path).substring("features.".length()); }

    static String descriptionKey(String path) {
        // Only a trailing ".enabled" is cut and the remaining dots become hyphens, so
        // "collisions.push-mobs" gives "features.collisions-push-mobs".
        String stem = path.endsWith(".enabled") ? path.substring(0, path.length() - ".enabled".length()) : path;
        return "features." + stem.replace('.', '-');
    }
}
