/* Stand-in for Vystorm Core's panel.PanelContext (API type): what a panel renderer receives. */
package Vystorm.vystorm_core.panel;

import org.bukkit.entity.Player;

/** The viewer of a render and the registering plugin's texts in the viewer's language. */
public interface PanelContext {
    Player player();

    /** The owner's Lang text for the key, placeholders as name/value pairs, as plain text. */
    String text(String key, Object... placeholders);
}
