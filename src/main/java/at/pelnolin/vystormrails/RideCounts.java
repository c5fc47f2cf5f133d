/*
 * Keeps per-player ride totals in memory, loaded once from a YAML file by the constructor, and
 * serializes them for saving. Movement reports arrive through moved, bracketed by start and end;
 * they add distance and at most one trip per ride, and each one raises the version and marks the
 * data dirty. Saving is split into steps: takeChanges builds a versioned byte snapshot, write puts
 * it on disk unless a newer version already got there, and failed marks the data dirty again after
 * a failed write. While problem is set, nothing is counted or snapshotted.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Who rode how far, and how often, for the rankings.
 *
 * <p>Holds the live counters, hands out {@link Snapshot}s of them for writing, and reads the YAML
 * file back on start. A broken file is moved aside and counting stops until it is restored.
 *
 * <p>A ride runs from {@link #start} to {@link #end}; it counts at most one trip.
 */
final class RideCounts {

    /** On-disk format version. */
    static final int FORMAT = 1;

    /** Blocks that make one trip. */
    static final double RIDE_BLOCKS = 16;

    /** Longest single movement credited; anything longer was not ridden. */
    static final double MAX_STEP = 8;

    /** An immutable yaml snapshot, tagged with the version it was taken at. */
    record Snapshot(long version, byte[] bytes) {
    }

    /** One rider's standing. */
    static final class Rider {
        String name;
        /** Blocks, including fractions. */
        double distance;
        long trips;

        Rider(String name) {
            this.name = name;
        }
    }

    private final Path file;
    private final AtomicFilesInterface files;

    /**
     * Insertion-ordered, so the file and ranking ties keep the order in which players were loaded
     * or first moved.
     */
    private final Map<UUID, Rider> riders = new LinkedHashMap<>();

    /** Blocks of each open ride; NaN once the ride has counted its trip. */
    private final Map<UUID, Double> rides = new HashMap<>();

    /**
     * Why counting stopped, or {@code null}. An unreadable file is kept aside and nothing is
     * counted, so the old totals are not overwritten.
     */
    private String problem;

    /** Counts every change; snapshots carry it. */
    private long version;

    /** The newest version on disk: an older snapshot must never overwrite a newer one. */
    private long written;

    /**
     * Set by every counted movement and by failed, cleared by takeChanges.
     */
    private boolean dirty;

    RideCounts(Path file, AtomicFilesInterface files) {
        this.file = file;
        this.files = files;
        // Loading runs only here; a broken file sets problem before any counting can begin.
        load();
    }

    private void load() {
        if (file == null || !Files.exists(file)) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException broken) {
            // The unreadable file is moved aside, and problem then blocks counting and snapshots,
            // so no fresh file takes its place.
            Path kept = files.moveAside(file);
            problem = "riders.yml could not be read and was kept as "
                    + (kept == null ? file.getFileName() : kept.getFileName())
                    + " (" + (broken.getMessage() == null ? broken.getClass().getSimpleName()
                    : broken.getMessage().lines().findFirst().orElse("")) + ")"
                    + "; rides are not counted until you restore riders.yml and run /rails reload";
            return;
        }
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) {
            return;
        }
        // Each player entry is read on its own; entries that are not sections, or whose key is not
        // a UUID, are skipped.
        for (String key : players.getKeys(false)) {
            ConfigurationSection section = players.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException notAPlayer) {
                continue; // a single foreign key must not take the whole standing down
            }
            // A missing name becomes ?, which the next non-blank name passed to moved replaces.
            Rider rider = new Rider(section.getString("name", "?"));
            // an edited file must not carry NaN into the ranking sort or make a negative distance
            double distance = section.getDouble("distance");
            rider.distance = Double.isFinite(distance) ? Math.max(0, distance) : 0;
            rider.trips = Math.max(0, section.getLong("trips"));
            riders.put(id, rider);
        }
    }

    /** Why counting stopped, or {@code null} while it is running. */
    String problem() {
        return problem;
    }

    /** A rider got on: a new ride starts. */
    void start(UUID player) {
        if (player != null) {
            // Overwrites any earlier ride, including one already marked NaN, so boarding again can
            // count a new trip.
            rides.put(player, 0.0);
        }
    }

    /** A rider got off: the open ride is dropped. */
    void end(UUID player) {
        if (player != null) {
            // Removing the entry reopens counting: a later move without start reads the default 0.
            rides.remove(player);
        }
    }

    /**
     * Credits {@code blocks} to a rider and, once the open ride reaches {@link #RIDE_BLOCKS}, one
     * trip; that ride then counts no further trip until it ends.
     *
     * @return {@code true} when this movement completed a trip
     */
    boolean moved(UUID player, String name, double blocks) {
        // A rejected movement changes nothing, neither the distance nor the version. A step of 9
        // blocks exceeds MAX_STEP and is dropped whole, not cut down to 8.
        if (player == null || problem != null || !Double.isFinite(blocks) || blocks <= 0
                || blocks > MAX_STEP) {
            return false;
        }
        // A player not loaded from the file enters the standing with their first counted movement.
        Rider rider = riders.computeIfAbsent(player, id -> new Rider(name));
        // a changed name renames the standing; an empty one keeps the last good name
        if (name != null && !name.isBlank()) {
            rider.name = name;
        }
        rider.distance += blocks;
        boolean completed = false;
        // Example: start stores 0, then moves of 6, 6 and 5 reach 17, which passes RIDE_BLOCKS,
        // adds one trip and stores NaN; later moves add distance only, until start or end resets
        // the ride.
        double accumulated = rides.getOrDefault(player, 0.0);
        if (!Double.isNaN(accumulated)) { // NaN = trip already counted, until start() or end()
            accumulated += blocks;
            if (accumulated >= RIDE_BLOCKS) {
                rider.trips++;
                accumulated = Double.NaN;
                completed = true;
            }
            rides.put(player, accumulated);
        }
        dirty = true;
        version++;
        return completed;
    }

    /** @return blocks counted for a rider, 0 when they never moved */
    double distance(UUID player) {
        Rider rider = riders.get(player);
        return rider == null ? 0 : rider.distance;
    }

    /** @return completed trips of a rider */
    long trips(UUID player) {
        Rider rider = riders.get(player);
        return rider == null ? 0 : rider.trips;
    }

    /** The riders with the most blocks behind them. */
    List<Map.Entry<UUID, Rider>> topDistance(int limit) {
        return top(limit, rider -> rider.distance);
    }

    /** The riders with the most completed trips. */
    List<Map.Entry<UUID, Rider>> topTrips(int limit) {
        return top(limit, rider -> rider.trips);
    }

    private List<Map.Entry<UUID, Rider>> top(int limit, ToDoubleFunction<Rider> value) {
        List<Map.Entry<UUID, Rider>> best = new ArrayList<>();
        for (Map.Entry<UUID, Rider> entry : riders.entrySet()) {
            // Riders at zero are left out, so a player with distance but no completed trip appears
            // only in the distance ranking.
            if (value.applyAsDouble(entry.getValue()) > 0) {
                best.add(entry);
            }
        }
        // List.sort is stable, so riders with equal values keep their map order after the
        // reversal.
        best.sort(Comparator.comparingDouble((Map.Entry<UUID, Rider> entry)
                -> value.applyAsDouble(entry.getValue())).reversed());
        // When trimmed, the result is a view of best; a limit at or above the count returns every
        // listed rider.
        return best.size() > limit ? best.subList(0, limit) : best;
    }

    /**
     * The current standing as bytes, or {@code null} when nothing changed or counting is stopped.
     * Clears the dirty mark; {@link #failed()} sets it again when writing fails.
     */
    Snapshot takeChanges() {
        if (!dirty || problem != null) {
            return null;
        }
        // Cleared before serializing; if writing this snapshot fails, failed sets it again, so the
        // next takeChanges rebuilds from the current totals.
        dirty = false;
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Vystorm Rails: blocks ridden and rides of each player, for the rankings"
                        + " rails:distance and rails:trips.",
                "Written by the plugin; stop the server before editing."));
        yaml.set("format", FORMAT);
        yaml.createSection("players");
        for (Map.Entry<UUID, Rider> entry : riders.entrySet()) {
            String section = "players." + entry.getKey();
            yaml.set(section + ".name", entry.getValue().name);
            // Distance is stored to one decimal: 12.34 becomes round(123.4) / 10 = 12.3.
            yaml.set(section + ".distance", Math.round(entry.getValue().distance * 10) / 10d);
            yaml.set(section + ".trips", entry.getValue().trips);
        }
        // The snapshot carries the version of this moment, which write compares with the version
        // already on disk.
        return new Snapshot(version, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes a snapshot unless a newer one already reached the disk. */
    synchronized void write(Snapshot snapshot) throws IOException {
        // Only a strictly older version is dropped; an equal one is written again. Example:
        // snapshots 5 and 7 are taken, 7 is written first, then 5 arrives and is skipped because 5
        // < 7.
        if (snapshot == null || snapshot.version() < written) {
            return;
        }
        Files.createDirectories(file.getParent());
        files.write(file, snapshot.bytes());
        // Advances only after files.write returns; a thrown IOException leaves it unchanged.
        written = snapshot.version();
    }

    /** A write failed: take the data into the next one. */
    void failed() {
        dirty = true;
    }
}
