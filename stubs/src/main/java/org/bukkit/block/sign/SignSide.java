/* Stand-in for Paper's org.bukkit.block.sign.SignSide (API type): the Adventure and legacy line accessors the plugin calls. */
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

/** One side of a sign: four lines of text. */
public interface SignSide {
    /** Line 0-3; throws IndexOutOfBoundsException otherwise. */
    Component line(int index);

    void line(int index, Component line);

    /** The line in legacy section-sign format. */
    String getLine(int index);

    void setLine(int index, String line);
}
