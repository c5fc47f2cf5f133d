/* Stand-in for Paper's org.bukkit.block.data.Rail (API type): only the members the plugin calls. */
package org.bukkit.block.data;

import java.util.Set;

/** Data of a rail block: its shape, and which shapes it can take. */
public interface Rail extends BlockData {
    Shape getShape();

    /** Throws IllegalArgumentException for a shape not in getShapes(). */
    void setShape(Shape shape);

    /** Plain rails can curve; powered, detector and activator rails cannot. */
    Set<Shape> getShapes();

    /** The ten rail shapes; curve names join the two ends, e.g. NORTH_EAST. */
    enum Shape {
        NORTH_SOUTH,
        EAST_WEST,
        ASCENDING_EAST,
        ASCENDING_WEST,
        ASCENDING_NORTH,
        ASCENDING_SOUTH,
        SOUTH_EAST,
        SOUTH_WEST,
        NORTH_WEST,
        NORTH_EAST
    }
}
