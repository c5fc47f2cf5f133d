/* Stand-in for Vystorm Core's dialog response (the unnamed type a DialogButton callback receives). */
package Vystorm.vystorm_core.compat.dialog;

import java.util.Map;

/** The texts a player submitted, by input id. */
public final class DialogResponse {
    private final Map<String, String> texts;

    public DialogResponse(Map<String, String> texts) {
        this.texts = Map.copyOf(texts);
    }

    /** The submitted text of an input; "" for an input the dialog does not have, never null. */
    public String getText(String inputId) {
        return texts.getOrDefault(inputId, "");
    }
}
