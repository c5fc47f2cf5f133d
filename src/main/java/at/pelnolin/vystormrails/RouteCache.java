/*
 * Remembers junction routing results under a key of world plus caller-supplied key, each stamped
 * with the network revision it was found under. get treats a revision mismatch as absent, so a
 * changed network makes old entries stale without removing them, and the next put overwrites them.
 */
package at.pelnolin.vystormrails;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.block.BlockFace;

/**
 * The exit found at junctions, per world and key, valid for one network revision.
 *
 * <p>Bounded: when full, everything is dropped at once.
 */
final class RouteCache {

    private record Entry(long revision, Optional<BlockFace> exit, String notice) {
    }

    private final Map<String, Entry> routes = new HashMap<>();
    private final int max;

    RouteCache(int max) {
        this.max = max;
    }

    /**
     * @return the remembered exit for this junction and destination set, or {@code null} when there
     *         is no current entry (not empty: a recorded "no known way" is an entry)
     */
    Optional<BlockFace> get(UUID world, long revision, String key) {
        Entry entry = routes.get(world + ":" + key);
        // Three outcomes: null when the entry is absent or from another revision, an empty
        // Optional for a recorded dead end, and a face otherwise.
        return entry != null && entry.revision() == revision ? entry.exit() : null;
    }

    /** Remembers a found exit, or dead end, for this junction and destination set. */
    void put(UUID world, long revision, String key, BlockFace exit) {
        put(world, revision, key, exit, null);
    }

    /** The notice stored with this route, or {@code null}. */
    String notice(UUID world, String key) {
        Entry entry = routes.get(world + ":" + key);
        return entry == null ? null : entry.notice();
    }

    /** Remembers a found exit together with a notice. */
    void put(UUID world, long revision, String key, BlockFace exit, String notice) {
        // The size check runs before every put, even an overwrite: with max 3 and three entries
        // stored, a fourth put clears them all and leaves only itself.
        if (routes.size() >= max) {
            routes.clear();
        }
        routes.put(world + ":" + key, new Entry(revision, Optional.ofNullable(exit), notice));
    }

    /** Drops every entry. */
    void clear() {
        routes.clear();
    }

    int size() {
        return routes.size();
    }
}
