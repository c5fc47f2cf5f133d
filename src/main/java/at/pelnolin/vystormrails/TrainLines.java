/*
 * Runs timetabled minecart services: a cart bound to a line keeps its line id, next stop index and
 * any pending hold in its persistent data, so a service survives chunk unloads and restarts. On
 * every arrival the cart is checked against the stored line and the live station network, and then
 * it is held, suspended or cleared. A cart suspended because one of its stations is gone waits in
 * a set until the timetable file is reloaded and `retryServices` can resume it. The same object
 * handles the line subcommands and builds departure boards, marking the lines that have a cart
 * currently observed in the world.
 */
package at.pelnolin.vystormrails;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Keeps the line state of carts in entity data keys: `LINE` holds the live line id, while
 * `SUSPENDED` holds it instead while a stop is missing, so a cart never carries both.
 */
final class TrainLines implements Listener {
    /**
     * `INDEX` is the stop the cart must reach next; the four keys after it describe a pending hold
     * and are written together by `arrive`.
     */
    private static final NamespacedKey LINE =
            new NamespacedKey("vystormrails", "line");
    private static final NamespacedKey INDEX =
            new NamespacedKey("vystormrails", "line_index");
    private static final NamespacedKey UNTIL =
            new NamespacedKey("vystormrails", "line_until");
    private static final NamespacedKey DIRECTION =
            new NamespacedKey("vystormrails", "line_direction");
    static final NamespacedKey STATION =
            new NamespacedKey("vystormrails", "line_station");
    private static final NamespacedKey SPEED =
            new NamespacedKey("vystormrails", "line_speed");
    private static final NamespacedKey SUSPENDED =
            new NamespacedKey("vystormrails", "suspended_line");
    /**
     * Lines that have a cart bound right now, which `board` uses to mark a departure as running;
     * weak keys drop carts once nothing else references them.
     */
    private final Map<Minecart, String> observed = new WeakHashMap<>();
    /**
     * Suspended carts that `retryServices` will try to resume.
     */
    private final Set<Minecart> waitingForRepair =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final RailsPlugin plugin;
    /**
     * Not final, because `reloadSuspended` swaps in a freshly read store.
     */
    private TrainLineStore store;

    TrainLines(RailsPlugin plugin) throws Exception {
        this.plugin = plugin;
        store = new TrainLineStore(
                plugin.getDataFolder().toPath().resolve("lines.yml"),
                plugin.core().data().files());
    }

    /**
     * Registers for entity loads first and then restores the carts already loaded, so carts in
     * worlds that were loaded before startup are picked up as well.
     */
    void start() {
        plugin.getServer().getPluginManager().registerEvents(this,
                plugin.owner);
        for (World world : plugin.getServer().getWorlds()) {
            for (Minecart cart : world.getEntitiesByClass(Minecart.class)) {
                restore(cart);
            }
        }
    }

    @EventHandler
    public void loaded(EntitiesLoadEvent event) {
        List<Minecart> carts = event.getEntities().stream()
                .filter(Minecart.class::isInstance).map(Minecart.class::cast)
                .toList();
        // Restoring is pushed to a scheduled task and filtered on validity, because a cart may
        // have been removed before the task runs.
        plugin.getServer().getScheduler().runTask(plugin.owner,
                () -> carts.stream().filter(Entity::isValid)
                        .forEach(this::restore));
    }

    /**
     * Rebuilds the runtime state of one cart from its stored data. Suspended carts only rejoin the
     * retry set, carts with no line are left alone, and carts whose line is unusable go through
     * `fail`.
     */
    void restore(Minecart cart) {
        if (cart.getPersistentDataContainer()
                .has(SUSPENDED, PersistentDataType.STRING)) {
            waitingForRepair.add(cart);
            return;
        }
        if (!bound(cart)) return;
        if (!valid(cart)) {
            fail(cart);
            return;
        }
        // Puts the cart back on the board before any hold is restored, so a cart that is moving is
        // also counted.
        observed.put(cart, line(cart).id());
        PersistentDataContainer data = cart.getPersistentDataContainer();
        Long due = data.get(UNTIL, PersistentDataType.LONG);
        // No saved departure time means the cart was not held when it was unloaded.
        if (due == null) return;
        try {
            // A missing direction makes `valueOf` throw, which the catch below handles the same
            // way as the explicit checks.
            BlockFace direction = BlockFace.valueOf(
                    data.get(DIRECTION, PersistentDataType.STRING));
            double speed = data.getOrDefault(SPEED,
                    PersistentDataType.DOUBLE, 0.4D);
            if (!Track.horizontal(direction) || !Double.isFinite(speed)
                    || speed <= 0 || due < 0) {
                throw new IllegalArgumentException("Invalid saved departure");
            }
            // When no station was saved, the cart is taken to be standing at the stop before its
            // next one. For example, with `INDEX` 0 on a three-stop line, `floorMod(-1, 3)` is 2,
            // which is the last stop.
            if (!data.has(STATION, PersistentDataType.STRING)) {
                TrainLine line = line(cart);
                int next = data.getOrDefault(INDEX,
                        PersistentDataType.INTEGER, 0);
                data.set(STATION, PersistentDataType.STRING,
                        line.stops().get(Math.floorMod(
                                next - 1, line.stops().size())).station());
            }
            // Hands the saved due time, direction and speed back to the plugin so the hold can go
            // on from where it stopped.
            plugin.lineHold(cart, due, direction, speed);
        } catch (RuntimeException invalid) {
            fail(cart);
        }
    }

    /**
     * Does nothing unless some cart is waiting and the file exists. The store is replaced only
     * after the new one has been built, so a read that throws keeps the old timetable.
     */
    void reloadSuspended() throws Exception {
        if (waitingForRepair.isEmpty()) return;
        Path file = plugin.getDataFolder().toPath().resolve("lines.yml");
        if (!Files.isRegularFile(file)) return;
        store = new TrainLineStore(file,
                plugin.core().data().files());
        retryServices();
    }

    void retryServices() {
        // Loops over a copy, because the loop body both removes carts from the set and calls
        // `restore`, which can add them again.
        for (Minecart cart : List.copyOf(waitingForRepair)) {
            PersistentDataContainer data =
                    cart.getPersistentDataContainer();
            String id = data.get(SUSPENDED, PersistentDataType.STRING);
            if (id == null || !cart.isValid()) {
                waitingForRepair.remove(cart);
                continue;
            }
            TrainLine line = store.get(cart.getWorld().getUID(), id);
            int index = data.getOrDefault(INDEX,
                    PersistentDataType.INTEGER, -1);
            // A line that was deleted, or a saved index that no longer fits the line, ends the
            // service for good.
            if (line == null || index < 0 || index >= line.stops().size()) {
                clear(cart);
                continue;
            }
            // The stations are still missing, so the cart stays suspended and is tried again on
            // the next reload.
            if (!stationsExist(line, cart.getWorld())) continue;
            // Moves the id back from `SUSPENDED` to `LINE` before calling `restore`; otherwise
            // `restore` would only put the cart back into the waiting set.
            data.set(LINE, PersistentDataType.STRING, id);
            data.remove(SUSPENDED);
            waitingForRepair.remove(cart);
            // Points the cart at its pending stop, because suspension had stopped it.
            plugin.cartDestination(cart, line.stops().get(index).station());
            restore(cart);
        }
    }

    boolean bound(Minecart cart) {
        return assigned(cart);
    }

    static boolean suspended(Minecart cart) {
        return cart.getPersistentDataContainer()
                .has(SUSPENDED, PersistentDataType.STRING);
    }

    static boolean assigned(Minecart cart) {
        return cart.getPersistentDataContainer()
                .has(LINE, PersistentDataType.STRING);
    }

    /**
     * Returns null when the cart has no line key or when the store has no line with that id in the
     * cart's world.
     */
    private TrainLine line(Minecart cart) {
        String id = cart.getPersistentDataContainer()
                .get(LINE, PersistentDataType.STRING);
        return id == null ? null : store.get(cart.getWorld().getUID(), id);
    }

    private boolean stationsExist(TrainLine line, World world) {
        return missingStation(line, world) == null;
    }

    /**
     * Returns the first stop whose name does not match a real station, or null when every stop
     * matches. A candidate counts only if its name matches without regard to case, the plugin
     * still finds it in the world, and it is still in the network's station list.
     */
    private String missingStation(TrainLine line, World world) {
        Network network = plugin.network(world);
        for (TrainLine.Stop stop : line.stops()) {
            boolean found = false;
            for (Network.Station station : network.search(
                    stop.station(), 0, 0)) {
                if (station.name().equalsIgnoreCase(stop.station())
                        && plugin.stationStillThere(world, station)
                        && network.stations().contains(station)) {
                    found = true;
                    break;
                }
            }
            if (!found) return stop.station();
        }
        return null;
    }

    private boolean missingStationFor(Minecart cart) {
        TrainLine line = line(cart);
        return line != null && !stationsExist(line, cart.getWorld());
    }

    /**
     * A usable service needs a stored line, a saved index inside its stop list, and every station
     * present. An absent index defaults to -1 so that it fails here.
     */
    private boolean valid(Minecart cart) {
        TrainLine line = line(cart);
        int index = cart.getPersistentDataContainer()
                .getOrDefault(INDEX, PersistentDataType.INTEGER, -1);
        return line != null && index >= 0
                && index < line.stops().size()
                && stationsExist(line, cart.getWorld());
    }

    /**
     * Called when a cart reaches a station. It returns -1 when the cart is not on a line or this
     * is not its expected stop, 0 when the service failed, and otherwise the time in milliseconds
     * at which the cart may leave.
     */
    long arrive(Minecart cart, String station, long minimumDeparture,
                BlockFace direction, double speed) {
        if (!bound(cart)) return -1;
        if (!valid(cart)) {
            // When a station has disappeared, the hold is saved before `fail` suspends the cart,
            // so `restore` can carry on with the hold after the repair.
            if (direction != null && missingStationFor(cart)) {
                PersistentDataContainer data = cart.getPersistentDataContainer();
                data.set(UNTIL, PersistentDataType.LONG, minimumDeparture);
                data.set(DIRECTION, PersistentDataType.STRING, direction.name());
                data.set(SPEED, PersistentDataType.DOUBLE, speed);
                data.set(STATION, PersistentDataType.STRING, station);
                // At its expected stop the index moves on as on a normal arrival, so the resumed
                // cart heads for the next stop.
                TrainLine line = line(cart);
                int index = data.getOrDefault(INDEX, PersistentDataType.INTEGER, -1);
                if (index >= 0 && index < line.stops().size()
                        && line.stops().get(index).station().equalsIgnoreCase(station))
                    data.set(INDEX, PersistentDataType.INTEGER, line.next(index));
            }
            fail(cart);
            return 0;
        }
        TrainLine line = line(cart);
        PersistentDataContainer data = cart.getPersistentDataContainer();
        // `valid` has already shown that the index is present and in range, so the default is
        // never used.
        int index = data.getOrDefault(INDEX, PersistentDataType.INTEGER, 0);
        if (!line.stops().get(index).station().equalsIgnoreCase(station)) return -1;
        if (direction == null) {
            fail(cart);
            return 0;
        }
        long due = line.departure(index, minimumDeparture);
        // `late` is how far `minimumDeparture` falls after the slot one period earlier than `due`.
        // With a period of 300 s, a `due` of 390,000 and a `minimumDeparture` of 100,000, the
        // earlier slot is 90,000 and `late` is 10,000 ms.
        long late = minimumDeparture - (due - line.periodSeconds() * 1000L);
        // A cart that arrives within the grace time after a missed slot leaves at once rather than
        // waiting a whole period.
        if (late >= 0 && late <= plugin.lateGraceMillis()) due = minimumDeparture;
        // The index moves on at arrival, so it always names the stop after the one where the cart
        // is held, which `restore` depends on.
        data.set(INDEX, PersistentDataType.INTEGER, line.next(index));
        data.set(UNTIL, PersistentDataType.LONG, due);
        data.set(STATION, PersistentDataType.STRING, station);
        data.set(DIRECTION, PersistentDataType.STRING, direction.name());
        data.set(SPEED, PersistentDataType.DOUBLE, speed);
        plugin.cartDestination(cart, line.stops().get(line.next(index)).station());
        return due;
    }

    /**
     * Returns true for carts that are not on a line or that are still valid, and in both cases
     * lets them go. The hold keys are cleared so that a later `restore` does not hold the cart
     * again.
     */
    boolean depart(Minecart cart) {
        if (!bound(cart)) return true;
        if (!valid(cart)) {
            fail(cart);
            return false;
        }
        PersistentDataContainer data = cart.getPersistentDataContainer();
        data.remove(STATION);
        data.remove(UNTIL);
        data.remove(DIRECTION);
        data.remove(SPEED);
        return true;
    }

    /**
     * Suspends the cart when its line exists but a station is missing, and keeps any saved hold
     * keys for the resume. In every other case the service is ended completely and the riders are
     * told.
     */
    private void fail(Minecart cart) {
        TrainLine line = line(cart);
        String missing = line == null ? null : missingStation(line, cart.getWorld());
        if (missing != null) {
        PersistentDataContainer data = cart.getPersistentDataContainer();
        data.set(SUSPENDED, PersistentDataType.STRING, line.id());
        data.remove(LINE);
        waitingForRepair.add(cart);
        observed.remove(cart);
        // Stops the cart where it is, because its next destination can no longer be reached.
        cart.setVelocity(new Vector());
        plugin.cancelLineHold(cart);
        Logger.getLogger("VystormRails").warning("Service " + line.id()
                + ", cart " + cart.getUniqueId() + ", missing stop " + missing);
        for (Entity rider : cart.getPassengers()) {
            if (rider instanceof Player player)
                plugin.lang().send(player, "rail-missing-stop", "line",
                        line.id(), "cart", cart.getUniqueId(), "stop", missing);
        }
        return;
        }
        clear(cart);
        for (Entity rider : cart.getPassengers()) {
            if (rider instanceof Player player)
                plugin.lang().send(player, "line-failed");
        }
    }

    /**
     * Removes every line key, including `SUSPENDED`, and removes the cart's destination, hold and
     * motion, which returns the cart to normal.
     */
    private void clear(Minecart cart) {
        observed.remove(cart);
        waitingForRepair.remove(cart);
        PersistentDataContainer data = cart.getPersistentDataContainer();
        for (NamespacedKey key : List.of(LINE, INDEX, UNTIL, DIRECTION, SPEED, STATION, SUSPENDED)) data.remove(key);
        plugin.cartDestination(cart, null);
        plugin.cancelLineHold(cart);
        cart.setVelocity(new Vector());
    }

    /**
     * Gives tab-completion words: the action names first, then line ids for the actions that take
     * one.
     */
    static List<String> suggest(int wordIndex, String firstWord,
                                Collection<String> lineIds) {
        if (wordIndex == 0) {
            return List.of("list", "show", "assign", "stop", "delete", "create");
        }
        if (wordIndex == 1 && firstWord != null) {
            String action = firstWord.toLowerCase(Locale.ROOT);
            if (action.equals("show") || action.equals("assign")
                    || action.equals("delete")) {
                return List.copyOf(lineIds);
            }
        }
        return List.of();
    }

    List<String> lineIds(World world) {
        return store.all(world.getUID()).stream().map(TrainLine::id).toList();
    }

    /**
     * Handles the line subcommands. The split is limited to four parts, so the stop list for
     * `create` keeps its inner spaces. A null input lists every line in the player's world.
     */
    void command(Player player, String raw) {
        String[] words = raw == null ? new String[0] :
                raw.strip().split("\\s+", 4);
        if (words.length == 0 || words[0].equalsIgnoreCase("list")) {
            for (TrainLine line : store.all(player.getWorld().getUID())) {
                preview(player, line);
            }
            return;
        }
        String action = words[0].toLowerCase(Locale.ROOT);
        // Ids are lower-cased, so lines are saved and looked up without regard to case.
        String id = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "";
        try {
            // `create` with no arguments opens the line menu instead of reading a definition.
            if (action.equals("create") && words.length == 1) {
            if (!player.hasPermission("vystormrails.train")) {
                plugin.lang().send(player, "denied");
                return;
            }
            plugin.lineMenu(player);
            return;
            }
                if (action.equals("create") && words.length != 4) {
                plugin.lang().send(player, "line-usage");
                return;
            }
            if (action.equals("create")) {
                if (!player.hasPermission("vystormrails.train")) {
                    plugin.lang().send(player, "denied");
                    return;
                }
                if (store.get(player.getWorld().getUID(), id) != null) {
                plugin.lang().send(player, "line-exists");
                return;
                }
                // A period that is not a number throws `NumberFormatException`, which is an
                // `IllegalArgumentException` and so is reported by the `line-timing` catch below.
                TrainLine line = new TrainLine(
                        id, player.getUniqueId(), player.getWorld().getUID(),
                        Integer.parseInt(words[2]), TrainLine.parseStops(words[3]));
                if (!stationsExist(line, player.getWorld())) {
                plugin.lang().send(player, "line-missing");
                return;
                }
                store.put(line);
                plugin.lang().send(player, "line-saved", "line", id);
                preview(player, line);
                return;
            }
            if (action.equals("stop")) {
                Minecart cart = ownedCart(player);
                if (cart == null) return;
                // Suspended carts can also be stopped, even though they have no `LINE` key.
                if (!bound(cart) && !cart.getPersistentDataContainer()
                        .has(SUSPENDED, PersistentDataType.STRING)) {
                plugin.lang().send(player, "line-no-service");
                return;
                }
                clear(cart);
                plugin.lang().send(player, "line-stopped");
                return;
            }
            TrainLine line = store.get(player.getWorld().getUID(), id);
            if (line == null) {
            plugin.lang().send(player, "line-missing");
            return;
            }
            if (action.equals("show")) {
                preview(player, line);
                return;
            }
            if (action.equals("delete")) {
                if (!line.editable(player.getUniqueId(),
                        player.hasPermission("vystormrails.admin"))) {
                    plugin.lang().send(player, "denied");
                    return;
                }
                // The delete check runs again inside the dialog and again in `delete`, because
                // things may change while the confirmation is open.
                plugin.core().dialogs().confirm(plugin.owner, player,
                    plugin.lang().plain(player, "line-delete-title", "line", id),
                    plugin.lang().plain(player, "line-delete-impact", "line", id),
                    () -> delete(player, line), () -> {},
                    p -> canDelete(p, line));
                return;
            }
            if (action.equals("assign")) {
                Minecart cart = ownedCart(player);
                if (cart == null) return;
                if (!stationsExist(line, player.getWorld())) {
                plugin.lang().send(player, "line-missing");
                return;
                }
                // Any earlier service is cleared first, so the cart starts with no old hold or
                // suspension and its index at 0.
                clear(cart);
                PersistentDataContainer data =
                    cart.getPersistentDataContainer();
                data.set(LINE, PersistentDataType.STRING, id);
                data.set(INDEX, PersistentDataType.INTEGER, 0);
                plugin.cartDestination(cart, line.stops().getFirst().station());
                observed.put(cart, id);
                plugin.lang().send(player, "line-assigned", "line", id);
                return;
            }
        } catch (IllegalArgumentException invalid) {
            plugin.lang().send(player, "line-timing");
            return;
        } catch (IOException failure) {
            plugin.getLogger().warning(
                    "Cannot save train timetable: " + failure);
            plugin.lang().send(player, "line-save-failed");
            return;
        }
        // Actions that are not recognised end up here.
        plugin.lang().send(player, "line-usage");
    }

    /**
     * Allows a delete only while the player is online and in the line's world, this instance is
     * still the plugin's active one, and the store still holds this same line object, not a line
     * that was replaced or recreated.
     */
    private boolean canDelete(Player player, TrainLine line) {
        return player.isOnline()
                && player.hasPermission("vystormrails.use")
                && plugin.activeLines() == this
                && player.getWorld().getUID().equals(line.world())
                && store.get(line.world(), line.id()) == line
                && line.editable(player.getUniqueId(),
                player.hasPermission("vystormrails.admin"));
    }

    private void delete(Player player, TrainLine line) {
        if (!canDelete(player, line)) return;
        try {
            store.remove(line);
        } catch (IOException failure) {
            plugin.lang().send(player, "line-save-failed");
            return;
        }
        // Only carts in the player's world are checked. This covers carts bound to the line and
        // carts suspended on it.
        for (Minecart cart : player.getWorld()
                .getEntitiesByClass(Minecart.class)) {
            if (!line.id().equals(cart.getPersistentDataContainer()
                    .get(LINE, PersistentDataType.STRING))
                    && !line.id().equals(cart.getPersistentDataContainer()
                    .get(SUSPENDED, PersistentDataType.STRING))) continue;
            // A suspended cart has no `LINE` key, so `line` returns null for it and `fail` clears
            // it.
            fail(cart);
        }
        plugin.lang().send(player, "line-deleted", "line", line.id());
    }

    /**
     * Returns the player's cart only if the player has the train permission and the plugin allows
     * this cart to be assigned. In every other case it sends a message and returns null.
     */
    private Minecart ownedCart(Player player) {
        Minecart cart = plugin.cartOf(player);
        if (cart == null) {
            plugin.lang().send(player, "no-cart");
            return null;
        }
        if (player.hasPermission("vystormrails.train")
                && plugin.lineAssignable(cart, player)) return cart;
        plugin.lang().send(player, "line-cart-denied");
        return null;
    }

    private void preview(Player player, TrainLine line) {
        plugin.lang().send(player, "line-preview",
                "line", line.id(),
                "period", Integer.toString(line.periodSeconds()),
                "stops", String.join(" → ", line.stops().stream().map(
                        stop -> stop.station() + " @+" + stop.offsetSeconds() + "s")
                        .toList()));
    }

    /**
     * An explicit name is looked up among the player's favourites; without one, the nearest
     * station is used.
     */
    void departures(Player player, String stationName) {
        Network.Station station = stationName != null && !stationName.isBlank()
            ? plugin.favoriteStation(player, stationName)
            : plugin.nearestStation(player);
        if (station == null) {
        plugin.lang().send(player, "line-missing");
        return;
        }
        plugin.lang().send(player, "line-board", "station", station.name());
        List<Departure> board = board(player.getWorld().getUID(),
            station.name(), System.currentTimeMillis());
        for (Departure d : board) plugin.lang().send(player,
            d.observed() ? "rail-running" : "rail-timetable",
            "time", RailsPlugin.clockTime(d.due()) + " · " + d.line(),
            "next", d.next());
        if (board.isEmpty()) {
        plugin.lang().send(player, "line-board-empty");
        }
    }

    /**
     * `seconds` is the wait rounded up to whole seconds, `due` is the departure time in
     * milliseconds, and `observed` marks lines that have a cart running.
     */
    record Departure(String line, long seconds, String next,
                     long due, boolean observed) {
        /**
         * Makes an entry with no due time that is never marked as running.
         */
        Departure(String line, long seconds, String next) {
            this(line, seconds, next, 0L, false);
        }
    }

    /**
     * Builds one entry for each time a line stops at the station, so a line that calls there twice
     * gives two entries.
     */
    List<Departure> board(UUID world, String station, long now) {
        Set<String> running = new HashSet<>();
        observed.forEach((cart, lineId) -> {
            if (cart.isValid() && cart.getWorld().getUID().equals(world)) {
                running.add(lineId);
            }
        });
        List<Departure> out = new ArrayList<>();
        for (TrainLine line : store.all(world)) {
            for (int index = 0; index < line.stops().size(); index++) {
                if (line.stops().get(index).station().equalsIgnoreCase(station)) {
                    // The wait is rounded up: 1,001 ms gives 2 s and 1,000 ms gives 1 s, so a
                    // departure still to come never shows as 0 until it is due.
                    out.add(new Departure(line.id(),
                            (line.departure(index, now) - now + 999L) / 1000L,
                            line.stops().get(line.next(index)).station(),
                            line.departure(index, now),
                            running.contains(line.id())));
                }
            }
        }
        // The soonest departure comes first, and line id breaks ties so the order stays the same.
        out.sort(Comparator.comparingLong(Departure::seconds)
                .thenComparing(Departure::line));
        return out;
    }
}
