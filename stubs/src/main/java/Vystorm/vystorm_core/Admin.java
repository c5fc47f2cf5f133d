/* Stand-in for Vystorm Core's admin service (unnamed in the plugin): only updates().spigot(owner, id). */
package Vystorm.vystorm_core;

import org.bukkit.plugin.Plugin;

/** Core administration: update checks. */
public final class Admin {
    private final Updates updates;

    Admin(Plugin core) {
        this.updates = new Updates(core);
    }

    public Updates updates() {
        return updates;
    }

    /** Update checks; this stand-in has no network, so a registration is only logged. */
    public static final class Updates {
        private final Plugin core;

        Updates(Plugin core) {
            this.core = core;
        }

        /** Registers an update check for a plugin's resource id (logged, nothing is fetched). */
        public void spigot(Plugin owner, int resourceId) {
            core.getLogger().info("Update check registered for " + owner.getName() + " (resource " + resourceId
                    + "); no network in the stand-in, nothing is fetched");
        }
    }
}
