/* Stand-in for Paper's org.bukkit.command.CommandSender (API type): only the members the plugin calls. */
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

/** Someone who can run commands and receive messages: a player or the console. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);
}
