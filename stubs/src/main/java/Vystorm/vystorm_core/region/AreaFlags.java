/* Stand-in for Vystorm Core's region.AreaFlags (API type): the area-flag registry. */
package Vystorm.vystorm_core.region;

import org.bukkit.plugin.Plugin;

/** Registers plugins' area flags. */
public interface AreaFlags {
    /** Registers (or replaces) a flag; its label and description are Lang refs. */
    AreaFlag register(Plugin owner, String id, AreaFlag.Kind kind, String labelRef, String descriptionRef);
}
