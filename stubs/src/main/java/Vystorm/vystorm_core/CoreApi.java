/* Stand-in for Vystorm Core's CoreApi (static entry point): only the members VystormRails calls. */
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

/** Static entry point: the Core handle while the Core stand-in plugin is enabled, and probes. */
public final class CoreApi {
    // Capabilities this stand-in implements.
    private static final Set<String> CAPABILITIES = Set.of("area-flags", "placeholder-rankings");

    // Set by CorePlugin on enable, cleared on disable.
    private static volatile CoreServices current;

    private CoreApi() { }

    /** The Core handle, empty unless a CorePlugin is enabled. */
    public static Optional<API> api() {
        CoreServices services = current;
        return services != null && services.plugin().isEnabled() ? Optional.of(services) : Optional.empty();
    }

    /** True when this stand-in offers the capability. */
    public static boolean has(String capability) {
        return capability != null && CAPABILITIES.contains(capability);
    }

    /** True when the running Core version (CorePlugin.version) is at least the given dotted version. */
    public static boolean atLeast(String version) {
        return compare(CorePlugin.version, version) >= 0;
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compare(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Long.compare(part(left, i), part(right, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    // The leading digits of one part ("4-SNAPSHOT" counts as 4).
    private static long part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].strip().replaceFirst("\\D.*$", "");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException tooLong) {
            return Long.MAX_VALUE;
        }
    }

    /** Called by CorePlugin: installs or clears (null) the Core handle. */
    static void install(CoreServices services) {
        current = services;
    }

    /** The installed handle, or null; CorePlugin checks it is its own before clearing it. */
    static CoreServices installed() {
        return current;
    }
}
