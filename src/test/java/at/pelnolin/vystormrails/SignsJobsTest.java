/*
 * Runs whole rail-sign, routing and cart jobs through the Rails host's command runner and checks
 * what it prints, the rail shapes and the cart listing. Each test lays track with line or
 * junction, writes signs two blocks under the rails with 'sign x y z line|line|…', places, rides
 * and pushes carts, advances ticks, then reads 'carts', 'inv' or the world blocks. A new Rails
 * host is built in start over the JUnit temporary folder and closed in stop, so only the per-test
 * config file, which some tests rewrite before '/rails reload', carries state between steps.
 */
package at.pelnolin.vystormrails;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Rail;
import org.bukkit.block.sign.Side;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs J14–J31 (rail signs, routing, cart lifecycle), each started from the console as a user does. */
class SignsJobsTest {
    /**
     * JUnit gives each test a new temporary directory; the host keeps its plugin folder under it,
     * as config() shows.
     */
    @TempDir
    Path folder;
    /**
     * Recreated before every test and closed after it; tests reach the simulated world through
     * rails.server.
     */
    Rails rails;

    @BeforeEach
    void start() {
        rails = new Rails(folder);
    }

    @AfterEach
    void stop() {
        rails.close();
    }

    /** Alex on a straight line of rails along z=0 from x=0 to x=length at y=64, on stone. */
    private String line(int length) {
        // The stone row at y=63 holds the rails up, and the signs the tests write at y=62 sit
        // under that stone; the command output is returned for callers that want it.
        return rails.run("join Alex", "fill 0 63 0 " + length + " 63 0 STONE",
                "fill 0 64 0 " + length + " 64 0 RAIL east_west");
    }

    /** A plain junction at (4,64,0): arms west (x 0-3), east (x 5-6), south (z 1-5) and north (z -5..-1). */
    private void junction() {
        // line(6) gives the west-east run x 0..6, and the centre rail is set east_west again after
        // the arms are filled, so the junction starts straight and only a sign or the router turns
        // it.
        line(6);
        rails.run("fill 4 63 -5 4 63 5 STONE", "fill 4 64 1 4 64 5 RAIL north_south",
                "fill 4 64 -5 4 64 -1 RAIL north_south", "set 4 64 0 RAIL east_west");
    }

    private Rail.Shape shape(int x, int y, int z) {
        // Reads the current shape so a test can see which way a junction was turned; the cast
        // expects a plain rail at that spot.
        return ((Rail) rails.server.world().getBlockAt(x, y, z).getBlockData()).getShape();
    }

    private String firstLine(int x, int y, int z) {
        // Index 0 is the header line, read without colour or formatting through SignText.
        return SignText.plainLines(((Sign) rails.server.world().getBlockAt(x, y, z).getState()).getSide(Side.FRONT))[0];
    }

    private Path config() {
        // Tests edit this file as text and then issue '/rails reload' to apply it.
        return folder.resolve("plugins/VystormRails/config.yml");
    }

    @Test
    void j14WritingAndCheckingARailSign() {
        line(6);
        // Six attempts: a valid station sign with an upper-case header, a speed of 'fast', an
        // unknown verb, a switch rule using '-' instead of ':', a speed sign at z=5 away from the
        // track, and one written on the back side.
        String out = rails.run("sign 1 62 0 [RAILS]|station|10|n Central", "sign 2 62 0 [rails]|speed|fast",
                "sign 3 62 0 [rails]|teleport", "sign 4 62 0 [rails]|switch|Central-e", "sign 0 62 5 [rails]|speed|1",
                "sign 5 62 0 back [rails]|speed|1");
        // The reply spells out the parsed name, direction, wait and the allowed 0–600 s range,
        // while the header on the sign is stored as the configured '[rails]'.
        assertTrue(out.contains("[Alex] Rail sign created: station Central NORTH (10 s, 0–600 s)"), out);
        assertEquals("[rails]", firstLine(1, 62, 0));
        assertTrue(out.contains("Line 3 has an invalid value: fast. Example: 60km/h | reset"), out);
        assertEquals("[rails]", firstLine(2, 62, 0), "an invalid sign is kept");
        assertTrue(out.contains("Unknown rail sign."), out);
        // Unlike the bad speed value, a bad switch rule makes the host cancel the write.
        assertTrue(out.contains("Line 3 has an invalid value: Central-e. Example: Central:e, *:w\n[host] writing the sign was cancelled"), out);
        // split with limit -1 keeps trailing empties, so the count of the front-side hint is
        // exact: two.
        assertEquals(2, out.split("Put rail signs on the front side", -1).length - 1, out);
        // A wall freight sign next to the first rail is refused because that rail already has the
        // station sign, and it finds no container either.
        out = rails.run("tick 1", "sign 1 63 1 wall south [rails]|freight|load");
        assertTrue(out.contains("This rail already has a station or freight sign.\n[Alex] No container was found"), out);
        // Once the sign permission is revoked, the write is cancelled with a permission message.
        out = rails.run("revoke vystormrails.sign", "sign 6 62 0 [rails]|speed|1");
        assertTrue(out.contains("You are not allowed to write rail signs.\n[host] writing the sign was cancelled"), out);
    }

    @Test
    void j15SpeedSignSetsAndResetsTheCartsSpeed() {
        line(8);
        // The cart meets the 36 km/h sign at x=1 and the reset sign at x=3; 36 km/h is 10 m/s,
        // which at 20 ticks a second is 0.5 blocks per tick.
        rails.run("sign 1 62 0 [rails]|speed|36km/h", "sign 3 62 0 [rails]|speed|reset", "cart 0 64 0", "push #1 0.3 0 0",
                "tick 5");
        assertTrue(rails.run("carts").contains("max=0.5"));
        rails.run("tick 7");
        String carts = rails.run("carts");
        // After the reset the limit is back at the default 0.4 and the cart no longer carries a
        // speed key.
        assertTrue(carts.contains("max=0.4") && !carts.contains(":speed="), carts);
    }

    @Test
    void j16DestinationSignHandsTheCartADestination() {
        line(6);
        // The rider gets an action-bar note and the cart stores the destination in its persistent
        // data.
        String out = rails.run("sign 2 62 0 [rails]|destination|Harbor", "cart 0 64 0", "ride #1", "push #1 0.4 0 0",
                "tick 5", "carts");
        assertTrue(out.contains("[Alex actionbar] Destination set to Harbor."), out);
        assertTrue(out.contains("vystormrails:dest=Harbor"), out);
    }

    @Test
    void j17StationStopGreetsTheRiderWhoseDestinationItIs() {
        line(6);
        // The rider's own destination is set before boarding; boarding passes it on to the cart,
        // as j26 shows.
        String out = rails.run("sign 2 62 0 [rails]|station|1|e Central", "/rails dest Central", "cart 0 64 0", "ride #1",
                "push #1 0.4 0 0", "tick 5");
        // Reaching a station whose name matches the destination gives the countdown, a title, a
        // subtitle and a chime, and clears the destination.
        assertTrue(out.contains("[Alex actionbar] Central: departure in 1 s\n[Alex title] Central\n"
                + "[Alex subtitle] You have arrived at Central. Destination cleared.\n[Alex sound] BLOCK_NOTE_BLOCK_CHIME"), out);
        out = rails.run("carts", "/rails dest");
        // The hold record reads until|heading|speed|name: stopped now, leaving east at its arrival
        // speed of 0.4, at Central.
        assertTrue(out.contains("v=0,0,0") && out.contains("station_wait=") && out.contains("|EAST|0.4|Central"), out);
        assertTrue(!out.contains(":dest=") && out.contains("You have no destination set."), out);
    }

    @Test
    void j18LeavingCountsDownAndLaunchesTheSignsWay() {
        line(6);
        // 'halt' is read as a station verb; 'n' sets the leaving direction, and 50 ticks outlast
        // the 2-second wait (40 ticks).
        String out = rails.run("sign 2 62 0 [rails]|halt|2|n Harbor", "cart 0 64 0", "ride #1", "push #1 0.4 0 0", "tick 50");
        assertTrue(out.contains("[Alex sound] BLOCK_NOTE_BLOCK_BELL") && out.contains("[Alex actionbar] Departure in ")
                && out.contains("[Alex sound] ENTITY_MINECART_RIDING"), out);
        out = rails.run("carts");
        // Leaving north means moving toward negative z, so the velocity is 0,0,-0.4 and the hold
        // key is gone.
        assertTrue(out.contains("v=0,0,-0.4") && !out.contains("station_wait"), out);
    }

    @Test
    void j19SwitchSignRoutesByDestinationWithFallback() {
        junction();
        // Entering from the west heading east with destination Central, the rule Central:s joins
        // the west arm to the south arm.
        rails.run("sign 4 62 0 [rails]|junction|Central:s|*:n", "/rails dest Central", "cart 1 64 0", "ride #1",
                "push #1 0.4 0 0", "tick 10");
        assertEquals(Rail.Shape.SOUTH_WEST, shape(4, 64, 0));
        // Moving toward positive z is moving south.
        assertTrue(rails.run("carts").contains("v=0,0,0.4"));
        // The second cart has no rider and so no destination, so the '*' rule sends it north.
        rails.run("leave", "cart 1 64 0", "push #2 0.4 0 0", "tick 10");
        assertEquals(Rail.Shape.NORTH_WEST, shape(4, 64, 0));
    }

    @Test
    void j20AutomaticRoutingFindsTheStationAndThePinnedPlatform() {
        junction();
        // Two stations share the name, one on the south arm at z=3 and one on the north arm at
        // z=-5; with no switch sign, routing picks the south one.
        rails.run("sign 4 62 3 [rails]|station|1|Central", "sign 4 62 -5 [rails]|station|1|name=Central",
                "/rails dest Central", "cart 1 64 0", "ride #1", "push #1 0.4 0 0", "tick 10");
        assertEquals(Rail.Shape.SOUTH_WEST, shape(4, 64, 0));
        // The far platform, picked in the panel, pins the route to it.
        rails.run("leave", "/rails", "press stations s" + Network.pack(4, 64, -5), "press destination", "cart 1 64 0",
                "ride #2", "push #2 0.4 0 0", "tick 10");
        assertEquals(Rail.Shape.NORTH_WEST, shape(4, 64, 0));
        // No station of that name: told once, over two junctions.
        rails.run("fill 6 63 1 6 63 3 STONE", "fill 6 64 1 6 64 3 RAIL north_south", "fill 7 63 0 8 63 0 STONE",
                "fill 7 64 0 8 64 0 RAIL east_west", "set 4 64 0 RAIL east_west", "leave", "/rails dest Nowhere",
                "cart 1 64 0", "ride #3");
        String out = rails.run("push #3 0.4 0 0", "tick 18");
        // Counting the notice exactly means a repeat at the second junction would break the test;
        // the cart remembers that it was told under route_notice.
        assertEquals(1, out.split("No route to Nowhere was found from here.", -1).length - 1, out);
        assertTrue(rails.run("carts").contains("route_notice=rail-route-missing/Nowhere"));
    }

    @Test
    void j21CollectSignReturnsAnEmptyOwnedCart() throws Exception {
        line(6);
        // 'depot' parses as the collect kind; an unridden cart the player placed goes back into
        // their inventory and is removed from the world.
        rails.run("sign 2 62 0 [rails]|depot", "cart 0 64 0", "push #1 0.4 0 0", "tick 6");
        assertTrue(rails.run("inv").contains("MINECART x1"));
        assertFalse(rails.run("carts").contains("#1"));
        // Ridden carts are left alone.
        rails.run("cart 0 64 0", "ride #2", "push #2 0.4 0 0", "tick 6");
        assertTrue(rails.run("carts").contains("#2"));
    }

    @Test
    void j22FreightSignLoadsAndUnloadsAChestCart() {
        line(8);
        // Load at x=2 from the chest north of the rail with a 1-second wait, unload at x=5 into
        // the barrel to the south with no wait; the 'both' sign at x=7 has no container, so only
        // the warning is given.
        String out = rails.run("set 2 64 -1 CHEST", "put 2 64 -1 COAL 64", "sign 2 62 0 [rails]|freight|load|1",
                "set 5 64 1 BARREL", "sign 5 62 0 [rails]|cargo|unload s|0", "sign 7 62 0 [rails]|freight|both");
        assertTrue(out.contains("Freight container: CHEST at 2, 64, -1") && out.contains("Freight container: BARREL at 5, 64, 1")
                && out.contains("No container was found next to this rail."), out);
        rails.run("cart 0 64 0 chest", "push #1 0.4 0 0", "tick 5");
        String carts = rails.run("carts");
        // The freight stop holds the cart with an empty station name, which is why the record ends
        // in '|'.
        assertTrue(carts.contains("items=[COAL x64]") && carts.matches("(?s).*station_wait=\\d+\\|EAST\\|0\\.4\\|}.*"), carts);
        rails.run("tick 40");
        // 40 more ticks carry it past the unload sign, where all 64 coal go into the barrel's
        // first slot.
        assertTrue(rails.run("carts").contains("items=[]"));
        var barrel = ((Container) rails.server.world().getBlockAt(5, 64, 1).getState()).getInventory();
        assertEquals(new ItemStack(Material.COAL, 64), barrel.getStorageContents()[0]);
    }

    @Test
    void j23SpeedFromBlocksDefaultCapAndCurves() throws Exception {
        line(9);
        // Wool under x 1..2, diamond under x 4..5, a curve at x=9, and a speed sign of 3 at x=7.
        rails.run("fill 1 63 0 2 63 0 RED_WOOL", "fill 4 63 0 5 63 0 DIAMOND_BLOCK", "set 9 64 0 RAIL north_west",
                "sign 7 62 0 [rails]|speed|3");
        // Diamond is lowered to 1.2, a wildcard gives every wool 0.2, an unknown FOO entry is
        // added, and the cap rises from 1.5 to 2.0.
        Files.writeString(config(), Files.readString(config()).replace("    DIAMOND_BLOCK: 1.5\n",
                "    DIAMOND_BLOCK: 1.2\n    \"*_WOOL\": 0.2\n    FOO: 1\n").replace("  cap: 1.5", "  cap: 2.0"));
        // Reload warns about FOO but applies the other entries.
        assertTrue(rails.run("op", "/rails reload").contains("[WARNING VystormRails] speed.blocks: unknown block FOO"));
        // Each cart enters the next block on its second tick: wool, stone, diamond, the speed sign before the bend.
        rails.run("cart 0 64 0", "cart 2 64 0", "cart 3 64 0", "cart 6 64 0", "push #1 0.3 0 0", "push #2 0.3 0 0",
                "push #3 0.3 0 0", "push #4 0.3 0 0", "tick 2");
        String carts = rails.run("carts");
        assertTrue(carts.contains("#1 rideable at 1.1,64,0.5 v=0.3,0,0 max=0.2"), carts);
        // Stone has no entry, so the cart gets the default 0.4.
        assertTrue(carts.contains("#2 rideable at 3.1,64,0.5 v=0.3,0,0 max=0.4"), carts);
        assertTrue(carts.contains("#3 rideable at 4.1,64,0.5 v=0.3,0,0 max=1.2"), carts);
        // The sign's 3 is stored as 2.0, clipped to the cap, but the limit stays 0.4 while the
        // bend at x=9 is ahead.
        assertTrue(carts.matches("(?s).*#4 rideable at 7.1,64,0.5 v=0.3,0,0 max=0.4 .*speed=2.0.*"), carts);
        // Once the bend is straightened, the stored 2.0 applies.
        rails.run("set 9 64 0 RAIL east_west", "tick 4");
        carts = rails.run("carts");
        assertTrue(carts.contains("#4 rideable at 8.3,64,0.5 v=0.3,0,0 max=2 "), carts);
    }

    @Test
    void j24RetiredHeadersKeepWorking() throws Exception {
        line(8);
        rails.run("sign 2 62 0 [rails]|speed|36km/h");
        // Switching the header to [train] keeps [rails] as a retired header in sign-headers.txt.
        Files.writeString(config(), Files.readString(config()).replace("sign-header: \"[rails]\"", "sign-header: \"[train]\""));
        rails.run("op", "/rails reload");
        assertEquals("[rails]\n[train]", Files.readString(folder.resolve("plugins/VystormRails/sign-headers.txt")).strip());
        // A sign under the retired header is still accepted and rewritten to the current one;
        // '[tram]' was never a header, so that sign is ignored.
        String out = rails.run("sign 4 62 0 [rails]|dest|Central", "sign 6 62 0 [tram]|dest|Harbor");
        assertTrue(out.contains("Rail sign created: dest") && !out.contains("Harbor"), out);
        assertEquals("[train]", firstLine(4, 62, 0));
        rails.run("cart 0 64 0", "push #1 0.4 0 0", "tick 20");
        String carts = rails.run("carts");
        // The cart obeys both the old-header speed sign (0.5) and the rewritten dest sign.
        assertTrue(carts.contains("speed=0.5") && carts.contains("dest=Central"), carts);
        assertEquals(1, rails.plugin().oldHeaderCount());
    }

    @Test
    void j25PlacedCartIsTaggedWithItsOwner() {
        line(4);
        // Placing a cart tags it with the placer's UUID, which '/rails info' reports.
        String out = rails.run("cart 2 64 0", "ride #1", "/rails info");
        assertTrue(out.contains("owner Alex."), out);
        assertTrue(rails.run("carts").contains("vystormrails:owner=" + rails.server.player("Alex").getUniqueId()));
    }

    @Test
    void j26BoardingHandsTheDestinationToTheCart() {
        line(4);
        // The cart is placed by the second player to join; the first player sets a destination and
        // then boards it.
        rails.run("join Bob", "cart 2 64 0", "as Alex", "/rails dest Harbor", "ride #1");
        assertTrue(rails.run("carts").contains("vystormrails:dest=Harbor"));
    }

    @Test
    void j27OwnersCartReturnsOnGettingOff() throws Exception {
        line(4);
        // An owner leaving their own cart gets it back in the inventory one tick later.
        rails.run("cart 2 64 0", "ride #1", "leave", "tick 1");
        assertTrue(rails.run("inv").contains("MINECART x1"));
        // The first '/rails info park' switches parking on, so the cart stays; the second switches
        // it off again.
        rails.run("/rails info park", "cart 2 64 0", "ride #2", "leave", "tick 1");
        assertTrue(rails.run("carts").contains("#2"), "parked");
        rails.run("/rails info park", "ride #2");
        var inventory = rails.server.player("Alex").getInventory();
        // Keep adding stone until addItem reports leftovers, so no cart can fit.
        while (inventory.addItem(new ItemStack(Material.STONE, 64)).isEmpty()) { }
        String out = rails.run("leave", "tick 1");
        // With no room the cart is removed and kept for a claim, as j29 shows.
        assertTrue(out.contains("A cart of yours is waiting."), out);
        assertFalse(rails.run("carts").contains("#2"));
    }

    @Test
    void j28BrokenCartGoesToTheBreaker() {
        line(4);
        // The cart is placed by the second player; the first player then breaks it.
        rails.run("join Bob", "cart 2 64 0", "as Alex");
        // The one who breaks it gets it, with a pickup sound.
        assertTrue(rails.run("hit #1").contains("[Alex sound] ENTITY_ITEM_PICKUP\n[host] #1 is gone"));
        assertTrue(rails.run("inv").contains("MINECART x1"));
        rails.run("gamemode creative", "cart 2 64 0", "hit #2");
        var inventory = rails.server.player("Alex").getInventory();
        // In creative mode breaking the second cart adds no minecart, so there is still one stack.
        assertEquals(1, java.util.Arrays.stream(inventory.getStorageContents())
                .filter(item -> item != null && item.getType() == Material.MINECART).count());
    }

    @Test
    void j29ClaimsOnJoinAndByCommand() {
        line(6);
        // The owner quits before the collect sign returns the cart, and another player pushes it
        // there.
        rails.run("sign 2 62 0 [rails]|collect", "cart 0 64 0", "quit Alex", "join Bob", "push #1 0.4 0 0", "tick 6");
        assertTrue(rails.run("join Alex").contains("[Alex] A cart of yours is waiting. Use /rails info claim to get it."));
        assertTrue(rails.run("/rails info claim").contains("Carts handed back to you: 1."));
        assertTrue(rails.run("inv").contains("MINECART x1"));
        // A second claim finds nothing left.
        assertTrue(rails.run("/rails info claim").contains("Carts handed back to you: 0."));
    }

    @Test
    void j30CollisionsWithPlayersAndMobs() {
        line(6);
        // Cart #1 is placed and ridden by the second player; cart #2 is placed empty by the first.
        rails.run("join Bob", "cart 2 64 0", "ride #1", "as Alex", "cart 5 64 0");
        // A ridden cart passes through a player, while an empty cart is stopped by a mob and does
        // not take it in.
        assertTrue(rails.run("collide #1 player").contains("#1 hit Alex: passed through"));
        assertTrue(rails.run("collide #2 mob").contains("#2 hit Zombie: stopped"), "not picked up");
        String out = rails.run("push #1 0.5 0 0", "collide #1 mob");
        // At 0.5 the ridden cart deals 4 damage, credited to its rider, and passes through; at 0.1
        // it is stopped.
        assertTrue(out.contains("Zombie takes 4 (ENTITY_ATTACK by Bob)") && out.contains("passed through"), out);
        assertTrue(rails.run("push #1 0.1 0 0", "collide #1 mob").contains("#1 hit Zombie: stopped"));
    }

    @Test
    void j31HoldsSurviveUnload() {
        line(24);
        // The player moves to z=40 so the cart's chunk can be unloaded, and the cart stops at the
        // station sign's centre.
        rails.run("sign 20 62 0 [rails]|station|1|e Central", "tp 0 64 40", "cart 18 64 0", "push #1 0.5 0 0", "tick 6");
        String carts = rails.run("carts");
        assertTrue(carts.contains("at 20.5,64,0.5 v=0,0,0") && carts.contains("station_wait="), carts);
        // x 18..20 lies in chunk 1,0; it stays unloaded for 25 ticks, longer than the 1-second
        // wait, so on loading the hold is already due and the cart leaves at the stored 0.5.
        rails.run("unload 1 0", "tick 25", "load 1 0", "tick 1");
        carts = rails.run("carts");
        assertTrue(carts.contains("v=0.5,0,0") && !carts.contains("station_wait"), carts);
    }
}
