/*
 * Builds the rails placeholder namespace: register asks the core handler for the namespace, then
 * adds one value per key. Each value is a lambda that reads the Source, or the player's vehicle,
 * every time the placeholder is resolved, so nothing is cached here. Values return the empty
 * string when their feature is off or there is nothing to show, and a number or text otherwise.
 * Every value passes through add, which attaches a translated description when a Lang is present.
 * rankings is a separate entry point that checks its inputs and forwards to RailsRankings.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;
import Vystorm.vystorm_core.lang.Lang;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The {@code rails} placeholder namespace, and its registration into the core placeholder handler.
 *
 * <ul>
 *   <li>{@code rails:destination} – the destination the player has selected, empty when none</li>
 *   <li>{@code rails:speed_kmh} – speed of the player's minecart, 0 when not riding one</li>
 *   <li>{@code rails:max_kmh} – maximum speed of the player's minecart, 0 when not riding one</li>
 *   <li>{@code rails:destination_distance} – blocks to the selected destination, empty when none</li>
 *   <li>{@code rails:riding} – whether the player is riding a minecart</li>
 *   <li>{@code rails:ticket_remaining} – time left of the ticket, {@code h:mm}, empty without one</li>
 *   <li>{@code rails:has_ticket} – whether a ticket is held, empty when fares are off</li>
 *   <li>{@code rails:favorites_count} – number of favorites, empty when the feature is off</li>
 *   <li>{@code rails:stations_count} – stations in the player's world</li>
 *   <li>{@code rails:nearest_station} – name of the station nearest the player</li>
 *   <li>{@code rails:fare:<station>} – fare to a named station, empty when fares are off</li>
 * </ul>
 */
final class RailsPlaceholders {

    /**
     * Shared with RailsRankings, which registers its rankings under the same namespace name.
     */
    static final String NAMESPACE = "rails";

    /** Placeholder keys, in the order they are registered. */
    static final List<String> KEYS = List.of(
            "destination", "speed_kmh", "max_kmh", "destination_distance", "riding",
            "ticket_remaining", "has_ticket",
            "favorites_count", "stations_count", "nearest_station",
            "fare");

    /** Everything the values read. */
    interface Source {

        /** @return the destination the player has selected, {@code null} when none */
        String destination(Player player);

        /** @return whether the destination feature is on */
        boolean destinationsOn();

        /** @return the network of a world */
        Network network(World world);

        /** @return the moment the player's ticket runs out */
        long ticketUntil(UUID player, long now);

        /** @return the fare to a station */
        double fare(String station);

        /** @return the fare to a station, as priced for the player */
        default double fare(Player player, String station) {
            // The default ignores the player, so a Source that does not override it gives every
            // player the plain fare.
            return fare(station);
        }

        /** @return whether the fare feature is on */
        boolean faresOn();

        /** @return how many favorites the player holds */
        int favorites(Player player);

        /** @return whether the favorites feature is on */
        boolean favoritesOn();

        /** @return whether the station values are on */
        boolean stationsOn();
    }

    private RailsPlaceholders() {
    }

    /**
     * Registers the {@code rails} namespace.
     *
     * @return the namespace
     */
    static PlaceholderNamespace register(PlaceholderInterface placeholders, Plugin owner, Lang lang, Source source) {
        PlaceholderNamespace namespace = placeholders.register(owner, NAMESPACE);

        // Checked before the lookup, so a turned-off feature shows nothing even when a destination
        // is still stored.
        add(namespace, lang, PlaceholderValue.player("destination", player -> {
            if (!source.destinationsOn()) {
                return "";
            }
            String destination = source.destination(player);
            return destination == null ? "" : destination;
        }));

        add(namespace, lang, PlaceholderValue.player("speed_kmh", player -> {
            Entity vehicle = player.getVehicle();
            // Riding nothing, or anything other than a minecart, gives 0; for a cart the value is
            // the length of its velocity vector, converted by Track.kmh.
            return vehicle instanceof Minecart cart ? Track.kmh(cart.getVelocity().length()) : 0;
        }));

        add(namespace, lang, PlaceholderValue.player("max_kmh", player -> {
            Entity vehicle = player.getVehicle();
            // Reads the cart's maximum speed rather than its current motion, through the same
            // conversion as speed_kmh.
            return vehicle instanceof Minecart cart ? Track.kmh(cart.getMaxSpeed()) : 0;
        }));

        add(namespace, lang, PlaceholderValue.player("destination_distance", player -> {
            if (!source.destinationsOn()) {
                return "";
            }
            String destination = source.destination(player);
            if (destination == null) {
                return "";
            }
            // Only block x and z are passed on, so the player's height plays no part in which
            // station is chosen or in the distance.
            Location at = player.getLocation();
            Network.Station target = source.network(player.getWorld())
                    .nearest(destination, at.getBlockX(), at.getBlockZ());
            // When nearest finds no station for the name, the value is empty rather than 0.
            return target == null ? "" : Network.distance(target, at.getBlockX(), at.getBlockZ());
        }));

        add(namespace, lang, PlaceholderValue.player("riding", player -> player.getVehicle() instanceof Minecart));

        add(namespace, lang, PlaceholderValue.viewer("ticket_remaining", viewer -> {
            if (!source.faresOn()) {
                return "";
            }
            // now is read once and passed to ticketUntil, so the comparison and the subtraction
            // below use the same moment.
            long now = System.currentTimeMillis();
            long until = source.ticketUntil(viewer.getUniqueId(), now);
            if (until <= now) {
                return "";
            }
            // Rounds up to whole minutes: 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2,
            // shown as 0:02, and a single remaining millisecond still shows 0:01; 3,600,000 ms
            // gives 60, shown as 1:00.
            long minutes = (until - now + 59_999L) / 60_000L;
            // Locale.ROOT keeps the digits plain whatever the server's default locale.
            return String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60);
        }));

        add(namespace, lang, PlaceholderValue.viewer("has_ticket", viewer -> {
            if (!source.faresOn()) {
                return "";
            }
            // A positive ticketUntil counts as holding a ticket; the value is the boolean itself,
            // not a string.
            return source.ticketUntil(viewer.getUniqueId(), System.currentTimeMillis()) > 0;
        }));

        // The conditional mixes an int and a string, so the lambda yields an Object: the count
        // when the feature is on, the empty string when it is off.
        add(namespace, lang, PlaceholderValue.player("favorites_count",
                player -> source.favoritesOn() ? source.favorites(player) : ""));

        add(namespace, lang, PlaceholderValue.player("stations_count",
                player -> source.stationsOn() ? source.network(player.getWorld()).stations().size() : ""));

        add(namespace, lang, PlaceholderValue.player("nearest_station", player -> {
            if (!source.stationsOn()) {
                return "";
            }
            Network.Station nearest = source.network(player.getWorld())
                    .nearest(player.getLocation().getBlockX(), player.getLocation().getBlockZ());
            return nearest == null ? "" : nearest.name();
        }));

        add(namespace, lang, PlaceholderValue.of("fare", context -> {
            // A missing or blank station returns null, which is kept apart from the empty string
            // returned when fares are off.
            String station = context.rest(0);
            if (station == null || station.isBlank()) {
                return null; // no station given
            }
            if (!source.faresOn()) {
                return "";
            }
            // without a player the plain fare, otherwise the fare as priced for that player
            double fare = context.player() == null
                    ? source.fare(station)
                    : source.fare(context.player(), station);
            // Whole fares print without decimals, others in full: 12.0 gives 12 and 12.5 gives
            // 12.5.
            return fare == Math.rint(fare) ? Long.toString((long) fare) : Double.toString(fare);
        }).arguments("<station>"));

        return namespace;
    }

    /**
     * Registers the two Rails rankings, or removes them when {@code on} is off. Does nothing unless
     * the core offers rankings and both the placeholder handler and the ride counts exist; a refusal
     * by the core is logged, not thrown.
     *
     * @param coreHasRankings whether the running core offers rankings
     */
    static void rankings(PlaceholderInterface placeholders, Plugin owner, boolean coreHasRankings,
            boolean on, RideCounts counts, Lang lang, Logger logger) {
        // Each guard returns quietly without calling apply, so existing ranking registrations are
        // neither added nor removed.
        if (!coreHasRankings || placeholders == null || counts == null) {
            return;
        }
        try {
            // Without a Lang the message keys pass through unchanged, so labels read as keys such
            // as rankings.trips.label.
            RailsRankings.apply(owner, placeholders, on, counts, key -> lang == null ? key : lang.ref(key));
        } catch (RuntimeException | LinkageError refused) {
            if (logger != null) {
                logger.warning("Rankings not offered: " + refused);
            }
        }
    }

    /**
     * Descriptions are looked up as placeholder. plus the key, for example placeholder.speed_kmh;
     * without a Lang the value is added bare.
     */
    private static void add(PlaceholderNamespace namespace, Lang lang, PlaceholderValue value) {
        namespace.add(lang == null
                ? value
                : value.description(lang.ref("placeholder." + value.key())));
    }
}
