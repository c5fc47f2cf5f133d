/* Stand-in for Paper's org.bukkit.block.data.Waterlogged (API type): only the members the plugin and host use. */
package org.bukkit.block.data;

/** Block data that can hold water. */
public interface Waterlogged extends BlockData {
    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
