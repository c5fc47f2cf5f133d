/*
 * Builds the rail station browser and the favorites list as declarative panels, backed by
 * per-player browsing state kept in two maps. On each render, overview() reads the player's world,
 * position and stored View, then filters, sorts and pages the station rows and lays out an 8-by-6
 * map grid. The result is an immutable Overview snapshot, and the static panel() method turns it
 * into widgets whose handlers capture that snapshot. Every click goes back through act(), which
 * checks the snapshot against the live player and View before it changes state or calls the
 * plugin. A successful change refreshes the panel, so overview() runs again and the cycle repeats.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

// Shared declarative map/list model for the station browser and favorites.
final class RailsPanel {

    static final String NETWORK = "network";
    static final String FAVORITES = "favorites";

    /**
     * Rows per list page; overview() uses it both to count pages and to slice rows from the sorted
     * list.
     */
    static final int PAGE_SIZE = 9;
    private final RailsPlugin plugin;
    /**
     * Picks the mode for this instance: true lists the player's saved favorites with no map, false
     * lists the whole network and adds the map tab.
     */
    private final boolean favorites;
    /**
     * Key of the row each player has selected; overview() resets it to the first row of the page
     * whenever the stored key is not on the visible page.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Browsing state per player, created lazily in overview() and replaced when the player's world
     * no longer matches.
     */
    private final Map<UUID, View> views = new HashMap<>();
    /**
     * Bridge handed to panel(), so the static widget code reaches this instance only through act()
     * and the favorites or stations opener.
     */
    private final Actions actions = new Actions() {
        @Override
        public Result change(Player player, Overview snapshot, String operation, Object value) {
            return act(player, snapshot, operation, value);
        }

        @Override
        public void open(Player player, boolean favorites) {
            // Opening a menu re-checks plugin state, online status and permission, because open()
            // may run after the panel has closed.
            if (!allowed(player)) return;
            if (favorites) plugin.openFavorites(player); else plugin.openStations(player);
        }
    };

    RailsPanel(RailsPlugin plugin, boolean favorites) {
        this.plugin = plugin;
        this.favorites = favorites;
    }

    /**
     * A known value of false marks a favorite whose station could not be resolved; its coordinates
     * and distance are then all zero.
     */
    record Station(String key, String name, int x, int y, int z, int distance, boolean known) {
    }

    /**
     * The slot is r * 8 + c within the 48-cell grid, x and z are the centre of the cell's square,
     * and platform is the first surviving station in that square or null.
     */
    record Cell(int slot, int x, int z, Material icon, String station, boolean you, Network.Station platform) {
        Cell(int slot, int x, int z, Material icon, String station, boolean you) {
            this(slot, x, z, icon, station, you, null);
        }
    }

    /**
     * The short constructor sets expiry to 0, which board() shows as no active ticket, and allows
     * buying.
     */
    record Board(List<TrainLines.Departure> departures, boolean tickets, String fare, String ticketPrice, long ticketHours, long expiry, boolean mayBuy) {
        Board(List<TrainLines.Departure> departures, boolean tickets, String fare, String ticketPrice, long ticketHours) {
            this(departures, tickets, fare, ticketPrice, ticketHours, 0, true);
        }
    }

    /**
     * Immutable snapshot of one render; panel() builds only from it and act() validates requests
     * against it. The shorter constructors default the four trailing flags to false, and the
     * shortest also leaves the board null.
     */
    record Overview(UUID owner, UUID world, boolean favorites, String destination,
                    int stationCount, int rails, List<Station> rows, String selected,
                    int page, int pages, String query, Ui.Sort sort, List<Cell> cells,
                    int scale, String tab, Board board, boolean canFavorite, boolean saved, boolean editFare, boolean lines) {
        Overview(UUID owner, UUID world, boolean favorites, String destination, int stationCount, int rails, List<Station> rows, String selected, int page, int pages, String query, Ui.Sort sort, List<Cell> cells, int scale, String tab, Board board) {
            this(owner, world, favorites, destination, stationCount, rails, rows, selected, page, pages, query, sort, cells, scale, tab, board, false, false, false, false);
        }
        Overview(UUID owner, UUID world, boolean favorites, String destination, int stationCount, int rails, List<Station> rows, String selected, int page, int pages, String query, Ui.Sort sort, List<Cell> cells, int scale, String tab) {
            this(owner, world, favorites, destination, stationCount, rails, rows, selected, page, pages, query, sort, cells, scale, tab, null);
        }
    }

    interface Actions {
        Result change(Player player, Overview snapshot, String operation, Object value);
        void open(Player player, boolean favorites);
    }

    /**
     * Drops both the selection and the view, so the player's next render starts fresh from their
     * current position.
     */
    void forget(UUID player) {
        selected.remove(player);
        views.remove(player);
    }

    void clear() {
        selected.clear();
        views.clear();
    }

    Panel render(PanelContext ctx) {
        return panel(ctx, overview(ctx.player()), actions);
    }

    /**
     * Recomputes the whole snapshot on every render, so filters, distances and map cells follow
     * the player's current position.
     */
    Overview overview(Player player) {
        UUID id = player.getUniqueId();
        View view = views.get(id);
        // A view from another world is discarded along with the selection, since its map centre
        // and station keys belong to that world.
        if (view == null || !view.world.equals(player.getWorld().getUID())) {
            forget(id);
            view = new View(player); views.put(id, view); }
        Network network = plugin.network(player.getWorld());
        Location at = player.getLocation();
        List<Station> rows = new ArrayList<>();
        if (favorites) {
            for (String name : Favorites.read(player, view.world)) {
                Network.Station found = plugin.favoriteStation(player, name);
                // An unresolved favorite still gets a row, keyed by a hash of its name, so the
                // player can see it and remove it.
                rows.add(found == null ? new Station(key(name), name, 0, 0, 0, 0, false)
                        : row(key(name), found, at.getBlockX(), at.getBlockZ()));
            }
        } else {
            // Network rows are keyed "s" plus the unsigned station key, and favorite rows use name
            // UUIDs, so the two kinds of key never collide.
            for (Network.Station station : List.copyOf(network.stations()))
                if (!station.name().isBlank() && plugin.stationStillThere(player.getWorld(), station)) rows.add(row("s" + Long.toUnsignedString(station.key()), station, at.getBlockX(), at.getBlockZ()));
        }
        // Case-insensitive substring filter; an empty query keeps every row.
        String query = view.query.toLowerCase(Locale.ROOT);
        rows.removeIf(row -> !row.name().toLowerCase(Locale.ROOT).contains(query));
        // Distance sorting puts unknown rows at Integer.MAX_VALUE, so they come last in ascending
        // order and first when the order is reversed.
        Comparator<Station> order = view.sort.column().equals("name")
                ? Comparator.comparing(Station::name, String.CASE_INSENSITIVE_ORDER)
                : Comparator.comparingInt(row -> row.known() ? row.distance() : Integer.MAX_VALUE);
        if (view.sort.descending()) order = order.reversed();
        // The reversal is applied before the key tie-break, so rows with equal name or distance
        // always stay in ascending key order and do not shuffle between renders.
        rows.sort(order.thenComparing(Station::key));
        // Ceiling division with a minimum of one page; for example 19 rows give (19 + 8) / 9 = 3
        // pages, and 0 rows still give 1.
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping is needed because a new filter or a removed favorite can leave the stored page
        // past the end.
        view.page = Math.clamp(view.page, 0, pages - 1);
        // With page 2 of 19 rows this copies rows 18 to 19, so only one row is shown; with no rows
        // it copies the empty range 0 to 0.
        List<Station> page = List.copyOf(rows.subList(view.page * PAGE_SIZE, Math.min(rows.size(), (view.page + 1) * PAGE_SIZE)));
        String chosen = selected.get(id);
        // The selection falls back to the first row on the page, or is removed when the page is
        // empty, so the detail pane always refers to a visible row.
        if (page.stream().noneMatch(row -> row.key().equals(chosen))) { if (page.isEmpty()) selected.remove(id); else selected.put(id, page.getFirst().key()); }
        int scale = NetworkMenu.SCALES[view.zoom];
        List<Cell> cells = new ArrayList<>();
        if (!favorites) {
            // The grid origin snaps the view centre down to a cell edge, then moves 4 columns west
            // and 3 rows north. With scale 16 and view.x 100: floorDiv(100, 16) = 6, 6 * 16 = 96,
            // and 96 - 64 = 32.
            int originX = Math.floorDiv(view.x, scale) * scale - 4 * scale;
            int originZ = Math.floorDiv(view.z, scale) * scale - 3 * scale;
            for (int r = 0; r < 6; r++) for (int c = 0; c < 8; c++) {
                int x = originX + c * scale, z = originZ + r * scale;
                List<Network.Station> stations = network.stations(x, z, scale);
                stations.removeIf(station -> !plugin.stationStillThere(player.getWorld(), station));
                // The player's own cell is found from their real position, not from the view
                // centre, so after panning it may lie outside the grid and no cell is marked. With
                // origin 32, scale 16 and block x 100, (100 - 32) / 16 = 4 gives column 4.
                boolean you = Math.floorDiv(at.getBlockX() - originX, scale) == c && Math.floorDiv(at.getBlockZ() - originZ, scale) == r;
                String name = stations.isEmpty() ? null : stations.getFirst().name();
                // The icon precedence is the player, then a station, then any rail in the square,
                // then a terrain sample taken at the cell centre.
                Material icon = you ? Material.PLAYER_HEAD : name != null ? Material.BELL
                        : network.any(x, z, scale) ? Material.RAIL
                        : NetworkMenu.terrain(player.getWorld(), x + scale / 2, z + scale / 2);
                cells.add(new Cell(r * 8 + c, x + scale / 2, z + scale / 2, icon, name, you, stations.isEmpty() ? null : stations.getFirst()));
            }
        }
        // The name is set only when the selected row is resolved; the board, the favorite button
        // state and the saved flag all depend on it.
        String chosenName = page.stream().filter(row -> row.key().equals(selected.get(id)) && row.known())
                .map(Station::name).findFirst().orElse(null);
        return new Overview(id, view.world, favorites, plugin.destination(player), network.stations().size(),
                network.size(), page, selected.get(id), view.page, pages, view.query, view.sort,
                List.copyOf(cells), scale, view.tab, chosenName == null ? null : plugin.board(player, chosenName),
                chosenName != null && !favorites && RailSwitches.on(plugin.getConfig(), "favorites.enabled"), chosenName != null && plugin.saved(player, chosenName), player.hasPermission("vystormrails.fare"),
                player.hasPermission("vystormrails.train") && plugin.activeLines() != null);
    }

    /**
     * The key is a name-based UUID of the UTF-8 bytes, so the same favorite name always yields the
     * same row key across renders.
     */
    private static String key(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static Station row(String key, Network.Station station, int x, int z) {
        // The distance is measured from the player's block x and z, as passed in by overview().
        return new Station(key, station.name(), station.x(), station.y(), station.z(), Network.distance(station, x, z), true);
    }

    private boolean allowed(Player player) {
        return plugin.isEnabled() && player.isOnline() && player.hasPermission("vystormrails.use");
    }

    Result act(Player player, Overview snapshot, String operation, Object value) {
        // The snapshot must belong to this player and this world, so a panel left open across a
        // world change or by another player is refused.
        if (!allowed(player) || !snapshot.owner().equals(player.getUniqueId()) || !snapshot.world().equals(player.getWorld().getUID())) return Result.error(plugin.lang().plain(player, "denied"));
        View view = views.get(player.getUniqueId());
        // act() needs a View made by an earlier overview() in the same world; without one every
        // operation is denied.
        if (view == null || !view.world.equals(snapshot.world())) return Result.error(plugin.lang().plain(player, "denied"));
        switch (operation) {
            case "navigate", "refresh" -> {}
            case "platform" -> {
                // A platform is accepted only if it appears in one of the snapshot's map cells and
                // still exists, so only stations that were shown can be pinned.
                if (!(value instanceof Network.Station stop) || snapshot.cells().stream().noneMatch(cell -> stop.equals(cell.platform())) || !plugin.stationStillThere(player.getWorld(), stop)) return missing(player);
                plugin.setDestination(player, stop.name());
                plugin.pin(player, stop);
            }
            case "destination", "remove" -> {
                String name = (String) value;
                if (name == null || name.isBlank()) return missing(player);
                // The name must appear in a listed row or on a map cell of the snapshot that made
                // the request.
                if (snapshot.rows().stream().noneMatch(row -> row.name().equals(name))
                        && snapshot.cells().stream().noneMatch(cell -> name.equals(cell.station())))
                    return missing(player);
                List<String> saved = favorites ? Favorites.read(player, snapshot.world()) : List.of();
                // In favorites mode the name must still be saved, which catches a favorite removed
                // after the panel was drawn.
                if (favorites && !saved.contains(name)) return missing(player);
                if (operation.equals("remove")) {
                    if (!favorites) return missing(player);
                    saved.remove(name); Favorites.save(player, snapshot.world(), saved);
                    return Result.ok(plugin.lang().plain(player, "favorites-removed", "station", name));
                }
                Network.Station station = plugin.favoriteStation(player, name);
                if (station == null) return missing(player);
                // Prefer the coordinates of the selected row when they are known.
                Station selectedRow = snapshot.rows().stream().filter(row -> row.key().equals(snapshot.selected()) && name.equals(row.name())).findFirst().orElse(null);
                // The row's own coordinates replace the looked-up station's, but only when the
                // clicked name is the selected row and it is resolved.
                if (selectedRow != null && selectedRow.known()) station = new Network.Station(name, selectedRow.x(), selectedRow.y(), selectedRow.z());
                if (!plugin.stationStillThere(player.getWorld(), station)) return missing(player);
                plugin.setDestination(player, station.name());
                plugin.pin(player, station);
            }
            // A new search returns to the first page, because the old page may not exist in the
            // filtered list.
            case "search" -> { view.query = ((String) value).strip(); view.page = 0; }
            case "tab" -> { if (!List.of("stations", "map").contains(value)) return missing(player); view.tab = (String) value; }
            // The page is clamped against the snapshot's page count; overview() clamps it again on
            // the next render.
            case "page" -> view.page = Math.clamp(((Integer) value).intValue(), 0, snapshot.pages() - 1);
            case "sort" -> {
                Ui.Sort sort = (Ui.Sort) value;
                // Only the two sortable table columns are accepted, matching the comparator
                // choices in overview().
                if (!List.of("name", "distance").contains(sort.column())) return missing(player);
                view.sort = sort; view.page = 0;
            }
            case "select" -> {
                // Selection is restricted to keys on the snapshot's current page.
                if (snapshot.rows().stream().noneMatch(row -> row.key().equals(value))) return missing(player);
                selected.put(player.getUniqueId(), (String) value); }
            case "save", "fare" -> {
                // Saving and fare editing act on the selected, resolved row, not on a value sent
                // with the click.
                Station station = snapshot.rows().stream().filter(row -> row.key().equals(snapshot.selected()) && row.known()).findFirst().orElse(null);
                if (station == null) return missing(player);
                if (operation.equals("save")) plugin.favorite(player, station.name());
                else plugin.editFare(player, station.name(), () -> {
                    if (favorites) plugin.openFavorites(player); else plugin.openNetwork(player);
                });
            }
            case "hub" -> player.performCommand("vmenu");
            case "lines" -> plugin.lineMenu(player);
            case "ticket" -> {
                // Buying requires a board with tickets enabled and the ticket permission,
                // re-checked at click time.
                if (snapshot.board() == null || !snapshot.board().tickets() || !player.hasPermission("vystormrails.ticket")) return missing(player);
                plugin.ticket(player, true);
            }
            case "clear" -> plugin.setDestination(player, null);
            // The value is the option index set by the zoom select in map(), and it must index
            // into NetworkMenu.SCALES.
            case "zoom" -> { int index = Integer.parseInt((String) value); if (index < 0 || index >= NetworkMenu.SCALES.length) return missing(player); view.zoom = index; }
            // Each step moves half the grid: 3 of the 6 rows north or south, and below 4 of the 8
            // columns west or east, at the current scale.
            case "north" -> view.z -= 3 * NetworkMenu.SCALES[view.zoom];
            case "south" -> view.z += 3 * NetworkMenu.SCALES[view.zoom];
            case "west" -> view.x -= 4 * NetworkMenu.SCALES[view.zoom];
            case "east" -> view.x += 4 * NetworkMenu.SCALES[view.zoom];
            // Re-centres the map on the player's current block.
            case "center" -> { view.x = player.getLocation().getBlockX(); view.z = player.getLocation().getBlockZ(); }
            default -> { return missing(player); }
        }
        return Result.ok();
    }

    private Result missing(Player player) { return Result.error(plugin.lang().plain(player, "favorites-missing")); }
    /**
     * The panel is refreshed only on success, so a failed action keeps the current widgets and
     * shows the error result.
     */
    private static Result change(PanelAction a, Overview o, Actions actions, String operation, Object value) {
        Result result = actions.change(a.player(), o, operation, value);
        if (result.success()) a.refresh();
        return result;
    }

    static Panel panel(PanelContext ctx, Overview o, Actions actions) {
        // May be null when there are no rows, in which case the detail pane only shows a prompt.
        Station chosen = o.rows().stream().filter(row -> row.key().equals(o.selected())).findFirst().orElse(null);
        // Handlers in the table capture this snapshot o, so each page, sort or select request is
        // checked by act() against the rows that were actually drawn.
        Ui.Table table = Ui.table("stations")
                .column("name", ctx.text("panel-station")).sortable()
                .column("distance", ctx.text("panel-distance")).sortable().alignEnd()
                .rows(o.rows(), row -> Ui.row(row.key()).cell(row.name())
                        .cell(row.known() ? ctx.text("map-distance", "distance", row.distance()) : ctx.text("panel-unavailable")))
                .empty(ctx.text(o.favorites() && o.query().isEmpty() ? "favorites-empty" : "stations-empty"))
                .selected(o.selected()).sort(o.sort().column(), o.sort().descending())
                .paging(o.page(), o.pages(), (a, page) -> change(a, o, actions, "page", page), (a, sort) -> change(a, o, actions, "sort", sort))
                .onSelect((a, key) -> change(a, o, actions, "select", key)).grow(2);
        Ui.Box detail = Ui.col().gap(6).grow(3).id("station-detail");
        if (chosen != null) {
            detail.children(Ui.heading(chosen.name()).level(2), Ui.item(chosen.known() ? Material.BELL : Material.BARRIER));
            if (chosen.known()) {
                detail.child(Ui.kv().id("station-stats")
                        .row(ctx.text("panel-distance"), ctx.text("map-distance", "distance", chosen.distance()))
                        .row(ctx.text("panel-location"), chosen.x() + ", " + chosen.y() + ", " + chosen.z()));
                // Destination matching ignores case, the same as the name sorting.
                if (chosen.name().equalsIgnoreCase(o.destination())) detail.child(Ui.badge(ctx.text("map-station-dest")).color("accent"));
                if (o.board() != null) board(ctx, o, actions, detail);
            } else {
                detail.child(Ui.text(ctx.text("favorites-missing")));
            }
            detail.child(Ui.button("destination").label(ctx.text("panel-destination")).icon(Ui.item(Material.MINECART)).primary().disabled(!chosen.known())
                    .onClick(a -> change(a, o, actions, "destination", chosen.name())));
            if (o.favorites()) detail.child(Ui.button("remove").label(ctx.text("panel-remove")).icon(Ui.item(Material.BARRIER)).danger()
                    .confirm(ctx.text("panel-remove"), ctx.text("panel-remove-confirm", "station", chosen.name())).onClick(a -> change(a, o, actions, "remove", chosen.name())));
            // The button stays visible but disabled once saved, and canFavorite is only set
            // outside favorites mode.
            if (chosen.known() && o.canFavorite()) detail.child(Ui.button("save-favorite").label(ctx.text(o.saved() ? "rails-saved" : "rails-save")).disabled(o.saved()).onClick(a -> change(a, o, actions, "save", null)));
            if (chosen.known() && o.editFare()) detail.child(leave(ctx, o, actions, "fare", "rails-edit-fare"));
        } else detail.child(Ui.text(ctx.text("panel-pick")));
        Ui.Box stations = Ui.col().gap(6).children(
                Ui.input("search", ctx.text("panel-search")).value(o.query()).maxLength(100)
                        .search((a, query) -> change(a, o, actions, "search", query)),
                Ui.row().gap(8).children(table, detail));
        Panel panel = Panel.page(ctx.text(o.favorites() ? "favorites-title" : "map-title"))
                .subtitle(ctx.text("map-stations", "count", o.stationCount(), "rails", o.rails()))
                .icon(Ui.item(o.favorites() ? Material.BELL : Material.MINECART)).size(Panel.Size.LARGE);
        // Favorites show the list only; the network view adds a map tab.
        if (o.favorites()) panel.child(stations);
        else panel.child(Ui.tabs("views")
                .tab("stations", ctx.text("panel-stations"), stations)
                .tab("map", ctx.text("panel-map"), map(ctx, o, actions))
                .select(o.tab()).onTab((a, tab) -> change(a, o, actions, "tab", tab)));
        panel.child(Ui.text(o.destination() == null ? ctx.text("dest-none")
                : ctx.text("map-you-dest", "dest", o.destination())).id("current-destination"));
        panel.footer(leave(ctx, o, actions, "hub", "rails-hub"));
        if (o.lines()) panel.footer(leave(ctx, o, actions, "lines", "rails-lines"));
        // Footer buttons are appended after the hub and lines buttons.
        return panel.footer(
                Ui.button("other-menu").label(ctx.text(o.favorites() ? "panel-stations" : "favorites-title"))
                        .icon(Ui.item(o.favorites() ? Material.MINECART : Material.BELL)).ghost()
                        .onClick(a -> {
                            // The first check runs while the panel is still open, so a denied
                            // request shows its error instead of closing.
                            Result result = actions.change(a.player(), o, "navigate", null);
                            if (result.success()) a.closeAndThen(player -> {
                                // The same check runs again after the close, because the player
                                // may have gone offline or changed world in between; only then is
                                // the other menu opened.
                                if (actions.change(player, o, "navigate", null).success()) actions.open(player, !o.favorites());
                            });
                            return result;
                        }),
                Ui.button("refresh").label(ctx.text("panel-refresh")).icon(Ui.item(Material.COMPASS)).ghost()
                        .onClick(a -> change(a, o, actions, "refresh", null)),
                Ui.button("clear").label(ctx.text("panel-clear")).icon(Ui.item(Material.BARRIER)).disabled(o.destination() == null)
                        .onClick(a -> change(a, o, actions, "clear", null)));
    }

    private static Ui.Button leave(PanelContext ctx, Overview o, Actions actions, String operation, String key) {
        // Closes first and runs the operation afterwards, so menus such as the hub or fare editor
        // open on a closed panel; the panel always reports success and the operation's own result
        // is dropped.
        return Ui.button(operation).label(ctx.text(key)).onClick(a -> {
            a.closeAndThen(player -> actions.change(player, o, operation, null));
            return Result.ok();
        });
    }

    // Departures, fare and ticket details for the chosen station.
    private static void board(PanelContext ctx, Overview o, Actions actions, Ui.Box detail) {
        Board b = o.board();
        // A null departures list leaves out the whole section, while an empty list shows a muted
        // placeholder.
        if (b.departures() != null) {
            Ui.Box list = Ui.col().gap(2).id("departures").child(Ui.heading(ctx.text("panel-departures")).level(3));
            if (b.departures().isEmpty())
                list.child(Ui.text(ctx.text("line-board-empty")).style(Ui.TextStyle.MUTED));
            for (TrainLines.Departure d : b.departures())
                list.child(Ui.text(d.due() == 0
                        ? ctx.text("line-departure", "line", d.line(), "seconds", Long.toString(d.seconds()), "next", d.next())
                        : ctx.text(d.observed() ? "rail-running" : "rail-timetable", "time", RailsPlugin.clockTime(d.due()) + " \u00b7 " + d.line(), "next", d.next())));
            detail.child(list);
        }
        // Without tickets no fare, ticket status or buy button is shown.
        if (!b.tickets()) return;
        detail.child(Ui.kv().id("ticket")
                .row(ctx.text("panel-fare"), b.fare() == null ? ctx.text("panel-fare-free") : b.fare())
                .row(ctx.text("panel-ticket"), b.expiry() > 0
                        ? ctx.text("ticket-expiry", "minutes", Math.max(0, Math.ceilDiv(b.expiry() - System.currentTimeMillis(), 60_000)), "expiry", RailsPlugin.clockTime(b.expiry()))
                        : b.ticketHours() > 0
                        ? ctx.text("panel-ticket-valid", "hours", b.ticketHours())
                        : ctx.text("panel-ticket-none", "price", b.ticketPrice())));
        // When buying is not allowed a notice replaces the buy button, and the method returns
        // early.
        if (!b.mayBuy()) { detail.child(Ui.text(ctx.text("rail-free-rider"))); return; }
        detail.child(Ui.button("buy-ticket").label(ctx.text("panel-buy-ticket")).icon(Ui.item(Material.PAPER))
                .tooltip(ctx.text("panel-buy-ticket-confirm", "price", b.ticketPrice()))
                .confirm(ctx.text("panel-buy-ticket"), ctx.text("panel-buy-ticket-confirm", "price", b.ticketPrice()))
                .onClick(a -> change(a, o, actions, "ticket", null)));
    }

    private static Ui.Box map(PanelContext ctx, Overview o, Actions actions) {
        Ui.Grid grid = Ui.grid(8).gap(2).id("network-map");
        for (Cell cell : o.cells()) {
            // The label precedence is the player's cell, then a station name with a fallback for
            // blank names, then rail, then the cell-centre coordinates.
            String label = cell.you() ? ctx.text("map-you")
                    : cell.station() != null ? (cell.station().isBlank() ? ctx.text("station-unnamed") : cell.station())
                    : cell.icon() == Material.RAIL ? ctx.text("map-rail")
                    : ctx.text("map-coords", "x", cell.x(), "z", cell.z());
            grid.child(Ui.button("cell-" + cell.slot()).label(label).icon(Ui.item(cell.icon())).ghost()
                    .tooltip(ctx.text("map-coords", "x", cell.x(), "z", cell.z()))
                    .disabled(cell.station() == null || cell.station().isBlank())
                    .onClick(a -> change(a, o, actions, cell.platform() == null ? "destination" : "platform", cell.platform() == null ? cell.station() : cell.platform())));
        }
        Ui.Select zoom = Ui.select("zoom", ctx.text("panel-zoom"));
        // Options are keyed by index so act() can parse them back; the option whose scale equals
        // the snapshot's scale is preselected.
        for (int i = 0; i < NetworkMenu.SCALES.length; i++) {
            zoom.option(Integer.toString(i), ctx.text("map-zoom", "scale", NetworkMenu.SCALES[i]));
            if (NetworkMenu.SCALES[i] == o.scale()) zoom.value(Integer.toString(i));
        }
        zoom.onChange((a, value) -> change(a, o, actions, "zoom", value));
        Ui.Box controls = Ui.row().gap(4).wrap();
        for (String direction : List.of("north", "south", "west", "east", "center"))
            controls.child(Ui.button(direction).label(ctx.text("map-" + direction))
                    .icon(Ui.item(direction.equals("center") ? Material.COMPASS : Material.ARROW))
                    .onClick(a -> change(a, o, actions, direction, null)));
        return Ui.col().gap(6).children(zoom, grid, controls);
    }

    // Per-player browsing state, reset when the player changes world.
    private static final class View {
        /**
         * Compared with the player's world in overview() and act() to detect stale state.
         */
        final UUID world;
        /**
         * x and z are the block coordinates of the map centre; they start at the player's position
         * and move only with pan or centre actions.
         */
        int x;
        int z;
        /**
         * Default index into NetworkMenu.SCALES.
         */
        int zoom = 2;
        /**
         * Zero-based, kept in range by overview().
         */
        int page;
        String query = "";
        String tab = "stations";
        /**
         * New views sort by distance, nearest first.
         */
        Ui.Sort sort = new Ui.Sort("distance", false);

        View(Player player) {
            world = player.getWorld().getUID();
            x = player.getLocation().getBlockX();
            z = player.getLocation().getBlockZ();
        }
    }
}
