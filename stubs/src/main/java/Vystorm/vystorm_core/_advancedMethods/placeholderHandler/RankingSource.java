/* Stand-in for Vystorm Core's _advancedMethods.placeholderHandler.RankingSource (API type) and its Row. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

/** Supplies a ranking's best rows, asked again on every query. */
@FunctionalInterface
public interface RankingSource {
    /** At most {@code limit} rows, best first. */
    List<Row> top(int limit);

    /** One ranked player and their value. */
    record Row(UUID playerId, String name, double value) { }
}
