/*
 * Copies the player's four direction flags into the version-independent input record; loaded only
 * by name where that API exists.
 */
package at.pelnolin.vystormrails;

import org.bukkit.Input;
import org.bukkit.entity.Player;

public final class ModernControls implements CartCompat.Controls {
	@Override
	public CartCompat.Input read(Player player) {
		Input input = player.getCurrentInput();
		return new CartCompat.Input(input.isLeft(), input.isRight(), input.isBackward(), input.isForward());
	}
}
