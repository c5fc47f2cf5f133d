/* Stand-in for Paper's org.bukkit.configuration.MemoryConfiguration (API type): a configuration kept in memory. */
package org.bukkit.configuration;

/** A root configuration in memory, optionally with defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    public MemoryConfiguration() {
    }

    public void setDefaults(Configuration defaults) {
        if (defaults == null) throw new IllegalArgumentException("Defaults may not be null");
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationSection getParent() {
        return null;
    }
}
