/*
 * Drives minecarts over a rail network for a Bukkit server. Each time a cart enters a new block,
 * onMove records the rail column in a per-world Network map and applies the signs under the rail:
 * speed, destination, station stop, freight and collection. It then sets plain-rail switches from
 * a switch sign or from a Router search, and sets the cart's max speed. Station and freight stops
 * put carts into the holds map, which tickHolds polls every tick and releases by charging fares
 * and launching the cart. Destinations and pinned platforms are stored in the persistent data of
 * players and carts. onEnable must run first, because core, lang, cartBlocks, trains and tasks are
 * set there and used almost everywhere.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core._integrations.vault.VaultInterface;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandSpec;
import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleEntityCollisionEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/** Plugin lifecycle and wiring for carts, switches and station signs. */
final class RailsPlugin implements Listener {
    /**
     * The host JavaPlugin. This class is only a Listener, so the server, config, data folder,
     * logger and the owner used for scheduling, event registration and namespaced keys are all
     * reached through this field.
     */
    final JavaPlugin owner;

    /**
     * The owner must be set before onEnable runs, because every delegate below reads it and
     * onEnable immediately uses owner for config, language and event registration.
     */
    RailsPlugin(JavaPlugin owner) {
        this.owner = owner;
    }

    /**
     * These small delegates forward to owner, so the rest of the class, and helpers handed this
     * instance, can call getServer, getDataFolder, getLogger, getConfig and isEnabled as if this
     * were the plugin.
     */
    Server getServer() {
        return owner.getServer();
    }

    File getDataFolder() {
        return owner.getDataFolder();
    }

    Logger getLogger() {
        return owner.getLogger();
    }

    FileConfiguration getConfig() {
        return owner.getConfig();
    }

    boolean isEnabled() {
        return owner.isEnabled();
    }

    /** A cart held at a stop until a time, then launched in a direction at a speed. */
    private record Hold(long until, BlockFace direction, double speed, String station) {
        /**
         * Used by freight stops. A null station means tickHolds charges no fare when the hold
         * ends, and saveWait writes an empty last field.
         */
        Hold(long until, BlockFace direction, double speed) {
            this(until, direction, speed, null);
        }
    }

    /** Packed block coordinate, namespaced so worlds cannot overwrite each other. */
    private record SignKey(UUID world, long position) {
        /**
         * Combines the world UID with the platform's packed block key, because a packed coordinate
         * alone would collide between worlds that share coordinates.
         */
        static SignKey of(PlatformCompatInterface platform, Block block) {
            return new SignKey(block.getWorld().getUID(), platform.getBlockKey(block));
        }
    }

    /**
     * Caches the parse result per sign block. Optional.empty() records "no rail sign here", so
     * repeated lookups skip getState. Entries are dropped on sign change, break and place, and the
     * whole map is cleared on reload, on disable and when it grows past 50,000 entries.
     */
    private final Map<SignKey, Optional<RailSign>> signCache = new HashMap<>();

    /** Pinned target platform on a cart, and the world it was pinned in. */
    private static final NamespacedKey PLATFORM = new NamespacedKey("vystormrails", "platform");
    /**
     * Stores the world UID as a string next to the pinned coordinate. platformWorldMatches
     * compares it with the cart's current world, so a pin set in one world stops counting once the
     * cart is in another.
     */
    private static final NamespacedKey PLATFORM_WORLD = new NamespacedKey("vystormrails", "platform_world");

    /** Per-world platform pin of a player. */
    private static NamespacedKey platformKey(Player player) {
        // The key path contains the world UID, so a player keeps one independent platform pin per
        // world. The stored value is a packed station coordinate from Network.Station.key().
        return new NamespacedKey("vystormrails", "platform/" + player.getWorld().getUID());
    }

    /**
     * Nothing is pinned while destinations are off or when stationStillThere reports the station
     * gone; that check may also rename or remove the entry in the map. A ridden cart gets the pin
     * as well, unless it or a coupled car runs on a timetable, because a scheduled train follows
     * its line's destination.
     */
    void pin(Player player, Network.Station stop) {
        if (destinationsOff || !stationStillThere(player.getWorld(), stop)) return;
        player.getPersistentDataContainer().set(platformKey(player), PersistentDataType.LONG, stop.key());
        if (player.getVehicle() instanceof Minecart cart && !scheduledTrain(cart)) pinCart(cart, stop.key());
    }

    /**
     * Writes the world together with the coordinate. cartDestination removes both keys, so setting
     * or clearing a destination always drops an older pin.
     */
    private static void pinCart(Minecart cart, long coordinate) {
        cart.getPersistentDataContainer()
                .set(PLATFORM_WORLD, PersistentDataType.STRING, cart.getWorld().getUID().toString());
        cart.getPersistentDataContainer().set(PLATFORM, PersistentDataType.LONG, coordinate);
    }

    /** A pinned platform only counts in the world where it was set. */
    private static boolean platformWorldMatches(Minecart cart) {
        // A cart with no stored world counts as matching, so a missing world tag never hides the
        // cart's destination.
        String world = cart.getPersistentDataContainer().get(PLATFORM_WORLD, PersistentDataType.STRING);
        return world == null || world.equals(cart.getWorld().getUID().toString());
    }

    /**
     * WAIT holds a serialized hold, "until|direction|speed|station", written by saveWait and
     * parsed by restoreWait. PARK, QUIET and HIDE_SPEED are player byte flags that preference
     * toggles on and off.
     */
    private static final NamespacedKey WAIT = new NamespacedKey("vystormrails", "station_wait");
    private static final NamespacedKey PARK = new NamespacedKey("vystormrails", "park_on_exit");
    private static final NamespacedKey QUIET = new NamespacedKey("vystormrails", "quiet");
    private static final NamespacedKey HIDE_SPEED = new NamespacedKey("vystormrails", "hide_speed");

    /** While another notice owns a player's action bar, the speedometer stays silent. */
    private final Map<UUID, Long> noticeUntil = new HashMap<>();
    /**
     * Carts held at a stop, keyed by entity UUID. Filled by station and freight signs, restoreWait
     * and lineHold. Drained by tickHolds at departure or when the entity is gone, and by onExit,
     * onDestroy, collect and cancelLineHold. Membership also marks a cart as held for Trains and
     * silences the speedometer.
     */
    private final Map<UUID, Hold> holds = new HashMap<>();
    /**
     * Speed per support-block material. load rebuilds it from speed.blocks and caps every value at
     * cap, so maxSpeed can use the values as they are.
     */
    private final Map<Material, Double> blockSpeeds = new EnumMap<>(Material.class);
    /**
     * Per-world maps, loaded on first use by network() and saved by saveNetworks.
     */
    private final Map<UUID, Network> networks = new HashMap<>();
    /**
     * Worlds whose map file could not be read. saveNetworks skips them, so the unreadable file is
     * never overwritten; recoverFiles removes a world once its file loads again.
     */
    private final Set<UUID> brokenNetworks = new HashSet<>();
    private API core;
    private CartBlocks cartBlocks;
    /**
     * Route decisions keyed by world, network revision and a per-junction key. Cleared every 1,200
     * ticks, on reload and whenever a rail is placed or broken.
     */
    private final RouteCache routes = new RouteCache(10000);
    private Trains trains;
    private boolean routing = true;
    /**
     * Search budget passed to Router.search. load clamps it to 100–50,000.
     */
    private int routingLimit = 4000;
    /**
     * Maximum favorites per world. load clamps it to 0–54.
     */
    private int favoritesLimit = 18;
    private Lang lang;
    private RailsPanels panels;
    private TaskGroup tasks;
    private NamespacedKey speedKey;
    private NamespacedKey destKey;
    private NamespacedKey ownerKey;
    private TrainLines lines;
    private Fares fares;
    /**
     * The first sign line that marks a rail sign. load reads it stripped from sign-header; earlier
     * headers remain accepted through acceptedHeaders.
     */
    private String header = "[rails]";
    /**
     * Defaults used until load runs. load clamps defaultSpeed and curveSpeed to at most cap, cap
     * to 0.1–4.0 and lookahead to 1–8 blocks.
     */
    private double defaultSpeed = 0.4;
    private double cap = 1.5;
    private double curveSpeed = 0.4;
    private double mobDamage = 4.0;
    private double pushSpeed = 0.25;
    private int lookahead = 3;
    /**
     * Starts as NONE and is replaced in onEnable. Every area-rule check (speed, routing, signs,
     * freight, fares, collisions, cart return) goes through this object.
     */
    private RailsFlags flags = RailsFlags.NONE;
    private boolean slowBeforeCurves = true;
    private boolean pushMobs = true;
    private boolean passPlayers = true;
    private boolean emptyPickup = false;
    private boolean returnOnExit = true;
    private boolean returnOnBreak = true;
    private boolean speedometer = true;
    private boolean arrivalTitle = true;
    private boolean arrivalClear = true;
    /**
     * Switch states cached by load so the per-move and per-tick code does not read the config for
     * each check.
     */
    private boolean signsOff;
    private boolean destinationsOff;
    private boolean linesOff;
    /**
     * False only until the first load. After that, readConfig runs in strict mode and any problem
     * makes load return before a single setting changes.
     */
    private boolean configLoaded;
    /**
     * Records what updateTutorial last applied, so Core is only called when the tutorial switch
     * actually changes.
     */
    private boolean tutorialRegistered;

    /**
     * The Core API handle. It is null until onEnable runs, and many methods dereference it without
     * a check.
     */
    API core() {
        return core;
    }

    /**
     * Order matters here. Core, lang, flags and cartBlocks must exist before load, which reads
     * into cartBlocks. Handlers are registered only after load, and timers only after trains and
     * cartBlocks are wired.
     */
    void onEnable() {
        // Throws when the Core API is absent, so enabling stops before any other field is set.
        core = CoreApi.api().orElseThrow();
        core.admin().updates().spigot(owner, 140076);
        // Writes the bundled config.yml only if none exists, so getConfig has values before lang
        // and flags are created.
        owner.saveDefaultConfig();
        lang = core.lang().register(owner);
        // Area flags are backed by Core only when Core reports the "area-flags" capability;
        // RailsFlags.create receives that answer.
        flags = RailsFlags.create(CoreApi.has("area-flags"), core, owner, lang);
        cartBlocks = new CartBlocks(core.compat(), flags);
        cartBlocks.reportCompatibility(getLogger());
        speedKey = new NamespacedKey(owner, "speed");
        destKey = new NamespacedKey(owner, "dest");
        ownerKey = new NamespacedKey(owner, "owner");
        // Opened before load. On failure fares stays null; every fare feature checks for null, and
        // recoverFiles retries on a later reload.
        openFares();
        try {
            // A timetable that cannot be read leaves lines null. The rest of the plugin keeps
            // working, and recoverFiles rebuilds the timetable once lines.yml reads again.
            lines = new TrainLines(this);
        } catch (Exception lineLoadFailed) {
            getLogger().severe("Train timetables unavailable; preserving lines.yml: " + lineLoadFailed);
        }
        // Trains is created after lines and before its held predicate is set.
        trains = new Trains(owner, lang, flags);
        // A cart counts as held for Trains while it has an entry in holds or CartBlocks reports it
        // busy.
        trains.held(id -> holds.containsKey(id) || cartBlocks.busy(id));
        cartBlocks.trains(trains);
        // A ledger problem is only logged; rides stays set, and recoverFiles replaces it on reload
        // once riders.yml passes the YAML check.
        rides = new RideCounts(getDataFolder().toPath().resolve("riders.yml"), core.data().files());
        if (rides.problem() != null) getLogger().severe(rides.problem());
        // The first load runs with configLoaded false, so a config problem does not stop startup.
        load();
        getServer().getPluginManager().registerEvents(this, owner);
        // Block break and place, entity loads and player joins are handled through Core's event
        // stages at OBSERVE rather than through @EventHandler.
        handleBlockEvents(core.priority().stages());
        // Holds for carts that load after startup are restored here. Carts already loaded at
        // enable are restored by the loop further below.
        core.priority().stages().handle(owner, EntitiesLoadEvent.class, EventStage.OBSERVE, this::loadedWaits);
        core.priority().stages().handle(owner, PlayerJoinEvent.class, EventStage.OBSERVE, this::pendingReturns);
        getServer().getPluginManager().registerEvents(new NetworkMenu.Clicks(this), owner);
        getServer().getPluginManager().registerEvents(new StationPicker.Clicks(), owner);
        getServer().getPluginManager().registerEvents(new StationMenu.Clicks(this), owner);
        // The Core main-menu entry is added only when the panels could not register. Its
        // visibility predicate checks the map switch and the use permission each time the menu is
        // built.
        if (!registerPanels())
            try {
                // An exception from Core here is logged at fine level, so missing main-menu
                // support does not stop enable.
                core.gui().registerMenu(
                        owner,
                        "network",
                        lang.ref("menu-rails"),
                        Material.MINECART,
                        player -> RailSwitches.on(getConfig(), "map.enabled")
                                && player.hasPermission("vystormrails.use"),
                        this::openNetwork,
                        MenuCategory.WORLD.group(),
                        lang.ref("menu-rails-desc"));
            } catch (RuntimeException optionalMainMenu) {
                getLogger()
                        .fine("Vystorm Core main menu not available: " + optionalMainMenu);
            }
        getServer().getPluginManager().registerEvents(new FavoritesMenu.Clicks(), owner);
        // CartBlocks notices are shown on the player's action bar, translated into the player's
        // language by lang.
        cartBlocks.notices((player, key) -> core.compat()
                .platform()
                .sendActionBar(
                        player,
                        lang.component(player, key)));
        getServer().getPluginManager().registerEvents(cartBlocks, owner);
        cartBlocks.handleSharedEvents(owner, core.priority().stages());
        getServer().getPluginManager().registerEvents(trains, owner);
        trains.handleSharedEvents(core.priority().stages());
        // Cart-removal handling is registered with both cartBlocks and trains.
        CartRemovals.register(owner, cartBlocks, trains);
        // Runs after the train listeners are registered.
        trains.restoreLoaded();
        // All repeating work below runs in one Core task group owned by this plugin.
        tasks = core.tasks().of(owner, "rails");
        RailSurvey survey = new RailSurvey(this);
        survey.start();
        // Four timers run every tick: survey, holds, cart blocks and trains. tickHolds must run
        // every tick to keep held carts at zero velocity.
        tasks.timer(1L, 1L, survey::tick);
        tasks.timer(1L, 1L, this::tickHolds);
        tasks.timer(1L, 1L, () -> cartBlocks.tick(getServer().getOnlinePlayers()));
        tasks.timer(1L, 1L, trains::tick);
        // Route cache cleared every 1,200 ticks, one minute at 20 ticks per second.
        tasks.timer(1_200L, 1_200L, routes::clear);
        // Every 100 ticks, timetable services are retried, only while signs are on and timetables
        // are active.
        tasks.timer(100L, 100L, () -> {
            if (!signsOff && activeLines() != null) {
                lines.retryServices();
            }
        });
        // Speedometer every 10 ticks; map saving every 6,000 ticks, on a worker thread.
        tasks.timer(10L, 10L, this::tickSpeedometer);
        tasks.timer(6_000L, 6_000L, () -> saveNetworks(true));
        // Timetables start only when lines.yml loaded.
        if (lines != null) lines.start();
        // Restore carts that were parked in a station hold.
        for (var world : getServer().getWorlds()) {
            // EntitiesLoadEvent only covers entities that load later, so carts already present at
            // enable get their saved holds here.
            for (Minecart cart : world.getEntitiesByClass(Minecart.class)) restoreWait(cart);
        }
        // Core's config editor calls load after it edits config.yml.
        core.settings().config().register(owner, "config.yml", this::load);
        describeSwitches();
        try {
            RailsPlaceholders.register(core.placeholders(), owner, lang, placeholderSource());
        } catch (RuntimeException unavailable) {
            getLogger().warning("Placeholders not registered: " + unavailable);
        }
        // rankingsReady is set only now, so the earlier call from load did nothing. Rankings are
        // applied once, after the placeholders are registered.
        rankingsReady = true;
        applyRankings();
        // The ride ledger is saved every 1,200 ticks through saveRides.
        tasks.timer(1_200L, 1_200L, this::saveRides);
        core.command().register(owner, lang, commandSpec(this));
        RailsMenuEntries.register(this);
    }

    /**
     * Each step is null-guarded, because onEnable may have stopped part way, for example when the
     * Core API is missing.
     */
    void onDisable() {
        // A failed panel close is logged and does not stop the rest of the shutdown.
        if (panels != null) {
            try {
                panels.close();
            } catch (RuntimeException panelStopFailed) {
                getLogger().fine("Rail panels could not close: " + panelStopFailed);
            }
            panels = null;
        }
        // Closes chest menus whose holder is one of this plugin's menus, so no click on them
        // arrives after disable.
        for (Player player : getServer().getOnlinePlayers()) {
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            if (holder instanceof NetworkMenu || holder instanceof FavoritesMenu || holder instanceof StationMenu
                    || holder instanceof StationPicker) player.closeInventory();
        }
        // In-memory state is cleared before saving. The maps are written synchronously, so the
        // save finishes before disable returns.
        holds.clear();
        signCache.clear();
        if (cartBlocks != null) cartBlocks.clear();
        if (trains != null) trains.clear();
        routes.clear();
        saveNetworks(false);
        networks.clear();
        if (rides != null) {
            try {
                // Writes the pending ride changes directly on this thread, not through tasks.async
                // as saveRides does.
                rides.write(rides.takeChanges());
            } catch (IOException problem) {
                getLogger().warning("Could not save riders.yml: " + problem.getMessage());
            }
        }
        // Removes the config-editor callback that was registered with load.
        if (core != null) core.settings().config().unregister(owner);
    }

    /** Falls back to chest menus when the panels cannot be registered. */
    private boolean registerPanels() {
        // Panels are kept only when both construction and register succeed; otherwise panels stays
        // null and menus fall back to chest GUIs.
        try {
            RailsPanels created = new RailsPanels(this);
            created.register();
            panels = created;
            return true;
        } catch (RuntimeException unavailable) {
            getLogger().fine("Rail panels unavailable; using chest menus: " + unavailable);
            return false;
        }
    }

    void openNetwork(Player player) {
        openMenu(player, false);
    }

    /**
     * Without panels, the station list falls back to the network chest menu.
     */
    void openStations(Player player) {
        if (panels != null) panels.stations(player);
        else openNetwork(player);
    }

    void openFavorites(Player player) {
        openMenu(player, true);
    }

    /**
     * Returns true, after telling the sender, when the feature is off. Callers return as soon as
     * it is true.
     */
    boolean off(CommandSender sender, String path) {
        if (RailSwitches.on(getConfig(), path)) return false;
        lang.send(sender, "feature-off");
        return true;
    }

    /** Tells the sender which switch a feature depends on when that switch is off. */
    boolean needs(CommandSender sender, String path) {
        if (RailSwitches.on(getConfig(), path)) return false;
        // The message gives both the switch's translated label and its config path.
        lang.send(
                sender,
                "feature-needs",
                "switch",
                lang.plain(sender, RailSwitches.labelKey(path)),
                "path",
                path);
        return true;
    }

    private void describeSwitches() {
        try {
            declareSwitches(core.settings().config(), owner, lang);
        } catch (RuntimeException coreUnavailable) {
            getLogger().fine("Switch descriptions unavailable: " + coreUnavailable);
        }
    }

    /** Gives the config editor labels and descriptions for every switch. */
    static void declareSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
        // Paths in RailSwitches.DECLARED are registered as toggleable features; the others only
        // get a label and a description.
        for (String path : RailSwitches.all()) {
            String description = lang.ref(RailSwitches.descriptionKey(path));
            String label = lang.ref(RailSwitches.labelKey(path));
            // Only the registration kind differs between the two branches.
            if (RailSwitches.DECLARED.contains(path)) config.feature(plugin, path, label, description);
            else config.label(plugin, path, label, description);
        }
        // The late-grace setting is not a switch, so it is labelled separately.
        config.label(plugin, "lines.late-grace-seconds", lang.ref("rail-grace"), lang.ref("rail-grace-desc"));
    }

    RailsPlaceholders.Source placeholderSource() {
        // Every method reads live fields or config, so the placeholders follow reloads and fare
        // recovery without being registered again.
        return new RailsPlaceholders.Source() {
            @Override
            public boolean destinationsOn() {
                return !destinationsOff;
            }

            @Override
            public boolean faresOn() {
                return faresEnabled();
            }

            @Override
            public boolean favoritesOn() {
                return RailSwitches.on(getConfig(), "favorites.enabled");
            }

            @Override
            public boolean stationsOn() {
                return RailSwitches.on(getConfig(), "stations.enabled");
            }

            @Override
            public String destination(Player player) {
                // A rider's destination comes from the cart, which also looks at coupled cars.
                // Otherwise the player's per-world destination is used.
                return player.getVehicle() instanceof Minecart c
                        ? RailsPlugin.this.destination(c)
                        : RailsPlugin.this.destination(player);
            }

            @Override
            public Network network(World world) {
                return RailsPlugin.this.network(world);
            }

            @Override
            public long ticketUntil(UUID player, long now) {
                // Without a fare ledger, every player reads as having no ticket (0) and every fare
                // reads as 0.
                return fares == null ? 0L : fares.ticket(player, now);
            }

            @Override
            public double fare(Player player, String station) {
                return fares == null ? 0.0 : fares.fare(worldId(player), station);
            }

            @Override
            public double fare(String station) {
                return fares == null ? 0.0 : fares.fare(station);
            }

            @Override
            public int favorites(Player player) {
                return Favorites.read(player, player.getWorld().getUID())
                        .size();
            }
        };
    }

    /** The configured late grace, clamped to 0–60 seconds, in milliseconds. */
    long lateGraceMillis() {
        // Example: 90 is clamped to 60 and gives 60,000 ms; -5 gives 0.
        return Math.clamp(getConfig().getLong("lines.late-grace-seconds", 0), 0, 60) * 1_000L;
    }

    TrainLines activeLines() {
        // Returns null while the lines switch is off, even though lines stays loaded, so callers
        // treat timetables as absent.
        return linesOff ? null : lines;
    }

    private void openMenu(Player player, boolean favoritesOnly) {
        // Menus stay shut when the plugin is disabled or the player lacks the use permission.
        if (!isEnabled() || !player.hasPermission("vystormrails.use")) return;
        // The favorites menu needs both the favorites and the map switch. off reports favorites
        // being off, and needs names the map switch it depends on.
        if (favoritesOnly ? off(player, "favorites.enabled") || needs(player, "map.enabled")
                : off(player, "map.enabled")) return;
        // Panels are tried first. A false result or an exception falls through to the chest menu.
        if (panels != null)
            try {
                if (panels.open(player, favoritesOnly)) return;
            } catch (RuntimeException panelFailed) {
                getLogger().fine("Rail panel could not open; using chest menu: " + panelFailed);
            }
        // The chest-menu fallback.
        if (favoritesOnly) FavoritesMenu.open(this, player);
        else NetworkMenu.open(this, player);
    }

    @EventHandler
    public void onPanelQuit(PlayerQuitEvent event) {
        // Drops per-player state for a departing player, so noticeUntil and the panels do not keep
        // entries for players who left.
        noticeUntil.remove(event.getPlayer().getUniqueId());
        if (panels != null) panels.forget(event.getPlayer().getUniqueId());
    }

    /** Reads config.yml and returns a description of its problem, or null. */
    static String readConfig(JavaPlugin plugin, boolean strict) {
        // contains with ignoreDefault true checks only the user's file, so the favorites limit is
        // written into the file once, and only when the file read without a problem.
        String problem = YamlCheck.readConfig(plugin, strict);
        if (problem == null
                && !plugin.getConfig().contains("favorites.max-per-world", true)) {
            // Older configs get the favorites limit added once.
            plugin.getConfig().set("favorites.max-per-world", 18);
            plugin.saveConfig();
        }
        return problem;
    }

    private void updateTutorial() {
        // The tutorial switch is read again on every load.
        boolean wanted = RailSwitches.on(getConfig(), "tutorial.enabled");
        // Nothing is called while the current state already matches the switch.
        if (tutorialRegistered == wanted) return;
        try {
            if (wanted) core.registerTutorial(owner);
            else core.gui().unregisterMenu(owner, "tutorial");
            // The state changes only after Core accepts the change, so a failure is tried again on
            // the next load.
            tutorialRegistered = wanted;
        } catch (RuntimeException | LinkageError unavailable) {
            getLogger().fine("Tutorial registration unavailable: " + unavailable);
        }
    }

    /**
     * Retired headers, excluding the current one, held in a case-insensitive set; sign() and
     * onSignChange still accept them.
     */
    private Set<String> acceptedHeaders = Set.of();
    /**
     * Sign blocks whose cached parse used a retired header; oldHeaderCount reports how many there
     * are.
     */
    private final Set<SignKey> oldSigns = new HashSet<>();
    /**
     * The ride ledger. recoverFiles may replace it, so saveRides copies the reference before
     * writing asynchronously.
     */
    private RideCounts rides;
    /**
     * rankingsOff mirrors the rankings switch. rankingsReady stays false until onEnable has
     * registered the placeholders.
     */
    private boolean rankingsOff;
    private boolean rankingsReady;

    /** Remembers earlier sign headers so signs written with them keep working. */
    private void loadHeaders(String previous) {
        // sign-headers.txt keeps every header ever used. Example: the header changes from
        // "[rails]" to "[train]". The file lacks "[train]", so the previous "[rails]" is added
        // (only when the file already exists) together with "[train]", and the file is rewritten.
        // Afterwards acceptedHeaders is {"[rails]"}.
        Path file = getDataFolder().toPath().resolve("sign-headers.txt");
        try {
            // CASE_INSENSITIVE_ORDER makes "[Rails]" and "[rails]" one entry, and makes the later
            // contains checks ignore case.
            var known = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            if (Files.isRegularFile(file)) known.addAll(Files.readAllLines(file));
            // The file is written only when the current header is new, so a reload with an
            // unchanged header does no I/O.
            if (!known.contains(header)) {
                // On the very first run the file does not exist, so the default previous header is
                // not recorded.
                if (Files.exists(file) && previous != null) known.add(previous);
                known.add(header);
                core.data()
                        .files()
                        .write(file, String.join("\n", known).getBytes(StandardCharsets.UTF_8));
            }
            // If reading or writing fails, the catch leaves acceptedHeaders as it was before.
            known.remove(header);
            acceptedHeaders = known;
        } catch (IOException problem) {
            getLogger().warning("Cannot store sign header history: " + problem);
        }
    }

    private void openFares() {
        // A failed open leaves fares unchanged, which is null at startup. An existing file is
        // backed up and the failure is logged as severe.
        Path file = getDataFolder().toPath().resolve("fares.yml");
        try {
            fares = Fares.open(file, core.data().files());
        } catch (IOException | RuntimeException problem) {
            // Only a real file is backed up; a missing file needs no backup.
            if (Files.isRegularFile(file)) YamlCheck.backup(file, getLogger(), problem.toString());
            getLogger()
                    .severe("Fare sales and edits paused. Repair " + file.getFileName()
                            + " and run /rails reload: " + problem);
        }
    }

    /** Reopens data files that failed to load earlier, once they have been repaired. */
    private void recoverFiles() {
        Path data = getDataFolder().toPath();
        // Fares are reopened only when they are missing and the file now exists.
        if (fares == null && Files.isRegularFile(data.resolve("fares.yml"))) {
            openFares();
            if (fares != null)
                getLogger().info("Fare ledger restored. Sales and fare edits resumed.");
        }
        // A rebuilt timetable is also started, because onEnable's start call only ran for a
        // timetable that loaded then.
        if (lines == null && Files.isRegularFile(data.resolve("lines.yml")))
            try {
                lines = new TrainLines(this);
                lines.start();
                getLogger().info("Timetable restored. Scheduled services resumed.");
            } catch (Exception timetableProblem) {
                getLogger()
                        .severe("Cannot restore lines.yml: " + timetableProblem);
            }
        // Suspended services are re-read on every reload, whether the timetable was just rebuilt
        // or was already loaded.
        if (lines != null)
            try {
                lines.reloadSuspended();
            } catch (Exception stillUnreadable) {
                getLogger()
                        .severe("Cannot reload suspended timetable: " + stillUnreadable);
            }
        Path riderFile = data.resolve("riders.yml");
        // The ledger is replaced only when the old one reported a problem and the file now passes
        // the YAML check. The new instance reaches the ranking placeholders through applyRankings
        // at the end of load.
        if (rides != null && rides.problem() != null && Files.isRegularFile(riderFile))
            if (YamlCheck.problem(riderFile.toFile()) == null) {
                rides = new RideCounts(riderFile, core.data().files());
                if (rides.problem() == null) getLogger().info("Rider ledger restored. Counting resumed.");
            }
        // A copy is iterated because successful recoveries remove entries from brokenNetworks.
        for (UUID world : List.copyOf(brokenNetworks)) {
            Path file = networkFile(world);
            if (!Files.isRegularFile(file)) continue;
            try {
                // A read failure keeps the world in brokenNetworks, so the file is still not
                // overwritten.
                Network recovered = Network.load(Files.readAllBytes(file));
                // Rails surveyed into the in-memory map since the failure are merged into the
                // recovered one.
                recovered.mergeSurvey(networks.get(world));
                networks.put(world, recovered);
                brokenNetworks.remove(world);
                routes.clear(); // cached routes were computed on the incomplete map
                getLogger().info("Restored " + file.getFileName() + ". Map saving resumed.");
            } catch (IOException | RuntimeException stillUnreadable) {
                getLogger().warning("Map still unreadable: " + file);
            }
        }
    }

    String load() {
        var listed = listing(getConfig());
        // The switch snapshot is taken before reading, so refreshIfChanged can compare old and new
        // states. Strict mode applies from the second load on.
        String problem = readConfig(owner, configLoaded);
        // On reload a problem returns before any setting changes. On the first load the code
        // continues with what was read.
        if (problem != null && configLoaded) return problem;
        // Informational only; fares remain configured but charge nothing while economy() is null.
        if (core != null && getConfig().getBoolean("fares.enabled", true) && economy() == null)
            getLogger().info("Station fares are inactive until a Vault economy is available.");
        // Recovery runs only for reloads after a full enable, never during onEnable's own load.
        if (configLoaded && rankingsReady) recoverFiles();
        if (core != null) updateTutorial();
        configLoaded = true;
        // The command tree is refreshed only when a listed switch flipped.
        refreshIfChanged(listed);
        // Example: a limit of 100 becomes 54 and -1 becomes 0.
        favoritesLimit = Math.clamp(getConfig().getInt("favorites.max-per-world", 18), 0, 54);
        if (lang != null) lang.reload();
        String previousHeader = header;
        // The previous header is kept so loadHeaders can record it as retired.
        header = getConfig().getString("sign-header", "[rails]").strip();
        if (getDataFolder() != null) loadHeaders(previousHeader);
        // cap is read first because the default and curve speeds are clamped to it. Example: cap
        // 1.5 and speed.default 2.0 give a default of 1.5; speed.cap 0.05 becomes 0.1.
        cap = Math.clamp(ConfigNumbers.read(getConfig(), "speed.cap", 1.5), 0.1, 4.0);
        // The default speed is clamped to 0.05–cap.
        defaultSpeed = Math.clamp(ConfigNumbers.read(getConfig(), "speed.default", 0.4), 0.05, cap);
        slowBeforeCurves = getConfig().getBoolean("speed.slow-before-curves", true);
        signsOff = !RailSwitches.on(getConfig(), "signs.enabled");
        destinationsOff = !RailSwitches.on(getConfig(), "destinations.enabled");
        linesOff = !RailSwitches.on(getConfig(), "lines.enabled");
        // The curve speed is clamped to 0.05–cap; lookahead to 1–8 blocks.
        curveSpeed = Math.clamp(ConfigNumbers.read(getConfig(), "speed.curve-speed", 0.4), 0.05, cap);
        lookahead =
                Math.clamp(getConfig().getInt("speed.lookahead", 3), 1, 8);
        // Rebuilt from scratch on each load. With the speed-blocks switch off, the map stays empty
        // and only cart and default speeds apply.
        blockSpeeds.clear();
        // A missing speed.blocks section also leaves the map empty.
        var section = RailSwitches.on(getConfig(), "speed-blocks.enabled")
                ? getConfig().getConfigurationSection("speed.blocks")
                : null;
        if (section != null) for (String key : section.getKeys(false)) {
            double speed = section.getDouble(key);
            // Zero, negative, NaN and infinite values are skipped silently.
            if (!Double.isFinite(speed) || speed <= 0.0) continue;
            String block = key.toUpperCase(Locale.ROOT);
            // Example: "*_WOOL" gives every block material whose name ends in "_WOOL" that speed.
            // When a material matches several keys, the key read later overwrites the earlier one.
            if (block.startsWith("*")) { // every block material ending in the suffix
                String suffix = block.substring(1);
                for (Material material : Material.values())
                    if (material.isBlock() && material.name().endsWith(suffix))
                        blockSpeeds.put(material, Math.min(speed, cap));
                continue;
            }
            // An unknown or non-block name is logged and skipped.
            Material material = Material.matchMaterial(block);
            if (material == null || !material.isBlock())
                getLogger().warning("speed.blocks: unknown block " + key);
            else blockSpeeds.put(material, Math.min(speed, cap));
        }
        pushMobs = getConfig().getBoolean("collisions.push-mobs", true);
        // Negative collision damage and push speed are raised to 0.
        mobDamage = Math.max(0.0, ConfigNumbers.read(getConfig(), "collisions.mob-damage", 4.0));
        pushSpeed = Math.max(0.0, ConfigNumbers.read(getConfig(), "collisions.min-speed", 0.25));
        passPlayers = getConfig().getBoolean("collisions.pass-through-players", true);
        emptyPickup = getConfig().getBoolean("collisions.empty-carts-pick-up-mobs", false);
        returnOnExit = getConfig().getBoolean("pickup.on-exit", true);
        returnOnBreak = getConfig().getBoolean("pickup.on-break", true);
        speedometer = getConfig().getBoolean("speedometer", true);
        arrivalTitle = getConfig().getBoolean("arrival.title", true);
        arrivalClear = getConfig().getBoolean("arrival.clear-destination", true);
        // cartBlocks must already exist, which holds for every load call made after onEnable
        // created it.
        cartBlocks.load(getConfig().getConfigurationSection("cart-blocks"), getLogger());
        if (trains != null)
            trains.load(getConfig().getConfigurationSection("trains"), cap);
        // The payee warning appears only when an economy is present and the name is not in the
        // platform's offline-player cache.
        String payee = getConfig().getString("fares.payee", "").strip();
        if (!payee.isEmpty() && economy() != null
                && core.compat().platform().getOfflinePlayerIfCached(payee) == null)
            getLogger().warning("Fare payee is unknown: " + payee
                    + ". Unpaid deposits will be recorded in the server log.");
        routing = getConfig().getBoolean("routing.enabled", true);
        // The routing search limit is clamped to 100–50,000.
        routingLimit = Math.clamp(getConfig().getInt("routing.search-limit", 4_000), 100, 50_000);
        // Header, signs switch, routing and speeds may have changed, so cached routes and parsed
        // signs are dropped.
        routes.clear();
        signCache.clear();
        // The rankings switch is read before applyRankings runs.
        rankingsOff = !RailSwitches.on(getConfig(), "rankings.enabled");
        applyRankings();
        return problem;
    }

    /** Registers or removes the ranking placeholders; older Core versions report no ranking support. */
    private void applyRankings() {
        // Does nothing until onEnable has finished registering the placeholders.
        if (!rankingsReady || core == null) return;
        boolean coreHasRankings;
        try {
            // An older Core without the capability probe reports no ranking support instead of
            // failing.
            coreHasRankings = CoreApi.has("placeholder-rankings");
        } catch (RuntimeException | LinkageError olderCore) {
            coreHasRankings = false;
        }
        RailsPlaceholders.rankings(
                core.placeholders(),
                owner,
                coreHasRankings,
                !rankingsOff,
                rides,
                lang,
                getLogger());
    }

    /** Counts the distance ridden in rideable carts for each player passenger. */
    void countRide(Minecart cart, Location from, Location to) {
        // Steps across worlds are skipped, because a distance between worlds has no meaning.
        if (rankingsOff
                || rides == null
                || !(cart instanceof RideableMinecart)
                || from.getWorld() != to.getWorld()) return;
        var riders = cart.getPassengers();
        if (riders.isEmpty()) return;
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // The straight-line length of the step, vertical part included. Example: dx 0.3, dy 0, dz
        // 0.4 gives 0.5 for each player riding.
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        for (Entity rider : riders)
            if (rider instanceof Player player)
                rides.moved(player.getUniqueId(), player.getName(), distance);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void startRide(VehicleEnterEvent event) {
        // Ride sessions start only for players entering a minecart; endRide and endRideOnQuit
        // close them.
        if (rides != null
                && event.getVehicle() instanceof Minecart
                && event.getEntered() instanceof Player player)
            rides.start(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void endRide(VehicleExitEvent event) {
        // Ends a session for any vehicle exit by a player.
        if (rides != null && event.getExited() instanceof Player player) rides.end(player.getUniqueId());
    }

    @EventHandler
    public void endRideOnQuit(PlayerQuitEvent event) {
        // Also ends the session when the player leaves the server while riding.
        if (rides != null) rides.end(event.getPlayer().getUniqueId());
    }

    private void saveRides() {
        // The ledger is captured once, so a replacement by recoverFiles does not redirect a write
        // that is already scheduled.
        var store = rides;
        var snapshot = store == null ? null : store.takeChanges();
        if (snapshot == null) return;
        // Changes are taken on the server thread and written on a worker thread. On failure,
        // store.failed is scheduled back onto the server thread one tick later.
        tasks.async(() -> {
            try {
                store.write(snapshot);
            } catch (IOException problem) {
                getLogger().warning("Could not save riders.yml: " + problem.getMessage());
                // Runs through tasks.later so failed executes on the server thread rather than the
                // worker.
                tasks.later(1L, store::failed);
            }
        });
    }

    /** Handles each block step of a minecart: map survey, signs, switches and speed. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(VehicleMoveEvent event) {
        // Runs at MONITOR, after other plugins have had their say.
        if (!(event.getVehicle() instanceof Minecart cart)) return;
        // Distance is counted before the busy check, so riding over special cart blocks still
        // counts.
        countRide(cart, event.getFrom(), event.getTo());
        // Carts that CartBlocks reports busy get no signs, routing or speed changes.
        if (cartBlocks.busy(cart.getUniqueId())) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves inside one block return here, so the work below runs once per block entered.
        if (from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) return;
        // No rail at the new position means no survey, signs or routing.
        Block rail = Track.railAt(to.getBlock());
        if (rail == null) return;
        // The rail's column is recorded in the map on every block step.
        network(rail.getWorld()).add(rail.getX(), rail.getZ());
        Vector velocity = cart.getVelocity();
        // The heading comes from the velocity. When that yields none, the heading from the step
        // itself is used.
        BlockFace direction = Track.heading(velocity.getX(), velocity.getZ());
        if (direction == null) direction = Track.heading(to.getX() - from.getX(), to.getZ() - from.getZ());

        // Trailing cars of a train apply only speed, destination and freight signs. They skip
        // station and collect signs, switch routing and the max-speed update.
        if (trains.trailing(cart.getUniqueId())) {
            for (RailSign sign : actingSigns(rail)) {
                if (sign.kind() != RailSign.Kind.SPEED
                        && sign.kind() != RailSign.Kind.DEST
                        && sign.kind() != RailSign.Kind.FREIGHT) continue;
                act(cart, rail, sign, direction);
            }
            return;
        }
        // The switch one block ahead is set before the cart arrives, then signs act, then the
        // current rail is routed, then the speed is set.
        if (direction != null) {
            // Set the switch ahead before the cart reaches it.
            Block ahead = Track.railAt(rail.getRelative(direction));
            if (ahead != null) route(cart, ahead, direction);
        }
        // Station signs may hold or teleport the cart during this loop, before the current rail is
        // routed and the max speed set.
        for (RailSign sign : actingSigns(rail)) act(cart, rail, sign, direction);
        if (direction != null) route(cart, rail, direction);
        // Applied on every block step, so block speeds and curve slowing follow the cart.
        cart.setMaxSpeed(maxSpeed(cart, rail, direction));
    }

    /** Combines block speed, the cart's own speed setting, the cap and the slow-before-curve rule. */
    double maxSpeed(Minecart cart, Block rail, BlockFace direction) {
        // The support block below the rail selects the block speed.
        Block under = rail.getRelative(BlockFace.DOWN);
        Double blockSpeed = blockSpeeds.get(under.getType());
        // An area where rail speed is not allowed ignores block speeds there.
        if (blockSpeed != null && !flags.allowed(RailsFlags.Key.RAIL_SPEED, under.getLocation()))
            blockSpeed = null;
        // Without a block speed, the cart's own sign speed is used, or the default speed when the
        // cart has none.
        double limit = blockSpeed != null
                ? blockSpeed
                : cart.getPersistentDataContainer()
                        .getOrDefault(speedKey, PersistentDataType.DOUBLE, defaultSpeed);
        // Example: block speed 0.8 with cap 1.5 gives 0.8. With curveSpeed 0.4 and a bend found
        // within lookahead 3 blocks, the result is 0.4.
        limit = Math.min(limit, cap);
        // A fast cart slows down before a curve ahead.
        if (slowBeforeCurves && limit > curveSpeed && direction != null)
            if (flags.allowed(RailsFlags.Key.RAIL_SPEED, rail.getLocation())
                    && Track.bendAhead(
                            rail,
                            direction,
                            lookahead,
                            blockAtEnd -> cartBlocks.launches(blockAtEnd)))
                limit = curveSpeed;
        return limit;
    }

    /** Sets a plain rail's shape from a switch sign or, without one, from automatic routing. */
    private void route(Minecart cart, Block rail, BlockFace direction) {
        // Only Material.RAIL is handled, the one rail type whose shape can curve; other rails
        // return here.
        if (rail.getType() != Material.RAIL || !(rail.getBlockData() instanceof Rail path)) return;
        BlockFace chosen = null;
        boolean annotated = false;
        // The first switch sign decides. The route comes from its rule matching the cart's
        // destination.
        for (RailSign sign : actingSigns(rail))
            if (sign.kind() == RailSign.Kind.SWITCH) {
                // A switch sign with no matching rule leaves chosen null but still counts as
                // annotated, so automatic routing is not tried and the rail stays as it is.
                chosen = sign.route(destination(cart));
                // A sign's route is still subject to the area's routing flag.
                if (chosen != null
                        && !flags.allowed(RailsFlags.Key.RAIL_ROUTING, rail.getLocation()))
                    return;
                annotated = true;
                break;
            }
        // Automatic routing runs only on rails without a switch sign.
        if (!annotated) chosen = autoRoute(cart, rail, direction);
        // Track.junction turns the entry direction and the chosen exit into a rail shape.
        Rail.Shape wanted = chosen == null ? null : Track.junction(direction, chosen);
        // The block is written only when the rail supports the shape and its shape actually
        // changes.
        if (wanted != null && path.getShapes().contains(wanted) && path.getShape() != wanted) {
            path.setShape(wanted);
            // applyPhysics false keeps neighbouring blocks from being updated by the shape change.
            rail.setBlockData(path, false);
        }
    }

    /**
     * Returns the exit to take at this rail, or null to leave the rail as it is.
     */
    private BlockFace autoRoute(Minecart cart, Block rail, BlockFace heading) {
        // Routing off, no destination, a blank destination or a denied area flag all return null
        // before any cache or search work.
        if (!routing) return null;
        String wanted = destination(cart);
        if (wanted == null
                || wanted.isBlank()
                || !flags.allowed(RailsFlags.Key.RAIL_ROUTING, rail.getLocation())) return null;
        World world = rail.getWorld();
        // A pinned platform becomes part of the cache key, so pinned and unpinned carts do not
        // share a result.
        Long target = selectedPlatform(cart, wanted);
        // Example key: "null:<block key>:NORTH:central" for an unpinned cart entering the rail
        // heading north towards "Central".
        String cacheKey = target + ":" + core.compat().platform().getBlockKey(rail) + ":"
                + heading + ":" + wanted.toLowerCase(Locale.ROOT);
        // Results are looked up under the current map revision, so results from an older map are
        // not used.
        long revision = network(world).revision();
        Optional<BlockFace> known = routes.get(world.getUID(), revision, cacheKey);
        // A cached empty Optional means "no turn" and still counts as a hit; only null means
        // nothing was cached.
        if (known != null) {
            routeNotice(cart, wanted, routes.notice(world.getUID(), cacheKey));
            return known.orElse(null);
        }
        String status = null;

        Router.Grid grid = new WorldGrid(world);
        BlockFace next = null;
        // Only junctions are searched. Other rails cache a null exit and a null status.
        boolean junction = Router.junction(grid, rail.getX(), rail.getY(), rail.getZ());
        if (junction) {
            // Goals are all stations whose name equals the destination, ignoring case, or only the
            // pinned one when a platform is pinned.
            var goals = new ArrayList<Router.Target>();
            for (Network.Station station : network(world).stations()) {
                // A pinned platform limits the goals to that one station.
                if (target != null && target != station.key()) continue;
                if (!station.name().equalsIgnoreCase(wanted)) continue;
                goals.add(new Router.Target(station.x(), station.y(), station.z()));
            }
            // The search starts at this rail in the cart's direction and is bounded by
            // routingLimit.
            Router.Turn turn =
                    Router.search(grid, rail.getX(), rail.getY(), rail.getZ(), heading, goals, routingLimit);
            next = turn.exit();
            // The status is a language key for a missing or estimated route, or "confirmed".
            status = next == null
                    ? "rail-route-missing"
                    : turn.estimated() ? "rail-route-estimated" : "confirmed";
            routeNotice(cart, wanted, status);
        }
        // Non-junctions and failed searches are cached too.
        routes.put(world.getUID(), revision, cacheKey, next, status);
        return next;
    }

    private static final NamespacedKey ROUTE_NOTICE =
            new NamespacedKey("vystormrails", "route_notice");
    /**
     * Running total of items moved by freight signs since enable.
     */
    private long freightMoved;

    /** Tells riders once per destination when a route is missing or only estimated. */
    private void routeNotice(Minecart cart, String wanted, String reason) {
        // Null comes from a cached non-junction, so it neither tells riders anything nor clears
        // the stored state.
        if (reason == null) return;
        var store = cart.getPersistentDataContainer();
        // A confirmed route clears the stored state, so a later failure for the same destination
        // is reported again.
        if (reason.equals("confirmed")) {
            store.remove(ROUTE_NOTICE);
            return;
        }
        String state = reason + "/" + wanted;
        // Example: the stored state "rail-route-missing/Central" silences repeats until the reason
        // or the destination changes.
        if (state.equals(store.get(ROUTE_NOTICE, PersistentDataType.STRING))) return;
        store.set(ROUTE_NOTICE, PersistentDataType.STRING, state);
        // Every rider of the whole train is told, not only the riders of this car.
        for (Entity entity : trainPassengers(cart))
            if (entity instanceof Player player) lang.send(player, reason, "dest", wanted);
    }

    /**
     * The world as seen by Router, answering only from blocks in loaded chunks.
     */
    private record WorldGrid(World world) implements Router.Grid {
        @Override
        public boolean loaded(int x, int z) {
            // A shift by 4 turns block coordinates into chunk coordinates; 33 becomes chunk 2.
            return world.isChunkLoaded(x >> 4, z >> 4);
        }

        @Override
        public Rail.Shape rail(int x, int y, int z) {
            // Heights outside the world return null without calling getBlockAt.
            if (y < world.getMinHeight() || y >= world.getMaxHeight()) return null;
            Block block = world.getBlockAt(x, y, z);
            return Track.isRail(block.getType()) && block.getBlockData() instanceof Rail path
                    ? path.getShape()
                    : null;
        }

        @Override
        public boolean plain(int x, int y, int z) {
            // Only a regular rail counts as plain, matching the only rail type route can reshape.
            return y >= world.getMinHeight()
                    && y < world.getMaxHeight()
                    && world.getBlockAt(x, y, z).getType() == Material.RAIL;
        }
    }

    /** Applies one rail sign to a cart passing over it. */
    private void act(Minecart cart, Block rail, RailSign sign, BlockFace direction) {
        // Runs once per sign per block entered, in the order actingSigns returns them.
        var data = cart.getPersistentDataContainer();
        switch (sign.kind()) {
            // A speed of 0 or less removes the cart's own limit, so maxSpeed falls back to block
            // speed or the default. Other values are stored capped at cap.
            case SPEED -> {
                // A reset sign removes the cart's own limit.
                if (sign.speed() <= 0.0) data.remove(speedKey);
                else data.set(speedKey, PersistentDataType.DOUBLE, Math.min(sign.speed(), cap));
            }
            // Destination signs are ignored while destinations are off or for timetabled trains.
            case DEST -> {
                // Scheduled trains keep their line's destination.
                if (destinationsOff || scheduledTrain(cart)) return;
                cartDestination(cart, sign.text());
                // The speedometer is paused for 3.5 s, so its next tick does not overwrite the
                // confirmation on the action bar.
                for (Entity passenger : cart.getPassengers())
                    if (passenger instanceof Player player) {
                        pauseSpeedometer(player);
                        core.compat()
                                .platform()
                                .sendActionBar(
                                        player,
                                        lang.component(player, "dest-set", "dest", sign.text()));
                    }
            }
            // A collected cart goes back to its owner or drops as an item.
            case COLLECT -> {
                // Only empty, unscheduled, uncoupled rideable carts are collected.
                if (scheduled(cart)
                        || !(cart instanceof RideableMinecart)
                        || !cart.getPassengers().isEmpty()
                        || trains.coupled(cart.getUniqueId())) return;
                // collect also removes any hold the cart had.
                collect(cart);
            }
            // The station is recorded in the map on each pass, so the map follows the sign's
            // current text.
            case STATION -> {
                // Record the station in the network map.
                network(rail.getWorld())
                        .station(new Network.Station(
                                sign.text(),
                                rail.getX(),
                                rail.getY(),
                                rail.getZ()));
                // A cart already waiting here is left alone.
                if (holds.containsKey(cart.getUniqueId())) return;
                // The sign's direction wins; otherwise the cart leaves the way it came in.
                BlockFace bound = sign.direction() != null ? sign.direction() : direction;
                // The departure speed is at least the default and at least 0.2. Example: velocity
                // 0.1 with default 0.4 gives 0.4; velocity 0.9 gives 0.9.
                double carried = Math.max(
                        cart.getVelocity().length(), Math.max(defaultSpeed, 0.2));
                cart.setVelocity(new Vector());
                // Recenter by the observed resting depth instead of magnetizing to Y+0.5 or Y-0.5.
                var centered = rail.getLocation()
                        .add(0.5, cart.getLocation().getY() - rail.getY(), 0.5);
                // Keeps the cart's facing. Passengers are moved along with the cart by Core's
                // teleport helper.
                centered.setYaw(cart.getLocation().getYaw());
                core.compat().passengers().teleportRetainingPassengers(cart, centered);
                // The packed coordinate of this stop, compared with the pinned platforms.
                long arrivedKey = Network.pack(rail.getX(), rail.getY(), rail.getZ());
                String destination = destination(cart);
                Long target = selectedPlatform(cart, destination);
                // Arrived when the name matches and any pinned platform is this one.
                boolean exact = arrived(sign.text(), destination)
                        && (target == null || target.longValue() == arrivedKey);
                // Example: a 30-second sign gives now plus 30,000 ms.
                long departure = System.currentTimeMillis() + sign.seconds() * 1_000L;
                var active = activeLines();
                // Riders of a timetabled train do not use their personal destinations, and
                // destinations are not cleared at the stop.
                boolean assignedTrain =
                        active != null && active.bound(cart);
                // A timetable line may set its own departure for the cart.
                long lineDeparture = active == null
                        ? -1L
                        : active.arrive(cart, sign.text(), departure, bound, carried);
                // The line returns 0 when it takes charge of the cart itself: no hold, no notices,
                // no clearing. A positive value replaces the sign's departure time; a negative
                // value, always the case without active lines, keeps the sign's wait.
                if (lineDeparture == 0L) return;
                // The hold stores the station name, so tickHolds charges this station's fare at
                // departure.
                Hold stationHold = new Hold(
                        lineDeparture > 0L ? lineDeparture : departure, bound, carried, sign.text());
                // Replaces any earlier hold for this cart, though the holds check above normally
                // prevents that.
                holds.put(cart.getUniqueId(), stationHold);
                // Only sign-timed holds are saved on the cart; line departures come from the
                // timetable.
                if (lineDeparture < 0L) saveWait(cart, stationHold);
                // Rounds the remaining time up to whole seconds. Example: 2,001 ms left gives 3; a
                // time already past gives 0.
                long seconds =
                        Math.max(0L, ((lineDeparture > 0L ? lineDeparture : departure) - System.currentTimeMillis() + 999L) / 1_000L);
                // Notices go to every rider of the whole train.
                for (Entity passenger : trainPassengers(cart))
                    if (passenger instanceof Player player) {
                        // The fare preview uses the car the player actually sits in, so the fare
                        // comes from that car's world.
                        previewFare(
                                player,
                                player.getVehicle() instanceof Minecart seat ? seat : cart,
                                sign.text(),
                                stationHold.until());
                        // A blank station name is shown with the translated "unnamed" text.
                        String name = sign.text().isBlank()
                                ? lang.plain(player, "station-unnamed")
                                : sign.text();
                        // From 180 s left, the notice shows the departure clock time and the
                        // rounded wait; below that, seconds.
                        core.compat()
                                .platform()
                                .sendActionBar(
                                        player,
                                        seconds >= 180L
                                                ? lang.component(
                                                        player,
                                                        "rail-arrival-time",
                                                        "station",
                                                        name,
                                                        "time",
                                                        clockTime(stationHold.until()),
                                                        "wait",
                                                        waitText(player, seconds))
                                                : lang.component(
                                                        player,
                                                        "station-arrive",
                                                        "station",
                                                        name,
                                                        "seconds",
                                                        Long.toString(seconds)));
                        // The player's data is needed for the per-world platform pin.
                        var store = player.getPersistentDataContainer();
                        // Outside a timetable, a rider's own destination decides whether they arrived.
                        boolean separateTarget = !assignedTrain;
                        // Outside a timetable, a rider with no own destination follows the cart's
                        // result.
                        String own = separateTarget ? destination(player) : null;
                        // Starts from the cart-level result.
                        boolean personal = exact;
                        // A rider's own destination and platform pin override the cart's result.
                        if (own != null)
                            personal = arrived(sign.text(), own)
                                    && matchesPlatform(store, platformKey(player), arrivedKey);
                        // The bell plays when this is not the rider's stop, or when it is but
                        // titles are off. Quiet players hear neither sound.
                        if (!quiet(player) && (!personal || !arrivalTitle))
                            // A bell distinguishes ordinary stops from a satisfied destination.
                            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.6f, 1.2f);
                        // The title's subtitle tells whether the destination was cleared, which
                        // only happens outside timetables and with arrival.clear-destination on.
                        if (personal && arrivalTitle) {
                            core.compat()
                                    .platform()
                                    .showTitle(
                                            player,
                                            Title.title(
                                                    lang.component(
                                                            player,
                                                            "arrival-title",
                                                            "station",
                                                            name),
                                                    lang.component(
                                                            player,
                                                            arrivalClear && !assignedTrain
                                                                    ? "arrival-subtitle-cleared"
                                                                    : "arrival-subtitle",
                                                            "station",
                                                            name)));
                            // The chime marks a reached destination and replaces the bell.
                            if (!quiet(player))
                                player.playSound(
                                        player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.7f, 1.0f);
                        }
                    }
                // Clears only the destinations that match this stop and its platform, on every car
                // and rider of the train.
                if (arrivalClear && !assignedTrain)
                    clearDestination(cart, sign.text(), arrivedKey);
            }
            case FREIGHT -> {
                // Only carts with an inventory take part. A cart already held waits out its hold
                // first.
                if (!(cart instanceof InventoryHolder cargo)
                        || holds.containsKey(cart.getUniqueId())) return;
                // Freight needs the freight switch and the area's freight flag.
                if (!freightEnabled()
                        || !flags.allowed(RailsFlags.Key.FREIGHT, rail.getLocation())) return;
                // A missing container makes the sign do nothing.
                Inventory warehouse = freightContainer(rail, sign.direction());
                if (warehouse == null) return;
                // Per-stop limit clamped to 1–3,456, which is 54 slots of 64 items.
                int limit = Math.clamp(getConfig().getInt("freight.items-per-stop", 256), 1, 54 * 64);
                // "load" moves items into the cart, "unload" moves them into the container, and
                // any other text exchanges both ways.
                int moved = switch (sign.text()) {
                    case "load" -> Freight.move(warehouse, cargo.getInventory(), limit);
                    case "unload" -> Freight.move(cargo.getInventory(), warehouse, limit);
                    default -> Freight.exchange(cargo.getInventory(), warehouse, limit);
                };
                // Counted whether or not the cart stops.
                freightMoved += moved;
                // Same departure-speed floor as at stations.
                double carried = Math.max(
                        cart.getVelocity().length(), Math.max(defaultSpeed, 0.2));
                // The cart waits only when items moved and the sign sets a wait, so an idle
                // freight stop never delays a cart.
                if (moved > 0 && sign.seconds() > 0) {
                    cart.setVelocity(new Vector());
                    var hold = new Hold(
                            System.currentTimeMillis() + sign.seconds() * 1_000L, direction, carried);
                    holds.put(cart.getUniqueId(), hold);
                    saveWait(cart, hold);
                }
            }
            default -> {
            }
        }
    }

    boolean freightEnabled() {
        return getConfig().getBoolean("freight.enabled", true);
    }

    /**
     * Finds a loaded container beside or below the rail or its support block, only on the selected
     * side when one is given.
     */
    private Inventory freightContainer(Block rail, BlockFace selected) {
        // The rail's own sides are searched first, then the support block's sides. DOWN from the
        // rail is the support itself, and DOWN from the support is the block beneath it.
        Block support = rail.getRelative(BlockFace.DOWN);
        // The first loaded container found, in N, E, S, W, DOWN order, wins.
        for (Block start : new Block[] {rail, support}) {
            BlockFace[] sides = {
                BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.DOWN
            };
            // With a selected side, only that side is checked at each level.
            for (BlockFace side : sides)
                if (selected == null || side == selected) {
                    Block neighbour = start.getRelative(side);
                    // Chunks are never loaded; getState is read without a snapshot.
                    if (Track.loaded(neighbour)
                            && core.compat().platform().getState(neighbour, false)
                                    instanceof Container container)
                        return container.getInventory();
                }
        }
        return null;
    }

    /**
     * Needs both a fare ledger that opened and the fares switch.
     */
    boolean faresEnabled() {
        return fares != null && getConfig().getBoolean("fares.enabled", true);
    }

    /**
     * Core and a usable Vault economy are both needed.
     */
    boolean economyReady() {
        return core != null && economy() != null;
    }

    /** The Vault economy, or null when it is missing or unavailable. */
    private VaultInterface economy() {
        try {
            var vault = core.vault();
            return vault != null && vault.isEconomyAvailable() ? vault : null;
        } catch (RuntimeException | LinkageError none) {
            return null;
        }
    }

    /**
     * Returns null when the entity has no world. Fares treats a null world as the
     * world-independent set.
     */
    private static UUID worldId(Entity entity) {
        return entity.getWorld() == null ? null : entity.getWorld().getUID();
    }

    /** Shows the fare due at the coming departure, and the ticket's expiry if one is valid. */
    private void previewFare(Player player, Minecart cart, String station, long departureAt) {
        // No preview while fares are off, the fare is zero or there is no economy.
        if (!faresEnabled()) return;
        double fare = fares.fare(worldId(cart), station);
        var economy = economy();
        if (fare <= 0 || economy == null) return;
        // Free riders and riders exempted by the area's fare flag see nothing.
        if (player.hasPermission("vystormrails.fare.free")
                || !flags.allowed(RailsFlags.Key.FARES, player, cart.getLocation())) return;
        // A valid ticket's expiry is always shown.
        long now = System.currentTimeMillis();
        long until = fares.ticket(player.getUniqueId(), now);
        // Shown only while the ticket is still valid.
        if (until > now) showExpiry(player, until, now);
        // Warn only when the ticket does not cover the departure.
        if (until <= Math.max(now, departureAt))
            lang.send(player, "fare-preview", "fare", economy.format(fare));
    }

    /** Ticket expiry in minutes and as a UTC clock time. */
    private void showExpiry(Player player, long until, long now) {
        // Minutes are rounded up. Example: 61 s left gives (61,000 + 59,999) / 60,000 = 2.
        lang.send(
                player,
                "ticket-expiry",
                "minutes",
                (until - now + 60_000L - 1L) / 60_000L,
                "expiry",
                clockTime(until));
    }

    String waitText(Player player, long seconds) {
        // Minutes are rounded up. Example: 185 s gives 4 minutes; 3,700 s gives 62 minutes, shown
        // as 1 hour 2 minutes.
        long minutes = (seconds + 59L) / 60L;
        return minutes < 60L
                ? lang.plain(player, "rail-minutes", "minutes", minutes)
                : lang.plain(player, "rail-hours-minutes", "hours", minutes / 60L, "minutes", minutes % 60L);
    }

    static String clockTime(long millis) {
        // Formatted in UTC with a new formatter on each call, so it does not depend on the
        // server's time zone.
        return DateTimeFormatter.ofPattern("HH:mm:ss 'UTC'")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(millis));
    }

    /**
     * Charges each paying rider the station fare; riders who cannot pay are put off the cart. A
     * deposit to the payee that fails is recorded as an outstanding payout.
     */
    private void chargeFares(Minecart cart, String station) {
        // Called by tickHolds once per car at departure, with the station stored in the hold.
        if (!faresEnabled()) return;
        double fare = fares.fare(worldId(cart), station);
        if (fare <= 0) return;
        var economy = economy();
        if (economy == null) return;
        long now = System.currentTimeMillis();
        String payee = getConfig().getString("fares.payee", "");
        // A copy is iterated because riders who cannot pay are removed during the loop.
        for (Entity entity : List.copyOf(cart.getPassengers()))
            if (entity instanceof Player player) {
                // Free riders and riders with any nonzero ticket value are not charged.
                if (player.hasPermission("vystormrails.fare.free")) continue;
                if (fares.ticket(player.getUniqueId(), now) > 0) continue;
                // A world rule can individually suspend the station fare for riders.
                if (!flags.allowed(RailsFlags.Key.FARES, player, cart.getLocation())) continue;
                // A failed balance check or withdrawal puts the rider off the cart and quotes the
                // fare and the day-ticket price.
                if (!economy.has(player, fare) || !economy.withdraw(player, fare).successful()) {
                    cart.removePassenger(player);
                    lang.send(
                            player,
                            "fare.unpaid",
                            "station",
                            station,
                            "fare",
                            economy.format(fare),
                            "ticket",
                            economy.format(dayTicketPrice()));
                    continue;
                }
                // Without a payee the fare is only withdrawn.
                if (payee != null && !payee.isBlank()) {
                    OfflinePlayer recipient =
                            core.compat().platform().getOfflinePlayerIfCached(payee.strip());
                    // The deposit fails when the payee is not cached, the provider reports failure
                    // or it throws.
                    boolean paid = false;
                    try {
                        // Only a cached payee can receive the deposit.
                        var deposit = recipient == null ? null : economy.deposit(recipient, fare);
                        paid = deposit != null && deposit.successful();
                    } catch (RuntimeException providerProblem) {
                        Logger.getLogger("VystormRails")
                                .warning("Fare deposit failed: " + providerProblem);
                    }
                    // The rider has already paid; only the payee's share is recorded as owed and
                    // logged.
                    if (!paid) {
                        // Keep the debt owed to the payee on record.
                        try {
                            // The ledger write may fail too; the log line below is written in
                            // either case.
                            fares.recordPayout(player.getUniqueId(), payee, fare, station, worldId(cart));
                        } catch (IOException storage) {
                            Logger.getLogger("VystormRails")
                                    .severe("Cannot write payout record: " + storage);
                        }
                        Logger.getLogger("VystormRails")
                                .severe(
                                        "Outstanding fare payout: rider="
                                                + player.getUniqueId()
                                                + " amount="
                                                + fare
                                                + " station="
                                                + station
                                                + " payee="
                                                + payee);
                    }
                }
                // The paid notice is shown on the action bar with the speedometer paused.
                pauseSpeedometer(player);
                core.compat()
                        .platform()
                        .sendActionBar(
                                player,
                                lang.component(
                                        player,
                                        "fare.paid",
                                        "fare",
                                        economy.format(fare),
                                        "station",
                                        station));
            }
    }

    private double dayTicketPrice() {
        // Example: -5 becomes 0; NaN or infinity becomes 50.
        double value = getConfig().getDouble("fares.day-ticket", 50);
        return Double.isFinite(value) ? Math.max(0, value) : 50.0;
    }

    /** Departures and ticket state for a station panel, or null when there is nothing to show. */
    RailsPanel.Board board(Player player, String station) {
        // Departures are shown only while the lines switch is on and a timetable is loaded.
        var departures = lines != null && RailSwitches.on(getConfig(), "lines.enabled")
                ? lines.board(player.getWorld().getUID(), station, System.currentTimeMillis())
                : null;
        // Tickets are offered with fares on, the ticket permission and either an economy or a free
        // ticket.
        boolean ticketAvailable =
                faresEnabled()
                        && (economy() != null || dayTicketPrice() == 0)
                        && player.hasPermission("vystormrails.ticket");
        // Neither departures nor tickets means no board.
        if (departures == null && !ticketAvailable) return null;
        var vault = economy();
        // Fare and ticket lookups happen only when tickets are available.
        double fare =
                ticketAvailable ? fares.fare(worldId(player), station) : 0.0;
        long now = System.currentTimeMillis();
        long until = ticketAvailable ? fares.ticket(player.getUniqueId(), now) : 0L;
        // Hours are rounded up with a minimum of 1; 3,600,001 ms left gives 2. The last flag is
        // false only for a free rider without a ticket.
        return new RailsPanel.Board(
                departures,
                ticketAvailable,
                fare <= 0 ? null : vault == null ? String.valueOf(fare) : vault.format(fare),
                vault == null ? "0" : vault.format(dayTicketPrice()),
                until > 0 ? Math.max(1L, (until - now + 3_599_999L) / 3_600_000L) : 0,
                until,
                until > 0 || !player.hasPermission("vystormrails.fare.free"));
    }

    /** Shows the price and expiry of a day ticket and buys it once the player confirms. */
    void confirmTicket(Player player, Runnable back) {
        // The feature-off message is sent when fares are disabled.
        if (!faresEnabled()) {
            lang.send(player, "feature-off");
            return;
        }
        if (!player.hasPermission("vystormrails.ticket")) return;
        long now = System.currentTimeMillis();
        // The current ticket is captured for the stale-quote check in the confirm callback.
        long existing = fares.ticket(player.getUniqueId(), now);
        // Free riders do not need a ticket.
        if (existing == 0 && player.hasPermission("vystormrails.fare.free")) {
            lang.send(player, "rail-free-rider");
            return;
        }
        // A free ticket can be bought without an economy.
        double amount = dayTicketPrice();
        var economy = economy();
        // A priced ticket without an economy is refused.
        if (economy == null && amount > 0) {
            lang.send(player, "fare.no-economy");
            return;
        }
        // Only warns that no station has a positive fare; the ticket is still offered.
        if (fares.all(worldId(player)).values().stream().noneMatch(value -> value > 0))
            lang.send(player, "fare.list-none");
        String price = economy == null ? String.valueOf(amount) : economy.format(amount);
        // The quote shows 24 hours after the later of now and the current expiry, as an ISO
        // instant.
        String expiry = Instant.ofEpochMilli(Math.max(now, existing) + 86_400_000L).toString();
        // The confirm dialog keeps its prompt only while the last predicate stays true for the
        // player.
        core.dialogs()
                .confirm(
                        owner,
                        player,
                        lang.plain(player, "panel-buy-ticket"),
                        lang.plain(player, "rails-ticket-quote", "price", price, "expiry", expiry),
                        () -> {
                            // Permissions and the fares switch are checked again, since they may
                            // change while the dialog is open.
                            if (!player.hasPermission("vystormrails.use")
                                    || !player.hasPermission("vystormrails.ticket")
                                    || !faresEnabled()) return;
                            // Any ledger or price change during confirmation forces a fresh quote.
                            if (amount != dayTicketPrice()
                                    || existing
                                            != fares.ticket(player.getUniqueId(), System.currentTimeMillis())) {
                                // A changed price or ticket opens a new quote through a recursive
                                // call instead of buying.
                                confirmTicket(player, back);
                                return;
                            }
                            // Buys through ticket, which charges and writes the ledger, then
                            // returns to the caller's screen.
                            ticket(player, true);
                            back.run();
                        },
                        back,
                        still ->
                                still.isOnline()
                                        && still.hasPermission("vystormrails.use")
                                        && still.hasPermission("vystormrails.ticket")
                                        && faresEnabled());
    }

    void ticket(Player player, boolean buy) {
        // With buy false only the status is reported; with buy true a ticket is purchased.
        if (!faresEnabled()) {
            lang.send(player, "feature-off");
            return;
        }
        var economy = economy();
        long now = System.currentTimeMillis();
        // The current ticket state, used by both branches.
        long until = fares.ticket(player.getUniqueId(), now);
        // Status path: no ticket and no economy for a priced ticket gives the no-economy message.
        if (!buy) {
            // The no-economy case for a ticket that has a price.
            if (until == 0 && economy == null && dayTicketPrice() > 0) {
                lang.send(player, "fare.no-economy");
                return;
            }
            // Under an hour left, the expiry is shown in minutes instead of hours.
            if (until > now && until - now < 60 * 60_000L) {
                showExpiry(player, until, now);
                return;
            }
            // Hours are rounded up. Example: 90 minutes left gives 2.
            if (until > 0)
                lang.send(
                        player,
                        "fare.ticket-valid",
                        "hours",
                        Math.max(1L, (until - now + 3_599_999L) / 3_600_000L));
            else
                lang.send(
                        player,
                        "fare.ticket-none",
                        "price",
                        economy == null ? "0" : economy.format(dayTicketPrice()));
            return;
        }
        // Free riders without a ticket are told they need none.
        if (until == 0 && player.hasPermission("vystormrails.fare.free")) {
            lang.send(player, "rail-free-rider");
            return;
        }
        // The price is read at purchase time.
        double price = dayTicketPrice();
        if (price > 0 && economy == null) {
            lang.send(player, "fare.no-economy");
            return;
        }
        // Withdrawal happens before the ledger write. economy is non-null here whenever price is
        // positive.
        if (price > 0
                && (!economy.has(player, price) || !economy.withdraw(player, price).successful())) {
            lang.send(player, "fare.too-poor", "price", economy.format(price));
            return;
        }
        try {
            // The ticket is bought for 24 hours.
            until = fares.buy(player.getUniqueId(), now, 24);
        } catch (IOException problem) {
            // A failed ledger write refunds a paid price, so the player is not charged without a
            // ticket.
            if (price > 0) economy.deposit(player, price);
            getLogger().warning("fares.yml not saved: " + problem.getMessage());
            lang.send(player, "fare.storage");
            return;
        }
        lang.send(
                player,
                "fare.ticket-bought",
                "price",
                price > 0 ? economy.format(price) : "0",
                "hours",
                Math.max(1L, (until - now + 3_599_999L) / 3_600_000L));
    }

    List<String> stationNames(Player player) {
        // Distinct, non-blank names in the map's station order.
        return network(player.getWorld()).stations().stream()
                .map(Network.Station::name)
                .filter(name -> !name.isBlank())
                .distinct()
                .toList();
    }

    boolean saved(Player player, String name) {
        // Compared ignoring case.
        return Favorites.read(player, player.getWorld().getUID()).stream().anyMatch(name::equalsIgnoreCase);
    }

    void lineMenu(Player player) {
        // Needs active timetables and the train permission; otherwise nothing happens.
        if (activeLines() == null || !player.hasPermission("vystormrails.train")) return;
        new LineEditor(this, player).open();
    }

    /** Prompts for a station's fare; the edit only applies while the player stays in the same world. */
    void editFare(Player player, String station, Runnable back) {
        // The world is captured, so the callback can detect a change of world.
        UUID world = player.getWorld().getUID();
        // No ledger or no permission means no prompt.
        if (fares == null || !player.hasPermission("vystormrails.fare")) return;
        // The prompt is filled with the current fare of the station in this world.
        core.dialogs()
                .prompt(
                        owner,
                        player,
                        lang.plain(player, "rails-edit-fare"),
                        station,
                        String.valueOf(fares.fare(world, station)),
                        value -> {
                            // The fare is set only if the player stayed in the same world, kept
                            // the permission and the station is still current. back runs in every
                            // case.
                            if (world.equals(player.getWorld().getUID())
                                    && player.hasPermission("vystormrails.fare")
                                    && favoriteStation(player, station) != null)
                                fare(player, station, value.strip());
                            back.run();
                        },
                        back,
                        still -> still.isOnline()
                                && world.equals(still.getWorld().getUID())
                                && still.hasPermission("vystormrails.use")
                                && still.hasPermission("vystormrails.fare"));
    }

    /** Station names for fare commands: the sender's known stations plus those that have a fare. */
    List<String> fareStations(CommandSender sender) {
        // Tab completion mixes the player's world stations with stations that already have a fare
        // in that world, or the world-independent fares for console senders.
        List<String> result = new ArrayList<>();
        if (sender instanceof Player player) result.addAll(stationNames(player));
        // Fared station names are added after the map's names.
        if (fares != null)
            result.addAll(fares.all(sender instanceof Player player ? worldId(player) : null).keySet());
        return result.stream().distinct().toList();
    }

    /**
     * Splits "station amount" input. The last word is taken as the amount when it looks like one or
     * when the rest names a known station.
     */
    void fareCommand(CommandSender sender, String value) {
        // Example: "Central Station 5" is not a known name, and its tail "5" looks like a number,
        // so it splits into station "Central Station" and amount "5".
        String station = value == null ? null : value.strip();
        String amount = null;
        // Known names are only looked up when there is input.
        List<String> known = station == null ? List.of() : fareStations(sender);
        // A whole input that matches a known name is never split, so station names that end in a
        // number stay whole.
        if (station != null && known.stream().noneMatch(station::equalsIgnoreCase)) {
            // Only the last space splits; a single word is never split.
            int separator = station.lastIndexOf(' ');
            // A leading space gives no split.
            if (separator > 0) {
                // The tail counts as an amount when it is "off", starts with a sign, digit, dot or
                // comma, or the part before it is a known station. Otherwise the whole input is
                // the station and its fare is shown.
                String tail = station.substring(separator + 1);
                if (tail.equalsIgnoreCase("off")
                        || tail.matches("[-+0-9.,].*")
                        || known.stream().anyMatch(station.substring(0, separator)::equalsIgnoreCase)) {
                    // The tail becomes the amount; the rest, stripped, becomes the station.
                    amount = tail;
                    station = station.substring(0, separator).strip();
                }
            }
        }
        // A null station lists all fares, and a null amount shows one fare.
        fare(sender, station, amount);
    }

    /** Lists all fares, shows one station's fare, or sets it. */
    void fare(CommandSender sender, String station, String amountText) {
        // Without a ledger, every fare command reports the storage problem.
        if (fares == null) {
            lang.send(sender, "fare.storage");
            return;
        }
        // Console commands manage the fares that apply without a world.
        UUID world = sender instanceof Player player ? worldId(player) : null;
        // Without an economy, amounts are shown as plain numbers.
        var economy = economy();
        // No station lists every fare of the sender's world.
        if (station == null) {
            if (fares.all(world).isEmpty()) {
                lang.send(sender, "fare.list-none");
                return;
            }
            fares.all(world)
                    .forEach((name, fare) -> lang.send(
                            sender,
                            "fare.row",
                            "station",
                            name,
                            "fare",
                            economy == null ? String.valueOf(fare) : economy.format(fare)));
            return;
        }
        // No amount shows the current fare, 0 when none is set.
        if (amountText == null) {
            lang.send(
                    sender,
                    "fare.row",
                    "station",
                    station,
                    "fare",
                    economy == null
                            ? String.valueOf(fares.fare(world, station))
                            : economy.format(fares.fare(world, station)));
            return;
        }
        // Parsing rules for the amount follow.
        double amount;
        // "off" and "0" both clear the fare.
        if (amountText.equalsIgnoreCase("off") || amountText.equals("0")) amount = 0;
        else
            try {
                // A comma is read as a decimal point, so "2,5" gives 2.5.
                amount = Double.parseDouble(amountText.replace(',', '.'));
            } catch (NumberFormatException invalid) {
                lang.send(sender, "fare.usage");
                return;
            }
        // Accepts 0 to 1,000,000 inclusive; NaN and infinity are refused.
        if (!Double.isFinite(amount) || amount < 0 || amount > 1_000_000) {
            lang.send(sender, "fare.usage");
            return;
        }
        try {
            // A storage failure leaves the fare unchanged and reports it.
            fares.set(world, station, amount);
        } catch (IOException problem) {
            lang.send(sender, "fare.storage");
            return;
        }
        lang.send(
                sender,
                amount > 0 ? "fare.set" : "fare.cleared",
                "station",
                station,
                "fare",
                economy == null ? String.valueOf(amount) : economy.format(amount));
    }

    /** Starts a released cart; a valid requested speed also raises its max speed to match. */
    private void launch(Minecart cart, BlockFace direction, double requested) {
        // A null direction leaves the cart standing still.
        if (direction == null) return;
        // Example: requested NaN gives max(maxSpeed, default). Requested 2.0 with cap 1.5 gives
        // 1.5, and the max speed is raised to at least 1.5.
        double speed = Double.isNaN(requested) || requested <= 0
                ? Math.max(cart.getMaxSpeed(), defaultSpeed)
                : Math.min(requested, cap);
        // Only a valid request raises the max speed; the fallback speed leaves it unchanged.
        if (!Double.isNaN(requested) && requested > 0)
            cart.setMaxSpeed(Math.max(cart.getMaxSpeed(), speed));
        // Velocity along the face's unit direction vector, times the speed.
        cart.setVelocity(direction.getDirection().multiply(speed));
    }

    /** Stores the hold on the cart so it survives chunk unloads and restarts. */
    private void saveWait(Minecart cart, Hold hold) {
        // A hold without a direction is not stored, because restoreWait would reject it.
        if (hold.direction() == null) return;
        // Example value: "until|EAST|0.4|Central". A freight hold stores an empty last field:
        // "until|EAST|0.4|".
        cart.getPersistentDataContainer()
                .set(
                        WAIT,
                        PersistentDataType.STRING,
                        hold.until()
                                + "|"
                                + hold.direction()
                                + "|"
                                + hold.speed()
                                + "|"
                                + (hold.station() == null ? "" : hold.station()));
    }

    public void loadedWaits(EntitiesLoadEvent event) {
        // Restores holds for every minecart in the loaded batch.
        for (Entity entity : event.getEntities())
            if (entity instanceof Minecart cart) restoreWait(cart);
    }

    private void restoreWait(Minecart cart) {
        // Overwrites any hold already in memory for this cart.
        var store = cart.getPersistentDataContainer();
        String stored = store.get(WAIT, PersistentDataType.STRING);
        if (stored == null) return;
        try {
            // The limit of 4 keeps any "|" inside a station name in the last field.
            String[] parts = stored.split("\\|", 4);
            // A bad direction or number throws IllegalArgumentException (NumberFormatException is
            // one); too few fields throws IndexOutOfBoundsException.
            var hold = new Hold(
                    Long.parseLong(parts[0]),
                    BlockFace.valueOf(parts[1]),
                    Double.parseDouble(parts[2]),
                    parts[3].isEmpty() ? null : parts[3]);
            // Negative times, non-horizontal directions and non-positive or non-finite speeds
            // count as damaged.
            if (hold.until() < 0L
                    || !Track.horizontal(hold.direction())
                    || !Double.isFinite(hold.speed())
                    || hold.speed() <= 0) throw new IllegalArgumentException();
            // The hold resumes with its original time, so a time already past releases the cart on
            // the next tick.
            holds.put(cart.getUniqueId(), hold);
        } catch (IllegalArgumentException | IndexOutOfBoundsException damaged) {
            // The cart is left unheld.
            store.remove(WAIT); // a damaged hold has no safe direction or schedule
        }
    }

    /** Keeps held carts still until their time, then charges fares and drives them out. */
    private void tickHolds() {
        // Runs every tick; an empty map costs nothing.
        if (holds.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The iterator allows removing entries during the loop.
        var it = holds.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // Entity lookup by UUID fails for unloaded or removed carts, which lose their hold
            // here.
            Entity entity = getServer().getEntity(entry.getKey());
            if (!(entity instanceof Minecart cart) || !cart.isValid()) {
                it.remove(); // unloaded or removed
                continue;
            }
            // The hold for this cart.
            Hold hold = entry.getValue();
            // With signs off, carts assigned to a line stay where they are.
            if (signsOff && TrainLines.assigned(cart)) {
                cart.setVelocity(new Vector());
                continue;
            }
            // Until the departure time the cart is stopped again on every tick.
            if (now < hold.until()) {
                // The velocity is reset on every tick while the cart waits.
                cart.setVelocity(new Vector()); // Minecraft's physics otherwise rolls it on
                // Rounded up to whole seconds, as at arrival.
                long seconds = (hold.until() - now + 999L) / 1_000L;
                // now / 50 counts 50 ms ticks, and the modulo by 20 is 0 in the window that starts
                // each whole second, so a tick landing there sends the countdown about once a
                // second.
                if (now / 50L % 20L == 0L)
                    // Update the countdown about once a second.
                    for (Entity passenger : trainPassengers(cart))
                        if (passenger instanceof Player player)
                            core.compat()
                                    .platform()
                                    .sendActionBar(
                                            player,
                                            seconds >= 180L
                                                    ? lang.component(
                                                            player,
                                                            "rail-time",
                                                            "time",
                                                            clockTime(hold.until()),
                                                            "wait",
                                                            waitText(player, seconds))
                                                    : lang.component(
                                                            player,
                                                            "station-countdown",
                                                            "seconds",
                                                            Long.toString(seconds)));
                continue;
            }
            // Removed before the departure checks, so a refused departure ends the hold rather
            // than retrying it.
            it.remove();
            // The saved wait is dropped with the hold.
            cart.getPersistentDataContainer().remove(WAIT);
            // A non-horizontal direction, or a line that refuses the departure, leaves the cart
            // unheld, uncharged and not launched.
            if (!Track.horizontal(hold.direction())
                    || (activeLines() != null && !activeLines().depart(cart))) continue;
            // Only station holds charge fares, once per car of the train.
            if (hold.station() != null)
                for (Minecart carriage : trainCars(cart)) chargeFares(carriage, hold.station());
            // Launches at the hold's carried speed.
            launch(cart, hold.direction(), hold.speed());
            for (Entity passenger : trainPassengers(cart))
                if (passenger instanceof Player player && !quiet(player))
                    player.playSound(
                            player.getLocation(), Sound.ENTITY_MINECART_RIDING, 0.4f, 1.4f);
        }
    }

    /** Another notice owns the action bar for a moment. */
    private void pauseSpeedometer(Player player) {
        // The speedometer stays silent for 3.5 s after another notice.
        if (noticeUntil != null) noticeUntil.put(player.getUniqueId(), System.currentTimeMillis() + 3_500L);
    }

    /** Whether the player turned rail sounds off. */
    private boolean quiet(Player player) {
        // True while the QUIET byte is present.
        return player.getPersistentDataContainer() != null
                && player.getPersistentDataContainer().has(QUIET, PersistentDataType.BYTE);
    }

    /** Toggles a stored player preference, claims returned carts, or shows cart info without an option. */
    private void preference(Player player, String option) {
        // No option shows the cart info instead.
        if (option == null) {
            info(player);
            return;
        }
        // All options need the info switch.
        if (off(player, "info.enabled")) return;
        if ("claim".equalsIgnoreCase(option)) {
            claim(player);
            return;
        }
        // Picks the player flag for the chosen option.
        NamespacedKey flag;
        if ("quiet".equalsIgnoreCase(option)) flag = QUIET;
        else if ("speedometer".equalsIgnoreCase(option)) flag = HIDE_SPEED;
        else if ("park".equalsIgnoreCase(option)) flag = PARK;
        else {
            lang.send(player, "rail-options");
            return;
        }
        // The flag lives in the player's own persistent data.
        var store = player.getPersistentDataContainer();
        // A present flag is removed, an absent one set.
        boolean enabled = !store.has(flag, PersistentDataType.BYTE);
        if (enabled) store.set(flag, PersistentDataType.BYTE, (byte) 1);
        else store.remove(flag);
        // The speedometer option is stored as HIDE_SPEED, so the reported state is inverted: the
        // first toggle hides it and shows ✗.
        boolean visible = flag.equals(HIDE_SPEED) ? !enabled : enabled;
        lang.send(player, "rail-option", "option", option, "state", visible ? "✓" : "✗");
    }

    /** Shows speed, max speed and destination distance in the action bar of riding players. */
    private void tickSpeedometer() {
        // The global speedometer switch from config.
        if (!speedometer) return;
        // Checks every online player riding a minecart.
        for (Player player : getServer().getOnlinePlayers()) {
            // Only riders of minecarts get the speedometer.
            if (!(player.getVehicle() instanceof Minecart cart)) continue;
            // Held carts show their countdown instead; players who hid the speedometer are
            // skipped.
            if (holds.containsKey(cart.getUniqueId())
                    || player.getPersistentDataContainer()
                            .has(HIDE_SPEED, PersistentDataType.BYTE)) continue;
            // Skipped while another notice owns the action bar.
            if (noticeUntil.getOrDefault(player.getUniqueId(), 0L) > System.currentTimeMillis())
                continue;
            // Speeds below 0.02 send nothing.
            double speed = cart.getVelocity().length();
            if (speed < 0.02) continue; // stopped carts keep their board quiet
            // The destination comes from the cart, so coupled cars and riders are considered.
            String value = destination(cart);
            // Current and max speed converted to km/h by Track.
            String kmh = Integer.toString(Track.kmh(speed));
            String max = Integer.toString(Track.kmh(cart.getMaxSpeed()));
            // The cart's position for the distance.
            Location at = cart.getLocation();
            // The target station for the distance.
            Network.Station goal = null;
            // A pinned platform gives its exact station; otherwise the nearest station with the
            // destination's name is used.
            if (value != null) {
                var directory = network(cart.getWorld());
                // The pin from the first matching car.
                Long target = selectedPlatform(cart, value);
                goal = target == null
                        ? directory.nearest(
                                value, at.getBlockX(), at.getBlockZ())
                        : directory.stationAt(target);
            }
            // Three forms: speed only, with a destination, or with a destination and the distance
            // when a station was found.
            core.compat()
                    .platform()
                    .sendActionBar(
                            player,
                            value == null
                                    ? lang.component(player, "speedometer", "kmh", kmh, "max", max)
                                    : goal == null
                                            ? lang.component(
                                                    player,
                                                    "speedometer-dest",
                                                    "kmh",
                                                    kmh,
                                                    "max",
                                                    max,
                                                    "dest",
                                                    value)
                                            : lang.component(
                                                    player,
                                                    "speedometer-dest-distance",
                                                    "kmh",
                                                    kmh,
                                                    "max",
                                                    max,
                                                    "dest",
                                                    value,
                                                    "distance",
                                                    Integer.toString(
                                                            Network.distance(
                                                                    goal, at.getBlockX(), at.getBlockZ()))));
        }
    }

    /** Signs under a rail, or none while signs are off. */
    private List<RailSign> signs(Block rail) {
        // Non-acting lookup, ignoring the area's sign flag; empty while signs are off.
        return signsOff ? List.of() : signs(rail, false);
    }

    /** Count of signs still using a retired header. */
    int oldHeaderCount() {
        // Counted from cached sign parses only.
        return oldSigns.size();
    }

    /** Records a station sign in the network without a cart having to pass it. */
    void indexSign(Block block) {
        // Lets a station sign enter the map as soon as it is seen, without a cart passing.
        Block rail = railForSign(block);
        // Chunks are never loaded, and non-rails are ignored.
        if (rail == null || !Track.loaded(rail) || !Track.isRail(rail.getType())) return;
        // Only station signs are indexed.
        sign(block).filter(sign -> sign.kind() == RailSign.Kind.STATION)
                .ifPresent(sign -> network(rail.getWorld())
                        .station(
                                new Network.Station(
                                        sign.text(), rail.getX(), rail.getY(), rail.getZ())));
    }

    private List<RailSign> actingSigns(Block rail) {
        // Acting signs must also pass the area's sign flag.
        return signs(rail, true);
    }

    /** Signs below a rail's support block and on its sides; acting signs also need the area flag. */
    private List<RailSign> signs(Block rail, boolean actionable) {
        // Acting lookups return nothing while signs are off; map lookups still read signs.
        if (actionable && signsOff) return List.of();
        // Most rails have at most one sign.
        var found = new ArrayList<RailSign>(1);
        // lower is the support block under the rail.
        Block lower = rail.getRelative(BlockFace.DOWN);
        // Example: for a rail at y 64, the support is at y 63 and a standing sign at y 62.
        addSign(found, lower.getRelative(BlockFace.DOWN), actionable); // sign below the support block
        // Wall signs count only when hung on the support block, which is what facing == side
        // checks.
        BlockFace[] sides = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        // Each of the four sides of the support is checked.
        for (BlockFace side : sides) {
            // The block beside the support.
            Block wall = lower.getRelative(side);
            // Unloaded neighbours are skipped, so no chunk is loaded.
            if (Track.loaded(wall)
                    && wall.getBlockData() instanceof WallSign wallSign
                    && wallSign.getFacing() == side) addSign(found, wall, actionable);
        }
        // Order: the standing sign below, then wall signs N, E, S, W.
        return found;
    }

    private void addSign(List<RailSign> found, Block block, boolean actionable) {
        // Map lookups skip the area flag; acting lookups require it.
        sign(block).filter(sign -> !actionable
                        || flags.allowed(RailsFlags.Key.RAIL_SIGNS, block.getLocation()))
                .ifPresent(found::add);
    }

    /**
     * Returns the cached or freshly parsed rail sign at the block.
     */
    private Optional<RailSign> sign(Block block) {
        // Unloaded blocks are not cached, so they are parsed again once loaded.
        if (!Track.loaded(block)) return Optional.empty(); // never load a chunk for a sign
        // Cache key for this block.
        var key = SignKey.of(core.compat().platform(), block);
        // Cached results, including "no sign", are returned directly.
        var cached = signCache.get(key);
        if (cached != null) return cached;
        // Empty when the block is not a sign or does not parse.
        var resolved = Optional.<RailSign>empty();
        // getState without a snapshot; only the front side is read.
        if (core.compat().platform().getState(block, false)
                instanceof Sign sign) {
            // The sign's lines as plain text.
            String[] lines = SignText.plainLines(sign.getSide(Side.FRONT));
            // The first line is stripped before the header check.
            String firstLine = lines[0].strip();
            // A retired header is matched ignoring case; signs using it are tracked in oldSigns.
            boolean legacy = acceptedHeaders != null && acceptedHeaders.contains(firstLine);
            // Records a sign that uses a retired header.
            if (legacy) oldSigns.add(key);
            // A sign that no longer uses a retired header leaves the count.
            if (!legacy && oldSigns != null) oldSigns.remove(key);
            // Parses with the retired header when one matched, otherwise with the current header.
            resolved = Optional.ofNullable(RailSign.parse(legacy ? firstLine : header, lines));
        }
        // The whole cache is dropped at 50,000 entries rather than evicting single ones.
        if (signCache.size() > 50_000) signCache.clear();
        // Stores the result, including empty.
        signCache.put(key, resolved);
        // The parse result for this block.
        return resolved;
    }

    /** Checks and formats rail signs as a player writes them. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        // The stale cache entry is dropped first, even when signs are off.
        signCache.remove(SignKey.of(core.compat().platform(), event.getBlock()));
        // With signs off, nothing is checked or formatted.
        if (signsOff) return;
        // The first line as plain text.
        String first = PlainTextComponentSerializer.plainText()
                .serialize(Optional.ofNullable(SignText.line(event, 0)).orElse(Component.empty()))
                .strip();
        // Signs without the current or a retired header, ignoring case, are left alone.
        if (!(header.equalsIgnoreCase(first) || acceptedHeaders.contains(first))) return;
        // The player who wrote the sign.
        Player player = event.getPlayer();
        // Writing a rail sign without permission cancels the edit.
        if (!player.hasPermission("vystormrails.sign")) {
            event.setCancelled(true);
            lang.send(player, "sign-denied");
            return;
        }
        // The four lines as plain text.
        String[] proposed = new String[4];
        for (int index = 0; index < 4; index++)
            proposed[index] = PlainTextComponentSerializer.plainText()
                    .serialize(Optional.ofNullable(SignText.line(event, index)).orElse(Component.empty()));
        // The rail this sign belongs to.
        Block rail = railForSign(event.getBlock());
        // A back-side edit, or a sign without a rail above it, only gets a placement hint and is
        // not cancelled.
        if (event.getSide() == Side.BACK || rail == null || !Track.isRail(rail.getType())) {
            lang.send(player, "rail-sign-placement");
            return;
        }
        // A retired header is replaced by the current one before parsing.
        proposed[0] = header;
        // Parsed with the current header.
        RailSign sign = RailSign.parse(header, proposed);
        // The verb is read from the second line.
        String verb = proposed[1].strip().toLowerCase(Locale.ROOT);
        // Switch rules are checked before the sign is stored.
        if (verb.equals("switch") || verb.equals("junction")) {
            // Reject malformed switch rules before the sign is stored.
            for (int line = 2; line < 4; line++)
                for (String rule : proposed[line].split("[,;]")) {
                    // Empty rules between separators are skipped.
                    if (rule.isBlank()) continue;
                    // The last colon splits the name from the direction, so names may contain
                    // colons.
                    int split = rule.lastIndexOf(':');
                    // Example: "Central:e" passes. ":e" (colon at index 0) and a rule without any
                    // colon fail, as does a direction Track.direction cannot read.
                    if (split < 1
                            || rule.substring(0, split).isBlank()
                            || Track.direction(rule.substring(split + 1)) == null) {
                        // A bad rule cancels the edit and names its line (1-based) and a syntax
                        // example.
                        event.setCancelled(true);
                        lang.send(
                                player,
                                "rail-sign-value",
                                "line",
                                line + 1,
                                "value",
                                rule,
                                "syntax",
                                "Central:e, *:w");
                        return;
                    }
                }
        }
        // An unparsable sign gets a syntax hint for its verb, or a generic error for unknown
        // verbs, and is left unformatted.
        if (sign == null) {
            // Hint text for each known verb.
            String syntax =
                    switch (verb) {
                        case "station", "halt" -> "0–600 s";
                        case "dest", "destination" -> "Central";
                        case "speed" -> "60km/h | reset";
                        case "freight", "cargo" -> "load | unload | both [n/e/s/w]";
                        default -> null;
                    };
            // Unknown verbs get the generic error.
            if (syntax == null) lang.send(player, "sign-invalid");
            else {
                int line = (verb.equals("freight") || verb.equals("cargo"))
                                && RailSign.parse(
                                                header,
                                                new String[] {header, verb, proposed[2], ""})
                                        != null
                        ? 4
                        : 3;
                lang.send(
                        player,
                        "rail-sign-value",
                        "line",
                        line,
                        "value",
                        proposed[line - 1],
                        "syntax",
                        line == 4 ? "0–60 s" : syntax);
            }
            return;
        }
        // The header line is rewritten in the player's formatted version.
        SignText.line(core.compat().platform(), event, 0, lang.component(player, "sign-header", "header", header));
        // Station signs enter the map right away.
        if (sign.kind() == RailSign.Kind.STATION)
            network(rail.getWorld())
                    .station(new Network.Station(
                            sign.text(),
                            rail.getX(),
                            rail.getY(),
                            rail.getZ()));
        // Stop and container sharing one rail would let an earlier action change the other's decision.
        if (sign.kind() == RailSign.Kind.STATION || sign.kind() == RailSign.Kind.FREIGHT) {
            // Checks the other kind on the same rail.
            var other = sign.kind() == RailSign.Kind.STATION
                    ? RailSign.Kind.FREIGHT
                    : RailSign.Kind.STATION;
            // Reads existing signs without the area flag; the conflict is only warned about.
            if (signs(rail).stream().anyMatch(existing -> existing.kind() == other))
                lang.send(player, "rail-stop-conflict");
        }
        // Freight signs are checked against their container.
        if (sign.kind() == RailSign.Kind.FREIGHT) {
            // The container the sign will use.
            Inventory warehouse = freightContainer(rail, sign.direction());
            // A missing container is reported but the sign is kept.
            if (warehouse == null) lang.send(player, "rail-no-container");
            else {
                // Check only the side the sign transfers from or to.
                if (!sign.text().equals("unload")
                        && Arrays.stream(warehouse.getStorageContents())
                                .allMatch(stack -> stack == null || stack.getAmount() == 0))
                    lang.send(player, "rail-container-empty");
                // Full means every slot holds at least min(container max stack, item max stack),
                // which is checked for unload and both.
                if (!sign.text().equals("load")
                        && Arrays.stream(warehouse.getStorageContents())
                                .allMatch(
                                        stack ->
                                                stack != null
                                                        && stack.getAmount()
                                                                >= Math.min(
                                                                        warehouse.getMaxStackSize(),
                                                                        stack.getMaxStackSize())))
                    lang.send(player, "rail-container-full");
            }
            // The container's type and block position are reported.
            if (warehouse != null && warehouse.getLocation() != null) {
                var position = warehouse.getLocation();
                lang.send(
                        player,
                        "rail-container",
                        "container",
                        warehouse.getType().name(),
                        "position",
                        position.getBlockX()
                                + ", "
                                + position.getBlockY()
                                + ", "
                                + position.getBlockZ());
            }
        }
        // Extra detail for the confirmation message.
        String detail = switch (sign.kind()) {
            case STATION ->
                    " "
                            + sign.text()
                            + " "
                            + (sign.direction() == null ? "→" : sign.direction().name())
                            + " ("
                            + sign.seconds()
                            + " s, 0–600 s)";
            case FREIGHT ->
                    " "
                            + (sign.text().equals("both") ? "unload → load" : sign.text())
                            + " ≤ "
                            + Math.clamp(
                                    getConfig().getInt("freight.items-per-stop", 256), 1, 54 * 64)
                            + " ("
                            + sign.seconds()
                            + " s, 0–60 s)";
            default -> "";
        };
        // The kind is sent in lower case with the detail.
        lang.send(
                player,
                "sign-created",
                "action",
                sign.kind().name().toLowerCase(Locale.ROOT) + detail);
        // The sign text is only final after this event; parse it again next time.
        getServer()
                .getScheduler()
                .runTask(
                        owner,
                        () -> signCache.remove(SignKey.of(core.compat().platform(), event.getBlock())));
    }

    void handleBlockEvents(EventStages stages) {
        // Both handlers run at Core's OBSERVE stage.
        stages.handle(owner, BlockBreakEvent.class, EventStage.OBSERVE, this::onBreak);
        stages.handle(owner, BlockPlaceEvent.class, EventStage.OBSERVE, this::onPlace);
    }

    /** Updates the network map and sign cache when a rail or rail sign is broken. */
    public void onBreak(BlockBreakEvent event) {
        // The broken block.
        Block block = event.getBlock();
        // Cache key of the broken block.
        var key = SignKey.of(core.compat().platform(), block);
        // The cache and old-header entries are dropped for any broken block.
        signCache.remove(key);
        oldSigns.remove(key);
        // The map records columns, so a column stays while another rail remains in it.
        if (Track.isRail(block.getType())) {
            // The map is per column, so keep the column while another rail remains in it.
            boolean covered = false;
            // The column scan covers the world's full height.
            World world = block.getWorld();
            // Scans up from min height and stops at the first other rail found.
            for (int y = world.getMinHeight();
                    y < world.getMaxHeight() && !covered;
                    y++)
                covered =
                        y != block.getY()
                                && Track.isRail(
                                        world.getBlockAt(block.getX(), y, block.getZ())
                                                .getType());
            // Only an empty column is removed from the map.
            if (!covered) network(world).remove(block.getX(), block.getZ());
            // Any rail change drops cached routes.
            routes.clear();
        }
        // A non-null result means the broken block is a sign.
        Block rail = railForSign(block);
        // Runs next tick, once the sign is gone.
        if (rail != null)
            // Once the break has happened, keep the station if another station sign remains.
            getServer()
                    .getScheduler()
                    .runTask(
                            owner,
                            () -> {
                                // Drops the entry that may have been cached in between.
                                signCache.remove(SignKey.of(core.compat().platform(), block));
                                // No chunk is loaded to check.
                                if (!Track.loaded(rail)) return;
                                // The map of the rail's world.
                                Network directory = network(rail.getWorld());
                                // The first remaining station sign keeps the station, under that
                                // sign's name.
                                for (RailSign remaining : signs(rail, false))
                                    if (remaining.kind()
                                            == RailSign.Kind.STATION) {
                                        directory.station(
                                                new Network.Station(
                                                        remaining.text(),
                                                        rail.getX(),
                                                        rail.getY(),
                                                        rail.getZ()));
                                        // Stops once a station sign remains.
                                        return;
                                    }
                                // Without a station sign the station is removed.
                                directory.removeStation(rail.getX(), rail.getY(), rail.getZ());
                            });
    }

    public void onPlace(BlockPlaceEvent event) {
        // Placing any block drops the cache entry at that position.
        signCache.remove(SignKey.of(core.compat().platform(), event.getBlock()));
        // Placing a rail adds its column and drops cached routes.
        if (Track.isRail(event.getBlock().getType())) {
            network(event.getBlock().getWorld())
                    .add(event.getBlock().getX(), event.getBlock().getZ());
            routes.clear();
        }
    }

    /** The rail a sign belongs to: two above a standing sign, or above the block a wall sign hangs on. */
    static Block railForSign(Block sign) {
        // Example: a wall sign at (0, 63, 1) facing north hangs on (0, 63, 2), so its rail is (0,
        // 64, 2).
        if (sign.getBlockData() instanceof WallSign wall) {
            return sign.getRelative(wall.getFacing().getOppositeFace()).getRelative(BlockFace.UP);
        }
        // A standing sign at (0, 62, 0) belongs to the rail at (0, 64, 0).
        if (sign.getBlockData() instanceof org.bukkit.block.data.type.Sign) {
            return sign.getRelative(BlockFace.UP, 2);
        }
        return null;
    }

    Lang lang() {
        return lang;
    }

    /** One map per world, loaded on first use and kept in memory. */
    Network network(World world) {
        // Loaded once per world UID and then kept in memory until disable.
        return networks.computeIfAbsent(
                world.getUID(),
                id -> {
                    // The file for this world.
                    Path file = networkFile(id);
                    // A missing file gives a new, empty map.
                    if (Files.isRegularFile(file)) {
                        // Network.read returns null after reporting a problem to the severe log.
                        Network loaded = Network.read(file, getLogger()::severe);
                        // A readable map is used.
                        if (loaded != null) return loaded;
                        // The world runs on an empty in-memory map that is never saved.
                        brokenNetworks.add(id); // an unreadable map file is never overwritten
                    }
                    // A new empty map.
                    return new Network();
                });
    }

    private Path networkFile(UUID world) {
        // Example: network/<world UID>.bin inside the data folder.
        return getDataFolder().toPath().resolve("network").resolve(world + ".bin");
    }

    /** Writes changed, readable maps, on a worker thread when async. */
    private void saveNetworks(boolean async) {
        // Only changed maps of readable worlds are written.
        for (Map.Entry<UUID, Network> entry : networks.entrySet()) {
            // Skips unchanged and broken maps.
            if (!entry.getValue().dirty() || brokenNetworks.contains(entry.getKey())) continue;
            // Bytes and revision are taken on the server thread, so the worker writes a consistent
            // snapshot.
            byte[] bytes = entry.getValue().save();
            long revision = entry.getValue().revision();
            // The target file.
            Path file = networkFile(entry.getKey());
            var net = entry.getValue();
            // Failures are logged and the map keeps its changes for the next save.
            Runnable write = () -> {
                try {
                    net.write(core.data().files(), file, revision, bytes);
                } catch (IOException failed) {
                    getLogger()
                            .warning("Could not save " + file.getFileName() + ": " + failed.getMessage());
                }
            };
            // The periodic save runs asynchronously; disable writes on the calling thread.
            if (async) getServer().getScheduler().runTaskAsynchronously(owner, write);
            else write.run();
        }
    }

    /**
     * Checks a station against its sign. Unloaded stations count as present; a renamed or missing
     * sign updates the map.
     */
    boolean stationStillThere(World world, Network.Station station) {
        // Unloaded stations count as present, so nothing is loaded just to check.
        if (!world.isChunkLoaded(station.x() >> 4, station.z() >> 4)) return true;
        // Looks for a station sign at the station's rail.
        for (RailSign sign : signs(world.getBlockAt(station.x(), station.y(), station.z()), false))
            if (sign.kind() == RailSign.Kind.STATION) {
                // The name must match exactly, case included.
                if (sign.text().equals(station.name())) return true;
                // A station renamed at the same rail.
                network(world)
                        .station(
                                new Network.Station(
                                        sign.text(), station.x(), station.y(), station.z()));
                // The station was renamed: the map now holds the new name and false is returned.
                return false;
            }
        // No station sign: the entry is removed.
        network(world).removeStation(station.x(), station.y(), station.z());
        // Removed stations report false.
        return false;
    }

    /** Per-world destination key of a player. */
    private NamespacedKey personalKey(Player player) {
        // Example: dest_<world UID> under this plugin's namespace.
        return new NamespacedKey(owner, "dest_" + player.getWorld().getUID());
    }

    /** Reads the per-world destination, moving a value under the old single-world key over first. */
    String destination(Player player) {
        // Null while destinations are off.
        if (destinationsOff) return null;
        // The player's persistent data.
        var store = player.getPersistentDataContainer();
        // The per-world key.
        NamespacedKey scoped = personalKey(player);
        // A value under the old single-world key moves to the current world's key, unless that key
        // already holds a value; the old key is removed either way.
        String migrated = store.get(destKey, PersistentDataType.STRING);
        if (migrated != null) {
            if (!store.has(scoped, PersistentDataType.STRING))
                store.set(scoped, PersistentDataType.STRING, migrated);
            store.remove(destKey);
        }
        // The destination for the current world.
        return store.get(scoped, PersistentDataType.STRING);
    }

    Network.Station nearestStation(Player player) {
        // The player's world.
        var world = player.getWorld();
        // The map of that world.
        Network directory = network(world);
        // The candidate station.
        Network.Station nearest;
        // A changed or broken sign removes itself instead of becoming a permanent suggestion.
        while ((nearest = directory.nearest(
                        player.getLocation().getBlockX(),
                        player.getLocation().getBlockZ()))
                != null
                && !stationStillThere(world, nearest)) {}
        // Each failed check removes or renames an entry, so the loop moves on to a new nearest
        // station and ends when one checks out or none is left.
        return nearest;
    }

    void setDestination(Player player, String name) {
        // Destinations off stops here.
        if (off(player, "destinations.enabled")) return;
        // The confirmation is not overwritten by the speedometer.
        pauseSpeedometer(player);
        // The cart the player is riding, if any.
        Minecart riding = player.getVehicle() instanceof Minecart cart ? cart : null;
        // A new destination drops the player's platform pin.
        player.getPersistentDataContainer().remove(platformKey(player));
        // The ridden cart gets the same destination unless it is scheduled.
        if (riding != null && !scheduledTrain(riding)) cartDestination(riding, name);
        // The old key is removed.
        player.getPersistentDataContainer().remove(destKey); // retire the old single-world key
        // Null clears the destination.
        if (name == null) {
            player.getPersistentDataContainer().remove(personalKey(player));
            lang.send(player, "dest-cleared");
            return;
        }
        // Stored under the per-world key.
        player.getPersistentDataContainer().set(personalKey(player), PersistentDataType.STRING, name);
        lang.send(player, "dest-set", "dest", name);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCartPlace(EntityPlaceEvent event) {
        // Only minecarts placed by a player get an owner tag.
        if (!(event.getEntity() instanceof Minecart cart) || event.getPlayer() == null) return;
        // The owner is stored as a UUID string.
        cart.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, event.getPlayer().getUniqueId().toString());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnter(VehicleEnterEvent event) {
        // Only players entering minecarts count.
        if (!(event.getVehicle() instanceof Minecart cart) || !(event.getEntered() instanceof Player player)) return;
        // Boarding a train waiting at a station shows that station's fare.
        if (holds != null)
            for (Minecart carriage : trainCars(cart)) {
                // The first car of the train with a station hold decides which fare is previewed.
                Hold hold = holds.get(carriage.getUniqueId());
                if (hold != null && hold.station() != null) {
                    previewFare(player, cart, hold.station(), hold.until());
                    break;
                }
            }
        // Scheduled trains keep their line's destination.
        if (scheduledTrain(cart)) return;
        // The player's destination for this world.
        String value = destination(player);
        // A player without a destination leaves the cart's own destination as it is.
        if (value != null) {
            cartDestination(cart, value);
            // The player's platform pin for this world.
            Long target = player.getPersistentDataContainer().get(platformKey(player), PersistentDataType.LONG);
            // cartDestination removed any old pin, so the player's pin is copied after it.
            if (target != null) pinCart(cart, target);
        }
    }

    /** A player's own cart goes back to them when they step off, unless they chose to park it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExit(VehicleExitEvent event) {
        // Only players leaving rideable carts, and only while pickup on exit is enabled.
        if (!returnOnExit || !(event.getVehicle() instanceof RideableMinecart cart)
                || !(event.getExited() instanceof Player player)) return;
        // Needs survival or adventure mode, the use permission, ownership, and an uncoupled cart.
        if (!survival(player)
                || !player.hasPermission("vystormrails.use")
                || !ownedBy(cart, player)
                || trains.coupled(cart.getUniqueId())) return;
        // A park flag, a timetable or the area flag keeps the cart on the rails.
        if (player.getPersistentDataContainer().has(PARK, PersistentDataType.BYTE)
                || scheduled(cart)
                || !flags.allowed(RailsFlags.Key.CART_RETURN, player, cart.getLocation())) return;
        // The vehicle and its final passenger are still being removed in this event frame.
        getServer().getScheduler().runTask(owner, () -> {
            // Checked again next tick, since the cart may have been removed, coupled, boarded or
            // scheduled in the meantime.
            if (!cart.isValid() || scheduled(cart)
                    || trains.coupled(cart.getUniqueId()) || !cart.getPassengers().isEmpty()
                    || !player.isOnline()) return;
            // The hold is dropped before the cart leaves the world.
            holds.remove(cart.getUniqueId());
            returnCart(cart, player.getUniqueId(), player);
        });
    }

    /**
     * A cart broken by a player is returned to that player as an item instead of dropping.
     *
     * <p>Fire, explosion and environmental causes lack a player attacker and therefore remain normal.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDestroy(VehicleDestroyEvent event) {
        // Only rideable carts broken by a player.
        if (!returnOnBreak || !(event.getVehicle() instanceof RideableMinecart cart)
                || !(event.getAttacker() instanceof Player attacker)) return;
        // Needs survival or adventure mode and the use permission.
        if (!survival(attacker) || !attacker.hasPermission("vystormrails.use")) return;
        // A denial by the area flag is told to the player.
        if (!flags.allowedOrTell(RailsFlags.Key.CART_RETURN, attacker, cart.getLocation())) return;
        // The destroy is cancelled, so the normal item drop does not happen.
        event.setCancelled(true);
        // Passengers are ejected before the cart is returned.
        cart.eject();
        // Any hold is dropped.
        holds.remove(cart.getUniqueId());
        // The attacker receives the cart.
        returnCart(
                cart,
                attacker.getUniqueId(),
                attacker);
    }

    /** Lets cars of one train and ridden carts pass through, and pushes mobs off the track. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCollide(VehicleEntityCollisionEvent event) {
        // Only minecart collisions.
        if (!(event.getVehicle() instanceof Minecart cart)) return;

        // The entity hit.
        Entity victim = event.getEntity();
        // Cars of the same train pass through each other.
        if (victim instanceof Minecart
                && trains.sameTrain(cart.getUniqueId(), victim.getUniqueId())) {
            // The collision is cancelled for coupled cars.
            event.setCollisionCancelled(true);
            return;
        }
        // Whether anyone rides the cart.
        boolean manned = !cart.getPassengers().isEmpty();
        // Player collisions are handled here and go no further.
        if (victim instanceof Player) {
            // Only ridden carts pass through players, and only where the area allows.
            if (passPlayers
                    && manned
                    && flags.allowed(RailsFlags.Key.CART_COLLISIONS, cart.getLocation())) {
                // A ridden cart passes through players.
                event.setCollisionCancelled(true);
                // Both the collision and a pickup are cancelled.
                event.setPickupCancelled(true);
            }
            return;
        }
        // Empty carts never push.
        if (!manned) {
            // By default empty carts do not pick up living mobs.
            if (!emptyPickup
                    && victim instanceof LivingEntity
                    && flags.allowed(RailsFlags.Key.CART_COLLISIONS, cart.getLocation()))
                event.setPickupCancelled(true);
            return;
        }
        // Only ridden carts push living mobs; minecarts are excluded.
        if (!pushMobs || !(victim instanceof LivingEntity mob) || victim instanceof Minecart) return;
        var velocity = cart.getVelocity();
        // Slower than pushSpeed means a normal collision.
        if (velocity.length() < pushSpeed) return; // slow carts do not push
        // The area must allow collision changes.
        if (!flags.allowed(RailsFlags.Key.CART_COLLISIONS, cart.getLocation())) return;

        // The cart is not stopped and does not pick the mob up.
        event.setCollisionCancelled(true);
        event.setPickupCancelled(true);
        // Perpendicular to the cart's motion in the horizontal plane.
        var side = new Vector(-velocity.getZ(), 0, velocity.getX()).normalize();
        // Push the mob sideways, towards the side of the track it stands on.
        if (side.dot(mob.getLocation().toVector().subtract(cart.getLocation().toVector())) < 0) side.multiply(-1);
        // Example: velocity (0.5, 0, 0) gives side (0, 0, 1). A mob at negative z flips it to (0,
        // 0, -1), and the final velocity is (0.25, 0.35, -0.6).
        mob.setVelocity(side.multiply(0.6).add(velocity.clone().multiply(0.5)).setY(0.35));
        // Damage is credited to the first passenger.
        if (mobDamage > 0) mob.damage(mobDamage, cart.getPassengers().get(0));
    }

    /** Returns a collected cart to its owner, or drops it as an item when the owner is unknown. */
    private void collect(Minecart cart) {
        // Any hold is dropped.
        holds.remove(cart.getUniqueId());
        // The owner tag set when the cart was placed.
        String encoded = cart.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        // A tagged cart goes to its owner, online or not.
        if (encoded != null)
            try {
                // A bad UUID falls through to dropping the cart.
                UUID ownerId = UUID.fromString(encoded);
                // The owner may be offline.
                returnCart(cart, ownerId, getServer().getPlayer(ownerId));
                return;
            } catch (IllegalArgumentException damaged) {
                // A damaged owner tag cannot identify a recipient; drop the cart instead.
                getLogger().warning("Unrecognized cart owner: " + encoded);
            }
        // Drops the item where the cart stood and removes the cart.
        Location at = cart.getLocation();
        at.getWorld().dropItemNaturally(at, returnedItem(cart));
        cart.remove();
    }

    /** Owner-scoped so one player cannot enumerate or claim another's carts. */
    private Path returns(UUID player) {
        // Example: returns/<player UUID>/ in the data folder.
        return getDataFolder().toPath().resolve("returns").resolve(player.toString());
    }

    /**
     * Puts the cart item into the player's inventory, or stores it as a pending claim when the
     * player is offline, not in survival or has no room.
     */
    private void returnCart(Minecart cart, UUID ownerId, Player online) {
        // One folder per owner.
        Path pending = returns(ownerId);
        // One marker file per cart UUID.
        Path marker = pending.resolve(cart.getUniqueId() + ".yml");
        // An existing marker means the cart is already stored, so only the entity is removed and
        // no second claim is written.
        if (Files.isRegularFile(marker)) {
            cart.remove();
            if (online != null) lang.send(online, "rail-claim");
            return;
        }
        // A player online in survival or adventure whose inventory takes the whole item gets it
        // directly.
        if (online != null
                && survival(online)
                && online.getInventory().addItem(returnedItem(cart)).isEmpty()) {
            // The item was added, so the entity goes.
            cart.remove();
            online.playSound(online.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.4f, 1.0f);
            return;
        }
        // Otherwise a marker is written for a later claim.
        try {
            // Creates the owner folder.
            Files.createDirectories(pending);
            var record = new YamlConfiguration();
            // The marker stores the item material and the custom name.
            record.set("material", cartMaterial(cart).name());
            record.set("name", cart.getCustomName());
            // Written through Core's file helper.
            core.data().files().write(marker, record.saveToString().getBytes(StandardCharsets.UTF_8));
            // The cart is removed only after the marker is written.
            cart.remove();
            if (online != null) lang.send(online, "rail-claim");
        } catch (IOException problem) {
            // On failure the cart is stopped and left in place, so it is not lost.
            cart.setVelocity(new Vector());
            getLogger()
                    .severe("Cart return failed. Cart " + cart.getUniqueId() + " remains at " + cart.getLocation()
                            + ": " + problem);
        }
    }

    /** Tells a joining owner about stored carts, or hands them out directly while the info command is off. */
    public void pendingReturns(PlayerJoinEvent event) {
        // Joins are handled at Core's OBSERVE stage.
        Player player = event.getPlayer();
        Path pending = returns(player.getUniqueId());
        // No folder means nothing is waiting.
        if (!Files.isDirectory(pending)) return;
        // Only the presence of a marker is checked.
        try (var files = Files.newDirectoryStream(pending, "*.yml")) {
            // Players are told about waiting carts while the info command is on; otherwise the
            // carts are handed out at once.
            if (files.iterator().hasNext()) {
                if (RailSwitches.on(getConfig(), "info.enabled")) lang.send(player, "rail-claim");
                else claim(player);
            }
        } catch (IOException problem) {
            // A folder read failure is only logged.
            getLogger().warning("Cannot check pending returns: " + problem);
        }
    }

    /**
     * Moves stored carts into the player's inventory. A receipt on the player guards against handing
     * out a cart twice when its file cannot be deleted.
     */
    private void claim(Player player) {
        // Handles each marker in turn.
        Path pending = returns(player.getUniqueId());
        // No folder reports 0 claimed.
        if (!Files.isDirectory(pending)) {
            lang.send(player, "rail-claimed", "count", 0);
            return;
        }
        // Counts items handed out.
        int claimed = 0;
        // Iterates the marker files.
        try (var files = Files.newDirectoryStream(pending, "*.yml")) {
            for (Path file : files) {
                // The file name without .yml is the cart UUID.
                String cartId = file.getFileName().toString().replace(".yml", "");
                // A name that is not a UUID throws and ends the claim through the catch.
                var receipt = new NamespacedKey(owner, "returned/" + UUID.fromString(cartId));
                // The receipt lives in the player's data.
                var store = player.getPersistentDataContainer();
                // A receipt means the item was already given, so only the file still has to be
                // removed.
                if (!store.has(receipt, PersistentDataType.BYTE)) {
                    // Reads the marker.
                    var record = new YamlConfiguration();
                    record.load(file.toFile());
                    // Only materials named like a minecart are accepted.
                    var material = Material.matchMaterial(record.getString("material", ""));
                    if (material == null || !material.name().endsWith("MINECART")) {
                        throw new IOException("Invalid return " + file.getFileName());
                    }
                    // The item with the stored name.
                    var item = namedCart(material, record.getString("name"));
                    // A full inventory stops the claim; the remaining markers wait for later.
                    if (!player.getInventory().addItem(item).isEmpty()) {
                        lang.send(player, "rail-claim");
                        break;
                    }
                    // The receipt is saved with the player before the file is deleted.
                    store.set(receipt, PersistentDataType.BYTE, (byte) 1);
                    // Player data is saved right away.
                    player.saveData();
                    // One more cart handed out.
                    claimed++;
                }
                // Delete, then clear the receipt. If deletion throws, the receipt stays, so the
                // next claim skips handing the item out again and only retries the deletion.
                Files.delete(file);
                // The receipt is cleared after deletion.
                store.remove(receipt);
            }
        } catch (IOException | InvalidConfigurationException | RuntimeException problem) {
            // Any error ends the loop; the count so far is still reported.
            getLogger().severe("Cannot claim pending carts: " + problem);
        }
        // Reports the number handed out.
        lang.send(player, "rail-claimed", "count", claimed);
    }

    /** Chest carts return as chest carts, accepting both old and new entity type names. */
    private static Material cartMaterial(Minecart cart) {
        // Unknown types become a plain minecart.
        return switch (cart.getType().name()) {
            case "CHEST_MINECART", "MINECART_CHEST" -> Material.CHEST_MINECART;
            case "FURNACE_MINECART", "MINECART_FURNACE" -> Material.FURNACE_MINECART;
            case "HOPPER_MINECART", "MINECART_HOPPER" -> Material.HOPPER_MINECART;
            case "TNT_MINECART", "MINECART_TNT" -> Material.TNT_MINECART;
            case "COMMAND_BLOCK_MINECART", "MINECART_COMMAND" -> Material.COMMAND_BLOCK_MINECART;
            default -> Material.MINECART;
        };
    }

    private static ItemStack returnedItem(Minecart cart) {
        // Keeps the cart's custom name.
        return namedCart(cartMaterial(cart), cart.getCustomName());
    }

    private static ItemStack namedCart(Material material, String name) {
        // Builds the item.
        ItemStack item = new ItemStack(material);
        if (name != null) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean ownedBy(Minecart cart, Player player) {
        // A cart without an owner tag is owned by nobody.
        return player.getUniqueId()
                .toString()
                .equals(cart.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING));
    }

    /** Carts are only returned to players in survival or adventure mode. */
    private static boolean survival(Player player) {
        // Creative and spectator players are excluded.
        var mode = player.getGameMode();
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }

    /** Whether this cart, or any car coupled to it, runs on a timetable line. */
    private boolean scheduledTrain(Minecart cart) {
        // The cart itself first.
        if (scheduled(cart)) return true;
        // Then the loaded cars of its train.
        if (trains != null && trains.coupled(cart.getUniqueId()))
            for (Minecart carriage : trainCars(cart)) if (scheduled(carriage)) return true;
        // Not scheduled.
        return false;
    }

    private boolean scheduled(Minecart cart) {
        // With a loaded timetable, lines.bound decides; otherwise the static tag check. Suspended
        // carts count as scheduled either way.
        return (lines != null ? lines.bound(cart) : TrainLines.assigned(cart)) || TrainLines.suspended(cart);
    }

    /** A line can take a lead cart that the player owns, or any lead cart for an admin. */
    boolean lineAssignable(Minecart cart, Player editor) {
        // Trailing cars never qualify.
        return !trains.trailing(cart.getUniqueId()) && (ownedBy(cart, editor)
                || editor.hasPermission("vystormrails.admin"));
    }

    /** Holds a timetabled cart until its departure. */
    void lineHold(Minecart cart, long until, BlockFace direction, double carried) {
        // The station is read from the cart's TrainLines.STATION tag, so tickHolds charges that
        // station's fare. The hold is not written to WAIT here.
        holds.put(cart.getUniqueId(),
                new Hold(until, direction, carried, cart.getPersistentDataContainer()
                        .get(TrainLines.STATION, PersistentDataType.STRING)));
    }

    /** Releases a timetable hold and its stored wait. */
    void cancelLineHold(Minecart cart) {
        // Drops both the in-memory hold and the saved wait.
        holds.remove(cart.getUniqueId());
        cart.getPersistentDataContainer().remove(WAIT);
    }

    void cartDestination(Minecart cart, String name) {
        // Always drops the pin, so a new destination never keeps an older platform.
        cart.getPersistentDataContainer().remove(PLATFORM_WORLD);
        cart.getPersistentDataContainer().remove(PLATFORM);
        if (name == null) cart.getPersistentDataContainer().remove(destKey);
        else cart.getPersistentDataContainer().set(destKey, PersistentDataType.STRING, name);
    }

    /**
     * The instruction this cart answers: its own, an occupant's, or — because a train is one
     * vehicle a player may approach from the side — the one any of its coupled cars carries.
     */
    String destination(Minecart cart) {
        // Null while destinations are off.
        if (destinationsOff) return null;
        // A scheduled train follows its line's destination.
        if (trains != null && trains.coupled(cart.getUniqueId()))
            for (Minecart carriage : trainCars(cart))
                if (scheduled(carriage))
                    return carriage.getPersistentDataContainer().get(destKey, PersistentDataType.STRING);
        // Unscheduled: the cart's own value first.
        String own = ownDestination(cart);
        // Uncoupled carts, or carts with their own value, return it.
        if (own != null || !trains.coupled(cart.getUniqueId())) return own;
        // Otherwise the first other car in train order with a value decides.
        for (UUID id : trains.train(cart.getUniqueId())) {
            if (id.equals(cart.getUniqueId())
                    || !(getServer().getEntity(id) instanceof Minecart coupled)) continue;
            String value = ownDestination(coupled);
            if (value != null) return value;
        }
        return null;
    }

    /** Whether a station name matches a destination, ignoring case and outer spaces. */
    static boolean arrived(String station, String destination) {
        // Example: " central " matches "Central". A blank station never matches.
        return station != null
                && destination != null
                && !station.isBlank()
                && station.strip().equalsIgnoreCase(destination.strip());
    }

    /** The loaded cars of the cart's train, or just the cart. */
    private List<Minecart> trainCars(Minecart cart) {
        // Uncoupled carts are their own train.
        if (trains == null || !trains.coupled(cart.getUniqueId())) return List.of(cart);
        // Cars in train order.
        var cars = new ArrayList<Minecart>();
        // Walks the train's car IDs.
        for (UUID id : trains.train(cart.getUniqueId())) {
            // The given cart is used directly.
            if (id.equals(cart.getUniqueId())) {
                cars.add(cart);
            } else if (getServer().getEntity(id) instanceof Minecart coupled) {
                cars.add(coupled);
            }
        }
        // Unloaded cars are left out.
        return cars;
    }

    private List<Entity> trainPassengers(Minecart cart) {
        // Passengers of every loaded car.
        return trainCars(cart).stream().flatMap(car -> car.getPassengers().stream()).toList();
    }

    /** The platform pinned by a train car heading to this destination, if any. */
    private Long selectedPlatform(Minecart cart, String destination) {
        // The first car whose destination matches and whose pin belongs to this world decides,
        // even when that car has no pin.
        for (Minecart car : trainCars(cart)) {
            var store = car.getPersistentDataContainer();
            if (store != null
                    && arrived(destination, store.get(destKey, PersistentDataType.STRING))
                    && platformWorldMatches(car))
                return store.get(PLATFORM, PersistentDataType.LONG);
        }
        // No matching car.
        return null;
    }

    /** True when no platform is pinned or the pin is this platform. */
    private static boolean matchesPlatform(PersistentDataContainer store, NamespacedKey key, long arrivedKey) {
        // Example: a pin of 42 against arrival 42 is true; no pin is true.
        Long selected = store == null ? null : store.get(key, PersistentDataType.LONG);
        return selected == null || selected == arrivedKey;
    }

    /**
     * Clears the destinations reached at this stop, on the train's cars and on their riders.
     */
    private void clearDestination(Minecart arrivedCart, String station, long arrivedKey) {
        // Every loaded car of the train.
        for (Minecart car : trainCars(arrivedCart)) {
            // The car's data.
            var store = car.getPersistentDataContainer();
            // Cars are cleared only when the name matches and any pin is this platform;
            // cartDestination also drops the pin.
            if (platformWorldMatches(car)
                    && arrived(station, store.get(destKey, PersistentDataType.STRING))
                    && matchesPlatform(store, PLATFORM, arrivedKey)) cartDestination(car, null);
            // Riders are cleared by their own destination and pin for this world.
            for (Entity occupant : car.getPassengers())
                if (occupant instanceof Player player
                        && arrived(station, destination(player))
                        && matchesPlatform(player.getPersistentDataContainer(), platformKey(player), arrivedKey)) {
                    // Both the destination and the pin go.
                    player.getPersistentDataContainer().remove(personalKey(player));
                    player.getPersistentDataContainer().remove(platformKey(player));
                }
        }
    }

    private String ownDestination(Minecart cart) {
        // A pin from another world hides the cart's destination.
        String value = platformWorldMatches(cart)
                ? cart.getPersistentDataContainer().get(destKey, PersistentDataType.STRING)
                : null;
        // Falls back to the player passengers' per-world destinations; with several players, the
        // last one read decides.
        if (value == null)
            for (Entity occupant : cart.getPassengers()) if (occupant instanceof Player p) value = destination(p);
        return value;
    }

    /** Hides a subcommand while its feature switch is off. */
    private static CommandSpec.Builder hide(RailsPlugin plugin, CommandSpec.Builder branch, String path) {
        // Without a plugin the branch is left unchanged.
        return plugin == null
                ? branch
                : branch.visibleWhen(() -> RailSwitches.on(plugin.getConfig(), path));
    }

    /** Feature switches that decide which subcommands are visible. */
    static final List<String> LISTED = List.of(
            "destinations.enabled",
            "map.enabled",
            "lines.enabled",
            "stations.enabled",
            "favorites.enabled",
            "fares.enabled",
            "info.enabled",
            "trains.enabled");

    /** Current state of the listed switches. */
    static List<Boolean> listing(ConfigurationSection config) {
        // Read in LISTED order, so two snapshots can be compared.
        return LISTED.stream().map(path -> RailSwitches.on(config, path)).toList();
    }

    /** Refreshes the command tree when a listed switch changed. */
    void refreshIfChanged(List<Boolean> before) {
        // Only actual switch changes refresh the tree.
        if (core != null && !before.equals(listing(getConfig()))) core.command().refresh();
    }

    /**
     * Completes the station name word by word, and offers amounts once a full station name is typed.
     */
    static List<String> fareSuggestions(List<String> stations, String[] args) {
        // args[0] is the subcommand. Example: ["fare", "Central", "Sta"] joins the middle words to
        // "Central", prefix "Central ".
        String typed = String.join(" ", Arrays.copyOfRange(args, 1, args.length - 1));
        // Empty when only one word has been typed.
        String prefix = typed.isEmpty() ? "" : typed + " ";
        // The suggestions to return.
        var proposed = new ArrayList<String>();
        // Checks each station.
        for (String station : stations) {
            // Matches ignoring case; the rest of the name is offered, e.g. "Station" for "Central
            // Station".
            if (station.regionMatches(true, 0, prefix, 0, prefix.length()))
                proposed.add(station.substring(prefix.length()));
            // A typed full name also offers amounts.
            if (station.equalsIgnoreCase(typed)) proposed.addAll(List.of("off", "5", "10"));
        }
        // The combined suggestions.
        return proposed;
    }

    /** The /rails command tree. */
    static CommandSpec commandSpec(RailsPlugin plugin) {
        // Subcommands are hidden while their switch is off, and most are player-only.
        return CommandSpec.command("rails")
                .permission("vystormrails.use")
                .aliases("vrails", "cart")
                .executes(ctx -> {
                    // The sender.
                    var sender = ctx.sender();
                    // Console senders get a help hint.
                    if (sender instanceof Player player) plugin.openNetwork(player);
                    else ctx.sender().sendMessage("/rails help");
                })
                .sub("dest", dest -> hide(
                                        plugin, dest, "destinations.enabled")
                                .aliases("destination")
                                .playerOnly()
                                .arg(Arg.greedy("name").optional().suggests((ctx, prefix) -> {
                                    // The translated "clear" keyword comes first.
                                    var names = new ArrayList<String>(
                                            List.of(ctx.valueName("clear")));
                                    // Station names of the player's world follow, without repeats.
                                    for (var station : plugin.network(
                                                    ctx.player()
                                                            .getWorld())
                                            .stations())
                                        if (!station.name().isBlank()
                                                && !names.contains(station.name()))
                                            names.add(station.name());
                                    // Sent as suggestions.
                                    return names;
                                }))
                                .executes(ctx ->
                                        plugin.destination(
                                                ctx.player(),
                                                ctx.get("name"),
                                                ctx.keyword(ctx.get("name"), "clear") != null)))
                .sub("map", map -> hide(
                                        plugin, map, "map.enabled")
                                .playerOnly()
                                .executes(ctx -> plugin.openNetwork(
                                        ctx.player())))
                .sub("line", line -> hide(
                                        plugin, line, "lines.enabled")
                                .playerOnly()
                                .arg(Arg.greedy("action")
                                        .optional()
                                        .suggests((ctx, prefix) -> {
                                            // Raw words typed so far.
                                            String[] raw = ctx.rawArgs();
                                            // A "create" with at least three words uses the line
                                            // editor's suggestions.
                                            if (raw.length >= 3
                                                    && raw[1].equalsIgnoreCase(
                                                            "create"))
                                                return LineEditor.suggest(
                                                        raw, plugin.stationNames(
                                                                ctx.player()));
                                            // Otherwise TrainLines suggests by word position.
                                            return TrainLines.suggest(
                                                    raw.length - 2,
                                                    raw.length > 2 ? raw[1] : null,
                                                    plugin.lines == null
                                                            ? List.of()
                                                            : plugin.lines.lineIds(
                                                                    ctx.player()
                                                                            .getWorld()));
                                        }))
                                .executes(ctx -> {
                                    // Checked again at run time.
                                    if (plugin.off(ctx.player(), "lines.enabled")) return;
                                    // A missing timetable is reported.
                                    if (plugin.lines == null) ctx.reply("line-save-failed");
                                    else plugin.lines.command(ctx.player(), ctx.get("action"));
                                }))
                .sub("departures", departures -> hide(
                                        plugin,
                                        departures,
                                        "lines.enabled")
                                .playerOnly()
                                .arg(Arg.greedy("station")
                                        .optional()
                                        .suggests((ctx, prefix) -> plugin.network(
                                                        ctx.player()
                                                                .getWorld())
                                                .stations()
                                                .stream()
                                                .map(Network.Station::name)
                                                .filter(name -> !name.isBlank())
                                                .distinct()
                                                .toList()))
                                .executes(ctx -> {
                                    // Checked again at run time.
                                    if (plugin.off(ctx.player(), "lines.enabled")) return;
                                    // A missing timetable is reported.
                                    if (plugin.lines == null) ctx.reply("line-save-failed");
                                    else plugin.lines.departures(
                                            ctx.player(),
                                            ctx.get("station"));
                                }))
                .sub("stations", stations -> hide(
                                        plugin,
                                        stations,
                                        "stations.enabled")
                                .playerOnly()
                                .arg(Arg.greedy("search")
                                        .optional()
                                        .suggests((ctx, prefix) -> plugin.stationNames(
                                                ctx.player())))
                                .executes(ctx -> plugin.stations(
                                        ctx.player(), ctx.get("search"))))
                .sub("favorite", favorite -> hide(
                                        plugin,
                                        favorite,
                                        "favorites.enabled")
                                .playerOnly()
                                .arg(Arg.greedy("name")
                                        .suggests((ctx, prefix) -> plugin.network(
                                                        ctx.player()
                                                                .getWorld())
                                                .stations()
                                                .stream()
                                                .map(Network.Station::name)
                                                .filter(name -> !name.isBlank())
                                                .distinct()
                                                .toList()))
                                .executes(ctx -> plugin.favorite(
                                        ctx.player(), ctx.get("name"))))
                .sub("favorites", favorites -> hide(plugin, favorites, "favorites.enabled")
                        .playerOnly()
                        .executes(ctx -> plugin.openFavorites(ctx.player())))
                .sub("ticket", ticket -> hide(
                                        plugin, ticket, "fares.enabled")
                                .permission("vystormrails.ticket")
                                .playerOnly()
                                .executes(ctx -> plugin.ticket(ctx.player(), false))
                                .sub("buy", buy -> buy.executes(
                                                ctx -> plugin.confirmTicket(
                                                        ctx.player(), () -> {}))))
                .sub("fare", fare -> fare.permission("vystormrails.fare")
                        .arg(Arg.greedy("station")
                                .optional()
                                .suggests((ctx, prefix) -> fareSuggestions(plugin.fareStations(ctx.sender()), ctx.rawArgs())))
                        .executes(ctx -> plugin.fareCommand(
                                ctx.sender(), ctx.get("station"))))
                .sub("info",
                        info -> hide(plugin, info, "info.enabled")
                                .playerOnly()
                                .arg(Arg.greedy("option")
                                        .optional()
                                        .suggests((ctx, prefix) -> List.of(
                                                "quiet",
                                                "speedometer",
                                                "park",
                                                "claim")))
                                .executes(ctx -> plugin.preference(
                                        ctx.player(), ctx.get("option"))))
                .sub("blocks",
                        blocks -> hide(plugin, blocks, "info.enabled")
                                .executes(ctx -> plugin.blocks(
                                        ctx.sender())))
                .sub("uncouple", split -> hide(
                                        plugin, split, "trains.enabled")
                                .permission("vystormrails.train")
                                .playerOnly()
                                .executes(ctx -> {
                                    // Needs the trains switch.
                                    if (plugin.off(ctx.player(), "trains.enabled")) return;
                                    // The ridden or targeted cart.
                                    Minecart cart =
                                            plugin.cartOf(ctx.player());
                                    // ctx.fail throws to end the command with the message.
                                    if (cart == null) throw ctx.fail("no-cart");
                                    // maySplit decides the permission.
                                    if (!plugin.trains.maySplit(ctx.player(), cart)) return;
                                    // Reports whether an uncoupling happened.
                                    ctx.reply(
                                            plugin.trains.uncouple(cart)
                                                    ? "train-uncoupled"
                                                    : "train-not-coupled");
                                }))
                .sub("reload",
                        reload -> reload.permission("vystormrails.admin")
                                .executes(ctx -> {
                                    // The return value of load is the config problem.
                                    var problem = plugin.load();
                                    // Reports the problem or the block count.
                                    if (problem != null) ctx.reply("config-error", "problem", problem);
                                    else ctx.reply("reloaded", "blocks", Integer.toString(plugin.blockSpeeds.size()));
                                }))
                .build();
    }

    /**
     * Finds a current station with exactly this name, nearest first.
     *
     * <p>Stations whose sign has disappeared, or that are no longer in the network, are skipped.
     */
    Network.Station favoriteStation(Player player, String name) {
        // The map of the player's world.
        Network directory = network(player.getWorld());
        // The player's position.
        Location at = player.getLocation();
        // Candidates come in the order search returns them. The second contains check skips
        // entries that stationStillThere just renamed or removed.
        for (var candidate : directory.search(name, at.getBlockX(), at.getBlockZ()))
            if (candidate.name().equalsIgnoreCase(name.strip())
                    && stationStillThere(player.getWorld(), candidate)
                    && directory.stations().contains(candidate)) return candidate;
        // Nothing matched.
        return null;
    }

    /** Saves an existing station as a favorite, using the station's own name. */
    void favorite(Player player, String name) {
        // Needs the favorites switch.
        if (off(player, "favorites.enabled")) return;
        // Only a current station can be saved.
        var station = favoriteStation(player, name);
        // Unknown names are reported.
        if (station == null) {
            lang.send(player, "favorites-missing");
            return;
        }
        // Favorites are kept per world.
        var world = player.getWorld().getUID();
        // The current list.
        var names = Favorites.read(player, world);
        // The station's own spelling is saved.
        var result = Favorites.add(names, station.name(), favoritesLimit);
        // Saved only when added.
        if (result == Favorites.Result.ADDED) Favorites.save(player, world, names);
        // The result picks the message.
        lang.send(
                player,
                switch (result) {
                    case ADDED -> "favorites-added";
                    case EXISTS -> "favorites-exists";
                    case FULL -> "favorites-full";
                },
                "station",
                station.name(),
                "limit",
                Integer.toString(favoritesLimit));
    }

    /** Lists up to ten matching stations with distance and coordinates. */
    void stations(Player player, String query) {
        // Needs the stations switch.
        if (off(player, "stations.enabled")) return;
        // The player's position.
        var at = player.getLocation();
        // Search results for the query.
        var matches = network(player.getWorld())
                .search(
                        query,
                        at.getBlockX(),
                        at.getBlockZ());
        // No matches.
        if (matches.isEmpty()) {
            lang.send(player, "stations-empty");
            return;
        }
        // Shown count and total.
        lang.send(
                player,
                "stations-header",
                "shown",
                Integer.toString(Math.min(10, matches.size())),
                "total",
                Integer.toString(matches.size()));
        // The first ten, in search order.
        for (var station : matches.subList(0, Math.min(10, matches.size())))
            lang.send(
                    player,
                    "stations-entry",
                    "station",
                    station.name(),
                    "distance",
                    Integer.toString(Network.distance(station, at.getBlockX(), at.getBlockZ())),
                    "x",
                    Integer.toString(station.x()),
                    "y",
                    Integer.toString(station.y()),
                    "z",
                    Integer.toString(station.z()));
        // Ends with a hint.
        lang.send(player, "stations-hint");
    }

    private void destination(Player player, String name, boolean clear) {
        // Needs destinations.
        if (off(player, "destinations.enabled")) return;
        // No name shows the current destination.
        if (name == null) {
            String current = destination(player);
            lang.send(player, current == null ? "dest-none" : "dest-show", "dest", current == null ? "" : current);
            return;
        }
        // The clear keyword or "-" clears it.
        if (clear || name.strip().equals("-")) {
            setDestination(player, null);
            return;
        }
        // The stripped value.
        String value = name.strip();
        // Names in this world.
        var stations = stationNames(player);
        // "dest =Name" keeps an intended custom label available even when it resembles a station.
        if (value.startsWith("=") && value.length() > 1) {
            // "=" forces a custom label.
            setDestination(player, value.substring(1).strip());
            return;
        }
        // Unknown names get a close-match check; with no stations in the world, any value is set
        // directly.
        if (!stations.isEmpty() && stations.stream().noneMatch(value::equalsIgnoreCase)) {
            // Example: "Centrl" has length 6, and 6 / 4 = 1, so the threshold is 2.
            // difference("Central", "Centrl") is 1, so "Central" is suggested.
            int threshold = Math.max(2, Math.min(4, value.length() / 4));
            // Up to three closest names.
            var close = stations.stream()
                    .filter(station -> difference(station, value) <= threshold)
                    .sorted(Comparator.comparingInt(station -> difference(station, value)))
                    .limit(3)
                    .toList();
            // A cached switch rule that routes this value marks it as a deliberate label.
            boolean routed = signCache.values().stream()
                    .flatMap(Optional::stream)
                    .anyMatch(sign -> sign.routes().containsKey(value.toLowerCase(Locale.ROOT)));
            // A close match without such a rule asks the player instead of setting the value.
            if (!close.isEmpty() && !routed) {
                lang.send(player, "rail-custom-choice",
                        "dest", value, "stations", String.join(", ", close));
                return;
            }
            // Otherwise the value is set with a notice.
            lang.send(player, "rail-custom-label");
        }
        // Sets the destination.
        setDestination(player, value);
    }

    /** Case-insensitive edit distance, used to suggest stations for mistyped names. */
    static int difference(String first, String second) {
        // Lower-cased so case is ignored.
        first = first.toLowerCase(Locale.ROOT);
        second = second.toLowerCase(Locale.ROOT);
        // One rolling row.
        int[] previous = new int[second.length() + 1];
        // The first row is 0, 1, 2, …
        for (int index = 0; index < previous.length; index++) previous[index] = index;
        // One row per character of the first string.
        for (int row = 1; row <= first.length(); row++) {
            // upper holds the diagonal.
            int upper = previous[0];
            // Column 0 is the row number.
            previous[0] = row;
            // Fills the row.
            for (int column = 1; column < previous.length; column++) {
                // previous[column - 1] is the left cell, previous[column] the cell above; the
                // minimum of insertion, deletion and substitution. Example: "kitten" to "sitting"
                // is 3.
                int value =
                        Math.min(
                                Math.min(previous[column - 1], previous[column]) + 1,
                                upper + (first.charAt(row - 1) == second.charAt(column - 1) ? 0 : 1));
                // Saves the diagonal before overwriting.
                upper = previous[column];
                // Stores the new cell.
                previous[column] = value;
            }
        }
        // The last cell is the distance.
        return previous[second.length()];
    }

    Minecart cartOf(Player player) {
        // A ridden cart first.
        if (player.getVehicle() instanceof Minecart cart) return cart;
        // Otherwise a minecart Core reports as targeted within 6 blocks.
        return core.compat().gameplay().getTargetEntity(player, 6) instanceof Minecart cart ? cart : null;
    }

    private void info(Player player) {
        // Needs the info switch.
        if (off(player, "info.enabled")) return;
        // The cart to describe.
        Minecart cart = cartOf(player);
        // No cart is reported.
        if (cart == null) {
            lang.send(player, "no-cart");
            return;
        }
        // The owner tag.
        String ownerId = cart.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
        // "-" means no owner.
        String name = "-";
        // An unknown name shows "?"; a bad tag keeps "-".
        try {
            if (ownerId != null)
                name = Optional.ofNullable(getServer().getOfflinePlayer(UUID.fromString(ownerId))
                                .getName())
                        .orElse("?");
        } catch (IllegalArgumentException ignored) {
        }
        // The sign speed, if any.
        Double signSpeed = cart.getPersistentDataContainer().get(speedKey, PersistentDataType.DOUBLE);
        // Speed, max, sign speed, destination and owner.
        lang.send(
                player,
                "info",
                "kmh",
                Integer.toString(Track.kmh(cart.getVelocity().length())),
                "max",
                Integer.toString(Track.kmh(cart.getMaxSpeed())),
                "speed",
                signSpeed == null ? "-" : Track.kmh(signSpeed) + " km/h",
                "dest",
                Optional.ofNullable(destination(cart)).orElse("-"),
                "owner",
                name);
        // Coupled carts also show the car count.
        if (trains.coupled(cart.getUniqueId()))
            lang.send(player, "info-train", "cars", Integer.toString(trains.length(cart.getUniqueId())));
    }

    /** Sends a message with the blocks' translated names in place of {material}. */
    private void sendBlocks(CommandSender sender, String key, List<Material> materials, String speed) {
        // The platform helper.
        PlatformCompatInterface platform = core.compat().platform();
        // Translatable names are shown in each client's own language.
        Component names = Component.join(
                JoinConfiguration.separator(Component.text(", ")),
                materials.stream()
                        .map(material -> Component.translatable(platform.translationKey(material)))
                        .toList());
        // "{material}" is passed as the block and then replaced by the joined names.
        Component message = lang.component(sender, key, "block", "{material}", "kmh", speed)
                .replaceText(builder -> builder.matchLiteral("{material}").replacement(names));
        // Sent through the platform.
        platform.sendMessage(sender, message);
    }

    /** Lists the speed blocks and the special cart blocks. */
    private void blocks(CommandSender sender) {
        // Needs the info switch.
        if (off(sender, "info.enabled")) return;
        // Header first.
        lang.send(sender, "blocks-header");
        // The raw config section.
        var speeds = getConfig().getConfigurationSection("speed.blocks");
        // Players see speed blocks only while the speed-blocks switch is on; the console always
        // sees them.
        if (speeds != null && (!(sender instanceof Player) || RailSwitches.on(getConfig(), "speed-blocks.enabled")))
            for (String key : speeds.getKeys(false)) {
                // Same filtering as load.
                double speed = speeds.getDouble(key);
                // Skips unusable values.
                if (!Double.isFinite(speed) || speed <= 0.0) continue;
                // Capped as in load.
                speed = Math.min(speed, cap);
                // Players get the resolved materials.
                if (sender instanceof Player) {
                    // Normalized like load does it.
                    String normalized = key.toUpperCase(Locale.ROOT);
                    // Players see only materials actually loaded into blockSpeeds, sorted.
                    var materials = blockSpeeds.keySet().stream()
                            .filter(material -> normalized.startsWith("*")
                                    ? material.name().endsWith(normalized.substring(1))
                                    : material.name().equals(normalized))
                            .sorted()
                            .toList();
                    // Empty matches are not shown.
                    if (!materials.isEmpty()) sendBlocks(sender, "blocks-speed", materials, Integer.toString(Track.kmh(speed)));
                } else lang.send(sender, "blocks-speed", "block", CartBlocks.name(key), "kmh", Integer.toString(Track.kmh(speed)));
            }
        // Rows from cartBlocks.
        for (String[] row : cartBlocks.describe()) {
            // The message key.
            String rowKey = row[0];
            // Players get messages that depend on capability.
            if (sender instanceof Player) {
                // The key changes when steering or reversing is unavailable.
                if (rowKey.equals("blocks-slide") && !cartBlocks.steeringAvailable())
                    rowKey = "blocks-slide-passive";
                // Non-reversing spin blocks use another message.
                if (rowKey.equals("blocks-spin") && !cartBlocks.reverses()) rowKey = "blocks-spin-forward";
            }
            // Names become materials; unknown names are dropped.
            if (sender instanceof Player)
                sendBlocks(sender, rowKey, Arrays.stream(row[1].split(", "))
                        .map(name -> Material.matchMaterial(name.toUpperCase(Locale.ROOT)
                                .replace(' ', '_')))
                        .filter(Objects::nonNull)
                        .toList(), "");
            else lang.send(sender, rowKey, "block", row[1]);
        }
    }
}
