/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.block.data types. */
package host;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.WallSign;

/**
 * Block data by material: rails with their allowed shapes, standing and wall signs (wall signs with
 * a facing), waterloggable blocks, and plain data for the rest. {@link #of(Material)} picks the kind.
 */
public class HostBlockData implements BlockData {
    protected final Material material;

    HostBlockData(Material material) {
        this.material = material;
    }

    /** The default data of a material. */
    public static HostBlockData of(Material material) {
        String name = material.name();
        if (material == Material.RAIL || name.endsWith("_RAIL")) return new RailData(material);
        if (name.endsWith("_WALL_SIGN") && !name.endsWith("HANGING_SIGN")) return new WallSignData(material);
        if (name.endsWith("_SIGN") && !name.contains("HANGING")) return new SignData(material);
        // Here a chest gets only the waterlogged state. On Bukkit a chest's data is a Chest, which
        // also has a facing and a type, so the console's facing option is refused for chests. Many
        // more blocks, such as slabs and stairs, are waterloggable on Bukkit but get plain data in
        // this stub.
        if (name.contains("HANGING_SIGN") || name.endsWith("CHEST") || name.equals("LANTERN")
                || name.equals("CHAIN") || name.equals("SCAFFOLDING") || name.equals("BARRIER"))
            return new Wet(material);
        return new HostBlockData(material);
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public Color getMapColor() {
        return material.mapColor();
    }

    @Override
    public HostBlockData clone() {
        return new HostBlockData(material);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** As Minecraft writes block data, e.g. {@code minecraft:rail[shape=north_south]}. */
    @Override
    public String toString() {
        String state = state();
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + (state.isEmpty() ? "" : "[" + state + "]");
    }

    String state() {
        return "";
    }

    /** Data of a block that can hold water. */
    public static class Wet extends HostBlockData implements Waterlogged {
        boolean waterlogged;

        Wet(Material material) {
            super(material);
        }

        @Override
        public boolean isWaterlogged() {
            return waterlogged;
        }

        @Override
        public void setWaterlogged(boolean waterlogged) {
            this.waterlogged = waterlogged;
        }

        @Override
        public Wet clone() {
            Wet copy = new Wet(material);
            copy.waterlogged = waterlogged;
            return copy;
        }

        @Override
        String state() {
            return "waterlogged=" + waterlogged;
        }
    }

    /** A standing sign. */
    public static final class SignData extends Wet implements org.bukkit.block.data.type.Sign {
        SignData(Material material) {
            super(material);
        }

        @Override
        public SignData clone() {
            SignData copy = new SignData(material);
            copy.waterlogged = waterlogged;
            return copy;
        }
    }

    /** A wall sign; its facing points away from the block it hangs on. */
    public static final class WallSignData extends Wet implements WallSign {
        private BlockFace facing = BlockFace.NORTH;

        WallSignData(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            if (facing != BlockFace.NORTH && facing != BlockFace.EAST && facing != BlockFace.SOUTH
                    && facing != BlockFace.WEST)
                throw new IllegalArgumentException("Invalid face " + facing + " for " + material);
            this.facing = facing;
        }

        @Override
        public WallSignData clone() {
            WallSignData copy = new WallSignData(material);
            copy.waterlogged = waterlogged;
            copy.facing = facing;
            return copy;
        }

        @Override
        String state() {
            return "facing=" + facing.name().toLowerCase(Locale.ROOT) + "," + super.state();
        }
    }

    /** A rail: plain rails take all ten shapes, powered, detector and activator rails the six straight ones. */
    public static final class RailData extends HostBlockData implements Rail {
        private Shape shape = Shape.NORTH_SOUTH;

        RailData(Material material) {
            super(material);
        }

        @Override
        public Shape getShape() {
            return shape;
        }

        @Override
        public void setShape(Shape shape) {
            if (!getShapes().contains(Objects.requireNonNull(shape)))
                throw new IllegalArgumentException("Invalid shape " + shape + " for " + material);
            this.shape = shape;
        }

        @Override
        public Set<Shape> getShapes() {
            if (material == Material.RAIL) return EnumSet.allOf(Shape.class);
            return EnumSet.of(Shape.NORTH_SOUTH, Shape.EAST_WEST, Shape.ASCENDING_EAST, Shape.ASCENDING_WEST,
                    Shape.ASCENDING_NORTH, Shape.ASCENDING_SOUTH);
        }

        @Override
        public RailData clone() {
            RailData copy = new RailData(material);
            copy.shape = shape;
            return copy;
        }

        @Override
        String state() {
            // Only the shape is written. On Paper a rail's data is also waterlogged, and a powered
            // or activator rail's data also carries powered, so those states are absent from this
            // string and from equals.
            return "shape=" + shape.name().toLowerCase(Locale.ROOT);
        }
    }
}
