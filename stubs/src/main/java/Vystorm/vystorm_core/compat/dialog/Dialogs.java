/* Stand-in for Vystorm Core's dialog service (core.dialogs()): keeps each player's open dialog and prints it on the console. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import Vystorm.vystorm_core.ScreensConsole;
import host.HostServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Dialogs as the stand-in shows them: one open dialog per player, printed when it opens, answered
 * from the console with {@link #answer} or dismissed with {@link #dismiss}. The validity rule the
 * plugin gives is asked again before any callback runs; a dialog opened from a callback replaces
 * the one that was answered.
 */
public final class Dialogs {
    /** Reserved answer that dismisses the dialog. */
    public static final String CANCEL = "cancel";

    private final Map<UUID, Shown> open = new HashMap<>();

    public Dialogs() {
        // A disabled plugin's dialogs go with it, so no callback runs into a dead plugin.
        HostServer.get().onPluginDisable(plugin -> open.values().removeIf(shown -> shown.owner == plugin));
    }

    /** Shows a dialog built by the plugin. */
    public void open(Plugin owner, Player player, DialogRequest request) {
        ScreensConsole.known(owner);
        List<Field> fields = new ArrayList<>();
        for (DialogInput input : request.inputs())
            fields.add(new Field(input.id(), HostServer.plain(input.label()), input.initial(), input.maxLength()));
        List<String> body = new ArrayList<>();
        for (DialogBody part : request.body()) body.add(HostServer.plain(part.text()));
        Map<String, Choice> buttons = new LinkedHashMap<>();
        int index = 0;
        for (DialogButton button : request.actions()) {
            index++;
            String label = HostServer.plain(button.label());
            BiConsumer<Player, DialogResponse> click = button.onClick();
            buttons.put(uniqueId(buttons, label, index), new Choice(label,
                    (p, texts) -> { if (click != null) click.accept(p, new DialogResponse(texts)); }));
        }
        show(player, new Shown(owner, HostServer.plain(request.title()), body, fields, buttons,
                request.valid(), request.onClose()));
    }

    /** A single-line text prompt; {@code onSubmit} gets the raw text, {@code onCancel} runs on dismissal. */
    public void prompt(Plugin owner, Player player, String title, String label, String initial,
                       Consumer<String> onSubmit, Runnable onCancel, Predicate<Player> valid) {
        ScreensConsole.known(owner);
        Map<String, Choice> buttons = new LinkedHashMap<>();
        buttons.put("submit", new Choice("Submit", (p, texts) -> onSubmit.accept(texts.getOrDefault("text", ""))));
        show(player, new Shown(owner, title, List.of(),
                List.of(new Field("text", label, initial == null ? "" : initial, 0)), buttons, valid, onCancel));
    }

    /** A yes/no question; {@code onConfirm} runs on "confirm", {@code onCancel} on dismissal. */
    public void confirm(Plugin owner, Player player, String title, String message,
                        Runnable onConfirm, Runnable onCancel, Predicate<Player> valid) {
        ScreensConsole.known(owner);
        Map<String, Choice> buttons = new LinkedHashMap<>();
        buttons.put("confirm", new Choice("Confirm", (p, texts) -> onConfirm.run()));
        show(player, new Shown(owner, title, message == null ? List.of() : List.of(message), List.of(), buttons,
                valid, onCancel));
    }

    /** Prints the player's open dialog, or that there is none. */
    public void print(Player player) {
        Shown shown = open.get(player.getUniqueId());
        if (shown == null) ScreensConsole.print("[dialog " + player.getName() + "] no dialog open");
        else print(player, shown);
    }

    /**
     * Presses a button of the player's open dialog ("cancel" dismisses it). Inputs not given keep
     * their initial value. Returns false when nothing ran.
     */
    public boolean answer(Player player, String button, Map<String, String> values) {
        String who = "[dialog " + player.getName() + "] ";
        Shown shown = open.get(player.getUniqueId());
        if (shown == null) { ScreensConsole.print(who + "no dialog open"); return false; }
        if (!stillValid(player, shown)) return false;
        if (CANCEL.equalsIgnoreCase(button)) { dismiss(player); return true; }
        Choice choice = choice(shown, button);
        if (choice == null) {
            ScreensConsole.print(who + "no button \"" + button + "\"; buttons: " + String.join(", ", shown.buttons.keySet()) + ", cancel");
            return false;
        }
        Map<String, String> texts = new LinkedHashMap<>();
        for (Field field : shown.fields) texts.put(field.id, field.initial);
        for (Map.Entry<String, String> given : values.entrySet()) {
            Field field = shown.fields.stream().filter(f -> f.id.equals(given.getKey())).findFirst().orElse(null);
            if (field == null) { ScreensConsole.print(who + "no input \"" + given.getKey() + "\""); return false; }
            // The client refuses text beyond the input's limit, so the dialog stays as it is.
            if (field.maxLength > 0 && given.getValue().length() > field.maxLength) {
                ScreensConsole.print(who + "input " + field.id + " takes at most " + field.maxLength + " characters");
                return false;
            }
            texts.put(field.id, given.getValue());
        }
        // Removed first, so a dialog the callback opens replaces this one instead of being dropped.
        open.remove(player.getUniqueId());
        ScreensConsole.print(who + "pressed " + choice.label);
        run(shown.owner, () -> choice.run.accept(player, texts));
        return true;
    }

    /** Dismisses the player's open dialog and runs its close callback. */
    public boolean dismiss(Player player) {
        Shown shown = open.remove(player.getUniqueId());
        if (shown == null) { ScreensConsole.print("[dialog " + player.getName() + "] no dialog open"); return false; }
        ScreensConsole.print("[dialog " + player.getName() + "] closed");
        if (shown.onClose != null) run(shown.owner, shown.onClose);
        return true;
    }

    // A button by its name, or by its number as printed.
    private static Choice choice(Shown shown, String button) {
        Choice named = shown.buttons.get(button.toLowerCase(Locale.ROOT));
        if (named != null || !button.matches("[0-9]{1,4}")) return named;
        int n = Integer.parseInt(button);
        return n >= 1 && n <= shown.buttons.size() ? new ArrayList<>(shown.buttons.values()).get(n - 1) : null;
    }

    private void show(Player player, Shown shown) {
        // A dialog whose rule already fails is not shown at all.
        if (shown.valid != null && !shown.valid.test(player)) {
            ScreensConsole.print("[dialog " + player.getName() + "] not shown: " + shown.title);
            return;
        }
        open.put(player.getUniqueId(), shown);
        print(player, shown);
    }

    private boolean stillValid(Player player, Shown shown) {
        if (shown.valid == null || shown.valid.test(player)) return true;
        // The rule turned false while the dialog was open: it closes without running anything.
        open.remove(player.getUniqueId());
        ScreensConsole.print("[dialog " + player.getName() + "] closed: " + shown.title + " is no longer valid");
        return false;
    }

    private static void print(Player player, Shown shown) {
        ScreensConsole.print("[dialog " + player.getName() + "] " + shown.title);
        for (String line : shown.body) ScreensConsole.print("  " + line);
        for (Field field : shown.fields)
            ScreensConsole.print("  input " + field.id + " \"" + field.label + "\" = \"" + field.initial + "\""
                    + (field.maxLength > 0 ? " (max " + field.maxLength + ")" : ""));
        int n = 0;
        for (Map.Entry<String, Choice> button : shown.buttons.entrySet())
            ScreensConsole.print("  button " + (++n) + " " + button.getKey() + ": " + button.getValue().label);
        ScreensConsole.print("  button cancel: close");
    }

    private static void run(Plugin owner, Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException failure) {
            // As a server logs an exception thrown from a click handler.
            owner.getLogger().log(Level.SEVERE, "Dialog callback of " + owner.getName() + " failed", failure);
        }
    }

    // Answer name of a button: its label in lower case with dashes, unique within the dialog.
    private static String uniqueId(Map<String, Choice> taken, String label, int index) {
        String base = label.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("^-+|-+$", "");
        if (base.isEmpty() || base.matches("[0-9]+")) base = "button-" + index;
        if (base.equals(CANCEL)) base = "cancel-button";
        String id = base;
        for (int i = 2; taken.containsKey(id); i++) id = base + "-" + i;
        return id;
    }

    private record Field(String id, String label, String initial, int maxLength) { }

    private record Choice(String label, BiConsumer<Player, Map<String, String>> run) { }

    private record Shown(Plugin owner, String title, List<String> body, List<Field> fields,
                         Map<String, Choice> buttons, Predicate<Player> valid, Runnable onClose) { }
}
