/*
 * Static helpers that read rail blocks without loading chunks, walk the track ahead to find bends,
 * slopes and track ends, and turn velocities and junction choices into headings and rail shapes.
 * They also parse headings and speeds from text. railAt and loaded are the only block reads, and
 * bendAhead builds on them, while heading, junction, connecting and onwards work purely on
 * BlockFace and Rail.Shape values. Speeds stay in blocks per tick and are converted to km/h only
 * through KMH_PER_BPT.
 */
package at.pelnolin.vystormrails;

import java.util.Locale;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Rail;

/** Rail topology and speed conversion. */
public final class Track {
    /** One block/tick equals this many km/h (20 ticks per second, 3.6 km/h per block/s). */
    public static final double KMH_PER_BPT = 72.0;

    private Track() { }

    /**
     * Checks the block and the one above it, since a slope's upper rail sits one block higher than
     * the block ahead. It returns null when the chunk is not loaded, so unloaded track reads as no
     * rail.
     */
    static Block railAt(Block block) {
        if (!loaded(block)) return null;                                // reads never load chunks
        if (isRail(block.getType())) return block;                      // same level, or a slope's low end
        Block up = block.getRelative(BlockFace.UP);
        return isRail(up.getType()) ? up : null;                        // a slope's high end
    }

    static boolean loaded(Block block) {                                // reads never load chunks
        // Block coordinates become chunk coordinates by an arithmetic shift: x = 37 gives chunk 2,
        // and x = -1 gives chunk -1.
        return block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4);
    }

    static boolean isRail(Material material) {
        return material == Material.RAIL || material == Material.POWERED_RAIL ||
                material == Material.DETECTOR_RAIL || material == Material.ACTIVATOR_RAIL;
    }

    /** True if {@code rail} or one of the next {@code lookahead} rails toward {@code heading} curves or
     * slopes, or if the track ends right after {@code rail} and {@code launches} does not accept it. */
    static boolean bendAhead(Block rail, BlockFace heading, int lookahead, Predicate<Block> launches) {
        if (rail.getBlockData() instanceof org.bukkit.block.data.Rail data &&
                (curve(data.getShape()) || slope(data.getShape()))) return true; // current rail curves or slopes
        Block current = rail;
        // Each step moves one block toward heading and tries the same level (railAt already covers
        // one block up), then one block up and one block down. Only a missing rail at the first
        // step counts as a dead end, and only when launches rejects the current rail; a gap found
        // later ends the walk with false.
        for (int i = 0; i < lookahead; i++) {
            Block next = railAt(current.getRelative(heading));
            if (next == null)                                           // try one block up, then one down
                next = railAt(current.getRelative(heading).getRelative(BlockFace.UP));
            if (next == null) next = railAt(current.getRelative(heading).getRelative(BlockFace.DOWN));
            if (next == null) return i == 0 && !launches.test(current);
            if (next.getBlockData() instanceof org.bukkit.block.data.Rail nextData &&
                    (curve(nextData.getShape()) || slope(nextData.getShape()))) return true;
            current = next;
        }
        return false;
    }

    /** Compass heading from a minecart velocity. */
    public static BlockFace heading(double x, double z) {
        // Below 0.001 on both axes the cart counts as standing and gets no heading.
        if (Math.abs(x) < 0.001 && Math.abs(z) < 0.001) return null;
        // Ties go to the x axis, so (0.3, -0.3) yields EAST.
        if (Math.abs(x) >= Math.abs(z)) return x > 0 ? BlockFace.EAST : BlockFace.WEST;
        return z > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** The turn needed at a junction rail that was approached {@code heading}-ward, or null for none. */
    public static Rail.Shape junction(BlockFace heading, BlockFace exit) {
        // A cart heading EAST entered from the WEST side. Exit NORTH gives connecting(WEST, NORTH)
        // = NORTH_WEST, exit EAST gives EAST_WEST, and turning back WEST gives null.
        if (!horizontal(heading) || !horizontal(exit) || exit == heading.getOppositeFace()) return null;
        return connecting(heading.getOppositeFace(), exit);
    }

    /** The shape connecting two horizontal directions, or null if they are the same. */
    public static Rail.Shape connecting(BlockFace a, BlockFace b) {
        if (a == b) return null;
        // Each flag records whether either argument is that face. Both arguments are expected to
        // be horizontal, which junction checks first.
        boolean n = a == BlockFace.NORTH || b == BlockFace.NORTH, s = a == BlockFace.SOUTH || b == BlockFace.SOUTH,
                e = a == BlockFace.EAST || b == BlockFace.EAST, w = a == BlockFace.WEST || b == BlockFace.WEST;
        if (n && s) return Rail.Shape.NORTH_SOUTH;
        if (e && w) return Rail.Shape.EAST_WEST;
        if (n) return e ? Rail.Shape.NORTH_EAST : Rail.Shape.NORTH_WEST;
        return e ? Rail.Shape.SOUTH_EAST : Rail.Shape.SOUTH_WEST;
    }

    /** Continue beyond a curve in the travel direction. Straight tracks keep their heading. */
    public static BlockFace onwards(Rail.Shape shape, BlockFace heading) {
        if (shape == null || !curve(shape)) return heading;
        // Curve names are two face names joined by an underscore, such as NORTH_EAST. Heading
        // SOUTH means entering from NORTH, so the cart leaves EAST; a heading that enters through
        // neither end returns null.
        String[] ends = shape.name().split("_");
        BlockFace a = BlockFace.valueOf(ends[0]), b = BlockFace.valueOf(ends[1]), from = heading.getOppositeFace();
        return from == a ? b : from == b ? a : null;
    }

    /** Whether the shape bends on one level. */
    public static boolean curve(Rail.Shape shape) {
        return shape == Rail.Shape.NORTH_EAST || shape == Rail.Shape.NORTH_WEST ||
                shape == Rail.Shape.SOUTH_EAST || shape == Rail.Shape.SOUTH_WEST;
    }

    public static boolean slope(Rail.Shape shape) {
        // Any shape name starting with ASCENDING, such as ASCENDING_EAST, counts as a slope; null
        // does not.
        return shape != null && shape.name().startsWith("ASCENDING");
    }

    public static boolean horizontal(BlockFace face) {
        return face == BlockFace.NORTH || face == BlockFace.SOUTH || face == BlockFace.EAST || face == BlockFace.WEST;
    }

    /** Parses a cardinal heading in English or German. */
    public static BlockFace direction(String text) {
        if (text == null) return null;
        return switch (text.trim().toLowerCase(Locale.ROOT)) {
            // Single letters, English names and German names are accepted, including sued as a
            // spelling of süd; any other text gives null.
            case "n", "north", "nord" -> BlockFace.NORTH; case "s", "south", "süd", "sued" -> BlockFace.SOUTH;
            case "e", "east", "o", "ost" -> BlockFace.EAST; case "w", "west" -> BlockFace.WEST; default -> null;
        };
    }

    /** Parses a speed in blocks per tick (optionally suffixed {@code "bpt"}) or in km/h ({@code "km/h"} or
     * {@code "kmh"}), returning blocks per server tick; NaN for unreadable, non-positive or non-finite values. */
    public static double speed(String text) {
        if (text == null) return Double.NaN;
        // Commas become decimal points and spaces are removed. "36 km/h" becomes 36km/h and parses
        // as 36 / 72 = 0.5 blocks per tick, while "0,4" gives 0.4 with no unit.
        String value = text.trim().toLowerCase(Locale.ROOT).replace(',', '.').replace(" ", "");
        double factor = 1.0;
        if (value.endsWith("km/h") || value.endsWith("kmh")) {
            factor = 1.0 / KMH_PER_BPT;
            value = value.substring(0, value.length() - (value.endsWith("km/h") ? 4 : 3));
        } else if (value.endsWith("bpt")) {
            value = value.substring(0, value.length() - 3);
        }
        try {
            double speed = Double.parseDouble(value) * factor;
            // Zero, negative and infinite results all collapse to NaN, so callers can test a
            // single value.
            return speed > 0 && Double.isFinite(speed) ? speed : Double.NaN;
        } catch (NumberFormatException unreadable) { return Double.NaN; }
    }

    public static int kmh(double blocksPerTick) {
        // Rounded to the nearest whole km/h: 0.5 blocks per tick gives 36.
        return (int) Math.round(blocksPerTick * KMH_PER_BPT);
    }
}
