/* Stand-in: the Vystorm Core stand-in's console verbs, called by host.Console (not part of the real API). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._integrations.vault.MemoryBank;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;
import host.HostServer;
import java.util.List;
import java.util.Optional;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Console verbs of the Core stand-in: "balance <player> [amount]" shows or sets a balance,
 * "complete <line>" prints the tab completions of a command line for the current player (or the
 * console when no player is current); every
 * other verb goes to the screens' console (ScreensConsole).
 */
public final class CoreConsole {
    private CoreConsole() { }

    /** Runs the verb; false when no part of the Core stand-in knows it. */
    public static boolean handle(Player current, String verb, String rest) {
        String args = rest == null ? "" : rest.strip();
        switch (verb) {
            case "balance" -> balance(args);
            case "complete" -> complete(current, rest == null ? "" : rest.stripLeading());
            default -> {
                return ScreensConsole.handle(current, verb, rest);
            }
        }
        return true;
    }

    // balance <player> [amount]
    private static void balance(String args) {
        HostServer server = HostServer.get();
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        if (words.length == 0 || words.length > 2) {
            server.print("usage: balance <player> [amount]");
            return;
        }
        Optional<VaultInterface> vault = CoreApi.api().map(API::vault);
        if (vault.isEmpty() || !(vault.get() instanceof MemoryBank bank)) {
            server.print("No Core stand-in is enabled, so there is no economy");
            return;
        }
        if (words.length == 2) {
            try {
                bank.setBalance(words[0], Double.parseDouble(words[1]));
            } catch (NumberFormatException notANumber) {
                server.print("Not an amount: " + words[1]);
                return;
            }
        }
        server.print("Balance of " + words[0] + ": " + bank.format(bank.balance(words[0]))
                + (bank.isEconomyAvailable() ? "" : " (no economy connected)"));
    }

    // complete <line>: the line as typed after '/', a trailing space completes a new word.
    private static void complete(Player current, String line) {
        HostServer server = HostServer.get();
        if (line.isEmpty()) {
            server.print("usage: complete <command line>");
            return;
        }
        CommandSender sender = current != null ? current : server.console();
        String typed = line.startsWith("/") ? line.substring(1) : line;
        List<String> offered = server.complete(sender, typed);
        server.print("Completions for " + (current != null ? current.getName() : "console") + ": "
                + (offered.isEmpty() ? "(none)" : String.join(", ", offered)));
    }
}
