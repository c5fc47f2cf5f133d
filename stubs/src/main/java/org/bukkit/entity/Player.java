/* Stand-in for Paper's org.bukkit.entity.Player (API type): only the members the plugin calls. */
package org.bukkit.entity;

import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    /** Paper 1.21.3+: the movement keys held now. */
    Input getCurrentInput();

    boolean isSneaking();

    /** Runs a command line (without the leading '/') as this player. */
    boolean performCommand(String command);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Writes the player's data (inventory, persistent data) to storage. */
    void saveData();
}
