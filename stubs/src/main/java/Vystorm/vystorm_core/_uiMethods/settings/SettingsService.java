/* Stand-in for Vystorm Core's settings service (core.settings(), unnamed) with its config editor. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import Vystorm.vystorm_core.ScreensConsole;
import host.HostServer;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps what plugins declare to the config editor. The console lists the declared paths and edits
 * a value as Core's editor does: set it in the plugin's config, save config.yml, call the callback.
 */
public final class SettingsService {
    private final Editor editor = new Editor();

    public SettingsService() {
        HostServer.get().onPluginDisable(editor::unregister);
    }

    public ConfigEditorInterface config() {
        return editor;
    }

    /** Plugins with an editable config, in registration order. */
    public List<Plugin> plugins() {
        List<Plugin> all = new ArrayList<>(editor.files.keySet());
        for (Plugin p : editor.paths.keySet()) if (!all.contains(p)) all.add(p);
        return all;
    }

    /** The declared paths of a plugin, in declaration order. */
    public List<Declared> declared(Plugin owner) {
        return List.copyOf(editor.paths.getOrDefault(owner, Map.of()).values());
    }

    /** Whether the plugin registered an edit callback. */
    public boolean editable(Plugin owner) {
        return editor.files.containsKey(owner);
    }

    /**
     * Sets a value in the plugin's registered file, saves it and calls the plugin's callback, which
     * reads the file again (without a callback the config is reloaded). The plugin's loaded config
     * is left as it was until then, so the callback can compare old and new. Returns the value
     * stored.
     */
    public Object set(Plugin owner, String path, Object value) {
        if (!(owner instanceof JavaPlugin plugin)) throw new IllegalArgumentException(owner.getName() + " has no config");
        Registered registered = editor.files.get(owner);
        File file = new File(plugin.getDataFolder(), registered == null ? "config.yml" : registered.fileName());
        YamlConfiguration edited = new YamlConfiguration();
        try {
            if (file.exists()) edited.load(file);
            edited.set(path, value);
            edited.save(file);
        } catch (IOException | InvalidConfigurationException unreadable) {
            throw new IllegalArgumentException(file.getName() + " cannot be edited: " + unreadable.getMessage());
        }
        if (registered != null && registered.onEdited() != null) registered.onEdited().run();
        else plugin.reloadConfig();
        return plugin.getConfig().get(path);
    }

    /** A declared path: feature toggle or label only. */
    public record Declared(String path, boolean feature, String labelRef, String descriptionRef) { }

    private record Registered(String fileName, Runnable onEdited) { }

    private static final class Editor implements ConfigEditorInterface {
        final Map<Plugin, Registered> files = new LinkedHashMap<>();
        final Map<Plugin, Map<String, Declared>> paths = new LinkedHashMap<>();

        @Override
        public void register(Plugin owner, String fileName, Runnable onEdited) {
            if (owner == null || fileName == null) throw new IllegalArgumentException("owner and file name are required");
            ScreensConsole.known(owner);
            files.put(owner, new Registered(fileName, onEdited));
        }

        @Override
        public void unregister(Plugin owner) {
            files.remove(owner);
            paths.remove(owner);
        }

        @Override
        public void feature(Plugin owner, String path, String labelRef, String descriptionRef) {
            declare(owner, new Declared(path, true, labelRef, descriptionRef));
        }

        @Override
        public void label(Plugin owner, String path, String labelRef, String descriptionRef) {
            declare(owner, new Declared(path, false, labelRef, descriptionRef));
        }

        private void declare(Plugin owner, Declared declared) {
            if (owner == null || declared.path() == null) throw new IllegalArgumentException("owner and path are required");
            ScreensConsole.known(owner);
            paths.computeIfAbsent(owner, o -> new LinkedHashMap<>()).put(declared.path(), declared);
        }
    }
}
