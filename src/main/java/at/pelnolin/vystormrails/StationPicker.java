/*
 * Shows a 54-slot list of station names, 45 per page, with back, paging, a page label and search
 * in the bottom row. open recomputes the matches from the stored query, redraws and reopens the
 * same inventory, and is the single place that checks the player before showing anything. The
 * Clicks listener cancels every click and, one tick later, passes an occupied top-inventory slot
 * to click. Choosing a station hands the name and this::open to the choice callback, so the next
 * screen can return here with query and page kept.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Paginated, searchable station list with strict holder/view/slot validation. */
final class StationPicker implements InventoryHolder {
    /**
     * Station slots are 0 to 44; the last row, 45 to 53, holds the controls.
     */
    private static final int SIZE = 45;
    private final RailsPlugin plugin;
    private final Player player;
    private final UUID world;
    private final List<String> candidates;
    private final BiConsumer<String, Runnable> choice;
    private final Runnable back;
    private final Inventory inventory;
    private List<String> matches;
    private int page;
    private String query = "";

    StationPicker(RailsPlugin plugin, Player player, List<String> candidates, BiConsumer<String, Runnable> choice,
            Runnable back) {
        this.plugin = plugin; this.player = player; this.world = player.getWorld().getUID();
        // Blank names are dropped, duplicates removed and the rest sorted ignoring case, once at
        // construction. matches is always a filtered view of this list.
        this.candidates = candidates.stream().filter(s -> !s.isBlank()).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        this.choice = choice; this.back = back;
        this.inventory = plugin.core().compat().platform().createInventory(
                this, 54, plugin.lang().component(player, "panel-stations"));
    }

    static void directory(RailsPlugin plugin, Player player, List<String> names, Runnable back) {
        // Each chosen station opens a StationMenu whose back action reopens this picker.
        new StationPicker(plugin, player, names,
                (name, resume) -> StationMenu.open(plugin, player, name, resume), back).open();
    }

    @Override public Inventory getInventory() { return inventory; }

    void open() {
        if (!valid()) return;
        // Matching is a case-insensitive substring test, so the initial empty query matches every
        // candidate.
        matches = candidates.stream().filter(s -> s.toLowerCase(Locale.ROOT)
                .contains(query.toLowerCase(Locale.ROOT))).toList();
        // Example: 100 matches give 3 pages, and page index 2 fills slots 0 to 9 from matches 90
        // to 99.
        int pages = Math.max(1, Math.ceilDiv(matches.size(), SIZE)); page = Math.clamp(page, 0, pages - 1);
        inventory.clear();
        for (int i = page * SIZE; i < Math.min(matches.size(), (page + 1) * SIZE); i++)
            button(i % SIZE, Material.BELL, "map-station", "station", matches.get(i));
        button(45, Material.COMPASS, "panel-back");
        if (page > 0) button(46, Material.ARROW, "rails-prev");
        button(48, Material.SPYGLASS, "panel-search");
        button(49, Material.PAPER, "rails-page", "page", page + 1, "pages", pages);
        if (page + 1 < pages) button(52, Material.ARROW, "rails-next");
        // The same inventory object is reopened, so returning from a dialog or another screen
        // shows fresh content.
        player.openInventory(inventory);
    }

    private boolean valid() {
        return player.isOnline() && world.equals(player.getWorld().getUID()) &&
                player.hasPermission("vystormrails.use");
    }

    private void button(int slot, Material material, String key, Object... args) {
        ItemStack item = new ItemStack(material);
        PlatformCompatInterface platform = plugin.core().compat().platform();
        platform.editMeta(item, meta -> platform.displayName(meta,
                plugin.lang().component(player, key, args)));
        inventory.setItem(slot, item);
    }

    private void click(int slot) {
        // The index is rebuilt from the page and slot within the current matches and is ignored
        // past their end. A station that favoriteStation cannot resolve only sends
        // favorites-missing.
        if (slot < SIZE) { int index = page * SIZE + slot; if (index >= matches.size()) return;
            String name = matches.get(index);
            if (plugin.favoriteStation(player, name) == null) plugin.lang().send(player, "favorites-missing");
            else choice.accept(name, this::open); return; }
        switch (slot) {
            case 45 -> back.run();
            case 46, 52 -> { page += slot == 46 ? -1 : 1; open(); }
            // The prompt starts from the current query. A submitted text is stripped and restarts
            // at page 0, the second callback reopens the picker unchanged, and valid() is passed
            // as the last callback.
            case 48 -> plugin.core().dialogs().prompt(plugin.owner, player,
                    plugin.lang().plain(player, "panel-search"), plugin.lang().plain(player, "panel-search"),
                    query, text -> { query = text.strip(); page = 0; open(); }, this::open, p -> valid());
            default -> { }
        }
    }

    static final class Clicks implements Listener {
        @EventHandler public void click(InventoryClickEvent event) {
            Inventory top = event.getView().getTopInventory();
            if (!(top.getHolder() instanceof StationPicker menu)) return;
            // Raw slots are used, so anything at or beyond the top size lies in the player's own
            // inventory and is ignored. Clicks by anyone other than the picker's player, and
            // clicks on empty slots, are ignored as well.
            event.setCancelled(true); int slot = event.getRawSlot();
            if (event.getWhoClicked() != menu.player || slot < 0 || slot >= top.getSize() ||
                    top.getItem(slot) == null) return;
            // The click is deferred to the next tick, then checked again for online state, world,
            // permission and whether the player still views this picker.
            menu.plugin.getServer().getScheduler().runTask(menu.plugin.owner, () -> {
                if (menu.valid() && top.getViewers().contains(menu.player)) menu.click(slot);
            });
        }

        @EventHandler public void drag(InventoryDragEvent event) {
            // Drags are cancelled outright, so nothing can be placed into the picker.
            if (event.getView().getTopInventory().getHolder() instanceof StationPicker) event.setCancelled(true);
        }
    }
}
