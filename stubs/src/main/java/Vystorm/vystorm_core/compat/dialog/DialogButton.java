/* Stand-in for Vystorm Core's compat.dialog.DialogButton (API type): a button of a dialog and its callback. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** A dialog button; the callback gets the player and the texts of the dialog's inputs. */
public record DialogButton(Component label, BiConsumer<Player, DialogResponse> onClick) {
}
