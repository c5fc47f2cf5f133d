/* Stand-in for the Vystorm Core plugin itself: enabled by the server stand-in as "VystormCore". */
package Vystorm.vystorm_core;

import org.bukkit.plugin.java.JavaPlugin;

/** The Core stand-in plugin; its start options are set before the host enables it. */
public class CorePlugin extends JavaPlugin {
    /** The Core version reported to CoreApi.atLeast (the console's "older Core" option lowers it). */
    public static String version = "1.0.0";
    /** False makes gui().panels() fail, as on a Core without panels. */
    public static boolean panels = true;
    /** False makes vault().isEconomyAvailable() false. */
    public static boolean economy = true;

    @Override
    public void onEnable() {
        // Fresh services per enable, so nothing from an earlier run is left over.
        CoreApi.install(new CoreServices(this));
        getLogger().info("Vystorm Core stand-in " + version + " enabled");
    }

    @Override
    public void onDisable() {
        // Only this plugin's own handle is cleared.
        CoreServices services = CoreApi.installed();
        if (services != null && services.plugin() == this) CoreApi.install(null);
    }
}
