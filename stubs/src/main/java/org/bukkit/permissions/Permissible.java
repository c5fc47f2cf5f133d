/* Stand-in for Paper's org.bukkit.permissions.Permissible (API type): only the members the plugin calls. */
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {
    boolean hasPermission(String permission);

    boolean isOp();
}
