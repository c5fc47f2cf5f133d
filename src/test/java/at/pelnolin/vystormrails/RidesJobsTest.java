package at.pelnolin.vystormrails;

import static at.pelnolin.vystormrails.Rails.has;
import static at.pelnolin.vystormrails.Rails.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J63–J76 (rides, rankings, integrations, reload, start-up), each started from the console. */
class RidesJobsTest {
    /** Alex on a line east along z 0 on stone, a diamond block under x 5. */
    static final String[] LINE = {"join Alex", "fill 0 63 0 40 63 0 STONE", "set 5 63 0 DIAMOND_BLOCK",
            "fill 0 64 0 40 64 0 RAIL east_west"};

    @TempDir
    Path dir;

    static Path data(Path folder, String file) {
        return folder.resolve("plugins/VystormRails").resolve(file);
    }

    /** Replaces the first "key: old" line of config.yml, as an admin edits it. */
    static void edit(Path folder, String from, String to) throws IOException {
        Path config = data(folder, "config.yml");
        String text = Files.readString(config);
        assertTrue(text.contains(from), from);
        Files.writeString(config, text.replaceFirst(java.util.regex.Pattern.quote(from), to));
    }

    @Test
    void j63CountsDistanceAndOneTripPerBoarding() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            rails.run("set 5 63 0 STONE", "cart 0 64 0", "ride #1", "push #1 0.4 0 0", "tick 45", "leave", "restart");
            YamlConfiguration saved = Rails.yaml(data(dir, "riders.yml"));
            String alex = "players." + rails.server.player("Alex").getUniqueId();
            assertEquals(1, saved.getInt("format"));
            assertEquals("Alex", saved.getString(alex + ".name"));
            assertEquals(1, saved.getLong(alex + ".trips"));
            assertTrue(saved.getDouble(alex + ".distance") > 16, saved.saveToString());
        }
    }

    @Test
    void j64RankingsPublishedAndRemovedWithTheSwitch() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            rails.run("set 5 63 0 STONE", "cart 0 64 0", "ride #1", "push #1 0.4 0 0", "tick 45", "leave");
            has(rails.run("ranking rails:distance", "ranking rails:trips"), "\"Distance by cart\" (1 row)", "\"Cart trips\" (1 row)", "1. Alex 1");
            has(rails.run("config rankings.enabled false", "ranking"), "[ranking] no rankings");
            has(rails.run("config rankings.enabled true", "ranking"), "rails:distance", "rails:trips");
        }
    }

    @Test
    void j65PlaceholdersIncludingFareAndItsMissingArgument() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            rails.run("op", "sign 20 62 0 [rails]|station|3|e Central", "tick 1", "/rails fare Central 5",
                    "/rails dest Central", "cart 0 64 0", "ride #1", "push #1 0.3 0 0", "tick 2");
            has(rails.run("placeholder rails:fare:Central", "placeholder rails:fare:", "placeholder rails:riding",
                    "placeholder rails:destination", "placeholder rails:nearest_station"),
                    "rails:fare:Central = \"5\"", "rails:fare: = (unresolved)", "rails:riding = true",
                    "rails:destination = \"Central\"", "rails:nearest_station = \"Central\"");
        }
    }

    @Test
    void j66TravelToEntrySetsTheDestination() {
        try (Rails rails = new Rails(dir)) {
            has(rails.run("join Bob", "join Alex", "playermenu Bob"), "(0 entries)");
            rails.run(LINE);
            rails.run("sign 20 62 0 [rails]|station|3|e Central", "tick 1", "as Bob", "tp 25 64 3", "as Alex");
            has(rails.run("playermenu Bob"), "travel-to MINECART \"Travel to Bob\"", "to Central, the station nearest to Bob");
            has(rails.run("playermenu Bob travel-to", "placeholder rails:destination"), "Destination set to Central.",
                    "rails:destination = \"Central\"");
        }
    }

    @Test
    void j67MainMenuEntryOpensThePanelOrTheChestMenu() {
        try (Rails rails = new Rails(dir.resolve("panels"))) {
            rails.run(LINE);
            has(rails.run("/vmenu"), "network \"Rails\" (world, MINECART)");
            has(rails.run("/vmenu network"), "[panel Alex] network \"Rail network\"");
            lacks(rails.run("config map.enabled false", "/vmenu"), "network \"Rails\"");
        }
        try (Rails rails = new Rails(dir.resolve("chest"), "--no-panels")) {
            rails.run(LINE);
            has(rails.run("/vmenu network", "tick 1", "inv"), "holder NetworkMenu");
        }
    }

    @Test
    void j68ConfigEditorChangesApplyAtOnce() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            rails.run("config favorites.enabled false");
            lacks(rails.run("complete /rails "), "favorite");
            has(rails.run("/rails favorites"), "This feature is turned off.");
            rails.run("config speed.default 0.2", "cart 0 64 0", "push #1 0.3 0 0", "tick 8");
            has(rails.run("carts"), "max=0.2");
        }
    }

    @Test
    void j69TutorialFollowsItsSwitch() {
        try (Rails rails = new Rails(dir)) {
            rails.run("join Alex");
            has(rails.run("/vmenu"), "tutorial \"Tutorial: VystormRails\"");
            lacks(rails.run("config tutorial.enabled false", "/vmenu"), "Tutorial: VystormRails");
            has(rails.run("config tutorial.enabled true", "/vmenu tutorial"), "tutorial of VystormRails", "Rankings:");
        }
    }

    @Test
    void j70AreaFlagsDenyTheirEffectHere() {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            rails.run("flag rail-speed deny", "cart 0 64 0", "push #1 0.3 0 0", "tick 17");
            has(rails.run("carts"), "max=0.4");
            rails.run("flag rail-speed allow", "hold CHAIN", "cart 20 64 2", "cart 21 64 2", "flag trains deny");
            has(rails.run("use #2"), "This area does not allow Trains.");
            rails.run("flag trains allow", "use #2");
            has(rails.run("use #3"), "Carts coupled.");
        }
    }

    /** The setup file as served by the enabled plugin. */
    static String setup(Rails rails) throws IOException {
        try (InputStream in = ((JavaPlugin) rails.server.getPluginManager().getPlugin("VystormRails")).getResource("setup.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void j71SetupRecommendsFaresOffWithoutAnEconomy() throws IOException {
        String original;
        try (InputStream in = RailsBootstrap.class.getClassLoader().getResourceAsStream("setup.yml")) {
            original = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject before = JsonParser.parseString(original).getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject();
        try (Rails rails = new Rails(dir.resolve("poor"), "--no-economy")) {
            JsonObject fares = JsonParser.parseString(setup(rails)).getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject();
            assertEquals("fares", fares.get("id").getAsString());
            assertEquals("off", fares.get("recommended").getAsString());
            Map<String, String> notes = Map.of("en", "No economy is connected.", "de", "Keine Wirtschaft angebunden.",
                    "fr", "Aucune économie connectée.", "it", "Nessuna economia collegata.",
                    "pt_br", "Nenhuma economia conectada.", "ru", "Экономика не подключена.", "zh_cn", "未连接经济插件。");
            notes.forEach((lang, note) -> assertEquals(note + " " + before.getAsJsonObject("text").get(lang).getAsString(),
                    fares.getAsJsonObject("text").get(lang).getAsString(), lang));
        }
        try (Rails rails = new Rails(dir.resolve("rich"))) {
            assertEquals(original, setup(rails));
        }
    }

    @Test
    void j72UpdateCheckRegisteredThroughCore() {
        try (Rails rails = new Rails(dir)) {
            has(rails.run("restart"), "Update check registered for VystormRails (resource 140076)");
        }
    }

    @Test
    void j73FullPluginIsTheRunningPluginThenNull() {
        try (Rails rails = new Rails(dir)) {
            RailsBootstrap bootstrap = (RailsBootstrap) rails.server.getPluginManager().getPlugin("VystormRails");
            assertTrue(bootstrap.fullPlugin() instanceof RailsPlugin);
            rails.server.disable(bootstrap);
            assertNull(bootstrap.fullPlugin());
        }
    }

    @Test
    void j74SubcommandsFollowTheirSwitchesAfterReload() throws IOException {
        try (Rails rails = new Rails(dir)) {
            has(rails.run("join Alex", "/rails reload"), "You do not have permission to use this command.");
            rails.run("op");
            edit(dir, "stations:\n  enabled: true", "stations:\n  enabled: false");
            has(rails.run("/rails reload"), "reloaded");
            String listed = rails.run("complete /rails ");
            lacks(listed, "stations");
            has(listed, "departures");
            edit(dir, "stations:\n  enabled: false", "stations:\n  enabled: true");
            has(rails.run("/rails reload", "complete /rails "), "stations");
        }
    }

    @Test
    void j75ReloadAppliesNewSettingsAndRefusesABrokenFile() throws IOException {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            edit(dir, "  cap: 1.5", "  cap: 0.3");
            has(rails.run("console /rails reload"), "[console] VystormRails reloaded.");
            rails.run("cart 0 64 0", "push #1 1 0 0", "tick 4");
            has(rails.run("carts"), "max=0.3");
            Files.writeString(data(dir, "config.yml"), "speed:\n  cap: [1.0\n", java.nio.file.StandardOpenOption.APPEND);
            String out = rails.run("console /rails reload");
            assertTrue(out.matches("(?s).*config\\.yml was not loaded: line \\d+, column \\d+: .*"), out);
            rails.run("cart 0 64 0", "push #2 1 0 0", "tick 4");
            has(rails.run("carts"), "#2 rideable at 1.", "max=0.3");
        }
    }

    @Test
    void j76HoldsMapsAndRidersKeptAcrossRestartAndABrokenFirstStart() throws IOException {
        try (Rails rails = new Rails(dir)) {
            rails.run(LINE);
            rails.run("set 5 63 0 STONE", "sign 8 62 0 [rails]|station|10|e Central", "tick 1", "cart 0 64 0",
                    "ride #1", "push #1 0.4 0 0", "tick 30", "leave");
            has(rails.run("carts"), "station_wait=");
            rails.run("restart", "tick 2");
            has(rails.run("carts"), "v=0,0,0", "station_wait=");
            has(rails.run("/rails stations"), "Central: 0 blocks away");
            assertTrue(Files.exists(data(dir, "riders.yml")));
            try (var maps = Files.list(data(dir, "network"))) {
                assertTrue(maps.anyMatch(file -> file.toString().endsWith(".bin")));
            }
            edit(dir, "  cap: 1.5", "  cap: 0.3");
            rails.run("console /rails reload");
            Files.writeString(data(dir, "config.yml"), "speed:\n  cap: [1.0\n", java.nio.file.StandardOpenOption.APPEND);
            has(rails.run("restart"), "config.yml has a YAML error at line", "settings from config.last-good.yml are active");
            assertNotNull(rails.plugin());
            rails.run("cart 0 64 0", "push #2 1 0 0", "tick 4");
            has(rails.run("carts"), "max=0.3");
        }
    }
}
