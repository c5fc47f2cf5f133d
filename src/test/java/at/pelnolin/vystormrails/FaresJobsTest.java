/*
 * Runs the fare, ticket and timetabled-line jobs end to end through the Rails harness, each test
 * on its own temporary folder. The track helper lays a rail line along z=0 with two station signs
 * and grants Alex the fare permission. RIDE then seats Alex in cart #1 heading east, so ticks
 * carry the cart to Alpha. Output is matched exactly where a message stands alone, and by
 * substring where ticks add other lines. Some tests reopen the harness on a subfolder with
 * --no-economy or --no-panels to reach the fallback paths, and a few read the saved YAML files
 * back.
 */
package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J32–J45 (fares, tickets, timetabled lines), typed at the console as their users start them. */
class FaresJobsTest {
    @TempDir
    Path folder;

    /** Alex (with the fare permission) on rails along z=0, x 0–30; Alpha (east) under x=5, Beta (west) under x=25. */
    private static String[] track(int alphaWait, String... more) {
        // The Alpha wait is spliced into the sign text, so a test can hold the cart at Alpha (j32
        // uses 20) or let it leave at once (0). Extra commands run after the setup, in the order
        // given.
        return Stream.concat(Stream.of("join Alex", "grant vystormrails.fare", "fill 0 63 0 30 63 0 STONE",
                "fill 0 64 0 30 64 0 RAIL east_west", "sign 5 62 0 [rails]|station|" + alphaWait + "|e Alpha",
                "sign 25 62 0 [rails]|station|0|w Beta", "tick 2"), Stream.of(more)).toArray(String[]::new);
    }

    /** A cart placed at x=2 that Alex rides east. */
    private static final String[] RIDE = {"cart 2 64 0", "ride #1", "push #1 0.4 0 0"};

    @Test
    void j32FarePreviewOnArrivalAndBoarding() {
        try (Rails rails = new Rails(folder)) {
            // join makes the new player the acting one, so as Alex hands commands back to Alex.
            rails.run(track(20, "/rails fare Alpha 5", "join Bob", "as Alex"));
            rails.run(RIDE);
            // The cart waits at Alpha, and the rider is shown the fare there.
            assertTrue(rails.run("tick 8").contains("[Alex] The fare here is 5.00 coins."));
            // Bob, boarding the same cart at the station, is shown the same preview.
            String boarding = rails.run("as Bob", "tp 5 64 1", "ride #1");
            assertTrue(boarding.contains("[Bob] The fare here is 5.00 coins."), boarding);
            // A free rider sees no preview.
            rails.run("leave", "grant vystormrails.fare.free", "tick 1");
            // Bob leaves, gains the free-ride permission and boards again, and this time no
            // preview is shown.
            assertFalse(rails.run("ride #1").contains("fare here"));
        }
    }

    @Test
    void j33FaresChargedToThePayeeAndNonPayersPutOff() {
        try (Rails rails = new Rails(folder)) {
            // fares.payee names Bob, so the fare Alex pays is credited to Bob.
            rails.run(track(0, "/rails fare Alpha 5", "join Bob", "as Alex", "config fares.payee Bob"));
            rails.run(RIDE);
            assertTrue(rails.run("tick 12").contains("[Alex actionbar] Paid 5.00 coins at Alpha."));
            // Balances of 95 and 105 after a fare of 5 mean both players started at 100.
            assertEquals("Balance of Alex: 95.00 coins\nBalance of Bob: 105.00 coins\n", rails.run("balance Alex", "balance Bob"));
            // Alex's balance is set to 3, below the fare of 5, and a second track on z=1 with its
            // own Alpha sign gives cart #2 a fresh run.
            rails.run("leave", "balance Alex 3", "cart 2 64 1", "fill 0 64 1 30 64 1 RAIL east_west",
                    "fill 0 63 1 30 63 1 STONE", "sign 5 62 1 [rails]|station|0|e Alpha", "tick 2", "ride #2", "push #2 0.4 0 0");
            String out = rails.run("tick 12");
            // The refusal also quotes the day ticket price of 50.
            assertTrue(out.contains("[Alex] You cannot pay the fare of 5.00 coins at Alpha. A day ticket costs 50.00 coins."), out);
            // The rider who could not pay is put off the cart.
            assertFalse(rails.run("carts").contains("riders=[Alex]"));
            // Nothing was taken from the 3 coins.
            assertEquals("Balance of Alex: 3.00 coins\n", rails.run("balance Alex"));
        }
    }

    @Test
    void j34TicketStatus() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            // The status has three refusals: no ticket here, fares disabled, and no economy, the
            // last from a harness opened with --no-economy.
            assertEquals("[Alex] You have no ticket. A day ticket costs 50.00 coins.\n", rails.run("/rails ticket"));
            // answer 1 confirms the purchase prompt.
            rails.run("/rails ticket buy", "answer 1");
            // The ticket runs 24 hours from purchase.
            assertEquals("[Alex] Your day ticket is valid for 24 hours.\n", rails.run("/rails ticket"));
            rails.run("config fares.enabled false");
            assertEquals("[Alex] This feature is turned off.\n", rails.run("/rails ticket"));
        }
        try (Rails rails = new Rails(folder.resolve("b"), "--no-economy")) {
            rails.run("join Alex");
            assertEquals("[Alex] No economy is connected.\n", rails.run("/rails ticket"));
        }
    }

    @Test
    void j35BuyDayTicketByCommandMenuAndPanel() {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0));
            // With no fares set, the quote says so and still offers the ticket.
            String quote = rails.run("/rails ticket buy");
            assertTrue(quote.contains("No fares are set.") && quote.contains("A day ticket costs 50.00 coins."), quote);
            assertTrue(rails.run("answer 1").contains("Day ticket bought for 50.00 coins. It is valid for 24 hours."));
            // The panel button confirms, then buys; the ticket is extended by 24 h.
            rails.run("/rails");
            // The panel button opens a confirm step before buying.
            rails.run("press buy-ticket");
            // The second ticket is added to the first one's expiry, so 24 hours become 48.
            assertTrue(rails.run("confirm").contains("It is valid for 48 hours."));
            // Two tickets at 50 used up the 100 starting coins.
            assertEquals("Balance of Alex: 0.00 coins\n", rails.run("balance Alex"));
            rails.run("/rails ticket buy");
            // A third purchase is refused.
            assertTrue(rails.run("answer 1").contains("[Alex] You cannot pay 50.00 coins."));
        }
        try (Rails rails = new Rails(folder.resolve("menus"), "--no-panels")) {
            // With panels off, the same purchase goes through chest menus, clicking slots 45, 0
            // and 22 with a tick after each click.
            rails.run(track(0, "/rails", "click 45", "tick 2", "click 0", "tick 2", "click 22", "tick 2"));
            assertTrue(rails.run("answer 1").contains("Day ticket bought for 50.00 coins."));
        }
    }

    @Test
    void j36ViewFaresAsPlayerAndConsole() {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0));
            // The console is asked first, before any fare exists.
            assertEquals("[console] No fares are set.\n", rails.run("console /rails fare"));
            rails.run("console /rails fare Alpha 3", "/rails fare Beta 2");
            // Alex's Beta fare appears in Alex's list but not the console's, so a fare set by a
            // player belongs to that player's world, while the console lists flat fares only.
            assertEquals("[console] alpha: 3.00 coins\n", rails.run("console /rails fare"));
            assertEquals("[Alex] alpha: 3.00 coins\n[Alex] beta: 2.00 coins\n", rails.run("/rails fare"));
            // A single lookup echoes the name as typed.
            assertEquals("[Alex] Alpha: 3.00 coins\n", rails.run("/rails fare Alpha"));
            // An unknown station reads as 0.00, not as an error.
            assertEquals("[Alex] Nowhere: 0.00 coins\n", rails.run("/rails fare Nowhere"));
        }
    }

    @Test
    void j37SetAndClearFaresByCommandAndPrompt() throws Exception {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0));
            assertEquals("[Alex] Fare for Alpha set to 5.00 coins.\n", rails.run("/rails fare Alpha 5"));
            // A negative amount is a usage error.
            assertEquals("[Alex] Usage: /rails fare <station> <amount|off>\n", rails.run("/rails fare Alpha -5"));
            // off clears the fare, which then reads 0.
            assertEquals("[Alex] Fare for Alpha cleared (now 0.00 coins).\n", rails.run("/rails fare Alpha off"));
            rails.run("/rails", "press fare");
            // The panel's fare button prompts for text, and the answer 4 is saved to fares.yml as
            // amount 4.0.
            assertTrue(rails.run("answer 1 text=4").contains("[Alex] Fare for Alpha set to 4.00 coins."));
            assertTrue(Files.readString(folder.resolve("plugins/VystormRails/fares.yml")).contains("amount: 4.0"));
        }
        try (Rails rails = new Rails(folder.resolve("menus"), "--no-panels")) {
            rails.run(track(0, "/rails", "click 45", "tick 2", "click 0", "tick 2", "click 24", "tick 2"));
            // The menu prompt takes a comma as the decimal point, so 2,5 becomes 2.50.
            assertTrue(rails.run("answer 1 text=2,5").contains("[Alex] Fare for Alpha set to 2.50 coins."));
        }
    }

    @Test
    void j38ListAndShowLines() {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0));
            // With no lines, the list prints nothing at all.
            assertEquals("", rails.run("/rails line"));
            rails.run("/rails line create commuter 300 Alpha@0|Beta@120");
            String preview = "[Alex] Line commuter, every 300 s: Alpha @+0s → Beta @+120s\n";
            assertEquals(preview, rails.run("/rails line list"));
            // Line ids match without case, so Commuter finds commuter.
            assertEquals(preview, rails.run("/rails line show Commuter"));
            assertEquals("[Alex] That line or station was not found.\n", rails.run("/rails line show nope"));
        }
    }

    @Test
    void j39CreateLineByCommandAndWizard() throws Exception {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0));
            assertTrue(rails.run("/rails line create commuter 300 Alpha@0|Beta@120").contains("[Alex] Line commuter saved."));
            // A 10 s cycle with Beta at 5 s is refused and nothing is saved.
            assertEquals("[Alex] The stop times do not fit the cycle.\n", rails.run("/rails line create fast 10 Alpha@0|Beta@5"));
            // create with a cycle but no stops shows the usage text.
            assertTrue(rails.run("/rails line create commuter 300").contains("Usage: /rails line"));
            // The wizard takes id and cycle in one form, then two click-and-answer rounds give the
            // offsets 0 and 30.
            rails.run("/rails line create", "answer 1 id=shuttle cycle=60", "click 0", "tick 1", "answer 1 text=0",
                    "answer 1", "click 0", "tick 1", "answer 1 text=30");
            // answer 3 saves the line, and the file's Beta@30 shows the second stop picked was
            // Beta.
            assertTrue(rails.run("answer 3").contains("[Alex] Line shuttle saved."));
            assertTrue(Files.readString(folder.resolve("plugins/VystormRails/lines.yml")).contains("- Beta@30"));
        }
    }

    @Test
    void j40AssignOwnCartOnly() {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0, "/rails line create shuttle 30 Alpha@0|Beta@15"));
            // A line can only be assigned to a cart the player rides or looks at.
            assertEquals("[Alex] You are not riding or looking at a cart.\n", rails.run("/rails line assign shuttle"));
            rails.run("cart 2 64 0", "ride #1");
            assertEquals("[Alex] This cart now runs line shuttle.\n", rails.run("/rails line assign shuttle"));
            String data = rails.run("carts");
            // Assigning writes three cart data keys: the destination Alpha (the first stop), the
            // line id and stop index 0.
            assertTrue(data.contains("vystormrails:dest=Alpha") && data.contains("vystormrails:line=shuttle")
                    && data.contains("vystormrails:line_index=0"), data);
            rails.run("join Bob", "tp 2 64 1", "look #1");
            // Bob looks at the cart Alex is riding and is still refused.
            assertEquals("[Bob] You cannot assign this cart to a line.\n", rails.run("/rails line assign shuttle"));
        }
    }

    @Test
    void j41StopService() {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0, "/rails line create shuttle 30 Alpha@0|Beta@15", "cart 2 64 0", "ride #1",
                    "/rails line assign shuttle"));
            // Stopping removes every line key from the cart.
            assertEquals("[Alex] This cart no longer runs its line.\n", rails.run("/rails line stop"));
            assertFalse(rails.run("carts").contains("vystormrails:line"));
            // A second stop reports that the cart runs no line.
            assertEquals("[Alex] This cart does not run a line.\n", rails.run("/rails line stop"));
        }
    }

    @Test
    void j42DeleteLineStopsItsCarts() {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0, "join Bob", "/rails line create bobline 60 Alpha@0|Beta@30", "as Alex",
                    "/rails line create shuttle 30 Alpha@0|Beta@15", "cart 2 64 0", "ride #1", "/rails line assign shuttle"));
            // bobline was created while Bob was acting, so Alex may not delete it.
            assertEquals("[Alex] You are not allowed to do that.\n", rails.run("/rails line delete bobline"));
            // Deleting Alex's own line asks for confirmation first.
            assertTrue(rails.run("/rails line delete shuttle").contains("Delete line shuttle?"));
            // Confirming first takes the line off the cart being ridden and tells its rider, then
            // reports the deletion.
            assertEquals("[dialog Alex] pressed Confirm\n[Alex] The line could not continue, so this cart left it.\n"
                    + "[Alex] Line shuttle deleted.\n", rails.run("answer 1"));
            assertFalse(rails.run("carts").contains("vystormrails:line"));
            assertFalse(rails.run("/rails line list").contains("shuttle"));
        }
    }

    @Test
    void j43DepartureBoards() {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0, "/rails line create shuttle 60 Alpha@0|Beta@30"));
            String board = rails.run("/rails departures Beta");
            // Beta departs 30 s into each 60 s cycle, so the seconds always read :30, while hours
            // and minutes follow the clock and are matched as digits.
            assertTrue(board.matches("(?s)\\[Alex] Departures from Beta:\n\\[Alex] \\d\\d:\\d\\d:30 UTC · shuttle to Alpha \\(timetable\\)\n"), board);
            // Without a station name, the board shown is Alpha's.
            assertTrue(rails.run("/rails departures").startsWith("[Alex] Departures from Alpha:\n"));
            assertEquals("[Alex] That line or station was not found.\n", rails.run("/rails departures Nowhere"));
            rails.run("/rails");
            // The open panel lists the same departures, here toward Beta.
            assertTrue(rails.run("panel").contains("UTC · shuttle to Beta (timetable)"));
        }
    }

    @Test
    void j44TimetabledServiceRunsBetweenItsStations() {
        try (Rails rails = new Rails(folder)) {
            // A late grace as long as the period lets the cart leave at each arrival.
            rails.run(track(0, "config lines.late-grace-seconds 60", "/rails line create shuttle 30 Alpha@0|Beta@15"));
            rails.run("cart 2 64 0", "ride #1", "/rails line assign shuttle", "push #1 0.4 0 0");
            // After 70 ticks the cart has reached Beta and is bound back to Alpha, at index 0.
            rails.run("tick 70");
            String atBeta = rails.run("carts");
            assertTrue(atBeta.contains("vystormrails:dest=Alpha") && atBeta.contains("line_index=0"), atBeta);
            // After 50 more ticks it is bound for Beta again, at index 1.
            rails.run("tick 50");
            String back = rails.run("carts");
            assertTrue(back.contains("vystormrails:dest=Beta") && back.contains("line_index=1"), back);
        }
    }

    @Test
    void j45SuspendedAtMissingStopAndResumedAfterRebuild() {
        try (Rails rails = new Rails(folder)) {
            rails.run(track(0, "config lines.late-grace-seconds 60", "/rails line create shuttle 30 Alpha@0|Beta@15",
                    "cart 2 64 0", "ride #1", "/rails line assign shuttle", "break 25 62 0", "push #1 0.4 0 0"));
            String out = rails.run("tick 12");
            // The rider is told which stop is gone.
            assertTrue(out.contains("[Alex] Line shuttle: stop Beta is missing, so cart "), out);
            // The cart's line id moves to a suspended_line key.
            assertTrue(rails.run("carts").contains("vystormrails:suspended_line=shuttle"));
            // Placing the sign again makes Beta a station once more.
            rails.run("sign 25 62 0 [rails]|station|0|w Beta");
            // The ticks give the suspended cart time to resume.
            rails.run("tick 105");
            String resumed = rails.run("carts");
            // Suspended at its expected stop Alpha, it resumes toward the next stop.
            assertTrue(resumed.contains("vystormrails:line=shuttle") && !resumed.contains("suspended_line")
                    && !resumed.contains("v=0,0,0") && resumed.contains("dest=Beta") && resumed.contains("line_index=1"), resumed);
        }
    }
}
