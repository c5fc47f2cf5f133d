/*
 * Tests train coupling and the cart-block rules at two levels: the Couplings class called
 * directly, and a scripted server, Rails, driven by text commands and checked by the text it
 * prints. Each Rails test runs inside the per-test temp folder and closes the server through
 * try-with-resources. Carts get numbers #1, #2 and so on in the order a script creates them.
 * Coupling with the chain takes two use clicks: the first selects a cart and the second couples
 * the selected cart to the clicked one.
 */
package at.pelnolin.vystormrails;

import static at.pelnolin.vystormrails.TrainsJobsTest.cart;
import static at.pelnolin.vystormrails.TrainsJobsTest.x;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under coupled trains, cart blocks and the network map. */
class TrainsRulesTest {
    /**
     * JUnit gives each test a fresh directory, so the config and saved data from one Rails run
     * never reach another; the cart-blocks test edits the config file written here.
     */
    @TempDir
    Path folder;

    /**
     * Fixed UUIDs keep neighbour and train lists comparable with List.of in a known order.
     */
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3), D = new UUID(0, 4),
            E = new UUID(0, 5);

    @Test
    void couplingsLinkAndRefuseSameAlreadyFullLoopAndTooLong() {
        Couplings couplings = new Couplings();
        // A cart cannot couple to itself; 8 is the length limit passed to every check except the
        // two at a limit of 4.
        assertEquals(Couplings.Refusal.SAME, couplings.check(A, A, 8));
        couplings.link(A, B);
        couplings.link(B, C);
        couplings.link(B, C); // repeated link stays one link
        assertEquals(List.of(A, C), couplings.neighbours(B));
        // train(B) may come back from either end, so it is reversed when it does not start with A.
        assertEquals(List.of(A, B, C), couplings.train(B).get(0).equals(A) ? couplings.train(B) : couplings.train(B).reversed());
        // Here C and B are already linked, B already has both neighbours A and C, and A and C are
        // the two ends of one train, so linking them would close a loop.
        assertEquals(Couplings.Refusal.ALREADY, couplings.check(C, B, 8));
        assertEquals(Couplings.Refusal.FULL, couplings.check(B, D, 8));
        assertEquals(Couplings.Refusal.LOOP, couplings.check(A, C, 8));
        // 3 + 1 = 4 is allowed at a limit of 4, 3 + 2 is not
        assertNull(couplings.check(C, D, 4));
        couplings.link(D, E);
        // D now belongs to a two-cart train, so 3 + 2 = 5 exceeds 4.
        assertEquals(Couplings.Refusal.TOO_LONG, couplings.check(C, D, 4));
        assertTrue(couplings.sameTrain(A, C));
        assertFalse(couplings.sameTrain(A, D));
        // unlinkAll returns B's former neighbours; afterwards A stands alone and only D and E
        // count as coupled carts.
        assertEquals(List.of(A, C), couplings.unlinkAll(B));
        assertFalse(couplings.coupled(A));
        assertEquals(2, couplings.carts());
        // Each train is turned to start with D so its direction does not matter.
        assertEquals(List.of(List.of(D, E)), couplings.trains().stream().map(t -> t.get(0).equals(D) ? t : t.reversed()).toList());
    }

    @Test
    void couplerRefusesFullLoopTooLongStrangersAndDeniedAreas() {
        try (Rails rails = new Rails(folder)) {
            // Carts #1 to #4 stand on x 2 to 5; the clicks couple #1 to #2 and then #2 to #3, so
            // #2 has no free side.
            rails.run("join Alex", "fill 0 63 0 20 63 0 STONE", "fill 0 64 0 20 64 0 RAIL east_west", "cart 2 64 0",
                    "cart 3 64 0", "cart 4 64 0", "cart 5 64 0", "hold CHAIN", "use #1", "use #2", "use #2", "use #3");
            // a refused second click keeps the selection; a sneak-click on a lone cart drops it
            assertTrue(rails.run("use #4", "use #2").contains("One of these carts is already coupled on both sides (a train has at most 8 cars)."));
            // #4 is still selected after the refused click, so a sneak-click on it drops the
            // selection before #3 and #1 are tried.
            assertTrue(rails.run("use #4 sneak", "use #3", "use #1").contains("already in the same train"));
            rails.run("config trains.max-length 3");
            // The three-car train plus the lone #4 would make 4 cars.
            assertTrue(rails.run("use #4 sneak", "use #4", "use #3").contains("The train would be too long (at most 3 cars)."));
            // A length below 2 is clamped to 2: two single carts still couple.
            rails.run("config trains.max-length 1", "cart 10 64 0", "cart 12 64 0", "use #4 sneak");
            // #5 and #6 are the carts at x 10 and 12; the sneak-click on #4 before them dropped
            // the selection left by the refusal above.
            assertTrue(rails.run("use #5", "use #6").contains("The train has 2 cars."));
            // another player's carts need a managing permission
            assertTrue(rails.run("join Bea", "hold CHAIN", "use #1").contains("[Bea] You are not allowed to do that."));
            // The grant goes to Bea, the player who joined last.
            assertTrue(rails.run("grant vystormrails.train.manage", "use #1").contains("[Bea] Cart selected."));
        }
    }

    @Test
    void couplingsRestoreParseAndForgetGoneCars() {
        Couplings couplings = new Couplings();
        // Null and blank text both give an empty list.
        assertEquals(List.of(), Couplings.parse(null));
        assertEquals(List.of(), Couplings.parse("  "));
        // Spaces are stripped, and the junk, the empty pieces and the repeated A are skipped; C, a
        // third valid UUID, is not kept.
        assertEquals(List.of(A, B), Couplings.parse(" " + A + ",junk,," + A + "," + B + "," + C));
        assertEquals(List.of(A, B), Couplings.parse(Couplings.format(List.of(A, B))));
        assertEquals("", Couplings.format(List.of()));

        // In these cases restore answers false when every listed neighbour was linked, and true
        // when an entry was dropped for the reason noted on its line.
        assertFalse(couplings.restore(A, List.of(B)));
        assertFalse(couplings.restore(B, List.of(A, C))); // A already linked, C new
        assertTrue(couplings.restore(C, List.of(C))); // itself is stale
        assertTrue(couplings.restore(C, List.of(A))); // would close a loop
        assertTrue(couplings.restore(D, List.of(B))); // B has no free slot
        // removed(C) returns C's neighbours and marks C as gone, which is why the next restore of
        // B drops C.
        assertEquals(List.of(B), couplings.removed(C));
        assertTrue(couplings.restore(B, List.of(A, C))); // C is gone
        assertFalse(couplings.coupled(C));
        assertEquals(List.of(A), couplings.neighbours(B));
        // The gone memory holds GONE_REMEMBERED carts; the oldest is forgotten first.
        for (int n = 0; n < Couplings.GONE_REMEMBERED; n++) couplings.removed(new UUID(1, n));
        // C was marked before the GONE_REMEMBERED new ones, so it is the one pushed out, while the
        // first new one is still held.
        assertFalse(couplings.gone(C));
        assertTrue(couplings.gone(new UUID(1, 0)));
    }

    @Test
    void followSpacingMissingGraceAndAreaChecks() {
        // With the first argument 1 above the second, the third argument 0.3 rises by 0.5 to 0.8.
        assertEquals(0.8, Couplings.follow(5, 4, 0.3, 1.5), 1e-9);
        assertEquals(0.3, Couplings.follow(1.62, 1.6, 0.3, 1.5), 1e-9); // inside the deadband
        // A gap of 7.4 gives exactly 0.5, the fourth argument.
        assertEquals(0.5, Couplings.follow(9, 1.6, 0.4, 0.5), 1e-9);
        // A first argument below the second gives a negative result, here -0.2 from a third
        // argument of 0.
        assertEquals(-0.2, Couplings.follow(0, 4, 0, 1.5), 1e-9);

        Couplings couplings = new Couplings();
        couplings.link(A, B);
        // With a limit of 3, a first miss in a loaded area is only counted.
        assertEquals(List.of(), couplings.missing(A, true, 3));
        assertEquals(List.of(), couplings.missing(A, false, 3)); // an unloaded area resets the count
        assertEquals(List.of(), couplings.missing(A, true, 3));
        // present(A) starts the count over; without that, the second call after it would be the
        // third loaded miss and report B. After it, the third loaded miss reports B and uncouples
        // it.
        couplings.present(A);
        assertEquals(List.of(), couplings.missing(A, true, 3));
        assertEquals(List.of(), couplings.missing(A, true, 3));
        assertEquals(List.of(B), couplings.missing(A, true, 3));
        assertFalse(couplings.coupled(B));

        List<String> asked = new ArrayList<>();
        // x -0.5 lies in chunk -1 and z 15.5 in chunk 0 (the coordinate divided by 16, rounded
        // down); with the third argument 0 that is the only chunk probed, and asked.add returning
        // true counts it as loaded.
        assertTrue(Couplings.areaLoaded(-0.5, 15.5, 0, (x, z) -> asked.add(x + "," + z)));
        assertEquals(List.of("-1,0"), asked);
        // Widening the third argument to 6 around 0, 0 reaches chunk x -1, which this probe
        // reports unloaded, so the area is not loaded.
        assertFalse(Couplings.areaLoaded(0, 0, 6, (x, z) -> x >= 0));
    }

    @Test
    void trainSpacingAndBreakDistanceFollowTheConfigWithinTheirBounds() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex", "fill 0 63 0 60 63 0 STONE", "fill 0 64 0 60 64 0 RAIL east_west",
                    "config trains.spacing 3.0", "cart 2 64 0", "cart 4 64 0", "hold CHAIN", "use #1", "use #2",
                    "push #2 0.4 0 0", "tick 10");
            // After ten ticks of pushing the front cart, the two carts settle 3 blocks apart,
            // within 0.25.
            assertEquals(3.0, x(cart(rails, 2)) - x(cart(rails, 1)), 0.25);
            // A break distance of 1 is raised to spacing + 1 = 2.6: carts 2 apart stay coupled, 3 apart break.
            rails.run("config trains.spacing 1.6", "config trains.break-distance 1.0", "cart 30 64 0",
                    "cart 32 64 0", "use #3", "use #4", "ride #4");
            // #3 and #4 start 2 blocks apart, under the raised break distance of 2.6.
            assertFalse(rails.run("tick 1").contains("broke"));
            // 3.2 blocks from #3 is past 2.6, so the next tick breaks the coupling.
            rails.run("tp #4 " + (x(cart(rails, 3)) + 3.2) + " 64 0.5");
            assertTrue(rails.run("tick 1").contains("The train coupling broke."));
        }
    }

    @Test
    void missingCarStopsTheTrainAndIsReportedOncePerAbsence() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex", "fill 0 63 0 30 63 0 STONE", "fill 0 64 0 30 64 0 RAIL east_west", "cart 14 64 0",
                    "cart 16 64 0", "hold CHAIN", "use #1", "use #2", "ride #1", "unload 1 0", "push #1 0.3 0 0");
            String first = rails.run("tick 1");
            // #2 at x 16 lies in chunk 1, 0, which was unloaded, so the train led by #1 reports it
            // and waits.
            assertTrue(first.contains("Train waiting for car") && first.contains("near world 16, 64, 0"), first);
            assertTrue(first.contains("is missing from the train."));
            // The same absence is not announced again, and #1 stays stopped despite another push.
            assertFalse(rails.run("push #1 0.3 0 0", "tick 2").contains("Train waiting"));
            assertTrue(cart(rails, 1).contains("v=0,0,0"));
            // One tick with chunk 1, 0 loaded lets the train find #2 again, so the next unload
            // counts as a new absence.
            rails.run("load 1 0", "tick 1", "unload 1 0");
            assertTrue(rails.run("tick 1").contains("Train waiting for car"));
        }
    }

    @Test
    void cartBlocksLoadEachSectionAndWarnOfUnknownBlocks() throws IOException {
        try (Rails rails = new Rails(folder)) {
            Path config = folder.resolve("plugins/VystormRails/config.yml");
            String text = Files.readString(config);
            // Everything from cart-blocks: to the end of the file is replaced; the settings before
            // it are kept.
            Files.writeString(config, text.substring(0, text.indexOf("cart-blocks:")) + """
                    cart-blocks:
                      slide:
                        enabled: true
                      ground:
                        SAND: 1.2
                        GRAVEL: -1
                        FOO: 1
                      jump:
                        block: none
                      bounce:
                        block: NOT_A_BLOCK
                      shift:
                        enabled: false
                      spin:
                        block: OBSIDIAN
                        reverse: false
                      elevator:
                        block: DIAMOND
                      float:
                        fluids: [LAVA, MUD_SOUP]
                      signal:
                        block: NOTE_BLOCK
                    """);
            String reload = rails.run("console /rails reload");
            // Each unknown name gets its own reload warning, including DIAMOND as the elevator
            // block and MUD_SOUP in the fluid list.
            for (String unknown : List.of("FOO", "NOT_A_BLOCK", "DIAMOND", "MUD_SOUP"))
                assertTrue(reload.contains("cart-blocks: unknown block " + unknown), unknown);
            // none switches a block off rather than naming one, so it draws no warning.
            assertFalse(reload.contains("unknown block none"));
            String blocks = rails.run("join Alex", "/rails blocks");
            // SAND with a positive value lists under sliding, while GRAVEL with -1 lists under
            // stopping.
            assertTrue(blocks.matches("(?s).*Slide and steer on: [^\\n]*Sand.*"), blocks);
            assertTrue(blocks.matches("(?s).*Carts stop on: [^\\n]*Gravel.*"));
            // The float line holds only Lava, because MUD_SOUP was dropped.
            assertTrue(blocks.contains("Spin: Obsidian") && blocks.contains("Signal: Note Block")
                    && blocks.contains("Carts float on: Lava\n"));
            // A jump block of none, a bounce block that is unknown, a disabled shift and an
            // elevator set to DIAMOND all leave their lines out of the listing.
            for (String off : List.of("Jump pad", "Bounce back", "Shift to", "Elevator"))
                assertFalse(blocks.contains(off), off);
        }
    }

    @Test
    void liftTakesTheFarthestExitPrefersForwardOnTiesAndNeverGoesBack() {
        try (Rails rails = new Rails(folder)) {
            // The cart rolls east into a scaffolding column at x 6, with exits at 7,67,0 (east, 3
            // up, forward), 6,60,1 (south, 4 down) and 5,72,0 (west, 8 up, behind).
            rails.run("join Alex", "config cart-blocks.elevator.speed 2.0", "fill 0 63 0 5 63 0 STONE",
                    "fill 0 64 0 5 64 0 RAIL east_west", "fill 6 58 0 6 72 0 SCAFFOLDING",
                    "set 7 67 0 RAIL east_west", "set 6 60 1 RAIL north_south", "set 5 72 0 RAIL east_west",
                    "cart 3 64 0", "push #1 0.3 0 0", "tick 10");
            // down 4 to the south beats up 3 forward; the back side (west, 8 up) is never taken
            assertTrue(cart(rails, 1).matches("#1 rideable at 6.5,60.06,[0-9.]+ v=0,0,0.3 .*"), cart(rails, 1));
            // The second column has exits at 6,67,9 (north, 3 up) and 7,61,10 (east, 3 down,
            // forward).
            rails.run("fill 0 63 10 5 63 10 STONE", "fill 0 64 10 5 64 10 RAIL east_west",
                    "fill 6 58 10 6 72 10 SCAFFOLDING", "set 6 67 9 RAIL east_west", "set 7 61 10 RAIL east_west",
                    "cart 3 64 10", "push #2 0.3 0 0", "tick 10");
            // 3 up to the north and 3 down forward: the forward side wins the tie
            assertTrue(cart(rails, 2).contains(",61.06,10.5 v=0.3,0,0"), cart(rails, 2));
        }
    }

    @Test
    void signalsSeeIndirectPowerAndCartsWithinClearAheadAndHoldAWholeTrain() {
        try (Rails rails = new Rails(folder)) {
            // The lamp under the rail at x 9 gets power only through the stone below it, so the
            // signal has to see indirect power; #3 leads the train #1-#2-#3 east.
            rails.run("join Alex", "fill 0 63 0 40 63 0 STONE", "fill 0 64 0 40 64 0 RAIL east_west",
                    "set 9 63 0 REDSTONE_LAMP", "set 9 62 0 STONE power 15", "cart 2 64 0", "cart 4 64 0",
                    "cart 6 64 0", "hold CHAIN", "use #1", "use #2", "use #2", "use #3", "ride #1", "push #3 0.4 0 0");
            assertTrue(rails.run("tick 12").contains("[Alex actionbar] Signal red: waiting."));
            double lead = x(cart(rails, 3));
            rails.run("tick 10");
            // The lead cart holds exactly still, and the two cars behind it stay more than 1.2
            // apart rather than running into it.
            assertEquals(lead, x(cart(rails, 3)), 1e-9);
            assertTrue(x(cart(rails, 2)) < lead - 1.2 && x(cart(rails, 1)) < x(cart(rails, 2)) - 1.2);
            // Cutting the power clears the signal, and the lead moves on.
            rails.run("set 9 62 0 STONE power 0", "tick 10");
            assertTrue(x(cart(rails, 3)) > lead + 1);
            // clear-ahead 2: a cart 3 rails past the signal does not hold, one 2 past does
            rails.run("config cart-blocks.signal.clear-ahead 2", "fill 0 63 4 40 63 4 STONE",
                    "fill 0 64 4 40 64 4 RAIL east_west", "set 5 63 4 REDSTONE_LAMP", "cart 8 64 4", "cart 3 64 4",
                    "push #5 0.4 0 0", "tick 6");
            // #5 starts at x 3 and the lamp is at x 5; #4 at x 8 is 3 rails past the signal,
            // beyond clear-ahead 2, so #5 keeps its speed.
            assertTrue(cart(rails, 5).contains("v=0.4,0,0"));
            rails.run("fill 0 63 8 40 63 8 STONE", "fill 0 64 8 40 64 8 RAIL east_west", "set 5 63 8 REDSTONE_LAMP",
                    "cart 7 64 8", "cart 3 64 8", "push #7 0.4 0 0", "tick 6");
            // #6 at x 7 is 2 rails past the signal, so #7 stops on the signal rail.
            assertTrue(cart(rails, 7).contains("at 5.5,64,8.5 v=0,0,0"));
            // a cart beyond a gap in the track is not looked for
            rails.run("fill 0 63 12 40 63 12 STONE", "fill 0 64 12 5 64 12 RAIL east_west", "set 7 64 12 RAIL east_west",
                    "set 5 63 12 REDSTONE_LAMP", "cart 7 64 12", "cart 3 64 12", "push #9 0.4 0 0", "tick 6");
            // The rail ends at x 5 and starts again at x 7, so #8 beyond the gap does not hold #9.
            assertTrue(cart(rails, 9).contains("v=0.4,0,0"));
        }
    }

    @Test
    void surveyQueuesAChunkOnceAndSkipsOneUnloadedBeforeItsTurn() {
        try (Rails rails = new Rails(folder)) {
            rails.run("tick 2");
            // Chunk 5, 5 is loaded twice but queued once, so the survey counts 1 chunk.
            String first = rails.run("unload 5 5", "load 5 5", "unload 5 5", "load 5 5", "tick 18");
            assertTrue(first.contains("Rail survey: 1 chunks scanned, 0 waiting"), first);
            // 7,7 leaves the queue unscanned and uncounted
            rails.run("unload 6 6", "load 6 6", "unload 7 7", "load 7 7", "unload 7 7");
            assertFalse(rails.run("tick 18").contains("Rail survey"));
            rails.run("load 8 8");
            // The running total of 3 counts 5,5, 6,6 and 8,8; chunk 7,7 was unloaded again before
            // its turn.
            assertTrue(rails.run("tick 18").contains("Rail survey: 3 chunks scanned, 0 waiting"));
        }
    }
}
