/* Stand-in: part of the plain Minecraft server stand-in (not a game); Paper's PersistentDataContainer implementation. */
package host;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.ListPersistentDataType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A persistent data container kept in a map: each key holds the value's primitive form, as the
 * server's tags do. Reading with a type of another primitive form fails as on the server:
 * {@code has} says false and {@code get} throws IllegalArgumentException. Keys are kept sorted
 * so that listings are stable.
 */
public final class HostDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values =
            new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));

    public HostDataContainer() {
    }

    /** A new container with the same values; later changes to either do not reach the other. */
    public HostDataContainer copy() {
        HostDataContainer copy = new HostDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        if (value == null) throw new IllegalArgumentException("The value cannot be null");
        P primitive = type.toPrimitive(value);
        if (!fits(type, primitive))
            throw new IllegalArgumentException("The type " + type + " produced a " + primitive.getClass().getSimpleName());
        // Lists are stored as unmodifiable copies, so the caller's list can change freely.
        values.put(key, primitive instanceof List<?> list ? List.copyOf(list) : primitive);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && fits(type, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!fits(type, value))
            throw new IllegalArgumentException("The found value (" + describe(value) + ") of " + key
                    + " cannot be read as " + type);
        return type.fromPrimitive((P) value);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    // Whether a stored primitive has the form the type reads; a list must hold only elements of
    // the element type's primitive form (an empty list fits every list type).
    private static boolean fits(PersistentDataType<?, ?> type, Object primitive) {
        if (type instanceof ListPersistentDataType<?, ?> listType) {
            if (!(primitive instanceof List<?> list)) return false;
            for (Object element : list)
                if (element == null || !fits(listType.elementType(), element)) return false;
            return true;
        }
        return type.getPrimitiveType().isInstance(primitive);
    }

    private static String describe(Object value) {
        return value instanceof List<?> list
                ? "list of " + list.size() : value.getClass().getSimpleName() + " " + value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostDataContainer container && container.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /** The pairs as "key=value, ..." (lists as [a, b], strings unquoted). */
    @Override
    public String toString() {
        return values.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", ", "{", "}"));
    }
}
