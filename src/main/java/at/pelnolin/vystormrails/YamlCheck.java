/*
 * Validates YAML files before the plugin uses them and turns parser failures into short "line X,
 * column Y: reason" texts. problem and describe produce that text, and readConfig and the data
 * loaders act on it. readConfig snapshots a well-formed config.yml to config.last-good.yml and, on
 * a startup parse failure, fills the live configuration from that snapshot. loadData and the
 * backup methods copy a malformed data file to a uniquely named sibling and hand back an empty
 * configuration, so the original file is kept unchanged.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * YAML validation helpers: turns SnakeYAML errors into short messages, keeps a
 * last good copy of {@code config.yml}, and copies malformed data files aside
 * before they are used.
 */
final class YamlCheck {

    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {
    }

    /** {@code null} when the file is missing or well-formed. */
    static String problem(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException invalid) {
            return describe(invalid);
        } catch (IOException | RuntimeException unreadable) {
            // String.valueOf turns a missing message into the text "null", so callers always get a
            // non-null problem for an unreadable file.
            return String.valueOf(unreadable.getMessage());
        }
    }

    /**
     * Reduces a parser message to the last mark ("line X, column Y") plus the
     * text line that preceded it, dropping quoted source lines and exception
     * class prefixes.
     */
    static String describe(Throwable failure) {
        String message = String.valueOf(failure.getMessage());
        String where = null;
        String why = null;
        String last = null;
        // The last mark wins, and why holds the text line seen just before it, so lines after that
        // mark never change the result.
        for (String line : message.split("\\R")) {
            Matcher mark = MARK.matcher(line);
            if (mark.find()) {
                where = "line " + mark.group(1) + ", column " + mark.group(2);
                why = last;
                continue;
            }
            String text = line.strip();
            // Skips blank lines, caret pointer lines and quoted source lines, which start with
            // four spaces.
            if (text.isEmpty() || text.equals("^") || line.startsWith("    ")) {
                continue;
            }
            last = text.replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }
        // With no mark found, the whole message is returned with only its class prefix removed.
        if (where == null) {
            return message.strip().replaceFirst("^[\\w.$]+(Exception|Error):\\s*", "");
        }
        return why != null && !why.isBlank() ? where + ": " + why : where;
    }

    /**
     * Loads {@code config.yml}. A well-formed file is reloaded and saved as
     * {@code config.last-good.yml}. A malformed file is left unchanged; outside
     * a reload the settings from {@code config.last-good.yml} are applied when
     * that file can be read, on a reload the current settings stay active.
     *
     * @param reload {@code true} when called for a reload
     * @return the parse problem, or {@code null} when the file loaded
     */
    static String readConfig(JavaPlugin plugin, boolean reload) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        String problem = YamlCheck.problem(file);
        if (problem == null) {
            plugin.reloadConfig();
            // problem also returns null for a missing file, so a snapshot is written only when
            // config.yml really exists.
            if (file.isFile()) {
                try {
                    AtomicFilesInterface.DEFAULT.write(file.toPath().resolveSibling("config.last-good.yml"),
                            Files.readAllBytes(file.toPath()));
                } catch (IOException failure) {
                    plugin.getLogger().warning("Cannot save last good settings: " + failure);
                }
            }
            return null;
        }
        boolean recovered = false;
        File goodCopy = new File(plugin.getDataFolder(), "config.last-good.yml");
        // On a reload nothing is restored, which leaves the settings already in memory active.
        if (!reload && goodCopy.isFile()) {
            try {
                YamlConfiguration good = new YamlConfiguration();
                good.load(goodCopy);
                FileConfiguration live = plugin.getConfig();
                // The keys are copied first, because removing entries while iterating the live key
                // set would change that set during the loop.
                for (String key : Set.copyOf(live.getKeys(false))) {
                    live.set(key, null);
                }
                // Only leaf values are copied; setting their dotted paths recreates the enclosing
                // sections.
                for (String key : good.getKeys(true)) {
                    if (!good.isConfigurationSection(key)) {
                        live.set(key, good.get(key));
                    }
                }
                recovered = true;
            } catch (IOException | InvalidConfigurationException unreadable) {
                plugin.getLogger().warning("Cannot read config.last-good.yml: " + unreadable);
            }
        }
        // Picks one of three endings: reload kept current settings, snapshot restored, or nothing
        // restored.
        plugin.getLogger().severe("config.yml has a YAML error at " + problem + ". The file was not changed; "
                + (reload ? "the last good settings stay active."
                : recovered ? "settings from config.last-good.yml are active."
                : "the plugin runs with its default settings.")
                + " Fix the file and reload.");
        return problem;
    }

    /**
     * Loads a data file. A malformed file is copied aside and an empty
     * configuration is returned instead.
     */
    static YamlConfiguration loadData(Path file, Logger log) {
        YamlConfiguration data = new YamlConfiguration();
        if (file == null || !Files.isRegularFile(file)) {
            return data;
        }
        // A non-null result means the file was malformed and copied aside. If copying failed,
        // loading still runs, and its failure is only logged.
        if (backup(file, log) != null) {
            return data;
        }
        try {
            data.load(file.toFile());
        } catch (IOException | InvalidConfigurationException | RuntimeException unreadable) {
            log.severe(file.getFileName() + " could not be read (" + unreadable.getMessage() + ").");
        }
        return data;
    }

    /**
     * Copies the file aside when it is malformed.
     *
     * @return the copy's location, or {@code null} when the file is well-formed
     *         or could not be copied
     */
    static Path backup(Path file, Logger log) {
        String problem = problem(file.toFile());
        if (problem == null) {
            return null;
        }
        return backup(file, log, problem);
    }

    /**
     * Copies the file to a timestamped sibling and logs the given problem.
     *
     * @return the copy's location, or {@code null} when copying failed
     */
    static Path backup(Path file, Logger log, String problem) {
        // A millisecond timestamp plus a random UUID gives each copy a distinct name. This matters
        // because Files.copy without REPLACE_EXISTING fails when the target already exists.
        Path copy = file.resolveSibling(file.getFileName() + ".broken-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
                + "-" + UUID.randomUUID());
        try {
            Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
            log.severe(file.getFileName() + " could not be loaded: " + problem
                    + ". Recovery copy: " + copy.getFileName());
            return copy;
        } catch (IOException failure) {
            // The source file stays untouched, and the null result tells loadData to attempt the
            // load anyway.
            log.severe(file.getFileName() + " has a YAML error at " + problem
                    + " and could not be copied (" + failure.getMessage() + ").");
            return null;
        }
    }
}
