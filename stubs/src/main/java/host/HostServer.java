/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.Server. */
package host;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The plain server: one world, players, plugins with their listeners, tasks and commands, and the
 * tick loop. Everything it prints goes through {@link #print(String)}.
 */
public final class HostServer implements Server {
    private static volatile HostServer current;

    private final File runFolder;
    private final List<HostWorld> worlds = new ArrayList<>();
    private final HostPluginManager pluginManager = new HostPluginManager(this);
    private final HostScheduler scheduler = new HostScheduler(this);
    // Every player who ever joined, by lower-case name, so a rejoin keeps id, data and inventory.
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    private final Map<String, Registered> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private final Map<String, List<String>> permissionChildren = new LinkedHashMap<>();
    private final List<Consumer<Plugin>> disableHooks = new CopyOnWriteArrayList<>();
    private final CommandSender console = new ConsoleSender();
    private final Handler logHandler = new LogPrinter();
    private final List<Handler> rootHandlers = new ArrayList<>();
    private volatile PrintStream out = System.out;
    private long lastTickStart;
    private int lastCartNumber;

    private record Registered(Plugin owner, HostCommand handler) {
    }

    private HostServer(File runFolder) {
        this.runFolder = runFolder;
        worlds.add(new HostWorld(this, "world"));
    }

    /** Starts a server with one world "world" and makes it the one Bukkit reports. */
    public static synchronized HostServer start(File runFolder) {
        if (current != null) current.stop();
        HostServer server = new HostServer(runFolder);
        runFolder.mkdirs();
        // Log lines go to the server's output instead of the JDK's two-line console format.
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            server.rootHandlers.add(handler);
            root.removeHandler(handler);
        }
        root.addHandler(server.logHandler);
        current = server;
        Bukkit.setServer(server);
        return server;
    }

    /** The running server, or null. */
    public static HostServer get() {
        return current;
    }

    public HostWorld world() {
        return worlds.getFirst();
    }

    // ---- output

    public void setOut(PrintStream out) {
        this.out = Objects.requireNonNull(out);
    }

    // Material translation keys are shown as English names ("block.minecraft.gold_block" -> "Gold Block"),
    // as an English client would.
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder()
                    .mapper(TranslatableComponent.class, HostServer::englishName)
                    .build())
            .build();

    /** The component as the plain text a player would read; null as "". */
    public static String plain(Component text) {
        return text == null ? "" : PLAIN.serialize(text);
    }

    // "block.minecraft.gold_block" -> "Gold Block"; other keys show their fallback or the key.
    private static String englishName(TranslatableComponent component) {
        String key = component.key();
        int cut = key.startsWith("block.minecraft.") ? 16 : key.startsWith("item.minecraft.") ? 15 : -1;
        if (cut < 0) return component.fallback() != null ? component.fallback() : key;
        StringBuilder name = new StringBuilder();
        for (String word : key.substring(cut).split("_")) {
            if (word.isEmpty()) continue;
            if (!name.isEmpty()) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /** Prints one line of what the server shows (player messages, log, screens). */
    public void print(String line) {
        PrintStream stream = out;
        synchronized (stream) {
            stream.println(line);
            stream.flush();
        }
    }

    Logger logger() {
        return Logger.getLogger("Server");
    }

    /** Prints log records as "[LEVEL Logger] message"; INFO and above. */
    private final class LogPrinter extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (record.getLevel().intValue() < Level.INFO.intValue()) return;
            String name = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "Server"
                    : record.getLoggerName();
            print("[" + record.getLevel().getName() + " " + name + "] " + formatter.formatMessage(record));
            // A stack trace helps whoever reads the console find the failing line.
            if (record.getThrown() != null) {
                var trace = new java.io.StringWriter();
                record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                print(trace.toString().stripTrailing());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    // ---- plugins

    /** Initialises the plugin with data folder runFolder/plugins/name and enables it. */
    public JavaPlugin enable(JavaPlugin plugin, String name) {
        plugin.init(this, new File(runFolder, "plugins/" + name), name);
        pluginManager.add(plugin);
        try {
            plugin.getLogger().info("Enabling " + name);
            plugin.setEnabled(true);
        } catch (Throwable failure) {
            logger().log(Level.SEVERE, "Error occurred while enabling " + name, failure);
            disable(plugin);
        }
        return plugin;
    }

    /** Reads a plugin.yml from the classpath (name, main, permissions), creates main and enables it. */
    public JavaPlugin loadPlugin(String pluginYmlResource) {
        Map<String, Object> description;
        try (InputStream in = HostServer.class.getClassLoader().getResourceAsStream(pluginYmlResource)) {
            if (in == null) throw new IllegalArgumentException("No " + pluginYmlResource + " on the classpath");
            description = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException failure) {
            throw new java.io.UncheckedIOException(failure);
        }
        if (description.get("permissions") instanceof Map<?, ?> permissions)
            permissions.forEach((perm, spec) -> {
                String key = String.valueOf(perm).toLowerCase(Locale.ROOT);
                Object value = spec instanceof Map<?, ?> map ? map.get("default") : null;
                permissionDefaults.put(key, value == null ? "op" : String.valueOf(value).toLowerCase(Locale.ROOT));
                if (spec instanceof Map<?, ?> map && map.get("children") instanceof Map<?, ?> children) {
                    List<String> granted = new ArrayList<>();
                    children.forEach((child, on) -> {
                        if (Boolean.TRUE.equals(on)) granted.add(String.valueOf(child).toLowerCase(Locale.ROOT));
                    });
                    permissionChildren.put(key, granted);
                }
            });
        String name = String.valueOf(description.get("name"));
        try {
            Class<?> main = Class.forName(String.valueOf(description.get("main")));
            return enable((JavaPlugin) main.getConstructor().newInstance(), name);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot create the main class of " + name, failure);
        }
    }

    /** Disables the plugin, drops its listeners, tasks and commands, then runs the disable hooks. */
    public void disable(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            logger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        pluginManager.unregister(plugin);
        scheduler.cancelAll(plugin);
        commands.values().removeIf(command -> command.owner() == plugin);
        for (Consumer<Plugin> hook : disableHooks) {
            try {
                hook.accept(plugin);
            } catch (Throwable failure) {
                logger().log(Level.SEVERE, "A disable hook failed for " + plugin.getName(), failure);
            }
        }
    }

    /** Runs the hook with every plugin that gets disabled (after its listeners, tasks and commands are gone). */
    public void onPluginDisable(Consumer<Plugin> hook) {
        disableHooks.add(hook);
    }

    /** Disables every plugin in reverse order, stops the worker threads and releases the statics. */
    public void stop() {
        List<Plugin> enabled = new ArrayList<>(pluginManager.plugins());
        for (int i = enabled.size() - 1; i >= 0; i--) disable(enabled.get(i));
        scheduler.shutdown();
        Logger root = Logger.getLogger("");
        root.removeHandler(logHandler);
        for (Handler handler : rootHandlers) root.addHandler(handler);
        rootHandlers.clear();
        synchronized (HostServer.class) {
            if (current == this) {
                current = null;
                Bukkit.setServer(null);
            }
        }
    }

    /** Permission defaults from the loaded plugin.yml files: perm -> "true", "false", "op" or "not op". */
    public Map<String, String> permissionDefaults() {
        return permissionDefaults;
    }

    /** The children a plugin.yml permission grants. */
    List<String> permissionChildren(String perm) {
        return permissionChildren.getOrDefault(perm, List.of());
    }

    // ---- commands

    public void registerCommand(Plugin owner, String name, List<String> aliases, HostCommand handler) {
        var registered = new Registered(owner, handler);
        List<String> labels = new ArrayList<>();
        labels.add(name);
        if (aliases != null) labels.addAll(aliases);
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT);
            commands.put(key, registered);
            commands.put(owner.getName().toLowerCase(Locale.ROOT) + ":" + key, registered);
        }
    }

    /** Runs a command line (without the leading '/'); an unknown command prints "Unknown command". */
    public boolean dispatch(CommandSender sender, String line) {
        String trimmed = line.startsWith("/") ? line.substring(1) : line;
        String[] words = trimmed.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        Registered command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        try {
            command.handler().execute(sender, words[0], args);
        } catch (Throwable failure) {
            logger().log(Level.SEVERE, "Unhandled exception executing command '" + trimmed + "' in plugin "
                    + command.owner().getName(), failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Tab completion for a command line (without the leading '/'); the last word may be empty. */
    public List<String> complete(CommandSender sender, String line) {
        String trimmed = line.startsWith("/") ? line.substring(1) : line;
        String[] words = trimmed.split(" ", -1);
        if (words.length == 1) {
            String prefix = words[0].toLowerCase(Locale.ROOT);
            return commands.keySet().stream().filter(label -> !label.contains(":") && label.startsWith(prefix))
                    .sorted().toList();
        }
        Registered command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return List.of();
        try {
            List<String> result = command.handler().complete(sender, words[0],
                    java.util.Arrays.copyOfRange(words, 1, words.length));
            return result == null ? List.of() : result;
        } catch (Throwable failure) {
            logger().log(Level.SEVERE, "Exception completing '" + trimmed + "'", failure);
            return List.of();
        }
    }

    // ---- events

    /** Calls the event through the plugin manager. */
    public void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    /** Registers a handler for the Core stand-in (its event stages). */
    public <E extends Event> void listen(Plugin owner, Class<E> type, EventPriority priority, boolean ignoreCancelled,
            Consumer<? super E> handler) {
        pluginManager.listen(owner, type, priority, ignoreCancelled, handler);
    }

    // ---- ticks

    /**
     * Runs n ticks; each starts 50 ms after the previous one started (20 a second of real time),
     * runs the due tasks, then moves the minecarts.
     */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            long wait = lastTickStart + 50 - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            lastTickStart = System.currentTimeMillis();
            scheduler.runTick();
            for (HostWorld world : worlds) world.moveCarts();
        }
    }

    int nextCartNumber() {
        return ++lastCartNumber;
    }

    // ---- players

    /**
     * A player joins (a new one, or one seen before, keeping id, data and inventory); with op true
     * the player is made an operator first. Fires PlayerJoinEvent.
     */
    public HostPlayer join(String name, boolean op) {
        HostPlayer player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new HostPlayer(this, world(), name));
        if (player.isOnline()) return player;
        if (op) player.setOp(true);
        player.online(true);
        var event = new PlayerJoinEvent(player);
        callEvent(event);
        print("[server] " + player.getName() + " joined the game");
        return player;
    }

    /** The player quits: PlayerQuitEvent, then off the vehicle and out of the world. */
    public void quit(HostPlayer player) {
        if (!player.isOnline()) return;
        callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        if (player.getVehicle() instanceof HostEntity vehicle) vehicle.dismount(player, false);
        player.online(false);
        print("[server] " + player.getName() + " left the game");
    }

    /** The online player with this name (any case), or null. */
    public Player player(String name) {
        HostPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /** A player this server has seen under this name (online or not), or null. */
    public OfflinePlayer offlinePlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** The console sender: every permission; messages printed as "[console] text". */
    public CommandSender console() {
        return console;
    }

    // ---- org.bukkit.Server

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(HostPlayer::isOnline).toList();
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    @Override
    public World getWorld(UUID uid) {
        for (HostWorld world : worlds) if (world.getUID().equals(uid)) return world;
        return null;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (HostWorld world : worlds) {
            HostEntity entity = world.entity(uuid);
            if (entity != null && entity.isValid()) return entity;
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID uuid) {
        for (HostPlayer player : players.values())
            if (player.isOnline() && player.getUniqueId().equals(uuid)) return player;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (HostPlayer player : players.values()) if (player.getUniqueId().equals(uuid)) return player;
        // Never null, as in Bukkit: an unknown player has no name.
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    /** The console: every permission, messages printed as "[console] text". */
    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : HostPlayer.plain(message).split("\n", -1)) print("[console] " + line);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }
}
