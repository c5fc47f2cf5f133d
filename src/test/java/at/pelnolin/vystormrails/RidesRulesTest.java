package at.pelnolin.vystormrails;

import static at.pelnolin.vystormrails.RidesJobsTest.LINE;
import static at.pelnolin.vystormrails.RidesJobsTest.data;
import static at.pelnolin.vystormrails.Rails.has;
import static at.pelnolin.vystormrails.Rails.lacks;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.Placeholders;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource.Row;
import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the ride, ranking, integration and reload jobs. */
class RidesRulesTest {
    @TempDir
    Path dir;

    static final UUID ANN = new UUID(0, 1);
    static final UUID BEN = new UUID(0, 2);

    RideCounts counts() {
        return new RideCounts(dir.resolve("riders.yml"), AtomicFilesInterface.DEFAULT);
    }

    @Test
    void rideStepsAndTrips() {
        RideCounts counts = counts();
        // A step over 8 blocks, a non-positive or a non-finite one is dropped whole.
        for (double step : new double[] {9, 0, -1, Double.NaN, Double.POSITIVE_INFINITY})
            assertFalse(counts.moved(ANN, "Ann", step));
        assertEquals(0, counts.distance(ANN));
        assertNull(counts.takeChanges());
        counts.start(ANN);
        assertFalse(counts.moved(ANN, "Ann", 8));
        assertFalse(counts.moved(ANN, "Ann", 7.9));
        assertTrue(counts.moved(ANN, "Ann", 0.1));
        // The ride has counted its trip: more distance, no second trip.
        assertFalse(counts.moved(ANN, "", 8));
        assertEquals(24, counts.distance(ANN), 1e-9);
        assertEquals(1, counts.trips(ANN));
        // Boarding again starts a new trip; so does moving after getting off.
        counts.start(ANN);
        counts.moved(ANN, "Ann", 8);
        assertTrue(counts.moved(ANN, "Ann", 8));
        counts.end(ANN);
        counts.moved(ANN, "Ann", 8);
        assertTrue(counts.moved(ANN, "Ann", 8));
        assertEquals(3, counts.trips(ANN));
        // Ben has distance but no trip: only the distance ranking lists him.
        counts.moved(BEN, "Ben", 5);
        assertEquals(List.of(ANN, BEN), counts.topDistance(5).stream().map(e -> e.getKey()).toList());
        assertEquals(List.of(ANN), counts.topDistance(1).stream().map(e -> e.getKey()).toList());
        assertEquals(List.of(ANN), counts.topTrips(5).stream().map(e -> e.getKey()).toList());
        assertEquals("Ann", counts.topTrips(1).get(0).getValue().name);
    }

    @Test
    void rideLedgerFileVersionsAndLoading() throws IOException {
        RideCounts counts = counts();
        counts.moved(ANN, "Ann", 6.34);
        RideCounts.Snapshot older = counts.takeChanges();
        assertNull(counts.takeChanges(), "clean after a snapshot");
        counts.moved(ANN, "Ann", 1);
        RideCounts.Snapshot newer = counts.takeChanges();
        counts.write(newer);
        counts.write(older);
        YamlConfiguration saved = Rails.yaml(dir.resolve("riders.yml"));
        assertEquals(1, saved.getInt("format"));
        assertEquals(7.3, saved.getDouble("players." + ANN + ".distance"));
        // A failed write brings the data back into the next snapshot.
        counts.failed();
        assertNotNull(counts.takeChanges());
        // Loading skips foreign keys and mends impossible values; a missing name is "?".
        Files.writeString(dir.resolve("riders.yml"), "format: 1\nplayers:\n  not-a-uuid: {name: X, distance: 5}\n  "
                + ANN + ": {name: Ann, distance: .nan, trips: -3}\n  " + BEN + ": {distance: -4, trips: 2}\n  scalar: 3\n");
        RideCounts loaded = counts();
        assertNull(loaded.problem());
        assertEquals(0, loaded.distance(ANN));
        assertEquals(0, loaded.trips(ANN));
        assertEquals(0, loaded.distance(BEN));
        assertEquals("?", loaded.topTrips(1).get(0).getValue().name);
        loaded.moved(BEN, "Ben", 1);
        assertEquals("Ben", loaded.topDistance(1).get(0).getValue().name);
    }

    @Test
    void brokenRideLedgerIsKeptAsideAndStopsCounting() throws IOException {
        Files.writeString(dir.resolve("riders.yml"), "players: [\n");
        RideCounts counts = counts();
        has(counts.problem(), "kept as riders.yml.broken", "rides are not counted until you restore riders.yml");
        assertFalse(Files.exists(dir.resolve("riders.yml")));
        assertEquals("players: [\n", Files.readString(dir.resolve("riders.yml.broken")));
        assertFalse(counts.moved(ANN, "Ann", 5));
        assertNull(counts.takeChanges());
    }

    /** A source whose switches and ticket follow the arrays. */
    static RailsPlaceholders.Source source(Network network, boolean[] on, long[] ticketLeft, String[] destination) {
        return new RailsPlaceholders.Source() {
            public String destination(Player player) { return destination[0]; }
            public boolean destinationsOn() { return on[0]; }
            public Network network(World world) { return network; }
            public long ticketUntil(UUID player, long now) { return ticketLeft[0] == 0 ? 0 : now + ticketLeft[0]; }
            public double fare(String station) { return station.equals("Central") ? 12.5 : 3; }
            public boolean faresOn() { return on[0]; }
            public int favorites(Player player) { return 4; }
            public boolean favoritesOn() { return on[0]; }
            public boolean stationsOn() { return on[0]; }
        };
    }

    @Test
    void placeholderValuesTheirOffCasesAndTheMissingStation() {
        try (Rails rails = new Rails(dir)) {
            rails.run("join Alex", "fill 0 63 0 12 63 0 STONE", "fill 0 64 0 12 64 0 RAIL east_west", "cart 10 64 0");
            Player alex = rails.server.player("Alex");
            Network network = new Network();
            network.station(new Network.Station("Central", 0, 64, 0));
            boolean[] on = {true};
            long[] left = {61_000};
            String[] destination = {"Central"};
            Placeholders registry = new Placeholders();
            RailsPlaceholders.register(registry, rails.server.getPluginManager().getPlugin("VystormRails"), null,
                    source(network, on, left, destination));
            assertEquals(RailsPlaceholders.KEYS, List.copyOf(registry.namespace("rails").orElseThrow().values().keySet()));
            assertEquals(0, registry.resolve("rails:speed_kmh", alex));
            assertEquals(false, registry.resolve("rails:riding", alex));
            rails.run("ride #1", "push #1 0.5 0 0");
            assertEquals(36, registry.resolve("rails:speed_kmh", alex));
            assertEquals(Track.kmh(0.4), registry.resolve("rails:max_kmh", alex));
            assertEquals(true, registry.resolve("rails:riding", alex));
            assertEquals("Central", registry.resolve("rails:destination", alex));
            assertEquals(10, registry.resolve("rails:destination_distance", alex));
            assertEquals(1, registry.resolve("rails:stations_count", alex));
            assertEquals("Central", registry.resolve("rails:nearest_station", alex));
            assertEquals(4, registry.resolve("rails:favorites_count", alex));
            // The remaining time is rounded up to whole minutes.
            assertEquals("0:02", registry.resolve("rails:ticket_remaining", alex));
            left[0] = 3_600_000;
            assertEquals("1:00", registry.resolve("rails:ticket_remaining", alex));
            assertEquals(true, registry.resolve("rails:has_ticket", alex));
            assertEquals("12.5", registry.resolve("rails:fare:Central", alex));
            assertEquals("3", registry.resolve("rails:fare:Harbor", alex));
            assertNull(registry.resolve("rails:fare:", alex));
            assertNull(registry.resolve("rails:fare", alex));
            destination[0] = "Nowhere";
            assertEquals("", registry.resolve("rails:destination_distance", alex));
            destination[0] = null;
            left[0] = 0;
            assertEquals("", registry.resolve("rails:destination", alex));
            assertEquals("", registry.resolve("rails:ticket_remaining", alex));
            assertEquals(false, registry.resolve("rails:has_ticket", alex));
            // Every feature off: empty values, while a missing station stays unresolved.
            on[0] = false;
            destination[0] = "Central";
            left[0] = 60_000;
            for (String key : List.of("destination", "destination_distance", "ticket_remaining", "has_ticket",
                    "favorites_count", "stations_count", "nearest_station", "fare:Central"))
                assertEquals("", registry.resolve("rails:" + key, alex), key);
            assertNull(registry.resolve("rails:fare: ", alex));
        }
    }

    @Test
    void rankingsApplyReadLiveTotalsAndRemove() {
        try (Rails rails = new Rails(dir)) {
            Plugin owner = rails.server.getPluginManager().getPlugin("VystormRails");
            RideCounts counts = counts();
            counts.start(ANN);
            counts.moved(ANN, "Ann", 8);
            counts.moved(ANN, "Ann", 8);
            counts.moved(ANN, "Ann", 7.9);
            counts.moved(BEN, "Ben", 5);
            Placeholders registry = new Placeholders();
            // Turning off never creates the namespace.
            RailsRankings.apply(owner, registry, false, counts, key -> key);
            assertTrue(registry.namespace("rails").isEmpty());
            RailsRankings.apply(owner, registry, true, counts, key -> "<" + key + ">");
            PlaceholderNamespace namespace = registry.namespace("rails").orElseThrow();
            var distance = namespace.rankings().get("distance");
            assertEquals("<rankings.distance.label>", distance.info().labelRef());
            assertEquals("23 blocks", distance.info().show(23));
            assertEquals(List.of(new Row(ANN, "Ann", 23), new Row(BEN, "Ben", 5)), distance.source().top(10));
            assertEquals(List.of(new Row(ANN, "Ann", 1)), namespace.rankings().get("trips").source().top(10));
            // The suppliers read the live totals.
            counts.moved(BEN, "Ben", 8);
            counts.moved(BEN, "Ben", 8);
            assertEquals(2, namespace.rankings().get("trips").source().top(10).size());
            counts.moved(BEN, "Ben", 8);
            assertEquals(List.of(new Row(BEN, "Ben", 29)), distance.source().top(1));
            RailsRankings.apply(owner, registry, false, counts, key -> key);
            assertTrue(namespace.rankings().isEmpty());

            // The guards skip quietly; a refusing Core is logged, not thrown.
            RailsPlaceholders.rankings(registry, owner, false, true, counts, null, null);
            RailsPlaceholders.rankings(registry, owner, true, true, null, null, null);
            assertTrue(namespace.rankings().isEmpty());
            List<String> logged = new ArrayList<>();
            Logger logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                public void publish(LogRecord record) { logged.add(record.getMessage()); }
                public void flush() { }
                public void close() { }
            });
            PlaceholderInterface refusing = new PlaceholderInterface() {
                public PlaceholderNamespace register(Plugin plugin, String namespace) { throw new IllegalStateException("taken"); }
                public Optional<PlaceholderNamespace> namespace(String namespace) { return Optional.empty(); }
            };
            RailsPlaceholders.rankings(refusing, owner, true, true, counts, null, logger);
            assertEquals(List.of("Rankings not offered: java.lang.IllegalStateException: taken"), logged);
        }
    }

    @Test
    void yamlCheckLastGoodCopyAndProblemText() throws IOException {
        try (Rails rails = new Rails(dir)) {
            JavaPlugin plugin = (JavaPlugin) rails.server.getPluginManager().getPlugin("VystormRails");
            Path config = data(dir, "config.yml");
            Path lastGood = data(dir, "config.last-good.yml");
            Files.writeString(config, "speed:\n  cap: 0.7\n");
            assertNull(YamlCheck.readConfig(plugin, true));
            assertArrayEquals(Files.readAllBytes(config), Files.readAllBytes(lastGood));
            assertEquals(0.7, plugin.getConfig().getDouble("speed.cap"));

            Files.writeString(config, "speed:\n  cap: 0.2\n\tdefault: 1\n");
            // Without a last good copy nothing is restored.
            Files.delete(lastGood);
            plugin.getConfig().set("speed.cap", 3.0);
            String problem = YamlCheck.readConfig(plugin, false);
            assertTrue(problem.matches("line 3, column 1: .+"), problem);
            assertEquals(3.0, plugin.getConfig().getDouble("speed.cap"));
            assertFalse(Files.exists(lastGood));

            assertNull(YamlCheck.problem(dir.resolve("missing.yml").toFile()));
            assertEquals("disk gone", YamlCheck.describe(new IllegalStateException("java.io.IOException: disk gone")));
            Files.writeString(config, "a: [1\n");
            assertEquals("line 2, column 1: expected ',' or ']', but got <stream end>", YamlCheck.problem(config.toFile()));
        }
    }

    @Test
    void loadClampsSpeedsAndLimitsAndAddsTheFavoritesLimitOnce() throws IOException {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            rails.run("sign 20 62 0 [rails]|station|0|Central", "tick 1",
                    "config speed.cap 0.05", "config speed.default 2", "config favorites.max-per-world -1");
            has(rails.run("/rails favorite Central"), "at most 0 favorites are allowed");
            rails.run("cart 0 64 0", "push #1 1 0 0", "tick 3");
            has(rails.run("carts"), "max=0.1");
            // A block speed is capped too; an unknown block is logged and skipped.
            Files.writeString(data(dir, "config.yml"), Files.readString(data(dir, "config.yml"))
                    .replace("    DIAMOND_BLOCK: 1.5", "    DIAMOND_BLOCK: 6\n    FOO: 1"));
            has(rails.run("config speed.cap 9"), "speed.blocks: unknown block FOO");
            rails.run("cart 3 64 0", "push #2 1 0 0", "tick 3");
            has(rails.run("carts"), "#2 rideable at 5.", "max=4");
            // Negative mob damage and push speed become 0: even a slow ridden cart shoves a mob, unhurt.
            rails.run("config collisions.mob-damage -3", "config collisions.min-speed -1", "cart 30 64 0", "ride #3",
                    "push #3 0.05 0 0");
            String hit = rails.run("collide #3 mob");
            has(hit, "hit Zombie: passed through");
            lacks(hit, "takes");
            // An older file without the favourites limit gets it once.
            Files.writeString(data(dir, "config.yml"), "speed:\n  cap: 1.0\n");
            rails.run("console /rails reload");
            assertEquals(18, Rails.yaml(data(dir, "config.yml")).getInt("favorites.max-per-world"));
        }
    }

    @Test
    void railSwitchesDefaultsKeysAndEditorDeclarations() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("map.enabled", false);
        assertFalse(RailSwitches.on(config, "map.enabled"));
        assertTrue(RailSwitches.on(config, "lines.enabled"));
        assertTrue(RailSwitches.on(null, "map.enabled"));
        // Every path reaches Core's editor with its own text: optional settings as features, switches as labels.
        try (Rails rails = new Rails(dir)) {
            String listed = rails.run("config");
            for (String path : RailSwitches.all()) {
                String kind = RailSwitches.DECLARED.contains(path) ? "  feature " : "  label ";
                assertTrue(listed.lines().anyMatch(line -> line.startsWith(kind + path + " = ")
                        && !line.contains("\"feature-names.") && !line.contains("- features.")), path);
            }
            has(listed, "label lines.late-grace-seconds = 0 \"Late departure grace\"");
        }
    }
}
