/* Stand-in for Paper's org.bukkit.persistence.ListPersistentDataType (API type). */
package org.bukkit.persistence;

import java.util.List;

/** A list of values of one element type. */
public interface ListPersistentDataType<P, C> extends PersistentDataType<List<P>, List<C>> {
    PersistentDataType<P, C> elementType();
}
