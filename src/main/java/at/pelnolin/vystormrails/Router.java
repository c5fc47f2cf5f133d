/*
 * Picks the side a cart should take at a junction by running an A* search over rail pieces read
 * through the Grid. search seeds the queue with one node per possible exit of the junction, each
 * node carrying that first exit. It then expands nodes through exits and step until one reaches a
 * target or leaves the loaded area, and that node's first exit is the answer. next, pointsHere and
 * connects decide how rails link between neighbouring squares, including one block up or down. All
 * methods are static and keep no state between calls.
 */
package at.pelnolin.vystormrails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Rail;

/**
 * The branch decision for a cart at a junction: which side leads towards a target.
 *
 * <p>Pure on purpose: the caller supplies a {@link Grid}, so the search runs under plain unit tests.
 */
final class Router {

    /** The four horizontal sides, in the order exits are tried. */
    static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    /** What a router can see of the world. */
    interface Grid {

        /** @return whether the chunk holding these coordinates is readable */
        boolean loaded(int x, int z);

        /** @return the rail shape at a position, or {@code null} for anything else */
        Rail.Shape rail(int x, int y, int z);

        /** @return whether the position can form a junction */
        boolean plain(int x, int y, int z);
    }

    /** Where a rider wants to arrive. */
    record Target(int x, int y, int z) {
    }

    /** A search state. Heading is the direction of motion, {@code null} once the path left the loaded area. */
    private record Node(int x, int y, int z, BlockFace heading, int cost, int estimate, BlockFace exit) {
    }

    /** The part of a state that decides what happens next. */
    private record Visit(int x, int y, int z, BlockFace heading) {
    }

    private Router() {
    }

    /**
     * The side chosen at a junction, and whether it was only estimated: chosen because its path
     * left the loaded area rather than because it reached a target.
     */
    record Turn(BlockFace exit, boolean estimated) {
    }

    /**
     * The side to take at a junction towards the targets, or {@code null} when there is none.
     *
     * @param x       block x of the junction
     * @param y       rail y of the junction
     * @param z       block z of the junction
     * @param heading direction of travel
     * @param wishes  where riders want to arrive
     * @param visits  limit on the nodes taken from the queue
     */
    static BlockFace exit(Grid grid, int x, int y, int z, BlockFace heading,
            Collection<Target> wishes, int visits) {
        // Drops the estimated flag; callers that need it use search.
        return search(grid, x, y, z, heading, wishes, visits).exit();
    }

    /**
     * A* search from a junction towards the wishes. Every block costs one and the estimate is the
     * Manhattan distance to the nearest wish. A path that leaves the loaded area is taken as an
     * estimated answer.
     */
    static Turn search(Grid grid, int x, int y, int z, BlockFace heading,
            Collection<Target> wishes, int visits) {
        if (wishes.isEmpty() || !Track.horizontal(heading) || !junction(grid, x, y, z)) {
            return new Turn(null, false);
        }
        // Orders by cost plus estimate; with equal sums of 10, a node at cost 7 and estimate 3
        // leaves the queue before one at cost 4 and estimate 6.
        PriorityQueue<Node> open = new PriorityQueue<>((p, q) -> p.cost() + p.estimate() != q.cost() + q.estimate()
                ? Integer.compare(p.cost() + p.estimate(), q.cost() + q.estimate())
                // on ties the node with the higher cost, so the smaller estimate, goes first
                : Integer.compare(q.cost(), p.cost()));
        Set<Visit> visited = new HashSet<>();
        // Seeds start at cost 0, to which step adds one, and each passes its own exit as first, so
        // every later node knows which branch it came from.
        for (BlockFace exit : exits(grid, x, y, z, heading)) {
            step(grid, x, y, z, exit, 0, exit, wishes, open);
        }
        int tried = 0;
        // visits caps the polls, not the pushes; tried also counts nodes that are then skipped as
        // already visited.
        while (!open.isEmpty() && tried++ < visits) {
            Node node = open.poll();
            // An unloaded node is returned as soon as it is the cheapest in the queue, so a
            // reachable target with a higher cost plus estimate loses to it.
            if (node.heading() == null) {
                return new Turn(node.exit(), true); // left the loaded area: the best guess
            }
            if (reached(node, wishes)) {
                return new Turn(node.exit(), false);
            }
            // Checked after reached, so a repeated square can still end the search; the key is
            // position plus heading, so one square entered from two directions is expanded twice.
            if (!visited.add(new Visit(node.x(), node.y(), node.z(), node.heading()))) {
                continue;
            }
            for (BlockFace exit : exits(grid, node.x(), node.y(), node.z(), node.heading())) {
                step(grid, node.x(), node.y(), node.z(), exit, node.cost(), node.exit(), wishes, open);
            }
        }
        return new Turn(null, false);
    }

    /** The sides a cart can leave this piece on, given the way it arrives. */
    private static List<BlockFace> exits(Grid grid, int x, int y, int z, BlockFace heading) {
        // At a junction every side whose rails point here is open except the side the cart came
        // from, so the search never reverses.
        if (junction(grid, x, y, z)) {
            List<BlockFace> result = new ArrayList<>(3);
            for (BlockFace side : SIDES) {
                if (side != heading.getOppositeFace() && pointsHere(grid, x, y, z, side)) {
                    result.add(side);
                }
            }
            return result;
        }
        Rail.Shape shape = grid.rail(x, y, z);
        // A plain piece needs an arm facing the side the cart came from: heading north means it
        // entered through its south side.
        if (shape == null || !connects(shape, heading.getOppositeFace())) {
            return List.of();
        }
        BlockFace onwards = Track.onwards(shape, heading);
        return onwards == null ? List.of() : List.of(onwards);
    }

    /**
     * Steps into the square next to a node. An unloaded square enqueues a node without heading;
     * a loaded square without a connecting rail enqueues nothing.
     */
    private static void step(Grid grid, int x, int y, int z, BlockFace exit, int cost, BlockFace first,
            Collection<Target> wishes, PriorityQueue<Node> open) {
        int nx = x + exit.getModX();
        int nz = z + exit.getModZ();
        // An unloaded neighbour keeps the current height and gets no heading; the search looks no
        // further along that path.
        if (!grid.loaded(nx, nz)) {
            open.add(new Node(nx, y, nz, null, cost + 1, estimate(nx, nz, wishes), first));
            return;
        }
        int[] track = next(grid, nx, y, nz);
        if (track == null) {
            return;
        }
        int ny = track[0];
        // Junctions can be entered from any side; any other rail needs an arm facing the square
        // the cart enters from.
        if (!junction(grid, nx, ny, nz) && !connects(grid.rail(nx, ny, nz), exit.getOppositeFace())) {
            return;
        }
        open.add(new Node(nx, ny, nz, exit, cost + 1, estimate(nx, nz, wishes), first));
    }

    /** A square's rail at, above or below the given height, searched in that order. */
    private static int[] next(Grid grid, int x, int y, int z) {
        // Level first, then up, then down, so a level rail wins when more than one of the three
        // heights holds a rail.
        for (int delta : new int[]{0, 1, -1}) {
            if (grid.rail(x, y + delta, z) != null) {
                return new int[]{y + delta};
            }
        }
        return null;
    }

    /** A plain position with rails connecting to it from at least three sides. */
    static boolean junction(Grid grid, int x, int y, int z) {
        if (!grid.plain(x, y, z)) {
            return false;
        }
        int open = 0;
        for (BlockFace side : SIDES) {
            if (pointsHere(grid, x, y, z, side)) {
                open++;
            }
        }
        // Example: rails connecting from the north, east and west give 3, so a plain square there
        // is a junction; a single straight or curve has at most 2 arms.
        return open >= 3;
    }

    /** Whether a track at the given side connects back to this block, at level or one up or down. */
    private static boolean pointsHere(Grid grid, int x, int y, int z, BlockFace side) {
        int nx = x + side.getModX();
        int nz = z + side.getModZ();
        // A neighbour in an unloaded chunk never counts, so a junction at a chunk border can read
        // as having fewer sides.
        if (!grid.loaded(nx, nz)) {
            return false;
        }
        int[] track = next(grid, nx, y, nz);
        if (track == null) {
            return false;
        }
        Rail.Shape shape = grid.rail(nx, track[0], nz);
        return connects(shape, side.getOppositeFace());
    }

    /** Whether a rail shape has an arm pointing at the given face. */
    static boolean connects(Rail.Shape shape, BlockFace face) {
        if (shape == null) {
            return false;
        }
        return switch (shape) {
            // Straight and sloped pieces connect at both ends of their axis, so ASCENDING_NORTH
            // connects to the north and to the south.
            case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH -> face == BlockFace.NORTH || face == BlockFace.SOUTH;
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST -> face == BlockFace.EAST || face == BlockFace.WEST;
            // curves carry their faces in their names (NORTH_EAST, SOUTH_WEST, ...)
            default -> shape.name().contains(face.name());
        };
    }

    private static boolean reached(Node node, Collection<Target> wishes) {
        for (Target wish : wishes) {
            // A target one block above or below the rail still counts as reached.
            if (wish.x() == node.x() && wish.z() == node.z() && Math.abs(wish.y() - node.y()) <= 1) {
                return true;
            }
        }
        return false;
    }

    private static int estimate(int x, int z, Collection<Target> wishes) {
        int nearest = Integer.MAX_VALUE;
        for (Target wish : wishes) {
            // Height is ignored and each step moves one square, so the estimate never exceeds the
            // steps left: a node at (10, 5) with wishes at (13, 1) and (0, 0) gives min(7, 15) =
            // 7.
            nearest = Math.min(nearest, Math.abs(wish.x() - x) + Math.abs(wish.z() - z));
        }
        return nearest;
    }
}
