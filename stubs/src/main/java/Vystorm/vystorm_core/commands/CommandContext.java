/* Stand-in for Vystorm Core's command context (the unnamed ctx of executes/suggests). */
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import java.util.Map;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** What a command body or suggester sees: sender, argument values, raw words, and the plugin's Lang. */
public final class CommandContext {
    private final CommandSender sender;
    private final Lang lang;
    private final String[] raw;
    private final Map<String, String> values;

    CommandContext(CommandSender sender, Lang lang, String[] raw, Map<String, String> values) {
        this.sender = sender;
        this.lang = lang;
        this.raw = raw.clone();
        this.values = Map.copyOf(values);
    }

    public CommandSender sender() {
        return sender;
    }

    /** The sender as a player, or null for the console. */
    public Player player() {
        return sender instanceof Player player ? player : null;
    }

    /** The argument's value (a greedy one with its spaces), or null when absent. */
    public String get(String argName) {
        return values.get(argName);
    }

    /** Words after the label, sub-command words and the word being completed included. */
    public String[] rawArgs() {
        return raw.clone();
    }

    /** The keyword as written in the sender's language. */
    public String valueName(String keyword) {
        return lang == null ? keyword : lang.keyword(sender, keyword);
    }

    /** The keyword when the input is that keyword (in the sender's language or as written), else null. */
    public Object keyword(String input, String keyword) {
        if (input == null) return null;
        String typed = input.strip();
        return typed.equalsIgnoreCase(valueName(keyword)) || typed.equalsIgnoreCase(keyword) ? keyword : null;
    }

    /** Sends a message from the plugin's Lang to the sender. */
    public void reply(String key, Object... placeholders) {
        if (lang != null) lang.send(sender, key, placeholders);
        else sender.sendMessage(key);
    }

    /** An exception to throw: it ends the command and its message is sent to the sender. */
    public RuntimeException fail(String key, Object... placeholders) {
        return new CommandFailure(key, placeholders);
    }
}
