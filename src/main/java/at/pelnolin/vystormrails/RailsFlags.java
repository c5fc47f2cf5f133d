/*
 * Lets Rails check whether a feature may run at a location, optionally for a player. The default
 * methods allow everything, which is all NONE does; create returns NONE when area flags are
 * disabled, and otherwise a Registered instance that registers one Core area flag per Key and asks
 * it.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.region.AreaFlag;
import Vystorm.vystorm_core.region.AreaFlags;

import java.util.EnumMap;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Area flags for Rails features; NONE allows everything. */
interface RailsFlags {
    enum Key {
        CART_BLOCKS, RAIL_SIGNS, RAIL_ROUTING, RAIL_SPEED, CART_COLLISIONS,
        CART_RETURN, TRAINS, FREIGHT, FARES;

        /**
         * CART_RETURN gives "cart-return"; the id is both the flag name and the stem of its
         * language keys.
         */
        String id() { return name().toLowerCase(Locale.ROOT).replace('_', '-'); }
    }

    RailsFlags NONE = new RailsFlags() { };

    default boolean allowed(Key key, Location location) {
        return true;
    }

    default boolean allowed(Key key, Player player, Location location) {
        return true;
    }

    /**
     * The default allows the action without sending the player anything.
     */
    default boolean allowedOrTell(Key key, Player player, Location location) {
        return true;
    }

    static RailsFlags create(boolean enabled, API core, Plugin plugin, Lang lang) {
        return enabled ? new Registered(core, plugin, lang) : NONE;
    }

    final class Registered implements RailsFlags {
        private final EnumMap<Key, AreaFlag> flags = new EnumMap<>(Key.class);

        Registered(API core, Plugin plugin, Lang lang) {
            AreaFlags registry = core.area().flags();
            for (Key key : Key.values()) {
                AreaFlag.Kind kind = switch (key) {
                    // These three keys are registered as player flags, all others as world flags.
                    case CART_RETURN, TRAINS, FARES -> AreaFlag.Kind.PLAYER;
                    default -> AreaFlag.Kind.WORLD;
                };
                String text = "area-flag." + key.id();
                // Every key is registered here, so flags.get in the methods below never returns
                // null; the label uses "area-flag.<id>" and the description "area-flag.<id>-desc".
                flags.put(key, registry.register(plugin, key.id(), kind, lang.ref(text), lang.ref(text + "-desc")));
            }
        }

        @Override
        public boolean allowed(Key key, Location location) {
            return flags.get(key).allowed(location);
        }

        @Override
        public boolean allowed(Key key, Player player, Location location) {
            return flags.get(key).allowed(player, location);
        }

        @Override
        public boolean allowedOrTell(Key key, Player player, Location location) {
            return flags.get(key).allowedOrTell(player, location);
        }
    }
}
