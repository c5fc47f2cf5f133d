/* Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer (API type): only the members the plugin calls. */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Typed values stored under namespaced keys. */
public interface PersistentDataContainer {
    /** Stores the value; a null value is an IllegalArgumentException (use remove). */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Whether a value is stored under the key and has the type's primitive form. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /**
     * The value, or null when the key is absent; a value stored with another primitive type is an
     * IllegalArgumentException.
     */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    void remove(NamespacedKey key);
}
