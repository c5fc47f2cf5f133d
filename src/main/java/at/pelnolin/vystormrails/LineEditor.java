/*
 * Walks a player through creating a timed train line with a chain of dialogs: id and cycle length
 * first, then repeatedly a station pick and its offset in seconds, with a preview between stops.
 * The stops accumulate in this editor, and saving hands a create command with id, cycle and
 * schedule to the active lines. Each step first checks valid, so the chain stops if the player
 * goes offline, changes world or loses permission. suggest separately offers tab completions for
 * the same create arguments.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.compat.dialog.DialogBody;
import Vystorm.vystorm_core.compat.dialog.DialogButton;
import Vystorm.vystorm_core.compat.dialog.DialogInput;
import Vystorm.vystorm_core.compat.dialog.DialogRequest;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

final class LineEditor {
    private final RailsPlugin plugin;
    private final Player player;
    private final UUID world;
    private final List<TrainLine.Stop> stops = new ArrayList<>();
    private String id = "";
    private int cycle = 300;
    LineEditor(RailsPlugin plugin, Player player) { this.plugin = plugin; this.player = player; this.world = player.getWorld().getUID(); }
    /**
     * Also requires active lines, since the id check and saving go through them.
     */
    private boolean valid(Player p) { return p.isOnline() && world.equals(p.getWorld().getUID()) && plugin.activeLines() != null && p.hasPermission("vystormrails.use") && p.hasPermission("vystormrails.train"); }

    void open() {
        if (!valid(player)) return;
        Lang lang = plugin.lang();
        var inputs = java.util.List.of(
                DialogInput.text("id", lang.component(player, "rails-line-id")).initial(id).maxLength(24).build(),
                DialogInput.text("cycle", lang.component(player, "rails-cycle")).initial(Integer.toString(cycle)).build());
        DialogButton next = new DialogButton(lang.component(player, "rails-next"), (p, response) -> {
            String name = response.getText("id").strip().toLowerCase(java.util.Locale.ROOT);
            int seconds = integer(response.getText("cycle"));
            // Unparsable numbers come back as -1 from integer, so they fail the 30 to 86,400
            // second range and the dialog reopens with the previously accepted values.
            if (!name.matches("[a-z0-9_-]{1,24}") || seconds < 30 || seconds > 86_400) { lang.send(p, "line-timing"); open(); return; }
            if (plugin.activeLines().lineIds(player.getWorld()).contains(name)) { lang.send(p, "line-exists"); open(); return; }
            id = name; cycle = seconds; pick();
        });
        plugin.core().dialogs().open(plugin.owner, player, new DialogRequest(lang.component(player, "rails-lines"), java.util.List.of(), inputs,
                java.util.List.of(next), this::valid, () -> plugin.openNetwork(player)));
    }

    private static int integer(String value) { try { return Integer.parseInt(value.strip()); } catch (NumberFormatException e) { return -1; } }
    private void pick() {
        // Names containing the schedule separator "|", longer than 48 characters, or already used
        // as a stop are left out.
        java.util.List<String> names = plugin.stationNames(player).stream().filter(n -> !n.contains("|") && n.length() <= 48
                && stops.stream().noneMatch(s -> s.station().equalsIgnoreCase(n))).toList();
        new StationPicker(plugin, player, names, (name, resume) -> offset(name), this::preview).open();
    }
    private void offset(String station) {
        if (!valid(player)) return;
        // Offsets rise strictly: after a stop at 120 the next must be at least 121.
        int min = stops.isEmpty() ? 0 : stops.getLast().offsetSeconds() + 1;
        plugin.core().dialogs().prompt(plugin.owner, player, station, plugin.lang().plain(player, "rails-offset", "min", min, "max", cycle - 1),
                Integer.toString(min), value -> {
                    int seconds = integer(value);
                    // With a 300-second cycle the first stop may be 0 to 298; 299 is refused
                    // because a second stop would need a later offset and saving needs at least
                    // two stops.
                    if (seconds < min || seconds >= cycle || (stops.isEmpty() && seconds == cycle - 1)) { plugin.lang().send(player, "line-timing"); offset(station); return; }
                    stops.add(new TrainLine.Stop(station, seconds)); preview();
                }, this::preview, this::valid);
    }
    private void preview() {
        if (!valid(player)) return;
        // Joined as "Alpha @0 | Beta @120" and passed unchanged into the create command.
        String schedule = String.join(" | ", stops.stream().map(s -> s.station() + " @" + s.offsetSeconds()).toList());
        Lang lang = plugin.lang();
        java.util.List<DialogButton> actions = new ArrayList<>();
        // Adding is offered up to 16 stops and only while a later offset still fits below the
        // cycle.
        if (stops.size() < 16 && (stops.isEmpty() || stops.getLast().offsetSeconds() < cycle - 1))
            actions.add(new DialogButton(lang.component(player, "rails-add-stop"), (p, r) -> pick()));
        if (!stops.isEmpty()) actions.add(new DialogButton(lang.component(player, "rails-undo"), (p, r) -> { stops.removeLast(); preview(); }));
        if (stops.size() >= 2) actions.add(new DialogButton(lang.component(player, "rails-save-line"),
                (p, r) -> plugin.activeLines().command(p, "create " + id + " " + cycle + " " + schedule)));
        plugin.core().dialogs().open(plugin.owner, player, new DialogRequest(lang.component(player, "rails-lines"),
                java.util.List.of(DialogBody.plainMessage(lang.component(player, "line-preview", "line", id, "period", cycle, "stops", schedule))),
                java.util.List.of(), actions, this::valid, () -> plugin.openNetwork(player)));
    }

    /**
     * raw[3] is read as the cycle and arguments from index 4 on as the stop list, rejoined with
     * spaces so multi-word names work. For the stop text "Alpha@0|Be", before is "Alpha@0|", min
     * is 1, and "Beta" yields "Alpha@0|Beta@1".
     */
    static java.util.List<String> suggest(String[] raw, java.util.List<String> names) {
        if (raw.length == 3) return java.util.List.of("commuter");
        if (raw.length == 4) return java.util.List.of("60", "300", "600");
        String stops = String.join(" ", java.util.Arrays.copyOfRange(raw, 4, raw.length));
        int pipe = stops.lastIndexOf('|');
        String before = stops.substring(0, pipe + 1);
        String partial = stops.substring(pipe + 1);
        // Where the last argument begins within the joined text, since a completion replaces only
        // that argument.
        int start = stops.length() - raw[raw.length - 1].length();
        int min = 0;
        if (pipe >= 0) {
            int at = before.lastIndexOf('@');
            // A finished stop without an "@" offset leaves no minimum to continue from.
            if (at < 0) return java.util.List.of();
            min = integer(before.substring(at + 1, pipe)) + 1;
        }
        // An invalid cycle parses as -1, so this also yields no suggestions.
        if (min >= integer(raw[3])) return java.util.List.of();
        java.util.List<String> options = new ArrayList<>();
        for (String name : names) {
            String candidate = before + name + "@" + min;
            if (candidate.regionMatches(true, 0, stops, 0, stops.length())) options.add(candidate.substring(start));
            // When the current stop already reads as a known name with an offset, the pipe that
            // starts the next stop is offered.
            if (partial.matches(".*@[0-9]+") && partial.substring(0, partial.lastIndexOf('@')).equalsIgnoreCase(name))
                options.add(raw[raw.length - 1] + "|");
        }
        return options;
    }
}
