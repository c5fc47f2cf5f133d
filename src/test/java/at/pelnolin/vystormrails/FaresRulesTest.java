/*
 * Tests the fare ledger, train lines, their store and the suggestion helpers directly, and goes
 * through the Rails harness only where a server is needed. Files go to the temporary folder,
 * either through the default AtomicFilesInterface or through FAILING, which throws on every write,
 * to show that a failed save leaves memory as it was. Loaders and constructors are checked for
 * which bad inputs throw IOException and which throw IllegalArgumentException. Worked amounts in
 * milliseconds and seconds check ticket expiry and departure times.
 */
package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Minecart;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under fares, tickets and timetabled lines: Fares, TrainLine, TrainLineStore, the suggesters, fareCommand. */
class FaresRulesTest {
    @TempDir
    Path folder;

    private static final AtomicFilesInterface FILES = AtomicFilesInterface.DEFAULT;
    /**
     * Random UUIDs for two worlds and a rider, which the tests only need to differ.
     */
    private static final UUID WORLD = UUID.randomUUID();
    private static final UUID OTHER = UUID.randomUUID();
    private static final UUID ALEX = UUID.randomUUID();

    /** Writes that always fail, as a full disk does. */
    private static final AtomicFilesInterface FAILING = new AtomicFilesInterface() {
        // Every write throws, so each save path reaches its failure branch.
        @Override public void write(Path file, byte[] bytes) throws IOException { throw new IOException("disk full"); }
        @Override public Path moveAside(Path file) { return null; }
    };

    /**
     * Overwrites the named file and returns its path, so a loop can reuse f.yml for each case.
     */
    private Path write(String name, String text) throws IOException {
        return Files.writeString(folder.resolve(name), text);
    }

    // ---- Fares ----

    @Test
    void faresOpenRejectsBrokenFilesAndAcceptsMissingOnes() throws Exception {
        // A file that does not exist opens as an empty ledger.
        Fares empty = Fares.open(folder.resolve("none.yml"), FILES);
        assertTrue(empty.all().isEmpty());
        // ticket gives 0 when there is no ticket.
        assertEquals(0L, empty.ticket(ALEX, 0));
        // Each text throws IOException: a list where a map is needed, a negative fare, a fare that
        // is not a number, a negative ticket, world-fares that is not a list, a blank station, a
        // negative world fare, and YAML that does not parse.
        for (String broken : List.of("fares: [1, 2]\n", "fares:\n  central: -1\n", "fares:\n  central: abc\n",
                "tickets:\n  " + ALEX + ": -5\n", "world-fares: 3\n",
                "world-fares:\n- {world: " + WORLD + ", station: ' ', amount: 2}\n",
                "world-fares:\n- {world: " + WORLD + ", station: central, amount: -2}\n", "fares: {central: 2\n"))
            assertThrows(IOException.class, () -> Fares.open(write("f.yml", broken), FILES), broken);
        // A ticket key or world that is not a UUID fails outside IOException; the plugin catches both.
        assertThrows(IllegalArgumentException.class, () -> Fares.open(write("f.yml", "tickets:\n  bob: 5\n"), FILES));
        // A world that is not a UUID fails the same way as a bad ticket key.
        assertThrows(IllegalArgumentException.class,
                () -> Fares.open(write("f.yml", "world-fares:\n- {world: w, station: c, amount: 2}\n"), FILES));
    }

    @Test
    void brokenLedgerPausesFaresUntilRepairedAndReloaded() throws Exception {
        // The broken ledger is written before the harness starts, so the plugin loads it at
        // startup.
        Path data = Files.createDirectories(folder.resolve("plugins/VystormRails"));
        Files.writeString(data.resolve("fares.yml"), "fares:\n  central: -1\n");
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex", "op");
            // With the ledger unreadable, setting a fare reports a failed save.
            assertEquals("[Alex] The fares could not be saved.\n", rails.run("/rails fare Central 5"));
            // Ticket status reports fares as off.
            assertEquals("[Alex] This feature is turned off.\n", rails.run("/rails ticket"));
            try (Stream<Path> files = Files.list(data)) {
                // The bad file has been moved aside under a name with a broken- suffix.
                assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("fares.yml.broken-")));
            }
            // The file is repaired and reloaded from the console, and fares are listed again.
            Files.writeString(data.resolve("fares.yml"), "fares:\n  central: 2\n");
            rails.run("console /rails reload");
            assertEquals("[Alex] central: 2.00 coins\n", rails.run("/rails fare"));
        }
    }

    @Test
    void faresSetPerWorldAndFlat() throws Exception {
        Path file = folder.resolve("fares.yml");
        Fares fares = Fares.open(file, FILES);
        // A null world sets the flat fare, as the one-argument set does.
        fares.set(null, "Main.Hub", 2);
        fares.set("Central", 3);
        // Names are trimmed, lower-cased and have dots turned to underscores, so Main.Hub is
        // stored as main_hub and " main.hub " finds it.
        assertEquals(2.0, fares.fare(" main.hub "));
        assertEquals(Map.of("main_hub", 2.0, "central", 3.0), fares.all());
        // A world override wins, even at zero, in its own world only; names match without case.
        fares.set(WORLD, "Central ", 0);
        // These two overrides apply in WORLD only.
        fares.set(WORLD, "Harbor", 4);
        // The world override at 0 wins over the flat 3.
        assertEquals(0.0, fares.fare(WORLD, "CENTRAL"));
        assertEquals(3.0, fares.fare(OTHER, "Central"));
        assertEquals(3.0, fares.fare(null, "Central"));
        // all(world) merges the flat fares with that world's overrides, and the override wins.
        assertEquals(Map.of("main_hub", 2.0, "central", 0.0, "harbor", 4.0), fares.all(WORLD));
        assertEquals(Map.of("main_hub", 2.0, "central", 3.0), fares.all(OTHER));
        // A flat zero removes the entry; a blank name is refused.
        fares.set("main.hub", 0);
        // A flat fare set to 0 is removed, not stored as zero, while a world fare of 0 is kept.
        assertFalse(fares.all().containsKey("main_hub"));
        assertThrows(IllegalArgumentException.class, () -> fares.set(" ", 5));
        // A world fare with a blank name, a negative or a non-finite amount is refused, not saved.
        assertThrows(IllegalArgumentException.class, () -> fares.set(WORLD, " ", 5));
        // Both -1 and NaN are refused.
        for (double amount : new double[] {-1, Double.NaN})
            assertThrows(IllegalArgumentException.class, () -> fares.set(WORLD, "Harbor", amount));
        // Everything is read back from the file.
        Fares reread = Fares.open(file, FILES);
        // On reread, main_hub is gone, central keeps its flat 3, and both world overrides were
        // saved.
        assertEquals(Map.of("central", 3.0), reread.all());
        assertEquals(0.0, reread.fare(WORLD, "central"));
        assertEquals(4.0, reread.fare(WORLD, "harbor"));
        // A failed write changes nothing in memory.
        Fares failing = new Fares(file, FAILING);
        // This ledger read the saved file, since it reports 3 and 4, but cannot write, so the old
        // values stand after each throw.
        assertThrows(IOException.class, () -> failing.set("Central", 9));
        assertThrows(IOException.class, () -> failing.set(WORLD, "Harbor", 9));
        assertEquals(3.0, failing.fare("central"));
        assertEquals(4.0, failing.fare(WORLD, "harbor"));
    }

    @Test
    void ticketsBuyExtendAndExpire() throws Exception {
        Path file = folder.resolve("fares.yml");
        Fares fares = Fares.open(file, FILES);
        UUID bob = UUID.randomUUID();
        // Expiry is now plus hours × 3,600,000 ms: 1000 + 2 × 3,600,000 = 7,201,000.
        assertEquals(7_201_000L, fares.buy(bob, 1000, 2));
        // ticket returns the expiry while now is before it and 0 from the expiry on, so 7,200,999
        // is valid and 7,201,000 has expired.
        assertEquals(7_201_000L, fares.ticket(bob, 7_200_999));
        assertEquals(0L, fares.ticket(bob, 7_201_000));
        // A running ticket is extended from its expiry; an expired one starts from now.
        assertEquals(86_401_000L, fares.buy(ALEX, 1000, 24));
        // Bought at 5000 while the first ticket runs to 86,401,000, the second adds 86,400,000 to
        // that expiry, not to 5000.
        assertEquals(86_401_000L + 86_400_000L, fares.buy(ALEX, 5000, 24));
        // Bob's expired ticket is dropped from the file when another ticket is bought.
        fares.buy(UUID.randomUUID(), 8_000_000, 1);
        // Rails.yaml loads the saved file for inspection.
        YamlConfiguration saved = Rails.yaml(file);
        // Bob's ticket expired at 7,201,000, before the 8,000,000 purchase, so it is gone from the
        // file.
        assertFalse(saved.contains("tickets." + bob));
        // Alex's stacked expiry of 172,801,000 is saved.
        assertEquals(172_801_000L, saved.getLong("tickets." + ALEX));
        assertEquals(172_801_000L, Fares.open(file, FILES).ticket(ALEX, 8_000_000));
        // A failed write restores the earlier expiry.
        Fares failing = new Fares(file, FAILING);
        // A failed buy puts back Alex's earlier expiry.
        assertThrows(IOException.class, () -> failing.buy(ALEX, 8_000_000, 24));
        assertEquals(172_801_000L, failing.ticket(ALEX, 8_000_000));
        // Bob's entry was removed by the earlier purge, so after a failed buy he still has no
        // ticket.
        assertThrows(IOException.class, () -> failing.buy(bob, 8_000_000, 24));
        assertEquals(0L, failing.ticket(bob, 8_000_000));
    }

    @Test
    void unpaidPayoutsAreRecordedOneFileEach() throws Exception {
        Fares fares = Fares.open(folder.resolve("data/fares.yml"), FILES);
        // Each payout writes its own record under unpaid-fares beside the ledger, and the second
        // record has no world.
        fares.recordPayout(ALEX, "Bob", 5, "Central", WORLD);
        fares.recordPayout(ALEX, "Bob", 2.5, "Harbor", null);
        List<Path> records;
        try (Stream<Path> files = Files.list(folder.resolve("data/unpaid-fares"))) { records = files.toList(); }
        assertEquals(2, records.size());
        // Records are picked out by station, since their file names are not fixed here.
        YamlConfiguration central = records.stream().map(Rails::yaml)
                .filter(y -> "Central".equals(y.getString("station"))).findFirst().orElseThrow();
        assertEquals(ALEX.toString(), central.getString("rider"));
        assertEquals("Bob", central.getString("payee"));
        assertEquals(5.0, central.getDouble("amount"));
        assertEquals(WORLD.toString(), central.getString("world"));
        assertNotNull(central.getString("time"));
        // Recording payouts leaves the ledger file itself unwritten.
        assertFalse(Files.exists(folder.resolve("data/fares.yml")));
    }

    // ---- fareCommand ----

    @Test
    void fareCommandSplitsTheAmountFromTheStation() {
        try (Rails rails = new Rails(folder)) {
            // Two station signs, Route 66 and Central, give the command known names to split
            // against.
            rails.run("join Alex", "op", "set 0 63 0 STONE", "place 0 64 0 RAIL", "sign 0 62 0 [rails]|station|0|Route 66",
                    "set 4 63 0 STONE", "place 4 64 0 RAIL", "sign 4 62 0 [rails]|station|0|Central", "tick 2");
            // A known name ending in a number stays whole; a tail after a known name is the amount.
            assertEquals("[Alex] Route 66: 0.00 coins\n", rails.run("/rails fare Route 66"));
            // Route 66 is known, so its 66 stays part of the name, and the 7 after it is the
            // amount.
            assertEquals("[Alex] Fare for Route 66 set to 7.00 coins.\n", rails.run("/rails fare Route 66 7"));
            // The last token 1,5 is a number, so it is the amount, and Central Station is taken
            // whole as the name even though only Central is known.
            assertEquals("[Alex] Fare for Central Station set to 1.50 coins.\n", rails.run("/rails fare Central Station 1,5"));
            // A leading plus and exactly 1,000,000 are both accepted.
            assertEquals("[Alex] Fare for Central set to 1000000.00 coins.\n", rails.run("/rails fare Central +1000000"));
            // An unknown head with a word tail is one station name.
            assertEquals("[Alex] Old Mill: 0.00 coins\n", rails.run("/rails fare Old Mill"));
            // These are usage errors: over the 1,000,000 cap, NaN, two commas, a lone dot, and
            // digits with letters.
            for (String bad : List.of("Central 1000000.01", "Central NaN", "Central 1,2,3", "Central .", "Old Mill 5x"))
                assertEquals("[Alex] Usage: /rails fare <station> <amount|off>\n", rails.run("/rails fare " + bad), bad);
            // The list is in order by stored name: central, central station, route 66.
            assertEquals("[Alex] central: 1000000.00 coins\n[Alex] central station: 1.50 coins\n[Alex] route 66: 7.00 coins\n",
                    rails.run("/rails fare"));
        }
    }

    // ---- TrainLine ----

    @Test
    void stopParsing() {
        // Stops split on |, and the last @ separates name from offset, with spaces trimmed, so "
        // a@b@ 30" is name a@b at 30.
        assertEquals(List.of(new TrainLine.Stop("Alpha", 0), new TrainLine.Stop("Beta", 120)),
                TrainLine.parseStops("Alpha@0|Beta@120"));
        assertEquals(List.of(new TrainLine.Stop("North Station", 0), new TrainLine.Stop("a@b", 30)),
                TrainLine.parseStops(" North Station @0 | a@b@ 30"));
        // Refused: a blank name, an empty segment, no @, an offset that is not a number, and a
        // double bar.
        for (String bad : List.of("@0|Beta@5", "Alpha@0|", "Alpha", "Alpha@x", "Alpha@0||Beta@5", " @5"))
            assertThrows(IllegalArgumentException.class, () -> TrainLine.parseStops(bad), bad);
    }

    @Test
    void lineLimits() {
        List<TrainLine.Stop> two = TrainLine.parseStops("Alpha@0|Beta@29");
        // Ids of lowercase letters, digits, dash and underscore pass, as does a period of 30 s
        // with Beta at 29.
        new TrainLine("a-b_9", ALEX, WORLD, 30, two);
        // A 24-character id and a period of 86,400 s are the largest accepted.
        new TrainLine("x".repeat(24), ALEX, WORLD, 86_400, two);
        // Refused: an empty id, an uppercase id, 25 characters, and a space.
        for (String id : List.of("", "Upper", "x".repeat(25), "a b"))
            assertThrows(IllegalArgumentException.class, () -> new TrainLine(id, ALEX, WORLD, 300, two), id);
        // Periods of 29 and 86,401 s are refused, and so is a null owner.
        assertThrows(IllegalArgumentException.class, () -> new TrainLine("a", ALEX, WORLD, 29, TrainLine.parseStops("A@0|B@5")));
        assertThrows(IllegalArgumentException.class, () -> new TrainLine("a", ALEX, WORLD, 86_401, two));
        assertThrows(IllegalArgumentException.class, () -> new TrainLine("a", null, WORLD, 300, two));
        // Builds S0@0 through S15@15, sixteen stops, which is accepted.
        StringBuilder sixteen = new StringBuilder("S0@0");
        for (int i = 1; i < 16; i++) sixteen.append("|S").append(i).append('@').append(i);
        new TrainLine("a", ALEX, WORLD, 300, TrainLine.parseStops(sixteen.toString()));
        // Refused: one stop, seventeen stops, equal offsets, falling offsets, an offset equal to
        // the period, names equal without case, and a negative offset.
        for (String stops : List.of("A@0", sixteen + "|S16@16", "A@0|B@0", "A@5|B@4", "A@0|B@300", "A@0|a@5", "A@-1|B@5"))
            assertThrows(IllegalArgumentException.class, () -> new TrainLine("a", ALEX, WORLD, 300, TrainLine.parseStops(stops)), stops);
        // A stop name may have up to 48 characters and must not contain | or be blank.
        new TrainLine.Stop("x".repeat(48), 0);
        assertThrows(IllegalArgumentException.class, () -> new TrainLine.Stop("x".repeat(49), 0));
        assertThrows(IllegalArgumentException.class, () -> new TrainLine.Stop("a|b", 0));
        assertThrows(IllegalArgumentException.class, () -> new TrainLine.Stop(" ", 0));
    }

    @Test
    void departureTimesFollowThePeriodAndLateGrace() {
        TrainLine line = new TrainLine("a", ALEX, WORLD, 600, TrainLine.parseStops("A@0|B@120"));
        // Gives the first time at or after now that the stop's offset comes round. Period 600 s, B
        // at 120 s: at 1,000,000 ms the period began at 600,000, B at 720,000 has passed, so the
        // next is 1,200,000 + 120,000 = 1,320,000.
        assertEquals(1_320_000L, line.departure(1, 1_000_000));
        // A time equal to now counts, so 720,000 returns itself.
        assertEquals(720_000L, line.departure(1, 720_000));
        // A at offset 0, just after 600,000, rolls on to 1,200,000.
        assertEquals(1_200_000L, line.departure(0, 600_001));
        // A negative now still gives the first time at or after it, here 120,000.
        assertEquals(120_000L, line.departure(1, -5_000));
        // next wraps from the last stop index back to 0.
        assertEquals(0, line.next(1));
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex", "fill 0 63 0 30 63 0 STONE", "fill 0 64 0 30 64 0 RAIL east_west",
                    "sign 5 62 0 [rails]|station|0|e Alpha", "sign 25 62 0 [rails]|station|0|w Beta", "tick 2",
                    "/rails line create shuttle 30 Alpha@0|Beta@15", "cart 2 64 0", "ride #1");
            TrainLines lines = rails.plugin().activeLines();
            // Takes the one cart in the first world so arrive can be called on it directly.
            Minecart cart = rails.server.getWorlds().getFirst().getEntitiesByClass(Minecart.class).iterator().next();
            // 60,000 × 30,000,000 ms is a whole number of both 30,000 and 300,000 ms periods, so
            // Alpha at offset 0 departs exactly at slot on both lines.
            long slot = 60_000L * 30_000_000L;
            // Five seconds late: the next slot without grace, at once with 5 s of grace, not with 4 s.
            rails.run("/rails line assign shuttle");
            // Each assign sets the cart back to Alpha at index 0. Five seconds late with no grace,
            // the cart waits for slot + 30 s, and its destination moves on to Beta.
            assertEquals(slot + 30_000, lines.arrive(cart, "Alpha", slot + 5_000, BlockFace.EAST, 0.4));
            assertEquals("Beta", cart.getPersistentDataContainer().get(new NamespacedKey("vystormrails", "dest"), PersistentDataType.STRING));
            rails.run("config lines.late-grace-seconds 5", "/rails line assign shuttle");
            // 5 s of grace covers 5 s late, so the cart departs at once.
            assertEquals(slot + 5_000, lines.arrive(cart, "Alpha", slot + 5_000, BlockFace.EAST, 0.4));
            rails.run("config lines.late-grace-seconds 4", "/rails line assign shuttle");
            // 4 s of grace does not, so the cart waits for the next slot.
            assertEquals(slot + 30_000, lines.arrive(cart, "Alpha", slot + 5_000, BlockFace.EAST, 0.4));
            // A stop that is not the next one is an ordinary stop.
            assertEquals(-1L, lines.arrive(cart, "Alpha", slot, BlockFace.EAST, 0.4));
            // The cart now heads for Beta, and arriving exactly at Beta's 15 s offset departs
            // then.
            assertEquals(slot + 15_000, lines.arrive(cart, "Beta", slot + 15_000, BlockFace.WEST, 0.4));
            // Grace is clamped to 60 s: 70 s late waits for the next slot, 60 s late leaves at once.
            rails.run("config lines.late-grace-seconds 90", "/rails line create slow 300 Alpha@0|Beta@150", "/rails line assign slow");
            // Grace of 90 is cut to 60, so 70 s late on the 300 s line waits until slot + 300 s.
            assertEquals(slot + 300_000, lines.arrive(cart, "Alpha", slot + 70_000, BlockFace.EAST, 0.4));
            rails.run("/rails line assign slow");
            // Exactly 60 s late is within the cut grace, so the cart departs at once.
            assertEquals(slot + 60_000, lines.arrive(cart, "Alpha", slot + 60_000, BlockFace.EAST, 0.4));
        }
    }

    // ---- TrainLineStore ----

    @Test
    void storeSchemaWriteAndReload() throws Exception {
        Path file = folder.resolve("lines.yml");
        // The store starts from a file that does not exist yet.
        TrainLineStore store = new TrainLineStore(file, FILES);
        TrainLine commuter = new TrainLine("commuter", ALEX, WORLD, 300, TrainLine.parseStops("Alpha@0|Beta@120"));
        TrainLine loop = new TrainLine("loop", ALEX, WORLD, 60, TrainLine.parseStops("Beta@0|Alpha@30"));
        store.put(commuter);
        store.put(loop);
        // The same id in another world is a separate line.
        store.put(new TrainLine("commuter", ALEX, OTHER, 300, TrainLine.parseStops("Alpha@0|Beta@120")));
        TrainLineStore reread = new TrainLineStore(file, FILES);
        // A second store reading the file gets back both WORLD lines as put, and the OTHER line
        // apart.
        assertEquals(List.of(commuter, loop), reread.all(WORLD));
        assertEquals(1, reread.all(OTHER).size());
        // The saved file carries schema 1.
        assertEquals(1, Rails.yaml(file).getInt("schema"));
        reread.remove(commuter);
        // The remove is saved, so a third reader no longer finds commuter.
        assertNull(new TrainLineStore(file, FILES).get(WORLD, "commuter"));
        // Sixteen lines per owner; a refused or failed put leaves the store as it was.
        for (int i = 0; i < 13; i++) store.put(new TrainLine("l" + i, ALEX, WORLD, 60, TrainLine.parseStops("A@0|B@1")));
        // store still holds its three earlier lines for Alex, because the remove went through the
        // other instance, so thirteen more make sixteen across both worlds and l99 is the
        // seventeenth.
        TrainLine seventeenth = new TrainLine("l99", ALEX, WORLD, 60, TrainLine.parseStops("A@0|B@1"));
        // The refused put leaves no trace.
        assertThrows(IllegalArgumentException.class, () -> store.put(seventeenth));
        assertNull(store.get(WORLD, "l99"));
        // Putting an existing id replaces that line without counting toward the limit.
        store.put(new TrainLine("l0", ALEX, WORLD, 90, TrainLine.parseStops("A@0|B@1")));
        assertEquals(90, store.get(WORLD, "l0").periodSeconds());
        TrainLineStore failing = new TrainLineStore(file, FAILING);
        // The failing store read loop from the file, and a failed remove keeps it.
        assertThrows(IOException.class, () -> failing.remove(loop));
        assertEquals(loop, failing.get(WORLD, "loop"));
        // One valid row: lines is a map keyed by string, each row holding id, owner, world,
        // period-seconds and stop strings.
        String row = "lines:\n  '0': {id: a, owner: " + ALEX + ", world: " + WORLD + ", period-seconds: 60, stops: ['A@0', 'B@5']}\n";
        new TrainLineStore(write("ok.yml", "schema: 1\n" + row), FILES);
        // IOException for: no schema, schema 2, lines that are not a map, a row that is not a map,
        // and two rows with the same id in the same world.
        for (String broken : List.of(row, "schema: 2\n" + row, "schema: 1\nlines: 5\n", "schema: 1\nlines:\n  '0': 5\n",
                "schema: 1\n" + row + "  '1': {id: a, owner: " + ALEX + ", world: " + WORLD + ", period-seconds: 60, stops: ['A@0', 'B@9']}\n"))
            assertThrows(IOException.class, () -> new TrainLineStore(write("bad.yml", broken), FILES), broken);
        // A 10 s period gets past the file checks and is refused by the TrainLine rules as
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new TrainLineStore(write("bad.yml", "schema: 1\n" + row.replace("period-seconds: 60", "period-seconds: 10")), FILES));
    }

    // ---- suggestions ----

    @Test
    void lineSuggestions() {
        // Index 0 lists the subcommands, and the given ids play no part.
        assertEquals(List.of("list", "show", "assign", "stop", "delete", "create"), TrainLines.suggest(0, null, List.of("a")));
        // At index 1, show and delete list line ids, matched without case.
        assertEquals(List.of("a", "b"), TrainLines.suggest(1, "SHOW", List.of("a", "b")));
        assertEquals(List.of("a", "b"), TrainLines.suggest(1, "delete", List.of("a", "b")));
        // At index 1, stop offers nothing, and nothing is offered past index 1.
        assertEquals(List.of(), TrainLines.suggest(1, "stop", List.of("a")));
        assertEquals(List.of(), TrainLines.suggest(2, "show", List.of("a")));
        List<String> names = List.of("Alpha", "Beta", "North Station");
        // LineEditor.suggest completes create's arguments in turn: a sample id, sample cycles,
        // then stops.
        assertEquals(List.of("commuter"), LineEditor.suggest(new String[] {"line", "create", ""}, names));
        assertEquals(List.of("60", "300", "600"), LineEditor.suggest(new String[] {"line", "create", "c", ""}, names));
        // The first stop offers every station at offset 0.
        assertEquals(List.of("Alpha@0", "Beta@0", "North Station@0"), LineEditor.suggest(new String[] {"line", "create", "c", "300", ""}, names));
        // After Alpha@120, the prefix b completes to Beta one second later at 121, keeping the
        // stops already typed.
        assertEquals(List.of("Alpha@120|Beta@121"), LineEditor.suggest(new String[] {"line", "create", "c", "300", "Alpha@120|b"}, names));
        // A multi-word name completes only its last word.
        assertEquals(List.of("Station@0"), LineEditor.suggest(new String[] {"line", "create", "c", "300", "North", "St"}, names));
        // A complete stop offers itself, and itself with a bar to go on.
        assertEquals(List.of("Alpha@0", "Alpha@0|"), LineEditor.suggest(new String[] {"line", "create", "c", "300", "Alpha@0"}, names));
        // A stop with no offset before the bar completes to nothing.
        assertEquals(List.of(), LineEditor.suggest(new String[] {"line", "create", "c", "300", "Alpha|B"}, names));
        // Offset 299 leaves no room for another stop in a 300 s cycle.
        assertEquals(List.of(), LineEditor.suggest(new String[] {"line", "create", "c", "300", "Alpha@299|"}, names));
        // A cycle that is not a number stops all stop suggestions.
        assertEquals(List.of(), LineEditor.suggest(new String[] {"line", "create", "c", "x", ""}, names));
    }
}
