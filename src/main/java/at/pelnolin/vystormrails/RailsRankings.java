/*
 * Registers or removes the distance and trips rankings in the rails namespace. Each ranking pairs
 * a RankingInfo, built from translated label and description keys, with a supplier. For a given
 * limit, the supplier turns RideCounts' top entries into RankingSource rows of player id, name and
 * value.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * The two Rails rankings, distance ridden and trips, in the {@code rails} namespace.
 *
 * <p>Kept apart from {@link RailsPlaceholders} so the ranking API types are only touched when
 * the rankings are registered.
 */
final class RailsRankings {

    static final String DISTANCE = "distance";
    static final String TRIPS = "trips";

    private RailsRankings() {}

    /** Registers both rankings in the {@code rails} namespace, or removes them when {@code on} is off. */
    static void apply(Plugin owner, PlaceholderInterface registry, boolean on,
            RideCounts counts, UnaryOperator<String> lang) {
        // Removal only looks up an existing namespace, so turning rankings off never creates one.
        if (!on) {
            registry.namespace(RailsPlaceholders.NAMESPACE).ifPresent(namespace -> {
                namespace.removeRanking(DISTANCE);
                namespace.removeRanking(TRIPS);
            });
            return;
        }
        // Both rankings go into this namespace. Each supplier reads counts again on every call, so
        // a ranking follows the live totals. Distance is floored to whole blocks, so 37.9 lists as
        // 37, while trips are passed as counted.
        PlaceholderNamespace namespace = registry.register(owner, RailsPlaceholders.NAMESPACE);

        namespace.ranking(DISTANCE,
                RankingInfo.of(lang.apply("rankings.distance.label"), lang.apply("rankings.distance.description"))
                        .format(RankingInfo.Format.DISTANCE_BLOCKS),
                limit -> counts.topDistance(limit).stream()
                        .map(entry -> new RankingSource.Row(entry.getKey(), entry.getValue().name,
                                // whole blocks
                                Math.floor(entry.getValue().distance)))
                        .toList());

        namespace.ranking(TRIPS,
                RankingInfo.of(lang.apply("rankings.trips.label"), lang.apply("rankings.trips.description")),
                limit -> counts.topTrips(limit).stream()
                        .map(entry -> new RankingSource.Row(entry.getKey(), entry.getValue().name,
                                entry.getValue().trips))
                        .toList());
    }
}
