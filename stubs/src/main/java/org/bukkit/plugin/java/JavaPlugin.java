/* Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin (API type): the members the plugin calls, plus the init/setEnabled hooks the host uses. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Base class of a plugin's main class. The host creates the instance with the no-arg
 * constructor, calls {@link #init} and then {@link #setEnabled}.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private String name;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
    }

    /** Stand-in hook: gives the plugin its server, data folder and name; the host calls it once. */
    public final void init(Server server, File dataFolder, String name) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    /** Stand-in hook: when the state changes, sets it and then runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /** The logger named after the plugin; the host installs its handler. */
    @Override
    public Logger getLogger() {
        return logger;
    }

    /** A resource of the plugin's jar, or null when it has none. */
    public InputStream getResource(String path) {
        if (path == null) throw new IllegalArgumentException("Filename cannot be null");
        ClassLoader loader = getClass().getClassLoader();
        return loader == null ? ClassLoader.getSystemResourceAsStream(path) : loader.getResourceAsStream(path);
    }

    /** The configuration from config.yml, read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Reads dataFolder/config.yml (missing means empty) into a new configuration whose defaults
     * are the jar's config.yml. A broken file is logged and leaves the configuration empty.
     */
    public void reloadConfig() {
        File file = configFile();
        YamlConfiguration fresh = new YamlConfiguration();
        if (file.isFile()) {
            try {
                fresh.load(file);
            } catch (IOException | InvalidConfigurationException failure) {
                getLogger().log(Level.SEVERE, "Cannot load " + file, failure);
            }
        }
        InputStream defaults = getResource("config.yml");
        if (defaults != null)
            fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        config = fresh;
    }

    /** Writes the configuration to dataFolder/config.yml; failures are logged. */
    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile(), failure);
        }
    }

    /** Copies the jar's config.yml into the data folder unless the file is already there. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null)
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + name);
            Files.createDirectories(file.toPath().getParent());
            Files.copy(in, file.toPath());
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save config.yml to " + file, failure);
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    @Override
    public String toString() {
        return name;
    }
}
