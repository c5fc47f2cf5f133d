/* Stand-in for Vystorm Core's placeholder context (the unnamed type PlaceholderValue.of lambdas receive). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;

import org.bukkit.entity.Player;

/** The player a placeholder is resolved for (may be null) and the arguments after its key. */
public final class PlaceholderContext {
    private final Player player;
    private final Player viewer;
    private final List<String> rest;

    public PlaceholderContext(Player player, Player viewer, List<String> rest) {
        this.player = player;
        this.viewer = viewer;
        this.rest = List.copyOf(rest);
    }

    /** The player the placeholder is about, or null. */
    public Player player() { return player; }

    /** The player looking at the text, or null. */
    public Player viewer() { return viewer; }

    /** The argument at an index after the key, or null when absent. */
    public String rest(int index) {
        return index >= 0 && index < rest.size() ? rest.get(index) : null;
    }
}
