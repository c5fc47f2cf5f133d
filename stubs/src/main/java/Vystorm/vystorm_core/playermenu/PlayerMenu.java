/* Stand-in for Vystorm Core's playermenu.PlayerMenu (API type): Core's menu about another player. */
package Vystorm.vystorm_core.playermenu;

import org.bukkit.plugin.Plugin;

/** The per-target player menu plugins add entries to. */
public interface PlayerMenu {
    /** Adds an entry, replacing the owner's entry with the same id. */
    void register(Plugin owner, PlayerMenuEntry entry);

    /** What the menu does after a click. */
    enum Result { CLOSE, KEEP_OPEN }
}
