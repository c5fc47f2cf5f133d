/* Stand-in for Vystorm Core's compat.dialog.DialogRequest (API type): the dialog the plugin hands to Dialogs.open. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/**
 * A dialog: title, body paragraphs, text inputs and buttons. {@code valid} is asked again before
 * any callback runs; {@code onClose} runs when the dialog is dismissed without a button.
 */
public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs,
                            List<DialogButton> actions, Predicate<Player> valid, Runnable onClose) {
    public DialogRequest {
        // Copies keep a request unchanged after the plugin hands it over.
        body = body == null ? List.of() : List.copyOf(body);
        inputs = inputs == null ? List.of() : List.copyOf(inputs);
        actions = actions == null ? List.of() : List.copyOf(actions);
    }
}
