/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.plugin.PluginManager. */
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The plugin list and the event bus: handlers are chosen by their parameter type
 * (isAssignableFrom), run in priority order (LOW..MONITOR, then registration order) and skipped
 * for a cancelled event when they ignore cancelled ones.
 */
final class HostPluginManager implements PluginManager {
    private final HostServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin owner, Class<?> type, EventPriority priority, boolean ignoreCancelled,
            Consumer<Object> body, String where) {
    }

    HostPluginManager(HostServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        // A plugin loaded again under the same name replaces the old instance.
        plugins.removeIf(old -> old.getName().equals(plugin.getName()));
        plugins.add(plugin);
    }

    List<Plugin> plugins() {
        return List.copyOf(plugins);
    }

    void unregister(Plugin owner) {
        handlers.removeIf(handler -> handler.owner() == owner);
    }

    <E extends Event> void listen(Plugin owner, Class<E> type, EventPriority priority, boolean ignoreCancelled,
            Consumer<? super E> body) {
        handlers.add(new Handler(owner, type, priority, ignoreCancelled, event -> body.accept(type.cast(event)),
                owner.getName() + " " + type.getSimpleName()));
    }

    /**
     * Unlike Bukkit, which throws IllegalPluginAccessException when a listener is registered for a
     * plugin that is not enabled, this stub registers the handlers of a disabled plugin too.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Public and declared methods, as Bukkit collects them; the listener classes may be package-private.
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getMethods()));
        for (Method method : listener.getClass().getDeclaredMethods()) if (!methods.contains(method)) methods.add(method);
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.logger().severe(plugin.getName() + " tried to register an invalid EventHandler " + method);
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, method.getParameterTypes()[0], annotation.priority(),
                    annotation.ignoreCancelled(), event -> invoke(method, listener, event),
                    listener.getClass().getName() + "." + method.getName()));
        }
    }

    private static void invoke(Method method, Listener listener, Object event) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException failure) {
            // The handler's own exception is what the log should show.
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            if (failure.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(failure.getCause());
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * This stub runs every event on the calling thread without checking that thread; Bukkit throws
     * IllegalStateException when an asynchronous event is fired from the main thread or a
     * synchronous one from any other thread.
     */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) if (handler.type().isInstance(event)) matching.add(handler);
        // Stable sort: same priority keeps registration order.
        matching.sort(Comparator.comparingInt(handler -> handler.priority().ordinal()));
        for (Handler handler : matching) {
            if (!handler.owner().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled())
                continue;
            try {
                handler.body().accept(event);
            } catch (Throwable failure) {
                server.logger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.owner().getName() + " (" + handler.where() + ")", failure);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disable(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        return null;
    }
}
