/* Stand-in for Paper's org.bukkit.persistence.PersistentDataHolder (API type). */
package org.bukkit.persistence;

/** Something that carries a persistent data container (entities, players, item metas). */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
