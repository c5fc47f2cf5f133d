/* Stand-in for Vystorm Core's _advancedMethods.placeholderHandler.PlaceholderNamespace (API type). */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;

/** One namespace: values published as {@code <name>:<key>} and rankings as {@code <name>:<id>}. */
public interface PlaceholderNamespace {
    String name();

    /** Adds a value, replacing one with the same key. */
    void add(PlaceholderValue value);

    /** Adds or replaces a ranking. */
    void ranking(String id, RankingInfo info, RankingSource source);

    /** Removes a ranking; an absent id is ignored. */
    void removeRanking(String id);

    /** The values by key, in the order added. */
    Map<String, PlaceholderValue> values();

    /** The rankings by id, in the order added. */
    Map<String, Ranking> rankings();

    /** A registered ranking. */
    record Ranking(String id, RankingInfo info, RankingSource source) { }
}
