/*
 * Holds one validated line schedule: an id, an owner, a world, a period and 2 to 16 stops whose
 * offsets rise within the period. Any invalid input makes the constructors throw
 * IllegalArgumentException. Departure times repeat every period, counted from the epoch.
 */
package at.pelnolin.vystormrails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Eine vom Eigentuemer gefuehrte Liniendefinition mit periodischem Fahrplan.
 *
 * @param stops Halte mit streng steigendem Sekundenversatz innerhalb der Periode.
 */
record TrainLine(String id, UUID owner, UUID world, int periodSeconds, List<Stop> stops) {
    record Stop(String station, int offsetSeconds) {
        Stop {
            if (station == null || station.isBlank() || station.length() > 48 || station.indexOf('|') >= 0)
                throw new IllegalArgumentException("stop");
            station = station.strip();
        }
    }

    TrainLine {
        if (id == null || !id.matches("[a-z0-9_-]{1,24}") || owner == null || world == null
                || periodSeconds < 30 || periodSeconds > 86_400 || stops == null
                || stops.size() < 2 || stops.size() > 16) throw new IllegalArgumentException("line");
        stops = List.copyOf(stops);
        int previous = -1;
        Set<String> names = new HashSet<>();
        for (Stop stop : stops) {
            // The previous offset starts at -1, so the first stop may have offset 0. Station names
            // are compared ignoring case, so "Nord" and "nord" count as the same station and are
            // rejected.
            if (stop.offsetSeconds() <= previous || stop.offsetSeconds() >= periodSeconds
                    || !names.add(stop.station().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("stops");
            }
            previous = stop.offsetSeconds();
        }
    }

    static List<Stop> parseStops(String text) {
        List<Stop> stops = new ArrayList<>();
        // The limit of -1 keeps empty trailing pieces, so "A@0|" is rejected instead of being
        // shortened. Splitting at the last '@' lets a station name contain '@'.
        for (String value : text.split("\\|", -1)) {
            int atIndex = value.lastIndexOf('@');
            if (atIndex < 1) throw new IllegalArgumentException("stop");
            stops.add(new Stop(value.substring(0, atIndex).strip(),
                    Integer.parseInt(value.substring(atIndex + 1).strip())));
        }
        return stops;
    }

    /** Erste Abfahrt am Halt {@code index} nicht vor {@code earliestMillis}, periodisch ab der Epoche. */
    long departure(int index, long earliestMillis) {
        long period = periodSeconds * 1_000L;
        long offset = stops.get(index).offsetSeconds() * 1_000L;
        // Example with a period of 60 s, an offset of 10 s and earliestMillis 125000:
        // floorDiv(115000, 60000) is 1, so base is 60000 and due is 70000. That is earlier than
        // 125000, so the result is 130000. The exact operations throw ArithmeticException on
        // overflow.
        long base = Math.multiplyExact(Math.floorDiv(Math.subtractExact(earliestMillis, offset), period), period);
        long due = Math.addExact(base, offset);
        return due < earliestMillis ? Math.addExact(due, period) : due;
    }

    int next(int index) {
        // After the last stop this wraps back to stop 0.
        return (index + 1) % stops.size();
    }

    boolean editable(UUID player, boolean admin) {
        return admin || owner.equals(player);
    }
}
