/* Stand-in for Paper's org.bukkit.persistence.PersistentDataType (API type): the constants the plugin uses, LIST included. */
package org.bukkit.persistence;

/**
 * How a complex value (C) is stored as a primitive one (P). The constants are the primitive
 * types; {@link #LIST} gives list types of them.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);
    /** List types: {@code LIST.strings()} stores a {@code List<String>}. */
    ListPersistentDataTypeProvider LIST = new ListPersistentDataTypeProvider();

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type whose primitive and complex forms are the same class. */
    final class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public P toPrimitive(P complex) {
            return complex;
        }

        @Override
        public P fromPrimitive(P primitive) {
            return primitive;
        }

        @Override
        public String toString() {
            return primitiveType.getSimpleName().toUpperCase(java.util.Locale.ROOT);
        }
    }
}
