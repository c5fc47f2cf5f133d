package at.pelnolin.vystormrails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Minecart couplings - a data-structure-only model of how carts link into trains.
 *
 * <p>
 * Every cart has at most two neighbours, and following the links from any cart reconstructs its
 * whole train. No ordering field is ever written.
 */
final class Couplings {
	/** Why a requested coupling was refused. */
	enum Refusal {
		/**
		 * SAME: a cart with itself. ALREADY: directly linked. FULL: either side already has two
		 * neighbours. LOOP: same train but not adjacent. TOO_LONG: the combined length is over the
		 * limit.
		 */
		SAME, ALREADY, FULL, LOOP, TOO_LONG
	}

	/** cart -> its (at most two) coupled neighbours. */
	private final Map<UUID, List<UUID>> links = new HashMap<>();

	/** How many removed carts are remembered as gone. */
	static final int GONE_REMEMBERED = 4096;

	/** Why joining {@code follower} to {@code leader} is impossible, or null when it is allowed. */
	Refusal check(UUID follower, UUID leader, int maxTrain) {
		if (follower.equals(leader))
			return Refusal.SAME;
		// This is tested before FULL, so an existing link reports ALREADY even when both carts are
		// full.
		if (neighbours(follower).contains(leader))
			return Refusal.ALREADY;
		// Both carts need a free coupling slot.
		if (neighbours(follower).size() >= 2 || neighbours(leader).size() >= 2)
			return Refusal.FULL;
		List<UUID> followerTrain = train(follower);
		if (followerTrain.contains(leader))
			return Refusal.LOOP; // same train, but the ends are not adjacent - it would close a loop
		// A sum equal to maxTrain is allowed. With a limit of 6, trains of 2 and 4 may join, but 3
		// and 4 may not.
		if (followerTrain.size() + train(leader).size() > maxTrain)
			return Refusal.TOO_LONG;
		return null;
	}

	/** Add the link {@code a-b}. No validation: callers consult {@link #check} first. */
	void link(UUID a, UUID b) {
		if (a.equals(b))
			return;
		// The capacity of 2 mirrors the two-neighbour rule, which link itself never enforces.
		List<UUID> first = links.computeIfAbsent(a, id -> new ArrayList<>(2));
		List<UUID> second = links.computeIfAbsent(b, id -> new ArrayList<>(2));
		// The contains checks make repeated link calls idempotent.
		if (!first.contains(b))
			first.add(b);
		if (!second.contains(a))
			second.add(a);
	}

	/** Remove the link {@code a-b} from both sides. Returns whether it existed. */
	boolean unlink(UUID a, UUID b) {
		// Both sides are cleared even if only one held the link. The result reports a's side only.
		boolean removed = remove(a, b);
		remove(b, a);
		return removed;
	}

	private boolean remove(UUID from, UUID other) {
		List<UUID> list = links.get(from);
		if (list == null || !list.remove(other))
			return false;
		// Empty lists are dropped, so coupled() and carts() count only carts that still have a
		// link.
		if (list.isEmpty())
			links.remove(from);
		return true;
	}

	/** Detach {@code cart} from its (at most two) neighbours, returning who it was joined to. */
	List<UUID> unlinkAll(UUID cart) {
		// This is a copy because unlink mutates, and may discard, the stored list.
		List<UUID> partners = new ArrayList<>(neighbours(cart));
		for (UUID partner : partners)
			unlink(cart, partner);
		return partners;
	}

	List<UUID> neighbours(UUID cart) {
		// This returns the stored list itself, not a copy.
		return links.getOrDefault(cart, List.of());
	}

	boolean coupled(UUID cart) {
		return links.containsKey(cart);
	}

	int carts() {
		return links.size();
	}

	/** The coupled train containing {@code cart}, ordered from one end. A lone cart is a train of one. */
	List<UUID> train(UUID cart) {
		// Walk to one end first so the train reads end to end regardless of where you stand in it.
		UUID end = cart;
		UUID previous = null;
		Set<UUID> seen = new HashSet<>(); // malformed (cyclic) links must terminate, not hang
		// The first walk seeks one end. In a malformed cycle it stops at the first revisited cart.
		while (seen.add(end)) {
			UUID next = null;
			for (UUID neighbour : neighbours(end))
				if (!neighbour.equals(previous)) {
					next = neighbour;
					break;
				}
			if (next == null)
				break;
			previous = end;
			end = next;
		}
		List<UUID> train = new ArrayList<>();
		Set<UUID> added = new HashSet<>();
		previous = null;
		// The second walk collects carts from that end; `added` stops it repeating in a cycle.
		for (UUID at = end; at != null && added.add(at);) {
			train.add(at);
			UUID following = null;
			for (UUID neighbour : neighbours(at))
				if (!neighbour.equals(previous)) {
					following = neighbour;
					break;
				}
			previous = at;
			at = following;
		}
		return train;
	}

	/** Every coupled train (only length > 1), each ordered from one end. */
	List<List<UUID>> trains() {
		List<List<UUID>> trains = new ArrayList<>();
		Set<UUID> done = new HashSet<>();
		for (UUID cart : links.keySet()) {
			// Skipping carts already collected lists each train once, whichever cart the map
			// yields first.
			if (done.contains(cart))
				continue;
			List<UUID> train = train(cart);
			done.addAll(train);
			if (train.size() > 1)
				trains.add(train);
		}
		return trains;
	}

	/** Whether two carts are coupled into the same train. */
	boolean sameTrain(UUID a, UUID b) {
		// Uncoupled carts are rejected before any walk.
		return coupled(a) && coupled(b) && train(a).contains(b);
	}

	/** Carts known to be gone, oldest first, at most GONE_REMEMBERED of them. */
	private final Set<UUID> gone = new LinkedHashSet<>();

	/**
	 * Forget a cart entirely - its links go too. Returns who it was joined to, so the caller can repair
	 * the train. Used when the cart itself disappears, not when it unlinks.
	 *
	 * <p>
	 * Also remembers the cart is gone, so saved couplings to it are not restored later.
	 */
	List<UUID> removed(UUID cart) {
		missing.remove(cart);
		// A LinkedHashSet keeps insertion order, so the first element is the oldest. Re-adding a
		// known cart does not refresh it.
		gone.add(cart);
		// This caps memory at GONE_REMEMBERED entries. The 4097th distinct cart evicts the
		// earliest one.
		if (gone.size() > GONE_REMEMBERED) {
			Iterator<UUID> oldest = gone.iterator();
			oldest.next();
			oldest.remove();
		}
		return unlinkAll(cart);
	}

	boolean gone(UUID cart) {
		return gone.contains(cart);
	}

	/**
	 * Re-couple a cart from its saved neighbours. A link is restored only if the partner is not gone,
	 * both ends have a free coupling slot and they are not already in the same train. Returns whether
	 * any saved neighbour could not be restored.
	 */
	boolean restore(UUID cart, List<UUID> stored) {
		// Stored neighbours are applied in order, so with conflicting data the first valid
		// partners win a cart's two slots.
		boolean stale = false;
		for (UUID partner : stored)
			if (partner.equals(cart) || gone.contains(partner))
				stale = true; // the neighbour is verifiably gone; re-saving must forget it too
			else if (neighbours(cart).contains(partner))
				; // already linked
			else if (neighbours(cart).size() >= 2 || neighbours(partner).size() >= 2
					|| sameTrain(cart, partner)) // loop guard
				stale = true; // conflicting data was already joined elsewhere - do not force a third arm
			else
				link(cart, partner);
		return stale;
	}

	/** Consecutive saves a cart has been missing. */
	private final Map<UUID, Integer> missing = new HashMap<>();

	/**
	 * Record one save missing a cart and return the links to remove once it has been missing for
	 * {@code grace} consecutive saves.
	 *
	 * @param checkable whether this save could have seen the cart at all; if not, the count is reset
	 *                  and nothing is removed.
	 */
	List<UUID> missing(UUID cart, boolean checkable, int grace) {
		if (!checkable) {
			missing.remove(cart);
			return List.of();
		}
		// merge returns the new count. With grace 3, the third consecutive missing save unlinks; a
		// grace of 1 or less unlinks on the first.
		if (missing.merge(cart, 1, Integer::sum) < grace)
			return List.of();
		// The count is cleared, so a later absence starts again from one.
		missing.remove(cart);
		return unlinkAll(cart);
	}

	/** A save that observed the cart again cancels any accumulated absence count. */
	void present(UUID cart) {
		missing.remove(cart);
	}

	/** Whether every chunk within {@code radius} of a point is loaded. */
	static boolean areaLoaded(double x, double z, double radius, ChunkCheck isLoaded) {
		// Floor before the cast so negatives round down. The arithmetic shift then divides by 16
		// toward negative infinity: x -0.5 gives -1, which is chunk -1, not chunk 0.
		int minX = ((int) Math.floor(x - radius)) >> 4;
		int maxX = ((int) Math.floor(x + radius)) >> 4;
		int minZ = ((int) Math.floor(z - radius)) >> 4;
		int maxZ = ((int) Math.floor(z + radius)) >> 4;
		for (int cx = minX; cx <= maxX; cx++)
			for (int cz = minZ; cz <= maxZ; cz++)
				if (!isLoaded.loaded(cx, cz))
					return false;
		return true;
	}

	interface ChunkCheck {
		boolean loaded(int cx, int cz);
	}

	/**
	 * Links, absence counts and the gone memory are reset together.
	 */
	void clear() {
		links.clear();
		missing.clear();
		gone.clear();
	}

	/** Serialise a cart's neighbours - uuid list, comma separated. Empty string when alone. */
	static String format(List<UUID> neighbours) {
		StringBuilder text = new StringBuilder();
		for (UUID id : neighbours)
			text.append(text.isEmpty() ? "" : ",").append(id);
		return text.toString();
	}

	/** Parse a stored value back into at most two neighbours, dropping anything malformed. */
	static List<UUID> parse(String text) {
		List<UUID> ids = new ArrayList<>(2);
		if (text == null || text.isBlank())
			return ids;
		// Blank or malformed parts fail UUID parsing and are skipped. Duplicates and any id past
		// the second are ignored.
		for (String part : text.split(",")) {
			try {
				UUID id = UUID.fromString(part.strip());
				if (!ids.contains(id) && ids.size() < 2)
					ids.add(id);
			} catch (IllegalArgumentException ignored) {
				// skip malformed ids
			}
		}
		return ids;
	}

	/**
	 * Cart speed that follows the cart ahead at {@code target}: a plain proportional controller on
	 * the gap error, clamped between -0.2 and {@code maxSpeed}.
	 *
	 * @param gap      current distance to the cart ahead (blocks)
	 * @param target   desired distance to hold
	 * @param ahead    the cart ahead's current speed (blocks/tick)
	 * @param maxSpeed upper bound of the returned speed (blocks/tick)
	 */
	static double follow(double gap, double target, double ahead, double maxSpeed) {
		// For example, gap 5, target 4 and ahead 0.3 give error 1, so 0.3 + 0.5 = 0.8, then
		// clamped to maxSpeed.
		double error = gap - target;
		// Inside the deadband, hold the matched speed.
		if (Math.abs(error) < 0.05)
			error = 0;
		// Math.clamp throws if maxSpeed is below -0.2 or NaN.
		return Math.clamp(ahead + error * 0.5, -0.2, maxSpeed);
	}
}
