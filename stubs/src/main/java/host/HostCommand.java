/* Stand-in: part of the plain Minecraft server stand-in (not a game). */
package host;

import java.util.List;

import org.bukkit.command.CommandSender;

/** A command on the stand-in server's command map; the Core stand-in registers its trees with it. */
public interface HostCommand {
    void execute(CommandSender sender, String label, String[] args);

    /** Suggestions for the last argument. */
    List<String> complete(CommandSender sender, String label, String[] args);
}
