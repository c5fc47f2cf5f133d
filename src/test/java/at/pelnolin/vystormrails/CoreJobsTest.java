package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the jobs rest on in the Core's commands, economy, screens and integrations, typed at the console. */
class CoreJobsTest {
    @TempDir
    Path folder;

    /** A line of rails east along z=0 with station signs (wait 0 s) under the given x. */
    private static String[] line(String... stations) {
        String[] lines = new String[3 + stations.length + 1];
        lines[0] = "join Alex";
        lines[1] = "fill 0 63 0 30 63 0 STONE";
        lines[2] = "fill 0 64 0 30 64 0 RAIL east_west";
        for (int i = 0; i < stations.length; i++) lines[3 + i] = "sign " + stations[i];
        lines[lines.length - 1] = "tick 2";
        return lines;
    }

    @Test
    void everyLabelReachesTheTreeAndPlayerOnlyRefusesTheConsole() {
        try (Rails rails = new Rails(folder)) {
            for (String label : new String[] {"rails", "vrails", "cart"})
                assertEquals("[console] /rails help\n", rails.run("console /" + label));
            // A sub-command is found under an alias as under the name.
            assertTrue(rails.run("console /cart fare").contains("[console] No fares are set."));
            assertTrue(rails.run("console /vrails dest Central").contains("Only players can use this command."));
            assertTrue(rails.run("console /rails destination").contains("Only players can use this command."));
        }
    }

    @Test
    void permissionsOnTheWayDownAndMissingArgumentsGetTheirMessages() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            assertTrue(rails.run("/rails reload").contains("[Alex] You do not have permission to use this command."));
            rails.run("grant vystormrails.admin");
            assertTrue(rails.run("/rails reload").contains("[Alex] VystormRails reloaded."));
            assertTrue(rails.run("/rails favorite").contains("[Alex] Usage: /rails favorite <name>"));
            // An optional greedy argument left out reaches the body as null: the current value is shown.
            assertTrue(rails.run("/rails dest").contains("[Alex] You have no destination set."));
            // ctx.fail ends the body with its message; the keyword "clear" is recognised.
            assertTrue(rails.run("/rails uncouple").contains("[Alex] You are not riding or looking at a cart."));
            rails.run("/rails dest Central");
            assertTrue(rails.run("/rails dest CLEAR").contains("[Alex] Destination cleared."));
            assertTrue(rails.run("complete /rails dest cl").contains("Completions for Alex: clear\n"));
        }
    }

    @Test
    void fareCompletionOffersStationTailsFilteredByTheTypedWord() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line("8 62 0 [rails]|station|0|Central Station", "20 62 0 [rails]|station|0|Centre Park",
                    "28 62 0 [rails]|station|0|Harbour"));
            rails.run("op");
            assertTrue(rails.run("complete /rails fare Cen").contains("Completions for Alex: Central Station, Centre Park\n"));
            assertTrue(rails.run("complete /rails fare central ").contains("Completions for Alex: Station\n"));
            assertTrue(rails.run("complete /rails fare Central Station ").contains("Completions for Alex: off, 5, 10\n"));
            assertTrue(rails.run("complete /rails fare Central Station 1").contains("Completions for Alex: 10\n"));
        }
    }

    @Test
    void networkPanelRowDestinationButtonAndMapTabDoWhatActSays() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line("8 62 0 [rails]|station|0|Central", "20 62 0 [rails]|station|0|Harbour"));
            String shown = rails.run("/rails");
            Matcher harbour = Pattern.compile("row (\\S+) \\[Harbour \\| 20 blocks away\\]").matcher(shown);
            assertTrue(harbour.find(), shown);
            assertTrue(shown.contains("[Central | 8 blocks away] (selected)"), shown);
            String selected = rails.run("press stations " + harbour.group(1), "panel");
            assertTrue(selected.contains("heading(2) \"Harbour\""), selected);
            assertTrue(selected.contains("[Harbour | 20 blocks away] (selected)"), selected);
            assertTrue(rails.run("press destination").contains("[Alex] Destination set to Harbour."));
            assertTrue(rails.run("/rails dest").contains("[Alex] Your destination is Harbour."));
            String map = rails.run("press views map", "panel");
            assertTrue(map.contains("tab map \"Map\" (selected)"), map);
            assertTrue(map.contains("\"Central\" (ghost, icon BELL"), map);
            assertTrue(map.contains("\"Harbour\" (ghost, icon BELL"), map);
        }
    }

    @Test
    void speedPlaceholderFollowsTheRiddenCart() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line());
            assertEquals("[placeholder] rails:speed_kmh = 0\n", rails.run("placeholder rails:speed_kmh"));
            rails.run("cart 0 64 0", "ride #1", "push #1 0.4 0 0", "tick 3");
            // 0.4 blocks a tick is 28.8 km/h.
            assertEquals("[placeholder] rails:speed_kmh = 29\n", rails.run("placeholder rails:speed_kmh"));
            assertEquals("[placeholder] rails:riding = true\n", rails.run("placeholder rails:riding"));
        }
    }

    @Test
    void railSignsFlagDeniedMakesStationSignsInert() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line("8 62 0 [rails]|station|1|Central"));
            assertEquals("[flag] rail-signs = deny in world\n", rails.run("flag rail-signs deny"));
            rails.run("cart 5 64 0", "ride #1", "push #1 0.4 0 0");
            String passed = rails.run("tick 12", "carts");
            assertFalse(passed.contains("Central"), passed);
            assertTrue(passed.contains("v=0.4,0,0"), passed);
            rails.run("flag rail-signs allow", "leave", "cart 5 64 0", "ride #2", "push #2 0.4 0 0");
            assertTrue(rails.run("tick 12").contains("Central: departure in"));
        }
    }
}
