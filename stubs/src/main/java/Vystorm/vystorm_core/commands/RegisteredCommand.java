/* Stand-in: the Vystorm Core stand-in's dispatcher for one registered command tree (not part of the
   real API); the server stand-in calls it for the command's name and aliases. */
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import host.HostCommand;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs a CommandSpec: walks down the sub-commands word by word (checking each permission on the
 * way), refuses the console for player-only nodes, fills the arguments (a greedy one takes the rest
 * of the line), then runs the body; completion offers visible sub-commands and the argument's
 * suggestions, filtered by the word being typed.
 */
public final class RegisteredCommand implements HostCommand {
    static final String NO_PERMISSION = "You do not have permission to use this command.";
    static final String PLAYERS_ONLY = "Only players can use this command.";
    static final String FAILED = "An internal error occurred while running this command.";

    private final Plugin owner;
    private final Lang lang;
    private final CommandSpec root;

    public RegisteredCommand(Plugin owner, Lang lang, CommandSpec root) {
        this.owner = owner;
        this.lang = lang;
        this.root = root;
    }

    public String name() {
        return root.name();
    }

    /** Re-reads every visibleWhen of the tree. */
    public void refresh() {
        root.refresh();
    }

    @Override
    public void execute(CommandSender sender, String label, String[] args) {
        String[] words = args == null ? new String[0] : args;
        if (!permitted(sender, root)) {
            sender.sendMessage(NO_PERMISSION);
            return;
        }
        // The deepest sub-command matching the words, permission checked on the way down.
        CommandSpec node = root;
        boolean playerOnly = root.playerOnly();
        List<String> path = new ArrayList<>();
        int used = 0;
        while (used < words.length) {
            CommandSpec sub = node.sub(words[used]);
            if (sub == null) break;
            if (!permitted(sender, sub)) {
                sender.sendMessage(NO_PERMISSION);
                return;
            }
            node = sub;
            path.add(sub.name());
            playerOnly |= sub.playerOnly();
            used++;
        }
        // A built-in listing where the tree has no "help" of its own.
        if (node == root && used < words.length && words[used].equalsIgnoreCase("help") && node.args().isEmpty()) {
            help(sender, label);
            return;
        }
        if (playerOnly && !(sender instanceof Player)) {
            sender.sendMessage(PLAYERS_ONLY);
            return;
        }
        // Arguments from the remaining words.
        Map<String, String> values = new HashMap<>();
        int at = used;
        for (Arg arg : node.args()) {
            String value = null;
            if (arg.greedy()) {
                value = String.join(" ", Arrays.copyOfRange(words, Math.min(at, words.length), words.length)).strip();
                at = words.length;
            } else if (at < words.length) {
                value = words[at++].strip();
            }
            if (value == null || value.isEmpty()) {
                if (!arg.isOptional()) {
                    sender.sendMessage("Usage: " + usage(label, path, node));
                    return;
                }
                continue;
            }
            values.put(arg.name(), value);
        }
        // Words nobody takes, or a node without a body.
        String extra = null;
        for (int i = at; i < words.length && extra == null; i++) if (!words[i].isBlank()) extra = words[i];
        if (extra != null || node.executor() == null) {
            String hint = extra != null && !node.subs().isEmpty() ? "Unknown subcommand \"" + extra + "\". " : "";
            sender.sendMessage(hint + "Usage: " + usage(label, path, node));
            return;
        }
        CommandContext ctx = new CommandContext(sender, lang, words, values);
        try {
            node.executor().execute(ctx);
        } catch (CommandFailure failure) {
            // ctx.fail ends the command with its message.
            if (lang != null) lang.send(sender, failure.key(), failure.placeholders());
            else sender.sendMessage(failure.key());
        } catch (RuntimeException broken) {
            owner.getLogger().log(Level.SEVERE, "Command /" + label + " " + String.join(" ", words) + " failed", broken);
            sender.sendMessage(FAILED);
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String label, String[] args) {
        String[] words = args == null || args.length == 0 ? new String[] {""} : args;
        if (!permitted(sender, root)) return List.of();
        // Follow the completed words through visible, permitted sub-commands.
        CommandSpec node = root;
        boolean playerOnly = root.playerOnly();
        int used = 0;
        while (used < words.length - 1) {
            CommandSpec sub = node.sub(words[used]);
            if (sub == null || !sub.visible() || !permitted(sender, sub)) break;
            node = sub;
            playerOnly |= sub.playerOnly();
            used++;
        }
        String typed = words[words.length - 1];
        Set<String> candidates = new LinkedHashSet<>();
        if (used == words.length - 1)
            for (CommandSpec sub : node.subs())
                if (sub.visible() && permitted(sender, sub)) candidates.add(sub.name());
        // The argument's own suggestions; player-only suggesters are not asked for the console.
        if (!node.args().isEmpty() && (!playerOnly || sender instanceof Player)) {
            Arg arg = node.args().getFirst();
            if (arg.suggester() != null) {
                Map<String, String> values = new HashMap<>();
                String sofar = String.join(" ", Arrays.copyOfRange(words, used, words.length)).strip();
                if (!sofar.isEmpty()) values.put(arg.name(), sofar);
                try {
                    List<String> offered = arg.suggester().suggest(new CommandContext(sender, lang, words, values), typed);
                    if (offered != null) for (String s : offered) if (s != null) candidates.add(s);
                } catch (RuntimeException broken) {
                    owner.getLogger().log(Level.WARNING, "Suggestions for /" + label + " failed", broken);
                }
            }
        }
        // Only what starts with the typed word, case ignored.
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String candidate : candidates)
            if (candidate.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(candidate);
        return out;
    }

    // Lists the visible, permitted sub-commands with their usage.
    private void help(CommandSender sender, String label) {
        sender.sendMessage("Commands of /" + label + ":");
        sender.sendMessage("  " + usage(label, List.of(), root));
        for (CommandSpec sub : root.subs())
            if (sub.visible() && permitted(sender, sub)) sender.sendMessage("  " + usage(label, List.of(sub.name()), sub));
    }

    // "/label sub <arg>" or "/label <a|b>" for a node with sub-commands and no body.
    private static String usage(String label, List<String> path, CommandSpec node) {
        StringJoiner line = new StringJoiner(" ");
        line.add("/" + label);
        path.forEach(line::add);
        for (Arg arg : node.args()) line.add(arg.isOptional() ? "[" + arg.name() + "]" : "<" + arg.name() + ">");
        List<String> visible = node.subs().stream().filter(CommandSpec::visible).map(CommandSpec::name).toList();
        if (!visible.isEmpty() && (node.executor() == null || node.args().isEmpty()))
            line.add((node.executor() == null ? "<" : "[") + String.join("|", visible) + (node.executor() == null ? ">" : "]"));
        return line.toString();
    }

    private static boolean permitted(CommandSender sender, CommandSpec node) {
        return node.permission() == null || sender.hasPermission(node.permission());
    }
}
