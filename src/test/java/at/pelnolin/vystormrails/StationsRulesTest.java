package at.pelnolin.vystormrails;

import static at.pelnolin.vystormrails.StationsJobsTest.LINE;
import static at.pelnolin.vystormrails.Rails.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Vystorm.vystorm_core.panel.Ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the station jobs: Network, Favorites, the panel model, the chest menus' slots and destination choice. */
class StationsRulesTest {
    @TempDir
    Path dir;

    static Network.Station station(String name, int x, int z) {
        return new Network.Station(name, x, 64, z);
    }

    /** A line with stations S00…S(count-1), one a block from x 0, and Alex at x 0. */
    static String[] numbered(int count) {
        return Stream.concat(Stream.of("join Alex", "fill 0 63 0 60 63 0 STONE", "fill 0 64 0 60 64 0 RAIL east_west"),
                Stream.concat(IntStream.range(0, count).mapToObj(i -> "sign " + i + " 62 0 [rails]|station|0|S" + (i < 10 ? "0" : "") + i),
                        Stream.of("tp 0.5 64 0.5", "tick 1"))).toArray(String[]::new);
    }

    @Test
    void networkSearchNearestDistanceAndAreas() {
        Network network = new Network();
        network.station(station("Central", 0, 0));
        network.station(station("Centre Hill", 8, 0));
        network.station(station("", 1, 0));
        network.station(station("harbor", -30, 40));
        // Search: substring ignoring case, unnamed left out, nearest first; a null query lists every named station.
        assertEquals(List.of("Centre Hill", "Central"), network.search(" CEN ", 10, 0).stream().map(Network.Station::name).toList());
        assertEquals(3, network.search(null, 0, 0).size());
        assertEquals(List.of(), network.search("zz", 0, 0));
        // Nearest skips unnamed stations; by name it ignores case and outer spaces, and a blank name finds nothing.
        assertEquals("Central", network.nearest(1, 0).name());
        assertEquals(station("harbor", -30, 40), network.nearest("  Harbor ", 0, 0));
        network.station(station("Harbor", 100, 0));
        assertEquals(100, network.nearest("harbor", 90, 0).x());
        assertNull(network.nearest(" ", 0, 0));
        // Ground distance is rounded, and coordinates at the world border do not overflow.
        assertEquals(50, Network.distance(station("A", 30, 40), 0, 0));
        assertEquals(1, Network.distance(station("A", 1, 1), 0, 0));
        assertEquals(67_082_039, Network.distance(station("A", 30_000_000, 0), -30_000_000, 30_000_000));
        // Areas are half-open and hold named and unnamed stations; the same block replaces its station.
        assertEquals(2, network.stations(0, 0, 8).size());
        assertEquals(1, network.stations(8, 0, 8).size());
        network.station(station("Central Hbf", 0, 0));
        assertEquals(5, network.stations().size());
        assertEquals("Central Hbf", network.stationAt(Network.pack(0, 64, 0)).name());
        assertTrue(network.removeStation(0, 64, 0));
        assertFalse(network.removeStation(0, 64, 0));
        // Rails: aligned areas use the tile counts, others probe columns; negative columns keep their own tile.
        assertTrue(network.add(-1, -1));
        assertFalse(network.add(-1, -1));
        assertTrue(network.any(-4, -4, 4));
        assertFalse(network.any(0, 0, 4));
        assertTrue(network.any(-2, -2, 2));
        assertTrue(network.any(-8, -8, 8));
        assertTrue(network.remove(-1, -1));
        assertFalse(network.any(-4, -4, 4));
        assertFalse(network.remove(-1, -1));
        assertEquals(0, network.size());
    }

    @Test
    void networkBinaryFormRoundTripsAndRejectsDamage() throws IOException {
        Network network = new Network();
        network.add(5, -7);
        network.add(-100_000, 3);
        network.station(station("Central", -20, 33));
        network.station(new Network.Station("", 4, -60, 9));
        assertTrue(network.dirty());
        byte[] bytes = network.save();
        Network loaded = Network.load(bytes);
        assertFalse(loaded.dirty());
        assertEquals(2, loaded.size());
        assertTrue(loaded.has(5, -7) && loaded.has(-100_000, 3));
        assertEquals(new HashSet<>(network.stations()), new HashSet<>(loaded.stations()));
        // A foreign magic number, counts past the data and trailing bytes are refused.
        byte[] foreign = bytes.clone();
        foreign[0] = 0;
        assertThrows(IOException.class, () -> Network.load(foreign));
        byte[] counted = bytes.clone();
        counted[7] = 99;
        assertThrows(IOException.class, () -> Network.load(counted));
        assertThrows(IOException.class, () -> Network.load(Arrays.copyOf(bytes, bytes.length + 1)));
        assertThrows(IOException.class, () -> Network.load(Arrays.copyOf(bytes, bytes.length - 2)));
        // A merged survey adds its rails and stations through the same mutators.
        Network survey = new Network();
        survey.add(5, -7);
        survey.add(6, -7);
        survey.station(station("Harbor", 6, -7));
        loaded.mergeSurvey(survey);
        assertEquals(3, loaded.size());
        assertTrue(loaded.dirty());
        // An unreadable file is moved aside, reported, and gives no network.
        Path file = Files.write(dir.resolve("world.bin"), foreign);
        List<String> reports = new ArrayList<>();
        assertNull(Network.read(file, reports::add));
        assertFalse(Files.exists(file));
        assertEquals(1, reports.size());
        try (var aside = Files.list(dir)) {
            assertTrue(aside.anyMatch(p -> p.getFileName().toString().startsWith("world.bin.broken-")));
        }
        assertNotNull(Network.read(Files.write(dir.resolve("good.bin"), bytes), reports::add));
    }

    @Test
    void favoritesAddLimitReadAndSave() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            Player alex = rails.server.player("Alex");
            UUID world = rails.server.world().getUID();
            List<String> names = Favorites.read(alex, world);
            assertEquals(List.of(), names);
            assertEquals(Favorites.Result.ADDED, Favorites.add(names, "Central", 1));
            // A duplicate in other case is found before the limit.
            assertEquals(Favorites.Result.EXISTS, Favorites.add(names, "CENTRAL", 1));
            assertEquals(Favorites.Result.FULL, Favorites.add(names, "Harbor", 1));
            Favorites.save(alex, world, names);
            assertEquals(List.of("Central"), Favorites.read(alex, world));
            assertEquals(List.of(), Favorites.read(alex, UUID.randomUUID()));
            Favorites.read(alex, world).add("Harbor");
            assertEquals(List.of("Central"), Favorites.read(alex, world));
            Favorites.save(alex, world, List.of());
            assertFalse(alex.getPersistentDataContainer().has(Favorites.key(world), PersistentDataType.LIST.strings()));
            // Through the command: the station's own spelling is saved and the configured limit applies.
            rails.run("/rails favorite central");
            assertEquals(List.of("Central"), Favorites.read(alex, world));
            has(rails.run("config favorites.max-per-world 1", "/rails favorite Harbor"),
                    "You cannot save Harbor: at most 1 favorites are allowed.");
            has(rails.run("config favorites.max-per-world 99", "/rails favorite Harbor"), "(at most 54)");
            has(rails.run("config favorites.max-per-world 0", "/rails favorite Harbor"), "Harbor is already a favorite.");
        }
    }

    @Test
    void panelOverviewFiltersSortsAndPages() {
        try (Rails rails = new Rails(dir)) {
            rails.run(numbered(12));
            Player alex = rails.server.player("Alex");
            RailsPanel panel = new RailsPanel(rails.plugin(), false);
            // The chat list stops at ten stations, the panel pages by nine.
            String chat = rails.run("/rails stations");
            has(chat, "Nearest stations (10 of 12):", "S09: 9 blocks away");
            assertFalse(chat.contains("S10"), chat);
            RailsPanel.Overview first = panel.overview(alex);
            assertEquals(2, first.pages());
            assertEquals(9, first.rows().size());
            assertEquals("S00", first.rows().getFirst().name());
            assertEquals(first.rows().getFirst().key(), first.selected());
            // A page past the end is clamped, and the selection moves to the first row of the new page.
            assertTrue(panel.act(alex, first, "page", 7).success());
            RailsPanel.Overview second = panel.overview(alex);
            assertEquals(List.of("S09", "S10", "S11"), second.rows().stream().map(RailsPanel.Station::name).toList());
            assertEquals(second.rows().getFirst().key(), second.selected());
            // A search returns to the first page; a name sort can be reversed.
            assertTrue(panel.act(alex, second, "search", "  s1 ").success());
            assertTrue(panel.act(alex, panel.overview(alex), "sort", new Ui.Sort("name", true)).success());
            RailsPanel.Overview found = panel.overview(alex);
            assertEquals(List.of("S11", "S10"), found.rows().stream().map(RailsPanel.Station::name).toList());
            assertEquals(0, found.page());
            assertFalse(panel.act(alex, found, "sort", new Ui.Sort("x", false)).success());
            // Selection is limited to the rows drawn.
            assertFalse(panel.act(alex, found, "select", first.rows().get(3).key()).success());
            assertTrue(panel.act(alex, found, "select", found.rows().get(1).key()).success());
            assertEquals("S10", panel.overview(alex).rows().stream()
                    .filter(row -> row.key().equals(panel.overview(alex).selected())).findFirst().orElseThrow().name());
            // Favourites whose station is gone sort last by distance, first when reversed, and show as unknown.
            rails.run("/rails favorite S05", "/rails favorite S01", "/rails favorite S02", "break 1 62 0", "tick 1");
            RailsPanel favorites = new RailsPanel(rails.plugin(), true);
            RailsPanel.Overview saved = favorites.overview(alex);
            assertEquals(List.of("S02", "S05", "S01"), saved.rows().stream().map(RailsPanel.Station::name).toList());
            assertFalse(saved.rows().getLast().known());
            assertTrue(saved.cells().isEmpty());
            assertTrue(favorites.act(alex, saved, "sort", new Ui.Sort("distance", true)).success());
            assertEquals("S01", favorites.overview(alex).rows().getFirst().name());
        }
    }

    @Test
    void panelActRefusesWhatTheSnapshotDoesNotShow() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            rails.run("join Bob", "tp 0.5 64 0.5", "as Alex");
            Player alex = rails.server.player("Alex");
            Player bob = rails.server.player("Bob");
            RailsPanel panel = new RailsPanel(rails.plugin(), false);
            // No view yet, or another player's snapshot: denied.
            RailsPanel.Overview bobs = new RailsPanel(rails.plugin(), false).overview(bob);
            assertFalse(panel.act(bob, bobs, "refresh", null).success());
            RailsPanel.Overview o = panel.overview(alex);
            assertFalse(panel.act(bob, o, "refresh", null).success());
            assertTrue(panel.act(alex, o, "refresh", null).success());
            for (Object[] bad : new Object[][] {{"zoom", "6"}, {"zoom", "-1"}, {"tab", "list"}, {"destination", "Nowhere"},
                    {"destination", " "}, {"remove", "Central"}, {"platform", station("Central", 40, 0)}, {"launch", null}})
                assertFalse(panel.act(alex, o, (String) bad[0], bad[1]).success(), () -> Arrays.toString(bad));
            // A listed destination pins the selected row's platform.
            assertTrue(panel.act(alex, o, "destination", "Central").success());
            assertEquals(Network.pack(0, 64, 0), StationsJobsTest.pin(rails));
            // A station broken since the render is refused.
            rails.run("break 16 62 0", "tick 1");
            assertFalse(panel.act(alex, o, "destination", "Harbor").success());
            // Favourites: removing needs the name still saved.
            rails.run("/rails favorite Central");
            RailsPanel favorites = new RailsPanel(rails.plugin(), true);
            RailsPanel.Overview saved = favorites.overview(alex);
            assertTrue(favorites.act(alex, saved, "remove", "Central").success());
            assertFalse(favorites.act(alex, saved, "remove", "Central").success());
            assertEquals(List.of(), Favorites.read(alex, rails.server.world().getUID()));
        }
    }

    @Test
    void panelPansAndZoomsByHalfTheGrid() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            Player alex = rails.server.player("Alex");
            RailsPanel panel = new RailsPanel(rails.plugin(), false);
            RailsPanel.Overview o = panel.overview(alex);
            assertEquals(8, o.scale());
            assertEquals(48, o.cells().size());
            assertTrue(o.cells().get(28).you());
            assertEquals("Centre Hill", o.cells().get(29).station());
            assertTrue(panel.act(alex, o, "zoom", "3").success());
            RailsPanel.Cell corner = panel.overview(alex).cells().getFirst();
            assertEquals(List.of(-56, -40), List.of(corner.x(), corner.z()));
            // North and south move 3 rows, west and east 4 columns, at the current scale.
            panel.act(alex, o, "north", null);
            panel.act(alex, o, "west", null);
            RailsPanel.Overview moved = panel.overview(alex);
            assertEquals(List.of(-120, -88), List.of(moved.cells().getFirst().x(), moved.cells().getFirst().z()));
            assertTrue(moved.cells().stream().noneMatch(RailsPanel.Cell::you));
            panel.act(alex, o, "south", null);
            panel.act(alex, o, "east", null);
            panel.act(alex, o, "east", null);
            assertEquals(8, panel.overview(alex).cells().getFirst().x());
            panel.act(alex, o, "center", null);
            RailsPanel.Overview back = panel.overview(alex);
            assertEquals(-56, back.cells().getFirst().x());
            assertEquals(16, back.scale());
            assertTrue(back.cells().get(28).you());
        }
    }

    @Test
    void networkMenuSlots() {
        try (Rails rails = new Rails(dir, "--no-panels")) {
            rails.run(LINE);
            // Zoom stops at 2 and 64 blocks per cell.
            has(rails.run("/rails", "click 8", "click 8", "click 8", "inv"), "\"Zoom: 2 blocks per tile\"");
            has(rails.run("click 8 right", "click 8 right", "click 8 right", "click 8 right", "click 8 right", "click 8 right",
                    "inv"), "\"Zoom: 64 blocks per tile\"");
            // At scale 8 east moves 32 blocks (Central from column 4 to 0); west undoes it and south moves 16 (row 2 to 0).
            rails.run("click 8", "click 8", "click 8");
            has(rails.run("click 44", "inv"), "18: BELL x1 \"Central\"");
            has(rails.run("click 35", "click 26", "inv"), "4: BELL x1 \"Central\"");
            has(rails.run("click 53", "inv"), "22: BELL x1 \"Central\"");
            // Clicks in the player's own inventory, on terrain and on a station gone since the render do nothing.
            rails.run("break 16 62 0");
            assertEquals("", rails.run("click 60", "click 0", "click 24", "tick 1"));
            assertNull(StationsJobsTest.pin(rails));
            // A cell holding two named stations opens the directory over just those names.
            rails.run("click 8 right");
            has(rails.run("inv"), "22: BELL x1 \"Stations\"");
            String picker = rails.run("click 22", "tick 1", "inv");
            has(picker, "holder StationPicker", "0: BELL x1 \"Central\"", "1: BELL x1 \"Centre Hill\"");
            assertFalse(picker.contains("2: BELL"), picker);
            // Its back button returns to the map.
            has(rails.run("click 45", "tick 1"), "Rail network (54 slots)");
            // The book opens the whole directory, the star the favourites.
            has(rails.run("click 45", "tick 1", "inv"), "holder StationPicker");
            has(rails.run("click 45", "tick 1", "click 47", "tick 1"), "Favorite stations (54 slots)");
        }
    }

    @Test
    void stationPickerSlots() {
        try (Rails rails = new Rails(dir, "--no-panels")) {
            rails.run(numbered(47));
            has(rails.run("/rails", "click 45", "tick 1", "inv"), "44: BELL x1 \"S44\"", "49: PAPER x1 \"Page 1 of 2\"",
                    "52: ARROW x1 \"Next\"");
            String second = rails.run("click 52", "tick 1", "inv");
            has(second, "0: BELL x1 \"S45\"", "1: BELL x1 \"S46\"", "46: ARROW x1 \"Previous\"", "Page 2 of 2");
            assertFalse(second.contains("52: ARROW"), second);
            // Empty slots, the page label and the player's own inventory do nothing.
            assertEquals("", rails.run("click 2", "click 49", "click 70", "tick 1"));
            // A search is stripped, ignores case and starts again at page 1.
            rails.run("click 48", "tick 1");
            String found = rails.run("answer submit text=\"  s4 \"", "inv");
            has(found, "0: BELL x1 \"S40\"", "6: BELL x1 \"S46\"", "Page 1 of 1");
            assertFalse(found.contains("7: BELL") || found.contains("S04"), found);
            // A station whose sign is gone answers favorites-missing; a good one opens its screen.
            rails.run("break 40 62 0");
            has(rails.run("click 0", "tick 1"), "That station was not found.");
            has(rails.run("click 1", "tick 1"), "S41 (27 slots)");
            // The station screen's back returns to the picker with the query kept.
            has(rails.run("click 18", "tick 1", "inv"), "1: BELL x1 \"S41\"");
            rails.run("click 48", "tick 1");
            has(rails.run("answer submit text=zz", "inv"), "Page 1 of 1");
            has(rails.run("click 45", "tick 1"), "Rail network (54 slots)");
        }
    }

    @Test
    void destinationChoiceWithCloseMatches() {
        try (Rails rails = new Rails(dir)) {
            // With no stations in the world any value is set without a notice.
            rails.run("join Alex");
            String none = rails.run("/rails dest Centrl");
            assertEquals("[Alex] Destination set to Centrl.\n", none);
            rails.run(LINE);
            rails.run("sign 12 62 0 [rails]|station|0|Docks", "sign 13 62 0 [rails]|station|0|Dock", "tick 1");
            // Close names are offered nearest first, and nothing is set.
            has(rails.run("/rails dest Docksx"), "There is no station called Docksx. Did you mean: Docks, Dock?");
            has(rails.run("/rails dest"), "Your destination is Centrl.");
            // At most three are offered.
            rails.run("sign 14 62 0 [rails]|station|0|Dockz", "sign 15 62 0 [rails]|station|0|Docky", "tick 1");
            String many = rails.run("/rails dest Dockx");
            assertEquals(3, many.substring(many.indexOf(": ") + 2).split(", ").length, many);
            // An exact name ignoring case is set as typed; "=" forces a label; an unrelated name is set with a notice.
            assertEquals("[Alex] Destination set to central.\n", rails.run("/rails dest central"));
            has(rails.run("/rails dest =Centr"), "Destination set to Centr.");
            has(rails.run("/rails dest Moon Base"), "it is set as a destination label for signs.", "Destination set to Moon Base.");
            // A value that a switch sign routes counts as deliberate once the sign has been read.
            rails.run("sign 6 62 0 [rails]|switch|Centrl:e|*:w", "tick 1", "cart 1 64 0", "push #1 0.4 0 0", "tick 14");
            has(rails.run("/rails dest Centrl"), "set as a destination label for signs.", "Destination set to Centrl.");
            // The edit distance ignores case.
            assertEquals(3, RailsPlugin.difference("kitten", "SITTING"));
            assertEquals(0, RailsPlugin.difference("Central", "central"));
            assertEquals(4, RailsPlugin.difference("", "Dock"));
        }
    }
}
