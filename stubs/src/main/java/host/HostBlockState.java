/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.block.BlockState, Sign, Container and SignSide. */
package host;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;

/** A block's state: plain, a sign with two sides of four lines, or a container with its inventory. */
public class HostBlockState implements BlockState {
    final HostBlock block;
    final HostBlockData data;

    HostBlockState(HostBlock block, HostBlockData data) {
        this.block = block;
        this.data = data;
    }

    static BlockState of(HostBlock block, boolean snapshot) {
        HostWorld world = block.getWorld();
        HostBlockData data = world.data(block.getX(), block.getY(), block.getZ()).clone();
        Object tile = world.tile(block.getX(), block.getY(), block.getZ());
        if (tile instanceof SignText text) return new SignState(block, data, snapshot ? text.copy() : text);
        if (tile instanceof HostInventory inventory) return new ContainerState(block, data, inventory);
        return new HostBlockState(block, data);
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    /** Writes the data back; false when the block changed type meanwhile. */
    @Override
    public boolean update() {
        if (block.getType() != data.getMaterial()) return false;
        block.getWorld().set(block.getX(), block.getY(), block.getZ(), data.clone());
        return true;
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
        public List<Component> lines() {
            return List.copyOf(Arrays.asList(lines));
        }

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

    /** A sign's state; a snapshot's text reaches the block on update(). */
    public static final class SignState extends HostBlockState implements Sign {
        private final SignText text;

        SignState(HostBlock block, HostBlockData data, SignText text) {
            super(block, data);
            this.text = text;
        }

        @Override
        public SignSide getSide(Side side) {
            return text.side(side);
        }

        @Override
        public boolean update() {
            if (!super.update()) return false;
            block.getWorld().setTile(block.getX(), block.getY(), block.getZ(), text.copy());
            return true;
        }
    }

    /** A container's state; its inventory is the block's live inventory. */
    public static final class ContainerState extends HostBlockState implements Container {
        private final HostInventory inventory;

        ContainerState(HostBlock block, HostBlockData data, HostInventory inventory) {
            super(block, data);
            this.inventory = inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
