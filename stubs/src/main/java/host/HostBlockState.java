/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.block.BlockState, Sign, Container and SignSide. */
package host;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;

/** A block's state: plain, a sign with two sides of four lines, or a container with its inventory. */
public class HostBlockState implements BlockState {
    static BlockState of(HostBlock block) {
        Object tile = block.getWorld().tile(block.getX(), block.getY(), block.getZ());
        if (tile instanceof SignText text) return new SignState(text.copy());
        if (tile instanceof HostInventory inventory) return new ContainerState(inventory);
        return new HostBlockState();
    }

    /** The text of a sign block: front and back, four lines each. */
    static final class SignText {
        final HostSignSide front = new HostSignSide();
        final HostSignSide back = new HostSignSide();

        SignText copy() {
            SignText copy = new SignText();
            System.arraycopy(front.lines, 0, copy.front.lines, 0, 4);
            System.arraycopy(back.lines, 0, copy.back.lines, 0, 4);
            return copy;
        }

        HostSignSide side(Side side) {
            return side == Side.BACK ? back : front;
        }
    }

    /** One side of a sign: four Adventure lines, also readable and writable as legacy text. */
    public static final class HostSignSide implements SignSide {
        final Component[] lines = {Component.empty(), Component.empty(), Component.empty(), Component.empty()};

        @Override
        public Component line(int index) {
            return lines[index];
        }

        @Override
        public void line(int index, Component line) {
            lines[index] = line == null ? Component.empty() : line;
        }

        @Override
        public String getLine(int index) {
            return LegacyComponentSerializer.legacySection().serialize(lines[index]);
        }

        @Override
        public void setLine(int index, String line) {
            lines[index] = line == null ? Component.empty() : LegacyComponentSerializer.legacySection().deserialize(line);
        }
    }

    /** A sign's state: a copy of the sign's text. */
    public static final class SignState extends HostBlockState implements Sign {
        private final SignText text;

        SignState(SignText text) {
            this.text = text;
        }

        @Override
        public SignSide getSide(Side side) {
            return text.side(side);
        }
    }

    /** A container's state; its inventory is the block's live inventory. */
    public static final class ContainerState extends HostBlockState implements Container {
        private final HostInventory inventory;

        ContainerState(HostInventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
