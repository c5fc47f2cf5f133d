/* Stand-in for Vystorm Core's language service (unnamed in the plugin): register(owner). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core.lang.Lang;
import host.HostServer;
import org.bukkit.plugin.Plugin;

/** Gives each plugin its language bundle. */
public final class LangService {
    public LangService() {
        // A disabled plugin's bundle is dropped, so its refs no longer resolve.
        HostServer.get().onPluginDisable(Lang::unregister);
    }

    /** The owner's Lang, loaded from its lang/en.yml; the same one while the owner stays enabled. */
    public Lang register(Plugin owner) {
        return Lang.register(owner);
    }
}
