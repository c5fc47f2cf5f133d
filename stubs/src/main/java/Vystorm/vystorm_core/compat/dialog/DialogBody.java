/* Stand-in for Vystorm Core's compat.dialog.DialogBody (API type): a body paragraph of a dialog. */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A plain text paragraph shown above a dialog's inputs. */
public final class DialogBody {
    private final Component text;

    private DialogBody(Component text) {
        this.text = text;
    }

    public static DialogBody plainMessage(Component text) {
        return new DialogBody(text == null ? Component.empty() : text);
    }

    public Component text() { return text; }
}
