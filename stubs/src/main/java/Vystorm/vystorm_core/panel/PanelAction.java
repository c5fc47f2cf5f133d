/* Stand-in for Vystorm Core's panel.PanelAction (API type): what a panel handler receives. */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** The player acting on a panel, with refresh and close. */
public interface PanelAction {
    Player player();

    /** Renders the panel again in place. */
    void refresh();

    /** Closes the panel, then runs {@code after} with the player once the handler has returned. */
    void closeAndThen(Consumer<Player> after);
}
