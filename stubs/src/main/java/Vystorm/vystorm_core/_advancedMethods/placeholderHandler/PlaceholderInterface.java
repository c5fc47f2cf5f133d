/* Stand-in for Vystorm Core's _advancedMethods.placeholderHandler.PlaceholderInterface (API type). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Optional;

import org.bukkit.plugin.Plugin;

/** The placeholder registry: namespaces of values and rankings. */
public interface PlaceholderInterface {
    /** The owner's namespace, created on first use; the same one on every later call. */
    PlaceholderNamespace register(Plugin owner, String namespace);

    /** An existing namespace; never creates one. */
    Optional<PlaceholderNamespace> namespace(String namespace);
}
