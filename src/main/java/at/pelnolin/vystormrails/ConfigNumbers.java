/*
 * Reads a number from the config for callers that clamp it themselves. A value that is missing,
 * not a number, NaN or infinite reads as the fallback, because Math.clamp throws on NaN; a finite
 * value out of range comes back unchanged so the caller's clamp decides.
 */
package at.pelnolin.vystormrails;

import org.bukkit.configuration.ConfigurationSection;

/** Config numbers with a fallback for anything unusable. */
final class ConfigNumbers {
    private ConfigNumbers() {
    }

    static double read(ConfigurationSection section, String path, double fallback) {
        double value = section.get(path) instanceof Number number ? number.doubleValue() : fallback;
        return Double.isFinite(value) ? value : fallback;
    }
}
