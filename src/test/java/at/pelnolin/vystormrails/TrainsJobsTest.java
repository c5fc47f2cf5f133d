/*
 * Drives a Rails console harness through coupled trains, special blocks under or beside track, and
 * the station network map, asserting on the text each command returns. Every test opens a Rails on
 * a JUnit temporary folder inside try-with-resources, so the world, config and saved network files
 * start empty each time. The helpers build scenes: line lays stone with an east-west rail on top,
 * train couples three carts with the chain, cart picks one cart's row out of the carts listing,
 * and x reads its x coordinate. Most checks match substrings of that row, such as position,
 * velocity and state flags, after a set number of ticks.
 */
package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J46-J62 (coupled trains, special cart blocks, the network map), each run from the console. */
class TrainsJobsTest {
    /**
     * Root folder handed to Rails; j62 also reads the network map files under it directly.
     */
    @TempDir
    Path folder;

    /** A straight east-west line on stone at y 64 along z. */
    private static String[] line(int z) {
        // Two fills run in order, so the rail row at y 64 always has stone beneath it; x runs from
        // 0 to 40.
        return new String[] {"fill 0 63 " + z + " 40 63 " + z + " STONE", "fill 0 64 " + z + " 40 64 " + z + " RAIL east_west"};
    }

    /** Three coupled carts at x 2, 4, 6 on the line at z 0. */
    private static void train(Rails rails) {
        // Carts are numbered #1, #2, #3 in spawn order, so #1 is the westmost at x 2 and #3 leads
        // when moving east.
        rails.run("join Alex");
        rails.run(line(0));
        // Each coupling is two uses: the first selects a cart and the second links it to the
        // selected one. Here #1 with #2, then #2 with #3, matching the messages checked in j46.
        rails.run("cart 2 64 0", "cart 4 64 0", "cart 6 64 0", "hold CHAIN", "use #1", "use #2", "use #2", "use #3");
    }

    /** The "carts" line of one cart. */
    static String cart(Rails rails, int number) {
        // The trailing space in the prefix keeps #1 from matching the rows of #10 and above.
        for (String row : rails.run("carts").split("\n"))
            if (row.startsWith("#" + number + " ")) return row;
        // An empty row makes every contains check fail and makes x return NaN.
        return "";
    }

    static double x(String cartRow) {
        // Takes the number between " at " and the first comma, which is the x part of an "x,y,z"
        // position.
        Matcher at = Pattern.compile(" at (-?[0-9.]+),").matcher(cartRow);
        // NaN on no match makes every numeric comparison in the callers false, so a missing cart
        // fails the assertion.
        return at.find() ? Double.parseDouble(at.group(1)) : Double.NaN;
    }

    @Test
    void j46CouplesWithTheChainAndRefusesAFarCart() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            rails.run(line(0));
            // Cart #4 sits 6 blocks from #3, past the 3-block coupling limit checked below.
            rails.run("cart 2 64 0", "cart 4 64 0", "cart 6 64 0", "cart 12 64 0", "hold CHAIN");
            assertTrue(rails.run("use #1").contains("Cart selected"));
            assertTrue(rails.run("use #2").contains("The train has 2 cars."));
            // Re-using #2 selects it again before #3 is linked, growing the train to three cars.
            assertTrue(rails.run("use #2", "use #3").contains("The train has 3 cars."));
            assertTrue(rails.run("use #3", "use #4").contains("too far apart (at most 3 blocks)"));
            // The coupling is stored on the cart and shows up in its carts row.
            assertTrue(cart(rails, 2).contains("vystormrails:coupled="));
        }
    }

    @Test
    void j47UncouplesByCommandAndSneakClick() {
        try (Rails rails = new Rails(folder)) {
            train(rails);
            // Without a look or a ride there is no target cart.
            assertTrue(rails.run("/rails uncouple").contains("You are not riding or looking at a cart."));
            assertTrue(rails.run("look #2", "/rails uncouple").contains("Cart uncoupled."));
            // Uncoupling #2 clears both of its links, so a second attempt on it finds nothing.
            assertTrue(rails.run("/rails uncouple").contains("This cart is not coupled."));
            rails.run("use #1", "use #2");
            // A sneaking click on a coupled cart undoes its link instead of selecting it.
            assertTrue(rails.run("use #1 sneak").contains("Cart uncoupled."));
            assertFalse(cart(rails, 1).contains("coupled="));
        }
    }

    @Test
    void j48TrainRunsAsOneAndBreaksWhenStretched() {
        try (Rails rails = new Rails(folder)) {
            train(rails);
            // Only the eastmost car #3 is pushed; the others must follow through the couplings.
            rails.run("push #3 0.4 0 0", "tick 8");
            double a = x(cart(rails, 1)), b = x(cart(rails, 2)), c = x(cart(rails, 3));
            // Spacing settles at about 1.6 blocks, within 0.2, down from the 2 blocks they started
            // with; a above 4 means the rear car moved more than 2 blocks.
            assertTrue(a > 4 && Math.abs(b - a - 1.6) < 0.2 && Math.abs(c - b - 1.6) < 0.2, a + " " + b + " " + c);
            // The lead car held at a station keeps the whole train waiting.
            rails.run("sign 14 62 0 [rails]|station|1|Central", "tick 12");
            // #3 stops centred on the station block at 14.5, and #2 stays about 1.6 behind it at
            // 12.9, hence the bound of 13.2.
            assertTrue(cart(rails, 3).contains("at 14.5,64,0.5 v=0,0,0") && x(cart(rails, 2)) < 13.2, cart(rails, 2));
            rails.run("tick 24");
            // After the stop the train moves on east with its cars still in order.
            assertTrue(x(cart(rails, 3)) > 15 && x(cart(rails, 1)) < x(cart(rails, 2)));
            // Alex rides #2 so the break message has a rider to reach; the teleport pulls #3 far
            // past any coupling length.
            rails.run("ride #2", "tp #3 38.5 64 0.5");
            assertTrue(rails.run("tick 1").contains("[Alex actionbar] The train coupling broke."));
        }
    }

    @Test
    void j49CouplingsSurviveUnloadAndRestartAndABrokenCarIsUnlinked() {
        try (Rails rails = new Rails(folder)) {
            train(rails);
            // Unloading and reloading chunk 0 0 re-creates the carts, which must keep both ends of
            // each link.
            rails.run("unload 0 0", "tick 1", "load 0 0", "tick 1");
            assertTrue(cart(rails, 1).contains("coupled=") && cart(rails, 3).contains("coupled="), "an unload keeps the links");
            rails.run("restart", "tick 1");
            // A successful uncouple proves #2 was still coupled after the restart.
            assertTrue(rails.run("look #2", "/rails uncouple").contains("Cart uncoupled."));
            // The train is rebuilt before #2 is destroyed, so both neighbours hold a link to a
            // cart that no longer exists.
            rails.run("use #1", "use #2", "use #2", "use #3", "hit #2", "tick 1");
            assertFalse(cart(rails, 1).contains("coupled="));
            assertFalse(cart(rails, 3).contains("coupled="));
        }
    }

    @Test
    void j50SlidesOnIceWithSteeringAndCatchesOnHoney() {
        try (Rails rails = new Rails(folder)) {
            // The rail ends at x 4 and the ice field beyond is 11 blocks wide in z, leaving room
            // to veer.
            rails.run("join Alex", "fill 0 63 0 4 63 0 STONE", "fill 0 64 0 4 64 0 RAIL east_west",
                    "fill 5 63 -5 30 63 5 ICE", "cart 3 64 0", "ride #1", "push #1 0.3 0 0", "tick 6", "keys left", "tick 5");
            String row = cart(rails, 1);
            // A negative z velocity means the cart turned north, which is left when heading east.
            assertTrue(row.contains("derailed=0.98") && row.contains(",0,-0."), row);
            // The same run-off onto honey, which must grip the cart so its counter stays low.
            rails.run("fill 0 63 10 4 63 10 STONE", "fill 0 64 10 4 64 10 RAIL east_west",
                    "fill 5 63 8 10 63 12 HONEY_BLOCK", "cart 3 64 10", "push #2 0.3 0 0", "tick 6");
            assertTrue(cart(rails, 2).contains("derailed=0.1"));
        }
    }

    @Test
    void j51JumpPadLaunchesAFastCartOnly() {
        try (Rails rails = new Rails(folder)) {
            // Rail stands on the slime at x 6; the cart starts one block before it at a fast 0.8.
            rails.run("join Alex", "fill 0 63 0 5 63 0 STONE", "set 6 63 0 SLIME_BLOCK", "fill 0 64 0 6 64 0 RAIL east_west",
                    "cart 5 64 0", "push #1 0.8 0 0", "tick 5");
            // up = power 0.5 + speed 0.8 x factor 0.4
            assertTrue(cart(rails, 1).contains("v=0.8,0.82,0") && cart(rails, 1).contains("flying=0.99"));
            // Same pad with a slow cart at 0.1.
            rails.run("fill 0 63 4 5 63 4 STONE", "set 6 63 4 SLIME_BLOCK", "fill 0 64 4 6 64 4 RAIL east_west",
                    "cart 6 64 4", "push #2 0.1 0 0", "tick 12");
            // The slow cart crosses without gaining any upward speed.
            assertTrue(cart(rails, 2).contains("v=0.1,0,0"));
        }
    }

    @Test
    void j52BouncesBackAtASlimeTrackEnd() {
        try (Rails rails = new Rails(folder)) {
            // Slime stands level with the rails, just past the last rail at x 10, so it acts as a
            // buffer.
            rails.run("join Alex", "fill 0 63 0 10 63 0 STONE", "fill 0 64 0 10 64 0 RAIL east_west",
                    "set 11 64 0 SLIME_BLOCK", "cart 8 64 0", "push #1 0.4 0 0", "tick 6");
            // The cart comes back at -0.32: 0.4 reversed and scaled by 0.8.
            assertTrue(cart(rails, 1).contains("v=-0.32,0,0"));
            // Here the slime is one block lower at y 63, past the end of the rail, and must not
            // bounce the cart.
            rails.run("fill 0 63 4 10 63 4 STONE", "fill 0 64 4 10 64 4 RAIL east_west",
                    "set 11 63 4 SLIME_BLOCK", "cart 8 64 4", "push #2 0.4 0 0", "tick 6");
            assertTrue(cart(rails, 2).contains("v=0.4,0,0"));
        }
    }

    @Test
    void j53ShiftsToTheParallelTrackUnlessAWallIsBetween() {
        try (Rails rails = new Rails(folder)) {
            // Slime at z -1 sits beside the z 0 rail, on the side away from the parallel rail at z
            // 2.
            rails.run("join Alex", "fill 0 63 0 12 63 2 STONE", "fill 0 64 0 12 64 0 RAIL east_west",
                    "fill 0 64 2 12 64 2 RAIL east_west", "set 5 64 -1 SLIME_BLOCK", "cart 3 64 0", "ride #1",
                    "push #1 0.4 0 0", "tick 6");
            // The cart lands on the z 2 rail, ending at z 2.5, and Alex is still riding.
            assertTrue(cart(rails, 1).contains(",64,2.5 ") && cart(rails, 1).contains("riders=[Alex]"));
            // Same layout on z 10 and z 12, but a stone block at z 11 stands between the rails.
            rails.run("fill 0 63 10 12 63 12 STONE", "fill 0 64 10 12 64 10 RAIL east_west",
                    "fill 0 64 12 12 64 12 RAIL east_west", "set 5 64 9 SLIME_BLOCK", "set 5 64 11 STONE",
                    "cart 3 64 10", "push #2 0.4 0 0", "tick 6");
            assertTrue(cart(rails, 2).contains(",64,10.5 "));
        }
    }

    @Test
    void j54SpinsOnMagmaAndLeavesReversedUnlessTheFlagDenies() {
        try (Rails rails = new Rails(folder)) {
            // The spin lasts 4 ticks by config, so it finishes within the second batch of 6 ticks.
            rails.run("join Alex", "config cart-blocks.spin.ticks 4", "fill 0 63 0 12 63 0 STONE",
                    "set 5 63 0 MAGMA_BLOCK", "fill 0 64 0 12 64 0 RAIL east_west", "cart 3 64 0", "push #1 0.4 0 0");
            assertTrue(rails.run("tick 6").contains("ENTITY_BLAZE_SHOOT"));
            // During the spin the cart is held still, centred on the magma block.
            assertTrue(cart(rails, 1).contains("at 5.5,64,0.5 v=0,0,0"));
            rails.run("tick 6");
            // The cart leaves reversed at the speed it arrived with.
            assertTrue(cart(rails, 1).contains("v=-0.4,0,0"));
            // With the cart-blocks flag denied, magma has no effect and a new cart #2 passes
            // through.
            rails.run("flag cart-blocks deny", "cart 3 64 0", "push #2 0.4 0 0", "tick 8");
            assertTrue(cart(rails, 2).contains("v=0.4,0,0"));
        }
    }

    @Test
    void j55LiftsToTheExitRailAndDeclinesWithoutOne() {
        try (Rails rails = new Rails(folder)) {
            // Scaffolding forms a column at x 6 from y 64 to y 70; the exit rail at 7 70 0 sits on
            // stone at y 69.
            rails.run("join Alex", "config cart-blocks.elevator.speed 1.0", "fill 0 63 0 5 63 0 STONE",
                    "fill 0 64 0 5 64 0 RAIL east_west", "fill 6 64 0 6 70 0 SCAFFOLDING", "set 7 69 0 STONE",
                    "set 7 70 0 RAIL east_west", "cart 4 64 0", "ride #1", "push #1 0.3 0 0", "tick 5");
            // While lifted the cart has gravity switched off.
            assertTrue(cart(rails, 1).contains("no-gravity"));
            rails.run("tick 8");
            String row = cart(rails, 1);
            // At the top it is on the exit rail with its earlier speed 0.3, its rider, and gravity
            // back on.
            assertTrue(row.contains(",70.06,0.5 v=0.3,0,0") && row.contains("[Alex]") && !row.contains("no-gravity"), row);
            // The same column with no exit rail.
            rails.run("fill 0 63 4 5 63 4 STONE", "fill 0 64 4 5 64 4 RAIL east_west", "fill 6 64 4 6 70 4 SCAFFOLDING",
                    "cart 4 64 4", "push #2 0.3 0 0", "tick 6");
            // With nothing to reach at the top, the cart is not lifted and keeps going at y 64.
            assertTrue(cart(rails, 2).contains(",64,4.5 v=0.3,0,0"));
        }
    }

    @Test
    void j56SignalHoldsOnRedAndOnAnOccupiedBlockAndReleases() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            rails.run(line(0));
            // A lamp lit at power 15 under the track at x 5 makes that block a red signal.
            rails.run("set 5 63 0 REDSTONE_LAMP power 15", "cart 3 64 0", "ride #1", "push #1 0.4 0 0");
            assertTrue(rails.run("tick 6").contains("[Alex actionbar] Signal red: waiting."));
            // Dropping the power to 0 turns it green, and the release sounds a bell.
            assertTrue(rails.run("set 5 63 0 REDSTONE_LAMP power 0", "tick 6").contains("BLOCK_NOTE_BLOCK_BELL"));
            assertTrue(cart(rails, 1).contains("v=0.4,0,0"));
            rails.run(line(4));
            // The lamp is unlit here, so only the parked cart #2 at x 8 blocks the ridden cart #3
            // behind it; leave makes Alex step off #1 before riding #3.
            rails.run("set 5 63 4 REDSTONE_LAMP", "cart 8 64 4", "cart 3 64 4", "leave", "ride #3", "push #3 0.4 0 0");
            assertTrue(rails.run("tick 6").contains("Track ahead is occupied: waiting."));
            // Destroying the blocking cart frees the block and the waiting cart goes on.
            assertTrue(rails.run("hit #2", "tick 6").contains("BLOCK_NOTE_BLOCK_BELL"));
        }
    }

    @Test
    void j57FloatsOnWaterAndPaddles() {
        try (Rails rails = new Rails(folder)) {
            // Water fills x 5 to 20 from y 60 up to the rail height at y 64.
            rails.run("join Alex", "fill 0 63 0 4 63 0 STONE", "fill 0 64 0 4 64 0 RAIL east_west",
                    "fill 5 60 -5 20 64 5 WATER", "cart 3 64 0", "ride #1", "push #1 0.3 0 0", "tick 6");
            assertTrue(cart(rails, 1).contains("no-gravity"));
            // Steering right while heading east turns the cart south, toward positive z.
            rails.run("keys right", "tick 4");
            Matcher v = Pattern.compile(" v=[-0-9.]+,[-0-9.]+,([-0-9.]+) ").matcher(cart(rails, 1));
            assertTrue(v.find() && Double.parseDouble(v.group(1)) > 0.05, cart(rails, 1)); // turned to the south
        }
    }

    @Test
    void j58NoHeatDamageWhileFloatingOnLava() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex", "fill 0 63 0 4 63 0 STONE", "fill 0 64 0 4 64 0 RAIL east_west",
                    "fill 5 60 -5 20 64 5 LAVA", "cart 3 64 0", "ride #1", "push #1 0.3 0 0", "tick 6");
            // Heat is applied once to the riding player and once to cart #1 itself.
            String heat = rails.run("heat player lava", "heat #1");
            assertFalse(heat.contains("[damage]"), heat);
            assertTrue(heat.contains("#1 is still there"));
            // The cart only withstands heat; an ordinary hit still removes it.
            assertTrue(rails.run("hit #1").contains("#1 is gone"));
        }
    }

    @Test
    void j59FloatingCartGetsGravityAndFireBackOnUnloadAndRestart() {
        try (Rails rails = new Rails(folder)) {
            // With visual fire turned off, a cart floating on lava shows as fire-hidden.
            rails.run("join Alex", "config cart-blocks.float.visual-fire false", "fill 0 63 0 4 63 0 STONE",
                    "fill 0 64 0 4 64 0 RAIL east_west", "fill 5 60 -5 20 64 5 LAVA", "cart 3 64 0", "push #1 0.3 0 0",
                    "tick 6");
            assertTrue(cart(rails, 1).contains("no-gravity fire-hidden"));
            // An unload and load must clear both floating flags so they are not stored with the
            // cart.
            rails.run("unload 0 0", "load 0 0");
            assertFalse(rails.run("carts").contains("no-gravity") || rails.run("carts").contains("fire-hidden"));
            // Pushed again, the cart is still on the lava and floats once more.
            rails.run("push #1 0.3 0 0", "tick 4");
            assertTrue(cart(rails, 1).contains("no-gravity fire-hidden"));
            // A restart also restores gravity and fire.
            rails.run("restart");
            assertFalse(rails.run("carts").contains("no-gravity") || rails.run("carts").contains("fire-hidden"));
        }
    }

    @Test
    void j60SurveyFindsAStationAtEnableAndOnChunkLoad() {
        try (Rails rails = new Rails(folder)) {
            // Signs written before their rail exists are not indexed; only the survey finds them.
            rails.run("join Alex", "set 0 63 0 STONE", "sign 0 62 0 [rails]|station|1|Central", "set 0 64 0 RAIL");
            assertTrue(rails.run("/rails stations").contains("No stations found."));
            // The survey started at enable needs some ticks before it has scanned the loaded
            // chunks.
            rails.run("restart", "tick 17");
            assertTrue(rails.run("/rails stations").contains("Central: 0 blocks away"));
            // Chunk 2 2 spans x and z 32 to 47, so reloading it brings the 40 40 station into the
            // survey.
            rails.run("set 40 63 40 STONE", "sign 40 62 40 [rails]|station|1|Harbour", "set 40 64 40 RAIL",
                    "unload 2 2", "load 2 2", "tick 34");
            assertTrue(rails.run("/rails stations").contains("Harbour: 57 blocks away"));
        }
    }

    @Test
    void j61BreakingAndRenamingStationSignsUpdatesTheMap() {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            rails.run(line(0));
            // A tick after each sign lets the sign events reach the index.
            rails.run("sign 5 62 0 [rails]|station|1|Central", "sign 15 62 0 [rails]|station|1|Harbour", "tick 1");
            assertTrue(rails.run("/rails stations").contains("Nearest stations (2 of 2)"));
            // The break removes Harbour; rewriting the Central sign renames that station in place.
            rails.run("break 15 62 0", "tick 1", "sign 5 62 0 [rails]|station|1|Main Square", "tick 1");
            String stations = rails.run("/rails stations");
            assertTrue(stations.contains("Main Square: 5 blocks away") && stations.contains("(1 of 1)"), stations);
            // A sign gone without an event is dropped at the next stationStillThere check (the map panel).
            rails.run("sign 10 62 0 [rails]|station|1|Harbour", "tick 1", "set 10 62 0 AIR", "tick 1");
            assertTrue(rails.run("/rails map").contains("\"1 stations, "));
            // Breaking one of two rails in a column keeps the column; breaking a lone rail drops it.
            rails.run("set 3 69 0 STONE", "place 3 70 0 RAIL");
            // The regex keeps only the rail count from the map panel text.
            String before = rails.run("/rails map").replaceAll("(?s).*stations, ([0-9]+) rails.*", "$1");
            // Column 3 0 has rails at y 64 and y 70, so breaking the upper one keeps the count.
            assertTrue(rails.run("break 3 70 0", "/rails map").contains("stations, " + before + " rails"));
            int fewer = Integer.parseInt(before) - 1;
            // Column 2 0 holds only the line's rail, so breaking it lowers the count by one.
            assertTrue(rails.run("break 2 64 0", "/rails map").contains("stations, " + fewer + " rails"));
        }
    }

    @Test
    void j62MapFileSavedKeptAsideWhenBrokenAndRestoredOnReload() throws Exception {
        try (Rails rails = new Rails(folder)) {
            rails.run("join Alex");
            rails.run(line(0));
            // The restart saves the map file to disk.
            rails.run("sign 5 62 0 [rails]|station|1|Central", "tick 1", "restart");
            Path dir = folder.resolve("plugins/VystormRails/network");
            Path file;
            try (var files = Files.list(dir)) {
                // Fails the test via orElseThrow if no .bin file was written.
                file = files.filter(p -> p.toString().endsWith(".bin")).findFirst().orElseThrow();
            }
            byte[] good = Files.readAllBytes(file);
            Files.writeString(file, "garbage");
            // Placing a rail makes the plugin touch the unreadable map, which then reports it and
            // moves it aside.
            String broken = rails.run("restart", "tick 1", "place 40 64 40 RAIL");
            assertTrue(broken.contains("could not be read") && broken.contains(".bin.broken-"), broken);
            try (var files = Files.list(dir)) {
                assertTrue(files.anyMatch(p -> p.getFileName().toString().contains(".bin.broken-")));
            }
            // The good bytes go back under the original name before the reload.
            Files.write(file, good);
            assertTrue(rails.run("console /rails reload").contains("Map saving resumed."));
            rails.run("restart");
            assertTrue(rails.run("/rails stations").contains("Central"));
            // The folder now holds exactly the recovered map and the broken copy.
            assertTrue(List.of(dir.toFile().list()).size() == 2);
            // Rails surveyed while the map was unreadable are merged into the recovered one.
            assertTrue(Network.load(Files.readAllBytes(file)).has(40, 40));
            // While unreadable, the world's map is never written (a second break within the same second
            // cannot be moved aside, so the file may stay in place).
            Files.writeString(file, "garbage");
            // Both restarts meet the unreadable file; the rail placed between them must not cause
            // a write.
            assertTrue(rails.run("restart", "place 30 64 30 RAIL", "restart").contains("could not be read"));
            assertTrue(!Files.exists(file) || Files.readString(file).equals("garbage"));
        }
    }
}
