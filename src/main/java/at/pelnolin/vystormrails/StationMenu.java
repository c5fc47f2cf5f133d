/*
 * Builds and drives a 27-slot station screen. open creates the holder, renders it from the
 * plugin's board for this player and station, and opens it. The Clicks listener cancels every
 * click and drag on it and, one tick later, checks the player again before passing the slot to
 * click. click changes the page or calls into the plugin, then redraws the same inventory; back,
 * ticket and fare instead hand the player to another screen. The page field lives only as long as
 * this menu object, so every reopen through open starts at the first page.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Station screen with departures, ticket, fare, favourite and destination controls. */
final class StationMenu implements InventoryHolder {
    static final int SLOT_STATION = 4;
    /**
     * Departures fill the whole second row, slots 9 to 17. The bottom row holds the back arrow at
     * 18, paging at 19 to 21, the ticket at 22 and the other controls at 23, 24 and 26, which
     * click matches by the same literal numbers.
     */
    static final int SLOT_FIRST_DEPARTURE = 9, MAX_DEPARTURES = 9, SLOT_BACK = 18;
    static final int SLOT_TICKET = 22;

    private final RailsPlugin plugin;
    /**
     * World the menu was opened in. Clicks, and the reopen after a ticket purchase, are ignored
     * once the player is in another world.
     */
    private final UUID world;
    private final String station;
    /**
     * Run when back is clicked. The three-argument open falls back to the network menu;
     * StationPicker passes its own reopen here.
     */
    private Runnable back;
    /**
     * Zero-based departure page, clamped against the current departure count on every render.
     */
    private int page;
    private Inventory inventory;

    private StationMenu(RailsPlugin plugin, Player player, String station) {
        this.plugin = plugin;
        this.world = player.getWorld().getUID();
        this.station = station;
    }

    @Override public Inventory getInventory() { return inventory; }

    static void open(RailsPlugin plugin, Player player, String station) {
        open(plugin, player, station, () -> NetworkMenu.open(plugin, player));
    }

    static void open(RailsPlugin plugin, Player player, String station, Runnable back) {
        StationMenu menu = new StationMenu(plugin, player, station);
        menu.back = back;
        // The menu is passed as holder, which is how the Clicks listener recognises this screen
        // and reaches the menu object.
        menu.inventory = plugin.core().compat().platform().createInventory(
                menu, 27, plugin.lang().component(player, "map-station", "station", station));
        menu.render(player);
        player.openInventory(menu.inventory);
    }

    private void render(Player player) {
        // Everything is cleared and redrawn, so a control that no longer applies, such as the next
        // arrow on the last page, disappears.
        Lang lang = plugin.lang(); inventory.clear();
        // A null board, or one without departures, still gets the bell, the back arrow and the
        // controls below, but no departures, page label or page arrows.
        RailsPanel.Board board = plugin.board(player, station);
        List<Component> lore = new ArrayList<>();
        // The fare line appears only for stations that sell tickets, and a null fare is shown with
        // the free label.
        if (board != null && board.tickets()) lore.add(lang.component(player,
                "panel-fare-line",
                "fare", board.fare() == null ? lang.plain(player, "panel-fare-free") : board.fare()));
        inventory.setItem(SLOT_STATION, named(new ItemStack(Material.BELL),
                lang.component(player, "map-station", "station", station), lore));
        if (board != null && board.departures() != null) {
            // Slot 13 is the middle of the departure row; the page label below still reads as page
            // 1 of 1.
            if (board.departures().isEmpty()) inventory.setItem(13, named(new ItemStack(Material.CLOCK),
                    lang.component(player, "line-board-empty"), List.of()));
            int slot = SLOT_FIRST_DEPARTURE;
            // Example: 20 departures give ceilDiv(20, 9) = 3 pages, and on page index 2 the stream
            // skips 18 and shows 2 departures in slots 9 and 10. An empty list still counts as one
            // page, so the clamp range stays valid.
            int pages = Math.max(1, Math.ceilDiv(board.departures().size(), MAX_DEPARTURES));
            // The clamp also corrects a page that became too high because departures dropped off
            // since the last render.
            page = Math.clamp(page, 0, pages - 1);
            if (page > 0) control(player, 19, Material.ARROW, "rails-prev");
            if (page + 1 < pages) control(player, 21, Material.ARROW, "rails-next");
            inventory.setItem(20, named(new ItemStack(Material.PAPER),
                    lang.component(player, "rails-page", "page", page + 1, "pages", pages), List.of()));
            // A positive due time is shown as a clock time with running or timetable wording,
            // chosen by observed; otherwise the departure is shown as a countdown in seconds.
            for (TrainLines.Departure d : board.departures().stream()
                    .skip((long) page * MAX_DEPARTURES).limit(MAX_DEPARTURES).toList()) inventory.setItem(slot++, named(
                            new ItemStack(Material.CLOCK), d.due() > 0
                                    ? lang.component(player, d.observed() ? "rail-running" : "rail-timetable",
                                    "time", RailsPlugin.clockTime(d.due()) + " · " + d.line(), "next", d.next())
                                    : lang.component(player, "line-departure",
                                    "line", d.line(), "seconds", Long.toString(d.seconds()), "next", d.next()),
                            List.of()));
        }
        // The favourite button appears only when the config switch is on, and its label shows
        // whether the station is already saved.
        if (RailSwitches.on(plugin.getConfig(), "favorites.enabled"))
            control(player, 23, Material.NETHER_STAR, plugin.saved(player, station)
                    ? "rails-saved" : "rails-save");
        if (player.hasPermission("vystormrails.fare")) control(player, 24, Material.GOLD_INGOT, "rails-edit-fare");
        // The destination control is always drawn, but click only acts on it when favoriteStation
        // finds the station.
        control(player, 26, Material.MINECART, "panel-destination");
        inventory.setItem(SLOT_BACK, named(new ItemStack(Material.ARROW), lang.component(player, "panel-back"),
                List.of()));
        if (board != null && board.tickets()) {
            List<Component> ticket = new ArrayList<>();
            // There are three cases. With an expiry it shows the minutes left, rounded up and
            // never below 0: 90 s left gives ceilDiv(90000, 60000) = 2, and a past expiry gives 0.
            // Otherwise a positive ticketHours shows the validity, and otherwise the price is
            // shown.
            ticket.add(board.expiry() > 0 ? lang.component(player, "ticket-expiry",
                    "minutes", Math.max(0, Math.ceilDiv(board.expiry() - System.currentTimeMillis(), 60_000)),
                    "expiry", RailsPlugin.clockTime(board.expiry()))
                    : board.ticketHours() > 0
                            ? lang.component(player, "panel-ticket-valid", "hours", board.ticketHours())
                            : lang.component(player, "panel-ticket-none", "price", board.ticketPrice()));
            if (board.mayBuy()) ticket.add(lang.component(player, "panel-buy-ticket-confirm",
                    "price", board.ticketPrice()));
            ItemStack item = named(new ItemStack(Material.PAPER), lang.component(player,
                    board.mayBuy() ? "panel-buy-ticket" : "rail-free-rider"), ticket);
            inventory.setItem(SLOT_TICKET, item);
        }
    }

    private void control(Player player, int slot, Material material, String key) {
        inventory.setItem(slot, named(new ItemStack(material), plugin.lang().component(player, key), List.of()));
    }

    private ItemStack named(ItemStack item, Component name, List<Component> lore) {
        plugin.core().compat().platform().editMeta(item, meta -> {
            plugin.core().compat().platform().displayName(meta, name.decorationIfAbsent(TextDecoration.ITALIC,
                    TextDecoration.State.FALSE));
            plugin.core().compat().platform().lore(meta, lore.stream().map(line -> line.decorationIfAbsent(
                            TextDecoration.ITALIC, TextDecoration.State.FALSE)).toList());
        });
        return item;
    }

    /**
     * Handles a slot that Clicks has already checked. It returns false when the player was handed
     * to another screen (back, ticket confirmation, fare editor) and this menu must not redraw
     * itself. A refused ticket click returns true without redrawing. Every other slot, including
     * ones with no case, redraws and returns true.
     */
    boolean click(Player player, int slot) {
        switch (slot) {
            case SLOT_BACK -> { back.run(); return false; }
            // Paging only moves the index; render clamps it and hides the arrows at either end.
            case 19 -> page--;
            case 21 -> page++;
            case SLOT_TICKET -> {
                RailsPanel.Board board = plugin.board(player, station);
                // The conditions are read again from a fresh board, because tickets or permission
                // may have changed since the screen was drawn.
                if (board == null || !board.tickets() || !player.hasPermission("vystormrails.ticket"))
                    return true;
                // The callback opens a new menu, so the page resets, and it does so only if the
                // player is still in this menu's world.
                plugin.confirmTicket(player,
                        () -> { if (world.equals(player.getWorld().getUID())) open(plugin, player, station, back); });
                return false;
            }
            case 23 -> plugin.favorite(player, station);
            case 24 -> { plugin.editFare(player, station, () -> open(plugin, player, station, back)); return false; }
            case 26 -> {
                if (plugin.favoriteStation(player, station) != null) plugin.setDestination(player, station);
            }
            default -> { }
        }
        render(player); return true;
    }

    static final class Clicks implements Listener {
        private final RailsPlugin plugin;
        Clicks(RailsPlugin plugin) { this.plugin = plugin; }
        @EventHandler public void onClick(InventoryClickEvent event) {
            // The menu is recognised by the holder of the top inventory, so clicks in the player's
            // own inventory while this menu is open are cancelled too.
            if (!(event.getView().getTopInventory().getHolder() instanceof StationMenu menu)) return;
            event.setCancelled(true);
            // Only clicks in the top inventory count, so getSlot is then an index into the 27 menu
            // slots.
            if (event.getClickedInventory() != event.getView().getTopInventory() ||
                    !(event.getWhoClicked() instanceof Player player) ||
                    !player.hasPermission("vystormrails.use") || !menu.world.equals(player.getWorld().getUID())) return;
            int slot = event.getSlot();
            // The work is deferred to the next server tick, outside the click event, and
            // everything is checked again there. In between, the player may have left, changed
            // world, lost permission or closed the menu. An empty slot is ignored, so hidden
            // arrows and gaps do nothing.
            plugin.getServer().getScheduler().runTask(plugin.owner, () -> {
                if (!player.isOnline() || !player.hasPermission("vystormrails.use") ||
                        !menu.world.equals(player.getWorld().getUID()) ||
                        !menu.inventory.getViewers().contains(player) ||
                        menu.inventory.getItem(slot) == null) return;
                menu.click(player, slot);
            });
        }

        @EventHandler public void onDrag(InventoryDragEvent event) {
            // Drags are cancelled outright, so no item can be placed into the menu.
            if (event.getView().getTopInventory().getHolder() instanceof StationMenu) event.setCancelled(true);
        }
    }
}
