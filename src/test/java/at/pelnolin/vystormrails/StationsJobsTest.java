/*
 * Acceptance tests for the rider jobs. Each test starts a fresh Rails, runs the shared LINE
 * script, then feeds it console-style commands and checks the returned text with has(...) for
 * expected fragments. Runs under "--no-panels" drive the chest menus through "click" and read them
 * with "inv". Other runs drive the panel through "press" and read it with "panel". The helpers
 * data and pin read Alex's persistent data, so a test can check the stored platform as well as the
 * chat output.
 */
package at.pelnolin.vystormrails;

import static at.pelnolin.vystormrails.Rails.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J01–J13 (map, destinations, stations, favourites, rider info), each started from the console. */
class StationsJobsTest {
    /** Alex at x 0 on a line east with stations Central (x 0), Centre Hill (x 8) and Harbor (x 16). */
    static final String[] LINE = {"join Alex", "fill -2 63 0 20 63 0 STONE", "fill -2 64 0 20 64 0 RAIL east_west",
            "sign 0 62 0 [rails]|station|0|Central", "sign 8 62 0 [rails]|station|0|Centre Hill",
            "sign 16 62 0 [rails]|station|0|Harbor", "tp 0.5 64 0.5", "tick 1"};

    /**
     * JUnit gives each test method its own folder, so no test sees another's saved data. Tests
     * with two harnesses put them in "chest" and "panel" subfolders.
     */
    @TempDir
    Path dir;

    static PersistentDataContainer data(Rails rails) {
        return rails.server.player("Alex").getPersistentDataContainer();
    }

    /**
     * Reads the platform pin, a packed block position stored as a LONG under "platform/" plus the
     * world's UID. Bukkit's get returns null when the key is absent, which the tests use to detect
     * a cleared destination.
     */
    static Long pin(Rails rails) {
        return data(rails).get(new NamespacedKey("vystormrails", "platform/" + rails.server.world().getUID()),
                PersistentDataType.LONG);
    }

    @Test
    void j01OpensTheNetworkPanelOrItsChestMenu() {
        try (Rails rails = new Rails(dir.resolve("panel"))) {
            rails.run(LINE);
            has(rails.run("/rails"), "network \"Rail network\"", "3 stations", "row s64 [Central | 0 blocks away] (selected)",
                    "[Harbor | 16 blocks away]");
            has(rails.run("/rails map"), "tab map \"Map\"");
            has(rails.run("config map.enabled false", "/rails"), "[Alex] This feature is turned off.");
        }
        try (Rails rails = new Rails(dir.resolve("chest"), "--no-panels")) {
            rails.run(LINE);
            // At the default 8 blocks per tile shown on slot 8, the stations at x 0, 8 and 16 fall
            // in adjacent tiles. They therefore appear in slots 22, 23 and 24.
            has(rails.run("/rails", "inv"), "holder NetworkMenu", "22: BELL x1 \"Central\" | 0 blocks away",
                    "23: BELL x1 \"Centre Hill\"", "24: BELL x1 \"Harbor\"", "8: SPYGLASS x1 \"Zoom: 8 blocks per tile\"");
        }
    }

    @Test
    void j02ShowsSetsAndClearsTheDestinationByCommand() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            has(rails.run("/rails dest"), "You have no destination set.");
            // A near-miss name only gets a suggestion. The next line confirms that no destination
            // was set.
            has(rails.run("/rails dest Centrl"), "There is no station called Centrl. Did you mean: Central?");
            has(rails.run("/rails dest"), "You have no destination set.");
            has(rails.run("/rails dest Central", "/rails dest"), "Destination set to Central.", "Your destination is Central.");
            has(rails.run("/rails dest clear", "/rails dest"), "Destination cleared.", "You have no destination set.");
            // Tab completion after "dest " offers "clear" ahead of the station names.
            has(rails.run("complete /rails dest "), "clear, ");
        }
    }

    @Test
    void j03PicksADestinationOrPlatformFromMenuAndPanel() {
        try (Rails rails = new Rails(dir.resolve("chest"), "--no-panels")) {
            rails.run(LINE);
            has(rails.run("/rails", "click 24"), "Destination set to Harbor.");
            // The pin holds the rail block at y 64, not the sign's y 62.
            assertEquals(Network.pack(16, 64, 0), pin(rails));
            has(rails.run("inv"), "24: BELL x1 \"Harbor\" | 16 blocks away | This is your destination.");
            // A right click on slot 53 clears the destination and removes the pin.
            has(rails.run("click 53 right", "/rails dest"), "Destination cleared.", "You have no destination set.");
            assertNull(pin(rails));
        }
        try (Rails rails = new Rails(dir.resolve("panel"))) {
            rails.run(LINE);
            // On the map tab, cell-29 is the cell holding Centre Hill.
            has(rails.run("/rails", "press views map", "press cell-29"), "Destination set to Centre Hill.");
            assertEquals(Network.pack(8, 64, 0), pin(rails));
            has(rails.run("press clear"), "Destination cleared.");
        }
    }

    @Test
    void j04PansZoomsAndRecentresTheMap() {
        try (Rails rails = new Rails(dir.resolve("chest"), "--no-panels")) {
            rails.run(LINE);
            // Each right click on slot 8 doubles the scale: 8 becomes 16, then 32.
            has(rails.run("/rails", "click 8 right", "click 8 right", "inv"), "\"Zoom: 32 blocks per tile\"");
            // North at scale 8 moves the view 16 blocks: Central drops two rows, from slot 22 to 40.
            has(rails.run("click 8", "click 8", "click 17", "inv"), "40: BELL x1 \"Central\"");
            has(rails.run("click 53", "inv"), "22: BELL x1 \"Central\"");
        }
        try (Rails rails = new Rails(dir.resolve("panel"))) {
            rails.run(LINE);
            // Zoom level 3 gives 16 blocks per tile, with the top-left cell at X -56, Z -40.
            has(rails.run("/rails", "press views map", "press zoom 3", "panel"), "select zoom \"Zoom\" = 3",
                    "cell-0 \"X -56, Z -40\"");
            // East moves four columns at 16 blocks each, so the corner goes from -56 + 64 to X 8.
            has(rails.run("press east", "panel"), "cell-0 \"X 8, Z -40\"");
        }
    }

    @Test
    void j05ListsStationsInChat() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            // From x 10, the query "cen" matches Central and Centre Hill but not Harbor. Centre
            // Hill is 2 blocks away and Central 10, so Centre Hill is listed first.
            String out = rails.run("tp 10 64 0", "/rails stations cen");
            has(out, "Nearest stations (2 of 2):", "Centre Hill: 2 blocks away at 8, 64, 0",
                    "Central: 10 blocks away at 0, 64, 0", "Use /rails dest <station> to travel there.");
            assertTrue(out.indexOf("Centre Hill:") < out.indexOf("Central:"), out);
            has(rails.run("/rails stations"), "Nearest stations (3 of 3):");
            has(rails.run("/rails stations zzzz"), "No stations found.");
        }
    }

    @Test
    void j06SearchesAndPicksFromTheStationDirectory() {
        try (Rails rails = new Rails(dir.resolve("chest"), "--no-panels")) {
            rails.run(LINE);
            // Slot 45 opens the station directory. Slot 48 opens its search prompt, answered by
            // "answer submit".
            has(rails.run("/rails", "click 45", "tick 2", "inv"), "holder StationPicker", "2: BELL x1 \"Harbor\"",
                    "49: PAPER x1 \"Page 1 of 1\"");
            has(rails.run("click 48", "tick 1"), "Search stations");
            String found = rails.run("answer submit text=cen", "inv");
            has(found, "0: BELL x1 \"Central\"", "1: BELL x1 \"Centre Hill\"");
            assertFalse(found.contains("Harbor"), found);
            // Picking a result opens that station's 27-slot screen.
            has(rails.run("click 1", "tick 2"), "Centre Hill (27 slots)");
        }
        try (Rails rails = new Rails(dir.resolve("panel"))) {
            rails.run(LINE);
            rails.run("/rails", "press search har");
            String out = rails.run("panel");
            // Filtering moves the selection to the first row still shown, Harbor.
            has(out, "input search \"Search stations\" = \"har\"", "[Harbor | 16 blocks away] (selected)");
            assertFalse(out.contains("[Central |"), out);
            // "press search" with no text drops the filter. A descending name sort then gives
            // Harbor, Centre Hill, Central, since "Centra" sorts before "Centre".
            rails.run("press search", "press stations sort name desc");
            String sorted = rails.run("panel");
            assertTrue(sorted.indexOf("[Harbor |") < sorted.indexOf("[Centre Hill |")
                    && sorted.indexOf("[Centre Hill |") < sorted.indexOf("[Central |"), sorted);
        }
    }

    @Test
    void j07DrivesTheStationScreen() {
        try (Rails rails = new Rails(dir, "--no-panels")) {
            rails.run(LINE);
            // A right click on a map station opens its station screen rather than setting it as
            // the destination.
            has(rails.run("/rails", "click 22 right", "tick 2", "inv"), "holder StationMenu", "4: BELL x1 \"Central\"",
                    "13: CLOCK x1 \"No departures.\"", "23: NETHER_STAR x1 \"Save as favorite\"",
                    "26: MINECART x1 \"Set as destination\"");
            has(rails.run("click 23", "tick 2", "inv"), "Central added to your favorites", "\"Saved as favorite\"");
            has(rails.run("click 26", "tick 2"), "Destination set to Central.");
            // A click on slot 19 must produce no output at all.
            assertEquals("", rails.run("click 19", "tick 2"));
            // Slot 18 leads back to the 54-slot network menu.
            has(rails.run("click 18", "tick 2"), "Rail network (54 slots)");
        }
    }

    @Test
    void j08SavesAFavourite() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            // The lookup ignores case, but the station's own spelling is what gets stored.
            has(rails.run("/rails favorite central"), "Central added to your favorites (at most 18).");
            has(rails.run("/rails favorite Central"), "Central is already a favorite.");
            has(rails.run("/rails favorite Nowhere"), "That station was not found.");
            // Selects Harbor's row by its packed position, then saves it as a favourite from the
            // panel.
            has(rails.run("/rails", "press stations s" + Network.pack(16, 64, 0), "press save-favorite"), "Harbor added to your favorites");
            // Favourites are stored in the order they were added.
            assertEquals(List.of("Central", "Harbor"), Favorites.read(rails.server.player("Alex"), rails.server.world().getUID()));
        }
    }

    @Test
    void j09BrowsesUsesAndRemovesFavourites() {
        try (Rails rails = new Rails(dir.resolve("chest"), "--no-panels")) {
            rails.run(LINE);
            has(rails.run("/rails favorites", "inv"), "22: PAPER x1 \"You have no favorites yet.\"");
            rails.run("/rails favorite Central", "/rails favorite Harbor");
            has(rails.run("/rails favorites", "inv"), "1: BELL x1 \"Harbor\" | 16 blocks away at 16, 64, 0");
            has(rails.run("click 1", "tick 2"), "Destination set to Harbor.");
            // A right click on a favourite asks for confirmation before removing it.
            has(rails.run("click 0 right", "tick 2"), "Remove Central from your favorites?");
            has(rails.run("answer confirm", "inv"), "Central removed from your favorites.", "0: BELL x1 \"Harbor\"");
        }
        try (Rails rails = new Rails(dir.resolve("panel"))) {
            rails.run(LINE);
            rails.run("/rails favorite Harbor");
            has(rails.run("/rails favorites"), "favorites \"Favorite stations\"", "[Harbor | 16 blocks away] (selected)");
            has(rails.run("press destination"), "Destination set to Harbor.");
            has(rails.run("press remove", "confirm"), "ok: Harbor removed from your favorites.");
            has(rails.run("config favorites.enabled false", "/rails favorites"), "This feature is turned off.");
        }
    }

    @Test
    void j10ShowsCartInfo() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            has(rails.run("/rails info"), "You are not riding or looking at a cart.");
            rails.run("sign 3 62 0 [rails]|speed|54km/h", "tick 1", "cart 1 64 0", "ride #1", "push #1 0.4 0 0", "tick 8");
            // The push of 0.4 blocks per tick, times 20 ticks and 3.6, gives 28.8, shown as 29
            // km/h. The max of 54 km/h comes from the speed sign at x 3.
            has(rails.run("/rails info"), "Speed 29 km/h, max 54 km/h, sign speed 54 km/h, destination -, owner Alex.");
            // With the train permission, using CHAIN on carts #2 and #3 couples them. Looking at
            // #3 makes it the target of /rails info.
            rails.run("leave", "grant vystormrails.train", "cart 12 64 0", "cart 14 64 0", "hold CHAIN", "use #2", "use #3",
                    "tp 13 64 1", "look #3");
            has(rails.run("/rails info"), "owner Alex.", "This cart is part of a train of 2 cars.");
        }
    }

    @Test
    void j11TogglesPersonalPreferences() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            // Each option toggles. The speedometer shows ✗ because turning it off stores the
            // hide_speed flag.
            has(rails.run("/rails info quiet", "/rails info park", "/rails info speedometer"), "quiet: ✓", "park: ✓",
                    "speedometer: ✗");
            assertTrue(data(rails).has(new NamespacedKey("vystormrails", "hide_speed"), PersistentDataType.BYTE));
            has(rails.run("/rails info quiet"), "quiet: ✗");
            // Turning an option off removes its key rather than storing a false byte.
            assertFalse(data(rails).has(new NamespacedKey("vystormrails", "quiet"), PersistentDataType.BYTE));
            has(rails.run("/rails info loud"), "Options: quiet, speedometer, park, claim.");
        }
    }

    @Test
    void j12ShowsTheSpeedometerWithDestinationDistance() {
        try (Rails rails = new Rails(dir)) {
            // The empty cart takes its destination from the sign; Alex boards without one of his own.
            rails.run("join Alex", "fill 0 63 0 120 63 0 STONE", "fill 0 64 0 120 64 0 RAIL east_west",
                    "sign 110 62 0 [rails]|station|0|Far End", "sign 3 62 0 [rails]|dest|Far End", "tick 1", "cart 1 64 0",
                    "push #1 0.4 0 0", "tick 8", "ride #1");
            // The speedometer shows on the action bar with the speed, the max and the cart's
            // destination taken from the dest sign.
            has(rails.run("tick 11"), "[Alex actionbar] 29 km/h (max 29 km/h) to Far End, 10");
            rails.run("/rails info speedometer");
            // After the speedometer is turned off, no action-bar message appears over the same
            // number of ticks.
            assertFalse(rails.run("tick 11").contains("actionbar"));
        }
    }

    @Test
    void j13ListsSpeedAndCartBlocksForPlayersAndTheConsole() {
        try (Rails rails = new Rails(dir)) {
            rails.run("join Alex");
            // Players see title-cased block names, the console lowercase ones.
            has(rails.run("/rails blocks"), "[Alex] Cart blocks:", "[Alex] Diamond Block: 108 km/h",
                    "[Alex] Jump pad: Slime Block");
            has(rails.run("console /rails blocks"), "[console] diamond block: 108 km/h", "[console] Jump pad: slime block");
            // With speed blocks disabled, players no longer see them, but the console listing
            // below still shows them.
            String hidden = rails.run("config speed-blocks.enabled false", "/rails blocks");
            has(hidden, "[Alex] Jump pad: Slime Block");
            assertFalse(hidden.contains("Diamond Block"), hidden);
            has(rails.run("console /rails blocks"), "[console] diamond block: 108 km/h");
        }
    }
}
