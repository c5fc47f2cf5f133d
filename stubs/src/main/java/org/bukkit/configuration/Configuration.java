/* Stand-in for Paper's org.bukkit.configuration.Configuration (API type): the root of a configuration with defaults. */
package org.bukkit.configuration;

/** A root section that can have a second configuration as its defaults. */
public interface Configuration extends ConfigurationSection {
    /** The defaults, or null. */
    Configuration getDefaults();
}
