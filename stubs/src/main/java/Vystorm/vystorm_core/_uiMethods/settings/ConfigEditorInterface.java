/* Stand-in for Vystorm Core's _uiMethods.settings.ConfigEditorInterface (API type): the in-game config editor. */
package Vystorm.vystorm_core._uiMethods.settings;

import org.bukkit.plugin.Plugin;

/** What a plugin tells Core's config editor about its config file. */
public interface ConfigEditorInterface {
    /** The editable file and the callback run after each edit. */
    void register(Plugin owner, String fileName, Runnable onEdited);

    /** Drops the file, its callback and every declared path. */
    void unregister(Plugin owner);

    /** A boolean path shown as a toggleable feature. */
    void feature(Plugin owner, String path, String labelRef, String descriptionRef);

    /** A label and description for a path. */
    void label(Plugin owner, String path, String labelRef, String descriptionRef);
}
