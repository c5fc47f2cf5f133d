/*
 * Keeps one world's rail columns as packed keys in a set, mirrored by per-tile counters that let
 * aligned square queries test whole 4x4 tiles at once, and holds stations keyed by a packed
 * position. Every change goes through add, remove, station or removeStation, which keep rails and
 * tiles in step and bump revision; dirty compares that counter with the revision last written.
 * Saving takes a byte snapshot from save and stores it through write, while load and read rebuild
 * a network from bytes and mark it clean. mergeSurvey replays another network's rails and stations
 * through the same mutators.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._coreMethods.dataStorage.AtomicFilesInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A world's rail network: the rail columns, a per-tile count of them, and the
 * stations. Tiles are {@link #TILE}x{@link #TILE} columns, so {@link #any}
 * can answer aligned areas without probing every column.
 *
 * <p>Only {@link #write} is synchronized; it stores a {@link #save} snapshot.
 */
final class Network {
	/** Side length, in blocks, of a micro tile. */
	static final int TILE = 4;

	/** A station; a blank name marks an unnamed one. */
	record Station(String name, int x, int y, int z) {
		/**
		 * Stations are keyed by position, so a second station at the same block replaces the
		 * first.
		 */
		long key() {
			return pack(x, y, z);
		}
	}

	/** Magic number that starts a network file. */
	private static final int MAGIC = 0x56525431;

	/** Column keys (x high 32 bits, z low 32 bits) with a rail. */
	private final Set<Long> rails = new HashSet<>();

	/** Rail count per micro tile, keyed like columns by tile coordinates. */
	private final Map<Long, Integer> tiles = new HashMap<>();

	/**
	 * Stations by their pack key; a position holds at most one station.
	 */
	private final Map<Long, Station> stations = new HashMap<>();

	/** Bumped on every change. */
	private long revision;

	/** Last revision written to disk. */
	private volatile long savedRevision;

	/** Add a rail column; returns true, unless the column was already a rail. */
	boolean add(int x, int z) {
		// A duplicate column returns before the tile counter and revision change, so each counter
		// equals the number of distinct rails in its tile.
		if (!rails.add(column(x, z))) return false;
		// floorDiv keeps negative coordinates in the correct tile: x = -1 goes to tile -1, not 0
		// as with plain division.
		tiles.merge(column(Math.floorDiv(x, TILE), Math.floorDiv(z, TILE)), 1, Integer::sum);
		revision++;
		return true;
	}

	/** Remove a rail column; returns true, unless no rail was there. */
	boolean remove(int x, int z) {
		if (!rails.remove(column(x, z))) return false;
		// Returning null from the remapping function deletes the entry, so a tile is present in
		// tiles exactly while its count is at least 1, which is all any checks.
		tiles.computeIfPresent(column(Math.floorDiv(x, TILE), Math.floorDiv(z, TILE)),
				(key, count) -> count > 1 ? count - 1 : null);
		revision++;
		return true;
	}

	/** Is this column a rail. */
	boolean has(int x, int z) {
		return rails.contains(column(x, z));
	}

	/** Rail columns in the map. */
	int size() {
		return rails.size();
	}

	/**
	 * Does any column of the square area starting at (x, z) hold a rail.
	 * Areas aligned to micro tiles are answered from the tile counters;
	 * others are checked column by column.
	 */
	boolean any(int x, int z, int size) {
		// Falls back to probing columns unless the area starts on a tile corner and spans whole
		// tiles; any(2, 0, 4) probes 16 columns, while any(8, -4, 8) checks tiles x 2..3, z -1..0.
		if (size < TILE || Math.floorMod(x, TILE) != 0 || Math.floorMod(z, TILE) != 0 || size % TILE != 0) {
			for (int dx = 0; dx < size; dx++)
				for (int dz = 0; dz < size; dz++)
					if (has(x + dx, z + dz)) return true;
			return false;
		}
		// x is a multiple of TILE here, so plain division gives the same tile as floorDiv, even
		// for negative x.
		for (int tx = x / TILE, ex = tx + size / TILE; tx < ex; tx++)
			for (int tz = Math.floorDiv(z, TILE), ez = tz + size / TILE; tz < ez; tz++)
				if (tiles.containsKey(column(tx, tz))) return true;
		return false;
	}

	void station(Station station) {
		// put returns the previous station, or null for a new position; only a new or different
		// record bumps the revision, so re-adding an identical station leaves the network clean.
		if (!station.equals(stations.put(station.key(), station))) {
			revision++;
		}
	}

	boolean removeStation(int x, int y, int z) {
		var removed = stations.remove(pack(x, y, z)) != null;
		if (removed) {
			revision++;
		}
		return removed;
	}

	Station stationAt(long key) {
		return stations.get(key);
	}

	Collection<Station> stations() {
		return stations.values();
	}

	/** Nearest named station to (x, z) by ground distance. */
	Station nearest(int x, int z) {
		Station best = null;
		var bestDistance = Long.MAX_VALUE;

		for (var station : stations.values()) {
			if (station.name().isBlank()) {
				continue;
			}

			// Widening to long before subtracting and squaring keeps far coordinates from
			// overflowing int.
			var dx = (long) station.x() - x;
			var dz = (long) station.z() - z;
			var distance = dx * dx + dz * dz;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = station;
			}
		}

		return best;
	}

	/** The station with this name nearest to (x, z); null for a missing or blank name. */
	Station nearest(String name, int x, int z) {
		if (name == null || name.isBlank()) {
			return null;
		}

		Station best = null;
		var bestDistance = Long.MAX_VALUE;

		for (var station : stations.values()) {
			// The match is case-insensitive against the trimmed name, so "  Harbor" finds a
			// station named "harbor".
			if (!station.name().equalsIgnoreCase(name.strip())) {
				continue;
			}

			var dx = (long) station.x() - x;
			var dz = (long) station.z() - z;
			var distance = dx * dx + dz * dz;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = station;
			}
		}

		return best;
	}

	/** Ground distance between a station and (x, z), in blocks. */
	static int distance(Station station, int x, int z) {
		var dx = (long) station.x() - x;
		var dz = (long) station.z() - z;
		// The rounded root is capped at Integer.MAX_VALUE before the cast, so an extreme distance
		// saturates instead of wrapping negative.
		return (int) Math.min(Integer.MAX_VALUE, Math.round(Math.sqrt(dx * dx + dz * dz)));
	}

	/** Named stations whose names contain `query`, nearest first. */
	List<Station> search(String query, int x, int z) {
		// A null or blank query becomes the empty needle, which every name contains, so it lists
		// all named stations.
		var needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
		return stations.values().stream()
				.filter(station -> !station.name().isBlank())
				.filter(station -> station.name().toLowerCase(Locale.ROOT).contains(needle))
				.sorted(Comparator.comparingDouble((Station station) -> {
					var dx = (double) station.x() - x;
					var dz = (double) station.z() - z;
					return dx * dx + dz * dz;
				}).thenComparing(Station::name, String.CASE_INSENSITIVE_ORDER)
						.thenComparing(Station::name).thenComparingInt(Station::x).thenComparingInt(Station::y)
						.thenComparingInt(Station::z))
				.toList();
	}

	/** Named and unnamed stations whose ground position lies in a square area. */
	List<Station> stations(int x, int z, int size) {
		List<Station> found = new ArrayList<>(1);
		for (var station : stations.values()) {
			// Bounds are half-open: with x = 0 and size = 8, stations at x 0 through 7 match and x
			// 8 does not.
			if (station.x() < x || station.x() >= x + size || station.z() < z || station.z() >= z + size) {
				continue;
			}
			found.add(station);
		}
		return found;
	}

	/** Whether there is anything not yet written to disk. */
	boolean dirty() {
		return revision != savedRevision;
	}

	/** The revision a save taken now would carry. */
	long revision() {
		return revision;
	}

	/**
	 * Write a {@link #save} snapshot atomically and mark its revision saved;
	 * a revision already on disk is skipped. Writes to one network serialize
	 * on its monitor.
	 */
	synchronized void write(AtomicFilesInterface files, Path file, long version, byte[] bytes) throws IOException {
		// A snapshot whose revision is already on disk, or older than it, is dropped, so a late
		// writer cannot overwrite newer data.
		if (version <= savedRevision) return;
		Files.createDirectories(file.getParent());
		files.write(file, bytes);
		savedRevision = version;
	}

	/** Encode the network in a compact binary format. */
	byte[] save() {
		// Capacity covers the two headers and the rail longs; station records grow the buffer as
		// needed.
		var bytes = new ByteArrayOutputStream(16 + rails.size() * Long.BYTES);
		try (var out = new DataOutputStream(bytes)) {
			out.writeInt(MAGIC);
			out.writeInt(rails.size());
			for (var rail : rails) {
				out.writeLong(rail);
			}
			// Each station record is a modified-UTF-8 name with its 2-byte length prefix, then x,
			// y and z as ints, so it takes at least 14 bytes.
			out.writeInt(stations.size());
			for (var station : stations.values()) {
				out.writeUTF(station.name());
				out.writeInt(station.x());
				out.writeInt(station.y());
				out.writeInt(station.z());
			}
		} catch (IOException impossible) {
			throw new IllegalStateException(impossible);
		}
		return bytes.toByteArray();
	}

	/**
	 * Fold a separately scanned network into this one: its rails are added
	 * and its stations put over any at the same position.
	 */
	void mergeSurvey(Network survey) {
		for (var column : survey.rails) {
			// The cast to long unboxes the key and the int cast keeps its low 32 bits, which is z;
			// the shift recovers x.
			add((int) (column >> 32), (int) (long) column);
		}
		for (var station : survey.stations()) {
			station(station);
		}
	}

	static Network load(byte[] data) throws IOException {
		var network = new Network();
		try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
			// The magic int must open the data; anything else is rejected before counts are
			// trusted.
			if (in.readInt() != MAGIC) {
				throw new IOException("not a Vystorm Rails network file");
			}
			var rails = in.readInt();
			// Each rail needs 8 bytes and the station count 4 more, so a count larger than the
			// remaining bytes allow is rejected before any loop runs.
			if (rails < 0 || rails > (in.available() - 4) / 8) {
				throw new IOException("Invalid rail count");
			}
			for (int i = rails; i > 0; i--) {
				var rail = in.readLong();
				network.add((int) (rail >> 32), (int) rail);
			}
			var stations = in.readInt();
			// 14 is the smallest station record (empty name), bounding the count by the bytes
			// left.
			if (stations < 0 || stations > in.available() / 14) {
				throw new IOException("Invalid station count");
			}
			for (int i = stations; i > 0; i--) {
				network.station(new Station(in.readUTF(), in.readInt(), in.readInt(), in.readInt()));
			}
			if (in.available() != 0) {
				throw new IOException("Unexpected trailing network data");
			}
		}
		// The adds and station puts above bumped revision, so a freshly loaded network is marked
		// saved and reports itself clean.
		network.savedRevision = network.revision;
		return network;
	}

	static Network read(Path file, Consumer<String> severe) {
		try {
			return load(Files.readAllBytes(file));
		} catch (IOException | RuntimeException broken) {
			// An unreadable file is renamed with a timestamp suffix so it is kept aside; a later
			// read of the same path no longer finds it.
			var aside = file.getFileName() + ".broken-"
					+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
			try {
				Files.move(file, file.resolveSibling(aside));
			} catch (IOException moveFailed) {
				// If the rename fails, the message names the file in its original place.
				aside = file.getFileName().toString();
			}
			severe.accept("Network map " + file.getFileName() + " could not be read (" + broken
					+ "). It was kept as network/" + aside
					+ " and this world's map is not saved until you restore the original file and run /rails reload.");
			return null;
		}
	}

	/** Pack a rail column: x in the high 32 bits, z in the low 32 bits. */
	static long column(int x, int z) {
		// z is masked to 32 bits so a negative z does not sign-extend into x: column(1, -1) is
		// 0x00000001FFFFFFFF, and the casts in mergeSurvey and load return 1 and -1.
		return (long) x << 32 | (long) z & 0xfffffffFL;
	}

	/** Pack a station position: 26 bits each of x and z, 12 bits of y. */
	static long pack(int x, int y, int z) {
		// Each coordinate is masked to its width, so positions that differ by a multiple of 2^26
		// in x or z, or of 4096 in y, get the same key.
		return (long) (x & 0x3ffffff) << 38 | (long) (z & 0x3ffffff) << 12 | y & 0xfff;
	}
}
