/*
 * Keeps rail fares and ride tickets in one YAML file: flat per-station fares, per-world station
 * overrides, and each player's ticket expiry in epoch milliseconds. open checks an existing file
 * strictly and throws on a malformed entry, while the constructor then loads leniently and skips
 * what it cannot use. Every change builds an updated copy, writes the whole file through the
 * atomic file writer in save, and only then replaces in-memory state, so a failed write leaves the
 * loaded values untouched. Payouts go to separate one-entry files beside the fare file.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class Fares {
    private final Path file;
    /**
     * Flat fares keyed by key(); only finite amounts above zero are kept, so a zero never appears
     * as a stored flat fare.
     */
    private final Map<String, Double> fares = new TreeMap<>();
    /**
     * Per-world station identity; the compact constructor strips and lower-cases the name, so "
     * Central " and "central" in one world are the same key, while dots are kept, unlike key().
     */
    private record Platform(UUID world, String name) {
        Platform { name = name.strip().toLowerCase(Locale.ROOT); }
    }
    /**
     * Not final because set(UUID, String, double) swaps in a whole new map after a successful
     * save.
     */
    private Map<Platform, Double> platforms = new HashMap<>();
    /**
     * Player UUID to ticket expiry in milliseconds; a value at or below the current time counts as
     * no ticket.
     */
    private final Map<UUID, Long> tickets = new HashMap<>();
    private final AtomicFilesInterface files;
    Fares(Path file, AtomicFilesInterface files) {
        this(file, files, YamlCheck.loadData(file, java.util.logging.Logger.getLogger("VystormRails")));
    }
    private Fares(Path file, AtomicFilesInterface files, YamlConfiguration y) {
        this.files = files;
        this.file = file;
        ConfigurationSection f = y.getConfigurationSection("fares");
        if (f != null) for (String key : f.getKeys(false)) {
            double amount = f.getDouble(key);
            if (Double.isFinite(amount) && amount > 0) fares.put(key, amount);
        }
        // World fares accept zero, unlike flat fares, so a world can make a station free even when
        // a flat fare exists.
        for (var row : y.getMapList("world-fares"))
            if (row.get("world") instanceof String world && row.get("station") instanceof String station
                    && row.get("amount") instanceof Number amount
                    && Double.isFinite(amount.doubleValue()) && amount.doubleValue() >= 0)
                platforms.put(new Platform(UUID.fromString(world), station), amount.doubleValue());
        ConfigurationSection t = y.getConfigurationSection("tickets");
        // Keys that are not UUIDs are skipped here, whereas open rejects them when validating.
        if (t != null) for (String key : t.getKeys(false)) try { tickets.put(UUID.fromString(key), t.getLong(key)); } catch (IllegalArgumentException ignored) {}
    }
    static Fares open(Path file, AtomicFilesInterface storage) throws java.io.IOException {
        // A missing file is not an error and yields empty fares, overrides and tickets.
        if (!Files.exists(file)) return new Fares(file, storage);
        YamlConfiguration yaml = new YamlConfiguration();
        try { yaml.load(file.toFile()); } catch (org.bukkit.configuration.InvalidConfigurationException failure) { throw new java.io.IOException(failure); }
        // Both map sections must hold only finite, non-negative numbers; a section that is present
        // but not a map is rejected.
        for (String section : List.of("fares", "tickets")) {
            if (!yaml.contains(section)) continue;
            ConfigurationSection rows = yaml.getConfigurationSection(section);
            if (rows == null) throw new java.io.IOException("Invalid " + section + " section");
            for (String name : rows.getKeys(false)) {
                // Called only for its exception: a malformed ticket key throws
                // IllegalArgumentException, which is not wrapped in IOException.
                if (section.equals("tickets")) UUID.fromString(name);
                if (!(rows.get(name) instanceof Number number) || !Double.isFinite(number.doubleValue()) || number.doubleValue() < 0)
                    throw new java.io.IOException("Invalid " + section + " entry: " + name);
            }
        }
        if (yaml.contains("world-fares")) {
            List<?> rows = yaml.getList("world-fares");
            if (rows == null) throw new java.io.IOException("Invalid world-fares section");
            for (Object value : rows) {
                if (!(value instanceof Map<?, ?> row) || !(row.get("world") instanceof String world)
                        || !(row.get("station") instanceof String name) || name.isBlank()
                        || !(row.get("amount") instanceof Number amount) || !Double.isFinite(amount.doubleValue())
                        || amount.doubleValue() < 0) throw new java.io.IOException("Invalid world fare");
                UUID.fromString(world);
            }
        }
        return new Fares(file, storage, yaml);
    }
    /**
     * Normalises names to fare keys: " Main.Hub " becomes "main_hub", since a dot would split the
     * YAML path in save. Null gives the empty key, which set(String, double) rejects.
     */
    static String key(String station) { return station == null ? "" : station.strip().toLowerCase(Locale.ROOT).replace('.', '_'); }
    double fare(String station) { return fares.getOrDefault(key(station), 0.0); }
    /**
     * An override wins even when it is zero: with a flat fare of 2.0 for "central" and an override
     * of 0 in world W, fare(W, "Central") returns 0, while other worlds return 2.0.
     */
    double fare(UUID world, String station) { return world == null ? fare(station) : platforms.getOrDefault(new Platform(world, station), fare(station)); }
    Map<String, Double> all(UUID world) {
        // A mutable copy: flat fares first, then this world's overrides replacing same-named
        // entries; a null world matches no override.
        Map<String, Double> result = new TreeMap<>(fares);
        platforms.forEach((platform, amount) -> { if (platform.world().equals(world)) result.put(platform.name(), amount); });
        return result;
    }
    void set(UUID world, String station, double amount) throws java.io.IOException {
        if (world == null) {
            set(station, amount);
            return;
        }
        // Refused as open refuses them, so no saved row can keep the file from loading.
        if (key(station).isEmpty()) throw new IllegalArgumentException("station");
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("amount");
        // Copy, save, then assign, so the live map changes only if the write succeeds.
        Map<Platform, Double> updated = new HashMap<>(platforms);
        updated.put(new Platform(world, station), amount);
        save(fares, updated);
        platforms = updated;
    }
    Map<String, Double> all() { return Collections.unmodifiableMap(fares); }
    void set(String station, double amount) throws java.io.IOException {
        if (key(station).isEmpty()) throw new IllegalArgumentException("station");
        Map<String, Double> updated = new TreeMap<>(fares);
        // A zero, negative or non-finite amount removes the station's flat fare instead of storing
        // it.
        if (Double.isFinite(amount) && amount > 0) updated.put(key(station), amount);
        else updated.remove(key(station));
        save(updated, platforms);
        // Refilled rather than reassigned because the field is final and all() hands out a view of
        // it.
        fares.clear();
        fares.putAll(updated);
    }
    long ticket(UUID player, long now) {
        long until = tickets.getOrDefault(player, 0L);
        return until > now ? until : 0L;
    }
    long buy(UUID player, long now, int hours) throws java.io.IOException {
        // Time is added onto a ticket still running: with an expiry of 5000 and now 1000, two
        // hours give 5000 + 7,200,000 = 7,205,000. The long literal keeps the hour product from
        // overflowing int.
        long from = Math.max(now, tickets.getOrDefault(player, 0L));
        long until = from + hours * 3_600_000L;
        Long old = tickets.put(player, until);
        // Expired tickets of every player are dropped here so the saved file does not carry them.
        tickets.entrySet().removeIf(e -> e.getValue() <= now);
        try { save(fares, platforms);
            return until;
        } catch (java.io.IOException failure) {
            // Restores only this player's previous expiry, or removes a new entry, before
            // rethrowing.
            if (old == null) tickets.remove(player); else tickets.put(player, old);
            throw failure;
        }
    }
    void recordPayout(UUID rider, String payee, double amount, String station, UUID world) throws java.io.IOException {
        YamlConfiguration entry = new YamlConfiguration();
        entry.set("time", Instant.now().toString());
        entry.set("rider", rider.toString());
        entry.set("payee", payee);
        entry.set("amount", amount);
        entry.set("station", station);
        if (world != null) entry.set("world", world.toString());
        // Each payout gets its own randomly named file in an "unpaid-fares" folder next to the
        // fare file, so entries never overwrite each other.
        Path folder = file.resolveSibling("unpaid-fares");
        Files.createDirectories(folder);
        files.write(folder.resolve(UUID.randomUUID() + ".yml"), entry.saveToString().getBytes(StandardCharsets.UTF_8));
    }
    private void save(Map<String, Double> prices, Map<Platform, Double> local) throws java.io.IOException {
        YamlConfiguration y = new YamlConfiguration();
        y.createSection("fares");
        prices.forEach((station, amount) -> y.set("fares." + station, amount));
        // Written as a list of maps because Platform keys are not YAML paths; the constructor and
        // open read this same world, station, amount shape back.
        y.set("world-fares", local.entrySet().stream().map(entry -> Map.of("world", entry.getKey().world().toString(),
                "station", entry.getKey().name(), "amount", entry.getValue())).toList());
        y.createSection("tickets");
        // Tickets always come from the live map, so a fare change also persists current tickets,
        // and buy must update that map before calling save.
        tickets.forEach((player, until) -> y.set("tickets." + player, until));
        Files.createDirectories(file.getParent());
        files.write(file, y.saveToString().getBytes(StandardCharsets.UTF_8));
    }
}
