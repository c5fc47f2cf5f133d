package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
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
    void aSwitchTurnedOffInTheFileAndReloadedHidesItsSubcommand() throws Exception {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            assertTrue(rails.run("complete /rails st").contains("Completions for Alex: stations\n"));
            Path config = folder.resolve("plugins/VystormRails/config.yml");
            Files.writeString(config, Files.readString(config).replace("stations:\n  enabled: true", "stations:\n  enabled: false"));
            rails.run("console /rails reload");
            assertTrue(rails.run("complete /rails st").contains("Completions for Alex: (none)\n"));
            String listed = rails.run("complete /rails ");
            assertFalse(listed.contains("stations"), listed);
            assertTrue(listed.contains("favorites"), listed);
        }
    }

    @Test
    void aFarePaidAtDepartureMovesMoneyFromRiderToPayee() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line("8 62 0 [rails]|station|0|e Central"));
            rails.run("join Bob", "as Alex", "console /rails fare Central 5", "config fares.payee Bob");
            String ride = rails.run("cart 6 64 0", "ride #1", "push #1 0.4 0 0", "tick 14");
            assertTrue(ride.contains("[Alex actionbar] Paid 5.00 coins at Central."), ride);
            assertTrue(rails.run("balance Alex").contains("Balance of Alex: 95.00 coins"));
            assertTrue(rails.run("balance Bob").contains("Balance of Bob: 105.00 coins"));
            // A rider who cannot pay is put off the cart and keeps the balance.
            rails.run("balance Alex 2", "leave", "cart 6 64 0", "ride #2", "push #2 0.4 0 0");
            String poor = rails.run("tick 14");
            assertFalse(poor.contains("Paid"), poor);
            assertTrue(rails.run("balance Alex").contains("Balance of Alex: 2.00 coins"));
            assertTrue(rails.run("balance Bob").contains("Balance of Bob: 105.00 coins"));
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
    void ticketBuyAsksInADialogAndOnlyAConfirmBuys() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            String asked = rails.run("/rails ticket buy");
            assertTrue(asked.contains("[dialog Alex] Buy day ticket"), asked);
            assertTrue(asked.contains("A day ticket costs 50.00 coins."), asked);
            rails.run("answer cancel");
            assertTrue(rails.run("balance Alex").contains("100.00 coins"));
            rails.run("/rails ticket buy");
            assertTrue(rails.run("answer confirm").contains("[Alex] Day ticket bought for 50.00 coins. It is valid for 24 hours."));
            assertTrue(rails.run("balance Alex").contains("50.00 coins"));
            assertTrue(rails.run("/rails ticket").contains("[Alex] Your day ticket is valid for 24 hours."));
            // A price beyond the balance buys nothing and takes nothing.
            rails.run("balance Alex 40", "/rails ticket buy");
            assertTrue(rails.run("answer 1").contains("[Alex] You cannot pay 50.00 coins."));
            assertTrue(rails.run("balance Alex").contains("40.00 coins"));
        }
    }

    @Test
    void panelTicketButtonRunsOnlyWhenItsQuestionIsConfirmed() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line("8 62 0 [rails]|station|0|Central"));
            rails.run("/rails");
            String asked = rails.run("press buy-ticket");
            assertTrue(asked.contains("confirm: Buy day ticket - Buy a day ticket for 50.00 coins?"), asked);
            rails.run("cancel");
            assertTrue(rails.run("balance Alex").contains("100.00 coins"));
            rails.run("press buy-ticket");
            assertTrue(rails.run("confirm").contains("[Alex] Day ticket bought for 50.00 coins."));
            assertTrue(rails.run("balance Alex").contains("50.00 coins"));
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
    void playerMenuTravelToSetsTheStationNearestTheTarget() {
        try (Rails rails = new Rails(folder)) {
            rails.run(line("8 62 0 [rails]|station|0|Central", "28 62 0 [rails]|station|0|Harbour"));
            rails.run("join Bob", "tp 27 64 0", "as Alex");
            String listed = rails.run("playermenu Bob");
            assertTrue(listed.contains("travel-to MINECART \"Travel to Bob\""), listed);
            assertTrue(listed.contains("Set your destination to Harbour, the station nearest to Bob"), listed);
            String clicked = rails.run("playermenu Bob travel-to");
            assertTrue(clicked.contains("[Alex] Destination set to Harbour."), clicked);
            assertTrue(clicked.contains("travel-to -> CLOSE"), clicked);
            assertTrue(rails.run("/rails dest").contains("Your destination is Harbour."));
        }
    }

    @Test
    void configEditorTurningFavoritesOffHidesAndRefusesFavorite() throws Exception {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            assertTrue(rails.run("config favorites.enabled false").contains("favorites.enabled = false (saved)"));
            assertTrue(Files.readString(folder.resolve("plugins/VystormRails/config.yml")).contains("favorites:\n  enabled: false"));
            assertTrue(rails.run("complete /rails fav").contains("Completions for Alex: (none)\n"));
            assertTrue(rails.run("/rails favorite Central").contains("[Alex] This feature is turned off."));
            rails.run("config favorites.enabled true");
            assertTrue(rails.run("complete /rails fav").contains("Completions for Alex: favorite, favorites\n"));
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

    @Test
    void mainMenuListsTheTutorialOnlyWhileItsSwitchIsOn() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            String menu = rails.run("/vmenu");
            assertTrue(menu.contains("tutorial \"Tutorial: VystormRails\""), menu);
            assertTrue(menu.contains("network \"Rails\""), menu);
            rails.run("config tutorial.enabled false");
            assertFalse(rails.run("/vmenu").contains("tutorial"));
            rails.run("config tutorial.enabled true");
            assertTrue(rails.run("/vmenu").contains("tutorial \"Tutorial: VystormRails\""));
        }
    }

    @Test
    void setupWithoutAnEconomyRecommendsFaresOff() {
        try (Rails rails = new Rails(folder, "--no-economy")) {
            assertTrue(rails.run("setup").contains("  fares: No economy is connected. Charge fares at stations? (recommended: off)\n"));
        }
    }
}
