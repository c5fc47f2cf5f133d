package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
        Logger logger = Logger.getLogger("VystormRails");
        logger.addHandler(warnings);
        try (Rails rails = new Rails(folder)) {
            assertNotNull(rails.plugin());
            assertTrue(Files.exists(folder.resolve("plugins/VystormRails/config.yml")));
            assertTrue(rails.run("console /rails").contains("/rails help"));
        } finally {
            logger.removeHandler(warnings);
        }
        assertEquals(List.of(), problems);
    }
}
