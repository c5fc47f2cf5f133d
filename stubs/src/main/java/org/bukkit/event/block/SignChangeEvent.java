/* Stand-in for Paper's org.bukkit.event.block.SignChangeEvent (API type): the Adventure and legacy line accessors the plugin calls. */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A player finished editing a sign side. Handlers may change the lines; the server writes the
 * final lines to the sign unless the event is cancelled.
 */
public class SignChangeEvent extends Event implements Cancellable {
    private final Block sign;
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancelled;

    /** Paper's constructor: the four lines as components (null entries allowed). */
    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventureLines, Side side) {
        this.sign = theBlock;
        this.player = thePlayer;
        this.lines = new ArrayList<>(adventureLines);
        this.side = side;
    }

    public Block getBlock() {
        return sign;
    }

    public Player getPlayer() {
        return player;
    }

    public Side getSide() {
        return side;
    }

    public Component line(int index) {
        return lines.get(index);
    }

    public void line(int index, Component line) {
        lines.set(index, line);
    }

    /** The line in legacy section-sign format, or null. */
    public String getLine(int index) {
        Component line = lines.get(index);
        return line == null ? null : LegacyComponentSerializer.legacySection().serialize(line);
    }

    public void setLine(int index, String line) {
        lines.set(index, line == null ? null : LegacyComponentSerializer.legacySection().deserialize(line));
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
