/* Stand-in for Vystorm Core's API interface (the Core handle): only the members VystormRails calls. */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.dialog.Dialogs;
import Vystorm.vystorm_core.region.AreaService;
import org.bukkit.plugin.Plugin;

/** The Core handle returned by CoreApi.api(). */
public interface API {
    Admin admin();

    LangService lang();

    AreaService area();

    CompatInterface compat();

    DataService data();

    PriorityService priority();

    Gui gui();

    TaskService tasks();

    SettingsService settings();

    PlaceholderInterface placeholders();

    CommandService command();

    Dialogs dialogs();

    /** The in-game currency; never null in this stand-in. */
    VaultInterface vault();

    /** Adds the owner's tutorial entry to the main menu (see Gui.registerTutorial). */
    void registerTutorial(Plugin owner);
}
