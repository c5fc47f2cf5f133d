/* Stand-in: the Vystorm Core stand-in's implementation of its API handle (not part of the real API). */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.Placeholders;
import Vystorm.vystorm_core._integrations.vault.MemoryBank;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingsService;
import Vystorm.vystorm_core.compat.CompatInterface;
import Vystorm.vystorm_core.compat.HostCompat;
import Vystorm.vystorm_core.compat.dialog.Dialogs;
import Vystorm.vystorm_core.region.AreaService;
import org.bukkit.plugin.Plugin;

/** One set of Core services, created when the CorePlugin enables. */
final class CoreServices implements API {
    private final CorePlugin plugin;
    private final Admin admin;
    private final LangService lang = new LangService();
    private final CompatInterface compat = new HostCompat();
    private final DataService data = new DataService();
    private final PriorityService priority = new PriorityService();
    private final TaskService tasks = new TaskService();
    private final CommandService command = new CommandService();
    private final MemoryBank vault = new MemoryBank();
    // The screen services of the other half of the stand-in.
    private final Gui gui = new Gui();
    private final AreaService area = new AreaService();
    private final SettingsService settings = new SettingsService();
    private final Dialogs dialogs = new Dialogs();
    private final PlaceholderInterface placeholders = new Placeholders();

    CoreServices(CorePlugin plugin) {
        this.plugin = plugin;
        this.admin = new Admin(plugin);
    }

    /** The CorePlugin these services belong to. */
    CorePlugin plugin() {
        return plugin;
    }

    @Override
    public Admin admin() {
        return admin;
    }

    @Override
    public LangService lang() {
        return lang;
    }

    @Override
    public AreaService area() {
        return area;
    }

    @Override
    public CompatInterface compat() {
        return compat;
    }

    @Override
    public DataService data() {
        return data;
    }

    @Override
    public PriorityService priority() {
        return priority;
    }

    @Override
    public Gui gui() {
        return gui;
    }

    @Override
    public TaskService tasks() {
        return tasks;
    }

    @Override
    public SettingsService settings() {
        return settings;
    }

    @Override
    public PlaceholderInterface placeholders() {
        return placeholders;
    }

    @Override
    public CommandService command() {
        return command;
    }

    @Override
    public Dialogs dialogs() {
        return dialogs;
    }

    @Override
    public VaultInterface vault() {
        return vault;
    }

    @Override
    public void registerTutorial(Plugin owner) {
        gui.registerTutorial(owner);
    }
}
