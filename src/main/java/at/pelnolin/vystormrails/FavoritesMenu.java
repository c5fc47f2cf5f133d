/*
 * Shows a player's favourite stations for their current world as a paged 54-slot chest menu, with
 * 45 station slots per page and buttons in the bottom row. open builds the holder, renders it and
 * opens it; render rereads the favourites on every draw so slot positions match names. The nested
 * Clicks listener cancels every click and drag in the menu and passes plain left or right clicks
 * to select on the next server tick, where owner, world and permission are checked again before
 * opening other screens, turning pages, removing a favourite or setting a destination.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class FavoritesMenu implements InventoryHolder {
    /**
     * Station slots per page are 0 to 44; slots 45 to 53 form the button row.
     */
    private static final int PAGE = 45;
    private final RailsPlugin plugin;
    private final UUID owner;
    private final UUID world;
    /**
     * Snapshot from the last render; select indexes into it, so it must match what the slots show.
     */
    private List<String> names;
    private Inventory inventory;
    private int page;
    private FavoritesMenu(RailsPlugin plugin, Player player) {
        this.plugin = plugin;
        this.owner = player.getUniqueId();
        this.world = player.getWorld().getUID();
    }

    /**
     * The menu is its own holder, which is how Clicks recognises it from the top inventory.
     */
    @Override public Inventory getInventory() { return inventory; }

    static void open(RailsPlugin plugin, Player player) {
        FavoritesMenu menu = new FavoritesMenu(plugin, player);
        menu.inventory = plugin.core().compat().platform().createInventory(menu, 54, plugin.lang().component(player, "favorites-title"));
        menu.render(player);
        player.openInventory(menu.inventory);
    }

    private void render(Player player) {
        names = Favorites.read(player, world);
        inventory.clear();
        // Keeps page in range after the list shrinks: with 91 names the last page is 90 / 45 = 2,
        // and with none, (0 - 1) / 45 is 0 in integer division, so page becomes 0.
        page = Math.clamp(page, 0, Math.max(0, (names.size() - 1) / PAGE));
        // Fills only this page's entries: on page 2 of 91 names, 91 - 90 leaves one slot.
        for (int slot = 0; slot < Math.min(PAGE, names.size() - page * PAGE); slot++) {
            String name = names.get(page * PAGE + slot);
            Location at = player.getLocation();
            // Looked up from the player's current position, so the distance and the bell or
            // barrier icon reflect the nearest station of that name.
            Network.Station station = plugin.network(player.getWorld()).nearest(name, at.getBlockX(), at.getBlockZ());
            boolean known = station != null;
            ItemStack item = new ItemStack(known ? Material.BELL : Material.BARRIER);
            plugin.core().compat().platform().editMeta(item, meta -> {
                plugin.core().compat().platform().displayName(meta, plugin.lang().component(player, "map-station", "station", name));
                ArrayList<Component> lore = new ArrayList<>();
                if (known) lore.add(plugin.lang().component(player, "favorites-location", "distance",
                        Integer.toString(Network.distance(station, at.getBlockX(), at.getBlockZ())),
                        "x", Integer.toString(station.x()), "y", Integer.toString(station.y()), "z", Integer.toString(station.z())));
                lore.add(plugin.lang().component(player, known ? "map-station-click" : "favorites-missing"));
                lore.add(plugin.lang().component(player, "favorites-remove"));
                plugin.core().compat().platform().lore(meta, lore);
            });
            inventory.setItem(slot, item);
        }
        // Slots 45, 47 and 49 always get buttons; the arrows at 52 and 53 appear only when another
        // page exists in that direction.
        button(player, 45, Material.COMPASS, "map-title");
        button(player, 47, Material.BOOK, "panel-stations");
        button(player, 49, Material.COMPASS, "rails-hub");
        if (page > 0) button(player, 52, Material.ARROW, "rails-prev");
        if ((page + 1) * PAGE < names.size()) button(player, 53, Material.ARROW, "rails-next");
        // Slot 22 is otherwise empty when there are no favourites, and select treats a click there
        // as opening the station directory.
        if (names.isEmpty()) {
            ItemStack item = new ItemStack(Material.PAPER);
            plugin.core().compat().platform().editMeta(item, meta -> plugin.core().compat().platform().displayName(meta, plugin.lang().component(player, "favorites-empty")));
            inventory.setItem(22, item);
        }
    }

    private void button(Player player, int slot, Material material, String key) {
        ItemStack item = new ItemStack(material);
        PlatformCompatInterface platform = plugin.core().compat().platform();
        platform.editMeta(item, meta -> platform.displayName(meta, plugin.lang().component(player, key)));
        inventory.setItem(slot, item);
    }

    void select(Player player, int slot, boolean remove) {
        // Rechecked because the click runs a tick later and the player may have changed world or
        // lost permission meanwhile.
        if (!owner.equals(player.getUniqueId()) || !world.equals(player.getWorld().getUID()) || !player.hasPermission("vystormrails.use")) return;
        if (slot == 45) plugin.openNetwork(player);
        else if (slot == 47 || slot == 22 && names.isEmpty()) StationPicker.directory(plugin, player, plugin.stationNames(player), () -> plugin.openFavorites(player));
        else if (slot == 49) player.performCommand("vmenu");
        else if ((slot == 52 || slot == 53)) {
            // Arrows can only be clicked when shown, since Clicks ignores empty slots, and render
            // clamps page again anyway.
            page += slot == 52 ? -1 : 1;
            render(player);
        }
        else if (slot >= 0 && slot < PAGE && page * PAGE + slot < names.size()) {
            String name = names.get(page * PAGE + slot);
            List<String> saved = Favorites.read(player, world);
            // The stored list is reread so a favourite removed elsewhere since the last render is
            // ignored.
            if (!saved.contains(name)) return;
            // Right click asks for confirmation; the confirm action rereads the list and saves
            // only if the name was still there, and the last predicate keeps the dialog open only
            // while the player is online, in this world, permitted and the favourites switch is
            // on.
            if (remove) plugin.core().dialogs().confirm(plugin.owner, player, plugin.lang().plain(player, "panel-remove"), plugin.lang().plain(player, "panel-remove-confirm", "station", name),
                    () -> { if (world.equals(player.getWorld().getUID()) && player.hasPermission("vystormrails.use")) { List<String> current = Favorites.read(player, world); if (current.remove(name)) { Favorites.save(player, world, current); plugin.lang().send(player, "favorites-removed", "station", name); } plugin.openFavorites(player); } },
                    () -> plugin.openFavorites(player),
                    p -> p.isOnline() && world.equals(p.getWorld().getUID()) && p.hasPermission("vystormrails.use")
                            && RailSwitches.on(plugin.getConfig(), "favorites.enabled"));
            else {
                // Left click sets the destination to the resolved station's own name rather than
                // the stored text.
                Network.Station station = plugin.favoriteStation(player, name);
                if (station == null) { plugin.lang().send(player, "favorites-missing"); return; }
                plugin.setDestination(player, station.name());
            }
        }
    }

    static final class Clicks implements Listener {
        @EventHandler public void onClick(InventoryClickEvent event) {
            if (!(event.getView().getTopInventory().getHolder() instanceof FavoritesMenu menu)) return;
            // Cancelled before any other check, so clicks in the player's own inventory, such as
            // shift-clicks, cannot move items into or out of the menu.
            event.setCancelled(true);
            if (event.getClickedInventory() != event.getView().getTopInventory() || !(event.getWhoClicked() instanceof Player player)) return;
            // Only plain left and right clicks act; right means remove.
            if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) return;
            int slot = event.getSlot();
            boolean right = event.getClick() == ClickType.RIGHT;
            // Deferred to the next tick, then acts only if the player still views this inventory
            // and the slot is not empty.
            menu.plugin.getServer().getScheduler().runTask(menu.plugin.owner, () -> {
                if (menu.inventory.getViewers().contains(player) && menu.inventory.getItem(slot) != null) menu.select(player, slot, right);
            });
        }
        @EventHandler public void onDrag(InventoryDragEvent event) {
            // Drags are cancelled outright since they could place items into menu slots.
            if (event.getView().getTopInventory().getHolder() instanceof FavoritesMenu) event.setCancelled(true);
        }
    }
}
