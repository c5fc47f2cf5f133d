/* Stand-in for Vystorm Core's area service (core.area(), unnamed): area flags with a per-world state set from the console. */
package Vystorm.vystorm_core.region;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import Vystorm.vystorm_core.ScreensConsole;
import host.HostServer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Area flags without regions: the stand-in's "area" is a whole world. Each flag is allowed unless
 * it was denied for the world, which the console sets.
 */
public final class AreaService {
    private final Registry registry = new Registry();
    // Allowed or denied flag ids per world; kept when the owner reloads, as region settings outlive plugins.
    private final Map<UUID, Map<String, Boolean>> states = new ConcurrentHashMap<>();

    public AreaService() {
        HostServer.get().onPluginDisable(owner -> registry.flags.values().removeIf(flag -> flag.owner == owner));
    }

    public AreaFlags flags() {
        return registry;
    }

    /** Every registered flag, in registration order. */
    public List<AreaFlag> registered() {
        return new ArrayList<>(registry.flags.values());
    }

    /** The registered flag with this id, or null. */
    public AreaFlag flag(String id) {
        return registry.flags.get(id);
    }

    /** Allows or denies a flag in a world. */
    public void set(World world, String id, boolean allow) {
        states.computeIfAbsent(world.getUID(), w -> new ConcurrentHashMap<>()).put(id, allow);
    }

    /** The flag's state in a world; allowed unless set otherwise. */
    public boolean state(World world, String id) {
        if (world == null) return true;
        Map<String, Boolean> set = states.get(world.getUID());
        return set == null || set.getOrDefault(id, true);
    }

    private final class Registry implements AreaFlags {
        final Map<String, Flag> flags = new LinkedHashMap<>();

        @Override
        public AreaFlag register(Plugin owner, String id, AreaFlag.Kind kind, String labelRef, String descriptionRef) {
            Objects.requireNonNull(owner, "owner");
            if (id == null || id.isBlank()) throw new IllegalArgumentException("flag id must not be blank");
            Flag existing = flags.get(id);
            if (existing != null && existing.owner != owner)
                throw new IllegalStateException("area flag " + id + " belongs to " + existing.owner.getName());
            ScreensConsole.known(owner);
            Flag flag = new Flag(owner, id, Objects.requireNonNull(kind, "kind"), labelRef, descriptionRef);
            flags.put(id, flag);
            return flag;
        }
    }

    private final class Flag implements AreaFlag {
        final Plugin owner;
        final String id;
        final Kind kind;
        final String labelRef;
        final String descriptionRef;

        Flag(Plugin owner, String id, Kind kind, String labelRef, String descriptionRef) {
            this.owner = owner;
            this.id = id;
            this.kind = kind;
            this.labelRef = labelRef;
            this.descriptionRef = descriptionRef;
        }

        @Override public String id() { return id; }

        @Override public Kind kind() { return kind; }

        @Override public String labelRef() { return labelRef; }

        @Override public String descriptionRef() { return descriptionRef; }

        @Override
        public boolean allowed(Location at) {
            return at == null || state(at.getWorld(), id);
        }

        @Override
        public boolean allowed(Player player, Location at) {
            return allowed(at == null && player != null ? player.getLocation() : at);
        }

        @Override
        public boolean allowedOrTell(Player player, Location at) {
            if (allowed(player, at)) return true;
            // The stand-in's own refusal, naming the flag by its label.
            if (player != null) player.sendMessage("This area does not allow " + ScreensConsole.resolve(labelRef) + ".");
            return false;
        }
    }
}
