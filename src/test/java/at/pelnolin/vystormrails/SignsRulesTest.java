/*
 * Checks the rules beneath the rail jobs directly: RailSign.parse turning sign lines into a kind
 * with speed, seconds, direction, text and routes; SignText reading lines through either sign API;
 * Track's rail lookup, bend look-ahead and direction helpers; Router searching a Grid; RouteCache;
 * and Freight moving items. The parser tests go through sign(), which fixes the header to
 * '[rails]'. The Track and hold tests each open a Rails host over the temporary folder with
 * try-with-resources so it closes at the end.
 */
package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import host.HostEntity;
import host.HostInventory;
import host.HostMinecart;
import host.HostWorld;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Rail.Shape;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the rail-sign, routing and cart jobs: parsing, track reading, routing, freight and holds. */
class SignsRulesTest {
    /**
     * Only the Track and hold tests use it, each building its own host.
     */
    @TempDir
    Path folder;

    private static RailSign sign(String... lines) {
        // Parses against the header '[rails]', so a sign with any other header gives null.
        return RailSign.parse("[rails]", lines);
    }

    @Test
    void speedAndDestinationSigns() {
        // Header and verb are trimmed and read without regard to case; 36 km/h gives 0.5, a
        // decimal comma is read, and a bpt suffix is taken as it stands.
        assertEquals(0.5, sign(" [RAILS] ", " Speed ", "36 km/h").speed(), 1e-9);
        assertEquals(0.4, sign("[rails]", "speed", "0,4").speed(), 1e-9);
        assertEquals(1.2, sign("[rails]", "speed", "1.2bpt").speed(), 1e-9);
        // Both words map to 0, the value that clears a cart's speed in j15.
        assertEquals(0.0, sign("[rails]", "speed", "Default").speed());
        assertEquals(0.0, sign("[rails]", "speed", "reset").speed());
        // Zero, negative, non-numeric, empty and infinite speeds all make the sign invalid.
        for (String bad : new String[] {"0", "-1", "fast", "", "Infinity"}) assertNull(sign("[rails]", "speed", bad), bad);
        // Destination text is trimmed, and a blank one is rejected.
        assertEquals("Harbor", sign("[rails]", "destination", " Harbor ").text());
        assertNull(sign("[rails]", "dest", " "));
        assertNull(sign("[train]", "dest", "Harbor"), "another header");
        assertNull(sign("[rails]"), "no verb");
        assertNull(sign("[rails]", "teleport", "Harbor"));
        assertEquals(RailSign.Kind.COLLECT, sign("[rails]", "depot").kind());
    }

    @Test
    void stationSigns() {
        RailSign plain = sign("[rails]", "halt");
        // With no time given, a station waits 5 seconds with no direction and an empty name.
        assertEquals(5, plain.seconds());
        assertNull(plain.direction());
        assertEquals("", plain.text());
        RailSign north = sign("[rails]", "station", "10S", "n Central");
        assertEquals(List.of(10, BlockFace.NORTH, "Central"), List.of(north.seconds(), north.direction(), north.text()));
        // Waits are clamped to 0..600, so 900 gives 600 and -3 gives 0, but a word is rejected.
        assertEquals(600, sign("[rails]", "station", "900").seconds());
        assertEquals(0, sign("[rails]", "station", "-3").seconds());
        assertNull(sign("[rails]", "station", "ten"));
        // A first word that is a direction is split off; name= keeps the whole name.
        RailSign split = sign("[rails]", "station", "5", "North Station");
        assertEquals(List.of(BlockFace.NORTH, "Station"), List.of(split.direction(), split.text()));
        RailSign named = sign("[rails]", "station", "5", "name=North Station");
        assertNull(named.direction());
        assertEquals("North Station", named.text());
        // Direction words in other languages are read too, so 'süd' gives south.
        assertEquals(BlockFace.SOUTH, sign("[rails]", "station", "", "süd").direction());
    }

    @Test
    void switchSignsAndTheirRoutes() {
        // Rules are split on ',' and ';' across lines, and the last ':' separates name from
        // direction, so 'a:b:w' sends a:b west.
        RailSign rules = sign("[rails]", "junction", "Central:e, a:b:w; Harbor:up", "*:s;central:n");
        assertEquals(BlockFace.NORTH, rules.route(" CENTRAL "), "the later line wins");
        assertEquals(BlockFace.WEST, rules.route("a:b"));
        // 'Harbor:up' has no usable direction, so the rule is dropped and Harbor falls through to
        // '*'.
        assertEquals(BlockFace.SOUTH, rules.route("Harbor"), "an unreadable direction is skipped");
        // A null or blank destination also takes the '*' rule.
        assertEquals(BlockFace.SOUTH, rules.route(null));
        assertEquals(BlockFace.SOUTH, rules.route(" "));
        assertNull(sign("[rails]", "switch", "Central:e").route("Harbor"), "no fallback");
        // A rule without ':', or with an empty name, makes the whole sign invalid.
        assertNull(sign("[rails]", "switch", "Central-e"));
        assertNull(sign("[rails]", "switch", ":e"));
    }

    @Test
    void freightSigns() {
        RailSign both = sign("[rails]", "cargo");
        // A bare 'cargo' means both, with a 3-second wait.
        assertEquals(List.of("both", 3), List.of(both.text(), both.seconds()));
        RailSign unload = sign("[rails]", "freight", "UNLOAD e", "90s");
        // The mode is lower-cased and may be followed by a direction; seconds are clamped to
        // 0..60, so 90 gives 60 and -5 gives 0.
        assertEquals(List.of("unload", BlockFace.EAST, 60), List.of(unload.text(), unload.direction(), unload.seconds()));
        assertEquals(0, sign("[rails]", "freight", "load", "-5").seconds());
        // up is not a side, 'sideways' is no mode, and a word is no seconds value.
        assertNull(sign("[rails]", "freight", "load up"));
        assertNull(sign("[rails]", "freight", "sideways"));
        assertNull(sign("[rails]", "freight", "load", "ten"));
    }

    /** A sign side on a server without the Adventure accessors: line(int) is missing. */
    private static SignSide legacySide(String... legacy) {
        return new SignSide() {
            @Override
            public Component line(int index) {
                // Throwing NoSuchMethodError makes SignText fall back to getLine, as it must on
                // such a server.
                throw new NoSuchMethodError();
            }

            @Override
            public void line(int index, Component line) {
                throw new NoSuchMethodError();
            }

            @Override
            public String getLine(int index) {
                // Indexes past the given lines read as null, which plainLines must treat as empty.
                return index < legacy.length ? legacy[index] : null;
            }

            @Override
            public void setLine(int index, String line) {
            }
        };
    }

    @Test
    void signTextReadsPlainLinesFromBothApis() {
        var side = new host.HostBlockState.HostSignSide();
        side.line(0, Component.text("[rails]", NamedTextColor.BLUE));
        side.line(1, null);
        // A null line reads as empty, and all four lines are always returned.
        assertEquals(List.of("[rails]", "", "", ""), List.of(SignText.plainLines(side)));
        // Legacy § formatting codes are stripped from getLine text.
        assertEquals(List.of("[rails]", "speed", "", ""), List.of(SignText.plainLines(legacySide("§9[rails]", "§lspeed"))));
    }

    @Test
    void trackReadsRailsWithoutLoadingChunks() {
        try (Rails rails = new Rails(folder)) {
            HostWorld world = rails.server.world();
            // A flat rail at x=0, a slope rising east at x=1 y=65, a curve at x=2 y=66, and a rail
            // at x=40 in chunk 2, which is then unloaded.
            rails.run("set 0 64 0 RAIL east_west", "set 1 65 0 RAIL ascending_east", "set 2 66 0 RAIL north_west",
                    "set 40 64 0 RAIL east_west", "unload 2 0");
            assertEquals(64, Track.railAt(world.getBlockAt(0, 64, 0)).getY());
            // Looking at y=64 also finds the slope one block up.
            assertEquals(65, Track.railAt(world.getBlockAt(1, 64, 0)).getY(), "the high end of a slope");
            assertNull(Track.railAt(world.getBlockAt(0, 63, 5)));
            // A rail in an unloaded chunk reads as null, and the lookup leaves the chunk unloaded.
            assertNull(Track.railAt(world.getBlockAt(40, 64, 0)), "unloaded");
            assertFalse(world.isChunkLoaded(2, 0));
            Block start = world.getBlockAt(0, 64, 0);
            // bendAhead takes a start rail, a heading, a number of blocks and a predicate; the
            // slope right after the start already counts as a bend.
            assertTrue(Track.bendAhead(start, BlockFace.EAST, 1, b -> false), "a slope ahead");
            assertTrue(Track.bendAhead(world.getBlockAt(2, 66, 0), BlockFace.EAST, 1, b -> true), "on a curve");
            assertTrue(Track.bendAhead(start, BlockFace.WEST, 3, b -> false), "a dead end");
            // Heading west hits a dead end at once, which counts as a bend unless the predicate
            // accepts the end block, here x=0 as a launch pad.
            assertFalse(Track.bendAhead(start, BlockFace.WEST, 3, b -> b.getX() == 0), "a launch pad at the end");
            rails.run("set 1 65 0 RAIL east_west", "set 1 64 0 STONE", "set 2 66 0 AIR", "set 3 66 0 RAIL north_east");
            // The look stops at the gap at x=2, so the curve at x=3 beyond it is not reported.
            assertFalse(Track.bendAhead(start, BlockFace.EAST, 3, b -> false), "a gap further on ends the look");
        }
    }

    @Test
    void trackHeadingsJunctionShapesAndText() {
        // A very small velocity gives no heading; otherwise the larger axis wins, x on a tie, and
        // negative z is north.
        assertNull(Track.heading(0.0009, -0.0009));
        assertEquals(BlockFace.EAST, Track.heading(0.3, -0.3));
        assertEquals(BlockFace.NORTH, Track.heading(0.1, -0.3));
        // Heading east, the cart enters from the west, so a north exit needs NORTH_WEST; straight
        // on keeps EAST_WEST; reversing or a vertical face gives null.
        assertEquals(Shape.NORTH_WEST, Track.junction(BlockFace.EAST, BlockFace.NORTH));
        assertEquals(Shape.EAST_WEST, Track.junction(BlockFace.EAST, BlockFace.EAST));
        assertEquals(Shape.SOUTH_EAST, Track.junction(BlockFace.NORTH, BlockFace.EAST));
        assertNull(Track.junction(BlockFace.EAST, BlockFace.WEST), "no turning back");
        assertNull(Track.junction(BlockFace.UP, BlockFace.EAST));
        // connecting joins two distinct sides; the same side twice has no shape.
        assertNull(Track.connecting(BlockFace.SOUTH, BlockFace.SOUTH));
        assertEquals(Shape.NORTH_SOUTH, Track.connecting(BlockFace.SOUTH, BlockFace.NORTH));
        // Heading south, a cart enters NORTH_EAST from the north and leaves east; heading north it
        // cannot enter, so null.
        assertEquals(BlockFace.EAST, Track.onwards(Shape.NORTH_EAST, BlockFace.SOUTH));
        assertEquals(BlockFace.NORTH, Track.onwards(Shape.NORTH_EAST, BlockFace.WEST));
        assertNull(Track.onwards(Shape.NORTH_EAST, BlockFace.NORTH));
        assertEquals(BlockFace.SOUTH, Track.onwards(Shape.ASCENDING_NORTH, BlockFace.SOUTH));
        // German and English words and single letters are read, ignoring case and surrounding
        // spaces.
        assertEquals(List.of(BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST),
                List.of(Track.direction(" Ost "), Track.direction("sued"), Track.direction("W")));
        assertNull(Track.direction("up"));
        // The two conversions round-trip; 1.2 per tick is 24 m/s, about 86 km/h.
        assertEquals(36, Track.kmh(Track.speed("36kmh")));
        assertEquals(86, Track.kmh(1.2));
    }

    /** A plain grid of rails: every rail can form a junction; chunks with x of 16 or more are unloaded when asked. */
    private record Grid(Map<List<Integer>, Shape> rails, boolean eastUnloaded) implements Router.Grid {
        Grid put(int x, int y, int z, Shape shape) {
            rails.put(List.of(x, y, z), shape);
            return this;
        }

        @Override
        public boolean loaded(int x, int z) {
            // With eastUnloaded, every x of 16 or more reports unloaded, which forces an estimate.
            return !eastUnloaded || x < 16;
        }

        @Override
        public Shape rail(int x, int y, int z) {
            return rails.get(List.of(x, y, z));
        }

        @Override
        public boolean plain(int x, int y, int z) {
            return rails.containsKey(List.of(x, y, z));
        }
    }

    /** A junction at 0,64,0: west arm, east arm to x=20, south arm rising one block to z=4. */
    private static Grid tee(boolean eastUnloaded) {
        Grid grid = new Grid(new HashMap<>(), eastUnloaded);
        // The main line runs x -3..20 at y=64; the south arm rises by a slope at z=1 and stays at
        // y=65 for z 2..4.
        for (int x = -3; x <= 20; x++) grid.put(x, 64, 0, Shape.EAST_WEST);
        grid.put(0, 64, 1, Shape.ASCENDING_SOUTH);
        for (int z = 2; z <= 4; z++) grid.put(0, 65, z, Shape.NORTH_SOUTH);
        return grid;
    }

    private static Router.Turn search(Grid grid, BlockFace heading, int visits, Router.Target... targets) {
        // Every search starts at the junction 0,64,0.
        return Router.search(grid, 0, 64, 0, heading, List.of(targets), visits);
    }

    @Test
    void routerSearchesTowardsGoalsWithinLimits() {
        Grid grid = tee(false);
        // 0,64,0 has three arms, while 5,64,0 has only two.
        assertTrue(Router.junction(grid, 0, 64, 0));
        assertFalse(Router.junction(grid, 5, 64, 0));
        // Heading east, the south arm reaches 0,65,4; false marks the answer as exact.
        assertEquals(new Router.Turn(BlockFace.SOUTH, false), search(grid, BlockFace.EAST, 4000, new Router.Target(0, 65, 4)));
        assertEquals(new Router.Turn(BlockFace.EAST, false), search(grid, BlockFace.EAST, 4000, new Router.Target(12, 64, 0),
                new Router.Target(0, 66, 40)));
        assertEquals(new Router.Turn(null, false), search(grid, BlockFace.EAST, 4000, new Router.Target(-3, 64, 0)),
                "never back the way it came");
        // A visit limit of 1 ends the search before the goal is reached.
        assertEquals(new Router.Turn(null, false), search(grid, BlockFace.EAST, 1, new Router.Target(0, 65, 4)), "limit");
        // An UP heading, or no targets at all, gives no turn.
        assertEquals(new Router.Turn(null, false), search(grid, BlockFace.UP, 4000, new Router.Target(0, 65, 4)));
        assertEquals(new Router.Turn(null, false), search(grid, BlockFace.EAST, 4000));
        assertEquals(new Router.Turn(null, false),
                Router.search(grid, 5, 64, 0, BlockFace.EAST, List.of(new Router.Target(0, 65, 4)), 4000), "no junction");
        // Past the loaded area the answer is only an estimate.
        assertEquals(new Router.Turn(BlockFace.EAST, true),
                search(tee(true), BlockFace.EAST, 4000, new Router.Target(40, 64, 0)));
        assertEquals(BlockFace.SOUTH, Router.exit(tee(true), 0, 64, 0, BlockFace.EAST, List.of(new Router.Target(0, 64, 4)), 4000),
                "a goal one block off the rail's height counts");
    }

    @Test
    void routeCacheKeepsOneRevision() {
        // Holds two entries, keyed by world, revision and destination.
        RouteCache cache = new RouteCache(2);
        UUID world = UUID.randomUUID();
        // The last argument stores a notice next to the direction.
        cache.put(world, 1, "a", BlockFace.EAST, "confirmed");
        cache.put(world, 1, "b", null);
        assertEquals(Optional.of(BlockFace.EAST), cache.get(world, 1, "a"));
        assertEquals("confirmed", cache.notice(world, "a"));
        // A stored null reads as an empty Optional, while an unknown key reads as null, so a known
        // dead end differs from a miss.
        assertEquals(Optional.empty(), cache.get(world, 1, "b"), "a remembered dead end");
        assertNull(cache.get(world, 2, "a"), "another revision");
        assertNull(cache.get(UUID.randomUUID(), 1, "a"), "another world");
        cache.put(world, 2, "c", BlockFace.WEST);
        // A third entry, under a new revision, drops everything stored before it.
        assertNull(cache.get(world, 1, "a"), "full: everything dropped");
        assertEquals(Optional.of(BlockFace.WEST), cache.get(world, 2, "c"));
        cache.clear();
        assertNull(cache.notice(world, "c"));
    }

    private static int count(Inventory inventory, Material material) {
        // Sums amounts across all slots, since one material may fill several.
        int total = 0;
        for (ItemStack stack : inventory.getStorageContents())
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        return total;
    }

    @Test
    void freightMovesWithinLimitsAndRoom() {
        Inventory chest = new HostInventory(null, 27, "chest");
        Inventory hopper = new HostInventory(null, 5, "hopper");
        chest.addItem(new ItemStack(Material.COAL, 64), new ItemStack(Material.COAL, 64), new ItemStack(Material.IRON_INGOT, 10));
        // 100 coal fit the 5-slot hopper as 64 + 36, leaving 28 in the chest; the iron is not
        // moved.
        assertEquals(100, Freight.move(chest, hopper, 100));
        assertEquals(List.of(100, 28, 10), List.of(count(hopper, Material.COAL), count(chest, Material.COAL),
                count(chest, Material.IRON_INGOT)));
        // A zero limit or a null target moves nothing and returns 0.
        assertEquals(0, Freight.move(chest, hopper, 0));
        assertEquals(0, Freight.move(chest, null, 10));
        // Stone fills slots 2..4, so only the 28 free places in slot 1 (36 coal) are left.
        for (int slot = 2; slot < 5; slot++) hopper.setItem(slot, new ItemStack(Material.STONE, 64));
        assertEquals(28, Freight.move(chest, hopper, 3456), "only what fits moves");
        // All remaining coal moved, and the iron stays for lack of room.
        assertEquals(List.of(0, 10), List.of(count(chest, Material.COAL), count(chest, Material.IRON_INGOT)));
    }

    @Test
    void freightExchangeUnloadsThenLoadsWhatWasThere() {
        Inventory cart = new HostInventory(null, 27, "cart");
        Inventory container = new HostInventory(null, 27, "container");
        cart.addItem(new ItemStack(Material.COAL, 64));
        container.addItem(new ItemStack(Material.IRON_INGOT, 10));
        // Limit 64, 10 items in the container: 54 unloaded, then the 10 loaded back, not the coal just unloaded.
        assertEquals(64, Freight.exchange(cart, container, 64));
        assertEquals(List.of(10, 10, 54, 0), List.of(count(cart, Material.COAL), count(cart, Material.IRON_INGOT),
                count(container, Material.COAL), count(container, Material.IRON_INGOT)));
    }

    private static HostMinecart cart(Rails rails, int number) {
        // Finds a cart by the number the host gives it, and fails the test if there is none.
        for (HostEntity entity : rails.server.world().allEntities())
            if (entity instanceof HostMinecart cart && cart.number() == number) return cart;
        throw new AssertionError("no cart #" + number);
    }

    @Test
    void holdStringIsWrittenAndReadBack() {
        NamespacedKey wait = new NamespacedKey("vystormrails", "station_wait");
        try (Rails rails = new Rails(folder)) {
            // The station leaves west after 600 seconds; carts #2 and #3 sit east of the sign and
            // only carry hand-written hold records.
            rails.run("join Alex", "fill 0 63 0 8 63 0 STONE", "fill 0 64 0 8 64 0 RAIL east_west",
                    "sign 2 62 0 [rails]|station|600|w Central", "cart 0 64 0", "cart 6 64 0", "cart 7 64 0",
                    "push #1 0.4 0 0", "tick 4");
            var stored = cart(rails, 1).getPersistentDataContainer();
            String saved = stored.get(wait, PersistentDataType.STRING);
            // The record starts with the release time in epoch milliseconds, before the first '|'.
            long until = Long.parseLong(saved.substring(0, saved.indexOf('|')));
            assertEquals("|WEST|0.4|Central", saved.substring(saved.indexOf('|')));
            // 600 s is 600_000 ms, and two seconds of slack cover the time the test takes.
            assertTrue(Math.abs(until - System.currentTimeMillis() - 600_000) < 2_000, saved);
            // A due hold with a "|" in the station name; a damaged one; one with no speed.
            cart(rails, 2).getPersistentDataContainer().set(wait, PersistentDataType.STRING, "0|NORTH|0.6|A|B");
            // A time that does not parse and an UP direction.
            cart(rails, 3).getPersistentDataContainer().set(wait, PersistentDataType.STRING, "x|UP|0|");
            // Cart #1 keeps its far release time but now has a speed of 0.
            cart(rails, 1).getPersistentDataContainer().set(wait, PersistentDataType.STRING, until + "|EAST|0|Central");
            // After a restart, the due hold launches #2 north at 0.6 and removes its record, the
            // damaged one is dropped, and so is the zero-speed hold.
            rails.run("restart", "tick 1");
            assertEquals(0.6, cart(rails, 2).getVelocity().getZ() * -1, 1e-9);
            assertNull(cart(rails, 2).getPersistentDataContainer().get(wait, PersistentDataType.STRING));
            assertFalse(cart(rails, 3).getPersistentDataContainer().has(wait, PersistentDataType.STRING));
            assertFalse(cart(rails, 1).getPersistentDataContainer().has(wait, PersistentDataType.STRING));
            rails.run("push #1 0.3 0 0", "tick 1");
            // A fresh push is no longer cancelled by a hold.
            assertEquals(0.3, cart(rails, 1).getVelocity().getX(), 1e-9, "no longer held");
        }
    }
}
