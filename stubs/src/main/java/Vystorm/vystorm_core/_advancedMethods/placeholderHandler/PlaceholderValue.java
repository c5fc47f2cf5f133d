/* Stand-in for Vystorm Core's _advancedMethods.placeholderHandler.PlaceholderValue (API type): an immutable value definition. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Objects;
import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * A placeholder value: its key, how it resolves (about a player, for the viewer, or from the
 * context with arguments), its argument usage and description. A resolver may give a String,
 * a number, a Boolean, "" (nothing to show) or null (unresolved).
 */
public final class PlaceholderValue {
    /** What a value resolves from. */
    public enum Source { PLAYER, VIEWER, CONTEXT }

    private final String key;
    private final Source source;
    private final Function<PlaceholderContext, Object> resolve;
    private final String usage;
    private final String descriptionRef;

    private PlaceholderValue(String key, Source source, Function<PlaceholderContext, Object> resolve,
                             String usage, String descriptionRef) {
        if (key == null || key.isBlank() || key.contains(":")) throw new IllegalArgumentException("bad placeholder key: " + key);
        this.key = key;
        this.source = source;
        this.resolve = Objects.requireNonNull(resolve, "resolve");
        this.usage = usage;
        this.descriptionRef = descriptionRef;
    }

    /** A value about a player; unresolved without one. */
    public static PlaceholderValue player(String key, Function<Player, Object> resolve) {
        Objects.requireNonNull(resolve, "resolve");
        return new PlaceholderValue(key, Source.PLAYER, c -> c.player() == null ? null : resolve.apply(c.player()), null, null);
    }

    /** A value for the viewing player; unresolved without one. */
    public static PlaceholderValue viewer(String key, Function<Player, Object> resolve) {
        Objects.requireNonNull(resolve, "resolve");
        return new PlaceholderValue(key, Source.VIEWER, c -> c.viewer() == null ? null : resolve.apply(c.viewer()), null, null);
    }

    /** A value from the context: arguments and a player that may be null. */
    public static PlaceholderValue of(String key, Function<PlaceholderContext, Object> resolve) {
        return new PlaceholderValue(key, Source.CONTEXT, resolve, null, null);
    }

    /** Documents the arguments, e.g. "&lt;station&gt;". */
    public PlaceholderValue arguments(String usage) {
        return new PlaceholderValue(key, source, resolve, usage, descriptionRef);
    }

    public PlaceholderValue description(String descriptionRef) {
        return new PlaceholderValue(key, source, resolve, usage, descriptionRef);
    }

    public String key() { return key; }

    public Source source() { return source; }

    /** The argument usage, or null. */
    public String usage() { return usage; }

    /** The description ref, or null. */
    public String descriptionRef() { return descriptionRef; }

    /** Resolves the value in a context. */
    public Object resolve(PlaceholderContext context) {
        return resolve.apply(context);
    }
}
