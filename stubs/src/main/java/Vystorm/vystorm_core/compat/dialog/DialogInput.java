/* Stand-in for Vystorm Core's compat.dialog.DialogInput (API type): a single-line text input of a dialog. */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A text input: id, label, initial value and an optional maximum length (0 = none). */
public final class DialogInput {
    private final String id;
    private final Component label;
    private final String initial;
    private final int maxLength;

    private DialogInput(String id, Component label, String initial, int maxLength) {
        this.id = id;
        this.label = label;
        this.initial = initial;
        this.maxLength = maxLength;
    }

    /** Starts a text input with the given id and label. */
    public static TextBuilder text(String id, Component label) {
        return new TextBuilder(id, label);
    }

    public String id() { return id; }

    public Component label() { return label; }

    public String initial() { return initial; }

    /** The longest text accepted; 0 means no limit. */
    public int maxLength() { return maxLength; }

    /** Builder of a text input. */
    public static final class TextBuilder {
        private final String id;
        private final Component label;
        private String initial = "";
        private int maxLength;

        private TextBuilder(String id, Component label) {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("input id must not be blank");
            this.id = id;
            this.label = label == null ? Component.text(id) : label;
        }

        public TextBuilder initial(String value) {
            this.initial = value == null ? "" : value;
            return this;
        }

        public TextBuilder maxLength(int max) {
            if (max < 1) throw new IllegalArgumentException("maxLength must be positive: " + max);
            this.maxLength = max;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(id, label, initial, maxLength);
        }
    }
}
