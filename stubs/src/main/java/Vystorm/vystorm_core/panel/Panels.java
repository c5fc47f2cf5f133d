/* Stand-in for Vystorm Core's panel.Panels (API type): one plugin's panels. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** Panels registered by one plugin, from {@code core.gui().panels().of(owner)}. */
public interface Panels {
    void register(String id, PanelSpec spec);

    /** Removes a panel and closes it where open; an unknown id is ignored. */
    void unregister(String id);

    PanelOpenResult open(Player player, String id);

    void close(Player player, String id);
}
