/* Stand-in for Paper's org.bukkit.ChunkSnapshot (API type): only the members the plugin calls. */
package org.bukkit;

/** A read-only copy of a chunk's blocks, safe to read off the server thread. */
public interface ChunkSnapshot {
    /** The type at chunk-relative x (0-15), world y and chunk-relative z (0-15). */
    Material getBlockType(int x, int y, int z);
}
