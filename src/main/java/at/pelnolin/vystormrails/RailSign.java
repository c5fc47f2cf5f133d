/*
 * Turns the text lines of a sign into an immutable RailSign, or null when the sign is not a rail
 * sign or its arguments do not parse. The first line must match the given header, the second picks
 * the kind, and the third and fourth carry its arguments. Fields a kind does not use are left at
 * NaN, 0, null, an empty string or an empty map. route then answers which way a switch sign sends
 * a cart for a given destination.
 */
package at.pelnolin.vystormrails;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.BlockFace;

/**
 * A parsed rail sign. Malformed signs parse to null.
 */
public record RailSign(Kind kind, double speed, int seconds, BlockFace direction, String text,
                       Map<String, BlockFace> routes) {

    public enum Kind { STATION, SPEED, DEST, SWITCH, COLLECT, FREIGHT }

    /**
     * Every line is stripped before use, so the header and action match despite surrounding
     * spaces; lines after the fourth are ignored.
     */
    public static RailSign parse(String header, String[] lines) {
        if (lines == null || lines.length < 2 || !header.equalsIgnoreCase(clean(lines[0]))) return null;
        String action = clean(lines[1]).toLowerCase(Locale.ROOT);
        String one = lines.length > 2 ? clean(lines[2]) : "";
        String two = lines.length > 3 ? clean(lines[3]) : "";
        return switch (action) {
            case "speed" -> {
                // "reset" and "default" never reach Track.speed and always give speed 0; any other
                // text that Track.speed returns as NaN rejects the whole sign.
                if (one.equalsIgnoreCase("reset") || one.equalsIgnoreCase("default"))
                    yield new RailSign(Kind.SPEED, 0, 0, null, "", Map.of());
                double speed = Track.speed(one);
                yield Double.isNaN(speed) ? null : new RailSign(Kind.SPEED, speed, 0, null, "", Map.of());
            }
            case "station", "halt" -> {
                int wait = 5;
                // One trailing s of either case is dropped, so "10s" and "10" both give 10; an
                // empty line keeps the 5 second default and a non-number rejects the sign.
                if (!one.isEmpty()) try { wait = Integer.parseInt(one.replaceAll("(?i)s$", "")); }
                catch (NumberFormatException bad) { yield null; }
                String[] token = two.split("\\s+", 2);
                BlockFace direction = Track.direction(token[0]);
                // An explicit "name=" line names the station without a direction.
                if (two.regionMatches(true, 0, "name=", 0, 5))
                    yield new RailSign(Kind.STATION, Double.NaN, Math.clamp(wait, 0, 600), null,
                            two.substring(5).strip(), Map.of());
                // When Track.direction accepts the first word, the rest of the line is the name,
                // or empty if there is none; otherwise the whole line is the name and direction
                // stays null.
                String name = direction != null ? token.length > 1 ? token[1] : "" : two;
                // The wait is clamped to 0..600 seconds, so "900" becomes 600 and "-3" becomes 0.
                yield new RailSign(Kind.STATION, Double.NaN, Math.clamp(wait, 0, 600), direction, name, Map.of());
            }
            case "dest", "destination" -> one.isEmpty() ? null : new RailSign(Kind.DEST, Double.NaN, 0, null, one, Map.of());
            case "switch", "junction" -> {
                Map<String, BlockFace> routes = new LinkedHashMap<>();
                for (String line : new String[] {one, two})
                    for (String part : line.split("[,;]")) {
                        // The last colon splits key from direction, so "a:b:x" gives key "a:b";
                        // parts with no colon or nothing before it are skipped, and a repeated key
                        // keeps the later line's direction.
                        int at = part.lastIndexOf(':');
                        if (at <= 0) continue;
                        BlockFace direction = Track.direction(part.substring(at + 1));
                        if (direction != null) routes.put(part.substring(0, at).trim().toLowerCase(Locale.ROOT), direction);
                    }
                yield routes.isEmpty() ? null : new RailSign(Kind.SWITCH, Double.NaN, 0, null, "", Map.copyOf(routes));
            }
            case "collect", "depot" -> new RailSign(Kind.COLLECT, Double.NaN, 0, null, "", Map.of());
            case "freight", "cargo" -> {
                String[] token = one.toLowerCase(Locale.ROOT).split("\\s+", 2);
                // An empty third line means "both"; otherwise its first word is the mode and an
                // optional second word must be a direction.
                String mode = one.isEmpty() ? "both" : token[0];
                BlockFace direction = token.length > 1 ? Track.direction(token[1]) : null;
                if (token.length > 1 && direction == null || !mode.equals("load") && !mode.equals("unload")
                        && !mode.equals("both")) yield null;
                int duration = 3;
                // Same trailing s rule as the station wait, with a default of 3 and a clamp to
                // 0..60 seconds.
                if (!two.isEmpty()) try { duration = Integer.parseInt(two.replaceAll("(?i)s$", "")); }
                catch (NumberFormatException bad) { yield null; }
                yield new RailSign(Kind.FREIGHT, Double.NaN, Math.clamp(duration, 0, 60), direction, mode, Map.of());
            }
            default -> null;
        };
    }

    /**
     * The destination is trimmed and lowercased to match the stored keys; a blank or unmatched
     * destination falls back to the "*" route, and null results when neither exists.
     */
    public BlockFace route(String destination) {
        if (destination != null && !destination.isBlank()) {
            BlockFace direction = routes.get(destination.trim().toLowerCase(Locale.ROOT));
            if (direction != null) return direction;
        }
        return routes.get("*");
    }

    private static String clean(String line) { return line == null ? "" : line.strip(); }
}
