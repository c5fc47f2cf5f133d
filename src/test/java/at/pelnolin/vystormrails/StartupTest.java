/*
 * Starts and stops the plugin through the Rails test harness. Each test builds a Rails over the
 * JUnit temporary folder, with flags where needed, inside try-with-resources so it is closed after
 * the checks. The tests cover a normal start that logs no warnings, the lite mode used under
 * "--no-core", the refusal to enable under "--old-core", and a restart that closes an open chest
 * menu.
 */
package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up and shutdown through plugin.yml, as the server does it. */
class StartupTest {
    @TempDir
    Path folder;

    @Test
    void enablesThroughPluginYmlAndDisablesCleanly() {
        // Collects the message of every record at WARNING or above, which includes SEVERE, logged
        // on the "VystormRails" logger while the harness runs.
        List<String> problems = new ArrayList<>();
        Handler warnings = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) problems.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Named loggers are shared across the JVM, so the handler is removed in the finally block
        // to keep it from catching records in later tests.
        Logger logger = Logger.getLogger("VystormRails");
        logger.addHandler(warnings);
        try (Rails rails = new Rails(folder)) {
            assertNotNull(rails.plugin());
            assertTrue(Files.exists(folder.resolve("plugins/VystormRails/config.yml")));
            assertTrue(rails.run("console /rails").contains("/rails help"));
        } finally {
            logger.removeHandler(warnings);
        }
        // Checked after the try block so that records logged while the harness closes are counted
        // as well.
        assertEquals(List.of(), problems);
    }

    @Test
    void withoutCoreRunsLiteMode() {
        try (Rails rails = new Rails(folder, "--no-core")) {
            assertTrue(rails.run("join Op op").contains(LiteMode.MESSAGE));
            rails.run("fill 0 63 0 20 63 0 DIAMOND_BLOCK", "fill 0 64 0 9 64 0 RAIL east_west",
                    "set 10 64 0 RAIL south_west", "cart 0 64 0", "push #1 0.3 0 0", "tick 6");
            // After six ticks on the diamond-block stretch, the cart listing must report max=1.5.
            assertTrue(rails.run("carts").contains("max=1.5"));
            // Entering x=7 puts the bend at x=10 three blocks ahead.
            rails.run("tick 18");
            // Near the south_west bend the reported max must drop to 0.4.
            assertTrue(rails.run("carts").contains("max=0.4"));
        }
    }

    @Test
    void olderCoreIsRefused() {
        try (Rails rails = new Rails(folder, "--old-core")) {
            assertNull(rails.plugin());
            // The plugin stays registered under its name but is left disabled.
            assertFalse(rails.server.getPluginManager().getPlugin("VystormRails").isEnabled());
        }
    }

    @Test
    void disableClosesTheStationMenu() {
        try (Rails rails = new Rails(folder, "--no-panels")) {
            rails.run("join Alex", "set 0 63 0 STONE", "place 0 64 0 RAIL", "sign 0 62 0 [rails]|station|5|Central",
                    "tick 2", "/rails", "click 45", "tick 2", "click 0", "tick 2");
            assertTrue(rails.run("inv").contains("holder StationMenu"));
            rails.run("restart");
            // After the restart the player has no open inventory holder, so the station menu
            // opened before it was closed.
            assertTrue(rails.run("inv").contains("holder none"));
        }
    }
}
