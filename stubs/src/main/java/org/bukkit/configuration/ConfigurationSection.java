/* Stand-in for Paper's org.bukkit.configuration.ConfigurationSection (API type): only the members the plugin calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: keys to values or nested sections, reached with dotted paths
 * ("lines.0.id"). Getters fall back to the root's defaults.
 */
public interface ConfigurationSection {
    /** The keys of this section (with deep, also the dotted paths below), in insertion order. */
    Set<String> getKeys(boolean deep);

    /** Keys (or dotted paths with deep) to values; nested sections appear as sections. */
    Map<String, Object> getValues(boolean deep);

    /** With ignoreDefault, only this configuration's own values count. */
    boolean contains(String path, boolean ignoreDefault);

    /** The last key of this section's path ("" for the root). */
    String getName();

    Configuration getRoot();

    ConfigurationSection getParent();

    /** The value, else the default's value, else null. */
    Object get(String path);

    /** The value, else def (the defaults are not consulted). */
    Object get(String path, Object def);

    /** Sets the value, creating sections on the way; null removes the key. */
    void set(String path, Object value);

    /** Creates an empty section at the path, replacing any value there. */
    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    long getLong(String path);

    double getDouble(String path);

    /** The list with strings and boxed primitives as strings; empty when missing. */
    List<String> getStringList(String path);

    /** The section at the path; one that exists only in the defaults is created here. Null otherwise. */
    ConfigurationSection getConfigurationSection(String path);
}
