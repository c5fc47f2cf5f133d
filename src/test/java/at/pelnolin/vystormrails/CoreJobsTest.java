/*
 * Drives a simulated server through console lines and checks the printed output of two jobs that
 * rest on the Core: tab completion of fare arguments, and the rail-signs flag. Each test opens a
 * Rails harness on the temporary folder inside try-with-resources, lays track with the line
 * helper, then feeds commands through run and matches its returned text.
 */
package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the jobs rest on in the Core's commands, economy, screens and integrations, typed at the console. */
class CoreJobsTest {
    @TempDir
    Path folder;

    /** A line of rails east along z=0 with station signs (wait 0 s) under the given x. */
    private static String[] line(String... stations) {
        // Three setup lines come first, then one sign per station, then a closing tick, so three
        // stations give an array of seven.
        String[] lines = new String[3 + stations.length + 1];
        lines[0] = "join Alex";
        lines[1] = "fill 0 63 0 30 63 0 STONE";
        lines[2] = "fill 0 64 0 30 64 0 RAIL east_west";
        for (int i = 0; i < stations.length; i++) lines[3 + i] = "sign " + stations[i];
        // The last slot is always the tick, so every sign is placed before time moves on.
        lines[lines.length - 1] = "tick 2";
        return lines;
    }

    @Test
    void fareCompletionOffersStationTailsFilteredByTheTypedWord() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line("8 62 0 [rails]|station|0|Central Station", "20 62 0 [rails]|station|0|Centre Park",
                    "28 62 0 [rails]|station|0|Harbour"));
            rails.run("op");
            // Station names match the typed word without case: Cen keeps Central Station and
            // Centre Park and drops Harbour.
            assertTrue(rails.run("complete /rails fare Cen").contains("Completions for Alex: Central Station, Centre Park\n"));
            // After a complete first word and a space, only the rest of the matching name is
            // offered, here Station.
            assertTrue(rails.run("complete /rails fare central ").contains("Completions for Alex: Station\n"));
            // After a whole station name, the amount slot offers off and two sample amounts.
            assertTrue(rails.run("complete /rails fare Central Station ").contains("Completions for Alex: off, 5, 10\n"));
            // The typed 1 filters those samples by prefix, so only 10 is left.
            assertTrue(rails.run("complete /rails fare Central Station 1").contains("Completions for Alex: 10\n"));
        }
    }

    @Test
    void railSignsFlagDeniedMakesStationSignsInert() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line("8 62 0 [rails]|station|1|Central"));
            // The flag is set for the world and echoed in a fixed form.
            assertEquals("[flag] rail-signs = deny in world\n", rails.run("flag rail-signs deny"));
            rails.run("cart 5 64 0", "ride #1", "push #1 0.4 0 0");
            // With the flag denied, the cart rolls past the Central sign as if it were not there.
            String passed = rails.run("tick 12", "carts");
            assertFalse(passed.contains("Central"), passed);
            // The speed is still the pushed 0.4, so no station stopped the cart.
            assertTrue(passed.contains("v=0.4,0,0"), passed);
            rails.run("flag rail-signs allow", "leave", "cart 5 64 0", "ride #2", "push #2 0.4 0 0");
            // Once the flag is allowed again, a fresh cart on the same run stops at Central and
            // announces its departure.
            assertTrue(rails.run("tick 12").contains("Central: departure in"));
        }
    }
}
