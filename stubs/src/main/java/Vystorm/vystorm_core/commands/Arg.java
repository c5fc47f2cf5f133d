/* Stand-in for Vystorm Core's command Arg builder: only the members VystormRails calls. */
package Vystorm.vystorm_core.commands;

import java.util.List;

/** A command argument; greedy ones take the rest of the line. */
public final class Arg {
    private final String name;
    private final boolean greedy;
    private boolean optional;
    private Suggester suggester;

    private Arg(String name, boolean greedy) {
        this.name = name;
        this.greedy = greedy;
    }

    /** An argument that takes every remaining word, spaces kept. */
    public static Arg greedy(String name) {
        return new Arg(name, true);
    }

    /** Absent values are allowed (ctx.get then gives null). */
    public Arg optional() {
        this.optional = true;
        return this;
    }

    /** Completion candidates; the dispatcher filters them by the typed word. */
    public Arg suggests(Suggester suggester) {
        this.suggester = suggester;
        return this;
    }

    public String name() {
        return name;
    }

    public boolean greedy() {
        return greedy;
    }

    public boolean isOptional() {
        return optional;
    }

    public Suggester suggester() {
        return suggester;
    }

    /** Gives candidates for the word being typed ("prefix"). */
    @FunctionalInterface
    public interface Suggester {
        List<String> suggest(CommandContext ctx, String prefix);
    }
}
