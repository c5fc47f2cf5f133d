/*
 * Registers two Core panels, "network" and "favorites", each drawn by its own RailsPanel with a
 * menu as fallback, and removes them again on close. Access to both needs the plugin enabled,
 * vystormrails.use and the map switch; favorites also needs its own switch. Per-player panel state
 * is kept in the RailsPanel objects and dropped through forget or close.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Registers the network and favorites panels with Core. */
final class RailsPanels {
    private final RailsPlugin plugin;
    private final Panels panels;
    private final RailsPanel network;
    private final RailsPanel favorites;

    RailsPanels(RailsPlugin plugin) {
        this.plugin = plugin;
        this.panels = plugin.core().gui().panels().of(plugin.owner);
        this.network = new RailsPanel(plugin, false);
        this.favorites = new RailsPanel(plugin, true);
    }

    void register() {
        // Registration is all or nothing: if either fails, both names are unregistered and the
        // first exception is rethrown with any cleanup failures attached as suppressed.
        try {
            panels.register("favorites", PanelSpec.builder(plugin.lang().ref("favorites-title"))
                    .access(p -> allowed(p) && RailSwitches.on(plugin.getConfig(), RailSwitches.FAVORITES))
                    .dialogFallback(true).render(favorites::render)
                    .fallback(p -> FavoritesMenu.open(plugin, p)).build());
            panels.register("network", PanelSpec.builder(plugin.lang().ref("menu-rails"))
                    .access(this::allowed).dialogFallback(true).render(network::render)
                    .menu(MenuCategory.WORLD, Material.MINECART, plugin.lang().ref("menu-rails-desc"))
                    .fallback(p -> NetworkMenu.open(plugin, p)).build());
        } catch (RuntimeException failure) {
            try { panels.unregister("network"); panels.unregister("favorites"); }
            catch (RuntimeException cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }

    private boolean allowed(Player player) {
        return plugin.isEnabled() && player.hasPermission("vystormrails.use")
                && RailSwitches.on(plugin.getConfig(), RailSwitches.MAP);
    }

    /**
     * Any result other than NONE counts as opened.
     */
    boolean open(Player player, boolean showFavorites) {
        return panels.open(player, showFavorites ? "favorites" : "network") != PanelOpenResult.NONE;
    }

    void stations(Player player) {
        // The player's stored network panel state is dropped before openNetwork is called.
        network.forget(player.getUniqueId());
        plugin.openNetwork(player);
    }

    void forget(UUID player) { network.forget(player); favorites.forget(player); }

    void close() {
        // Stored state is cleared, both panels are closed for every online player, and only then
        // are they unregistered.
        network.clear();
        favorites.clear();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            panels.close(player, "network");
            panels.close(player, "favorites");
        }
        panels.unregister("network");
        panels.unregister("favorites");
    }
}
