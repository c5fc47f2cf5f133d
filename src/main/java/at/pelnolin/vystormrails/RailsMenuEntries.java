/*
 * Adds a "travel-to" entry to Core's player menu that shows the target player's nearest station
 * and, when clicked, makes that station the viewer's destination.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.playermenu.PlayerMenu;
import Vystorm.vystorm_core.playermenu.PlayerMenuEntry;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Player menu entry that sets the viewer's destination to the target's nearest station. */
final class RailsMenuEntries {
    private RailsMenuEntries() { }

    static void register(RailsPlugin plugin) {
        plugin.core().gui().playerMenu().register(plugin.owner, PlayerMenuEntry.builder("travel-to")
                .priority(230)
                .visibleWhen((viewer, target) -> plugin.getConfig().getBoolean("routing.player-menu", true)
                        && RailSwitches.on(plugin.getConfig(), RailSwitches.DESTINATIONS)
                        && viewer.hasPermission("vystormrails.use")
                        && plugin.nearestStation(target) != null)
                .icon((viewer, target) -> {
                    // The station is looked up again because it can change between the visibility
                    // check and drawing; no station gives a null icon.
                    Network.Station station = plugin.nearestStation(target);
                    if (station == null) return null;
                    ItemStack item = plugin.lang().name(new ItemStack(Material.MINECART), viewer, "menu-travel",
                            "player", target.getName());
                    return plugin.lang().lore(item, viewer, "menu-travel-lore", "station", station.name(),
                            "distance", Long.toString(distance(target, station)), "player", target.getName());
                })
                .onClick((viewer, target, click) -> {
                    Network.Station station = plugin.nearestStation(target);
                    // The menu closes even when no station is found any more.
                    if (station != null) plugin.setDestination(viewer, station.name());
                    return PlayerMenu.Result.CLOSE;
                })
                .build());
    }

    private static long distance(Player player, Network.Station station) {
        // Horizontal distance from the target to the centre of the station block, ignoring height
        // and rounded; station (10, 20) and player at (3.5, 16.5) give dx 7, dz 4, root of 65 ≈
        // 8.06, shown as 8.
        double dx = station.x() + 0.5 - player.getLocation().getX();
        double dz = station.z() + 0.5 - player.getLocation().getZ();
        return Math.round(Math.sqrt(dx * dx + dz * dz));
    }
}
