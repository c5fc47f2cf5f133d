/* Stand-in for Paper's org.bukkit.persistence.ListPersistentDataTypeProvider (API type): the list types the plugin uses. */
package org.bukkit.persistence;

import java.util.ArrayList;
import java.util.List;

/** Makes list types out of element types; reached as {@code PersistentDataType.LIST}. */
public final class ListPersistentDataTypeProvider {
    private final ListPersistentDataType<String, String> strings = new ListType<>(PersistentDataType.STRING);

    ListPersistentDataTypeProvider() {
    }

    public ListPersistentDataType<String, String> strings() {
        return strings;
    }

    /** Converts element by element into fresh lists, so a stored list never shares the caller's. */
    private record ListType<P, C>(PersistentDataType<P, C> elementType) implements ListPersistentDataType<P, C> {
        @Override
        @SuppressWarnings("unchecked")
        public Class<List<P>> getPrimitiveType() {
            return (Class<List<P>>) (Class<?>) List.class;
        }

        @Override
        public List<P> toPrimitive(List<C> complex) {
            List<P> result = new ArrayList<>(complex.size());
            for (C element : complex) result.add(elementType.toPrimitive(element));
            return List.copyOf(result);
        }

        @Override
        public List<C> fromPrimitive(List<P> primitive) {
            List<C> result = new ArrayList<>(primitive.size());
            for (P element : primitive) result.add(elementType.fromPrimitive(element));
            return result;
        }

        @Override
        public String toString() {
            return "LIST<" + elementType + ">";
        }
    }
}
