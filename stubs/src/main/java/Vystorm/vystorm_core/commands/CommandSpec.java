/* Stand-in for Vystorm Core's CommandSpec (immutable command tree with its Builder): only the members
   VystormRails calls. */
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/** One command node: name, aliases, permission, arguments, body and sub-commands. */
public final class CommandSpec {
    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final boolean playerOnly;
    private final List<Arg> args;
    private final Executor executor;
    private final BooleanSupplier visibleWhen;
    private final Map<String, CommandSpec> subs;
    // Last answer of visibleWhen, re-read on refresh (CommandService.refresh).
    private volatile boolean visible = true;

    private CommandSpec(Builder b) {
        this.name = b.name;
        this.aliases = List.copyOf(b.aliases);
        this.permission = b.permission;
        this.playerOnly = b.playerOnly;
        this.args = List.copyOf(b.args);
        this.executor = b.executor;
        this.visibleWhen = b.visibleWhen;
        Map<String, CommandSpec> built = new LinkedHashMap<>();
        for (Builder sub : b.subs) built.put(sub.name.toLowerCase(Locale.ROOT), sub.build());
        this.subs = built;
        refresh();
    }

    /** Starts a command tree with this name. */
    public static Builder command(String name) {
        return new Builder(name);
    }

    /** The command body: runs with the command context. */
    @FunctionalInterface
    public interface Executor {
        void execute(CommandContext ctx);
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    /** The permission needed for this node, or null. */
    public String permission() {
        return permission;
    }

    public boolean playerOnly() {
        return playerOnly;
    }

    public List<Arg> args() {
        return args;
    }

    /** The body, or null when the node only groups sub-commands. */
    public Executor executor() {
        return executor;
    }

    /** Sub-commands in declaration order. */
    public List<CommandSpec> subs() {
        return List.copyOf(subs.values());
    }

    /** The sub-command called so by name or alias (case ignored), hidden or not; null if none. */
    public CommandSpec sub(String word) {
        if (word == null) return null;
        CommandSpec byName = subs.get(word.toLowerCase(Locale.ROOT));
        if (byName != null) return byName;
        for (CommandSpec sub : subs.values())
            for (String alias : sub.aliases) if (alias.equalsIgnoreCase(word)) return sub;
        return null;
    }

    /** Visible in listings and completion, as of the last refresh. */
    public boolean visible() {
        return visible;
    }

    /** Re-reads visibleWhen for this node and every sub-command. */
    public void refresh() {
        boolean now = true;
        if (visibleWhen != null) {
            try {
                now = visibleWhen.getAsBoolean();
            } catch (RuntimeException broken) {
                // A failing switch check keeps the command listed.
                now = true;
            }
        }
        visible = now;
        for (CommandSpec sub : subs.values()) sub.refresh();
    }

    /** Fluent builder; every method returns the builder. */
    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private final List<Arg> args = new ArrayList<>();
        private final List<Builder> subs = new ArrayList<>();
        private String permission;
        private boolean playerOnly;
        private Executor executor;
        private BooleanSupplier visibleWhen;

        private Builder(String name) {
            if (name == null || name.isBlank() || name.contains(" "))
                throw new IllegalArgumentException("bad command name: " + name);
            this.name = name;
        }

        /** The permission needed to run or complete this node and everything below it. */
        public Builder permission(String node) {
            this.permission = node;
            return this;
        }

        public Builder aliases(String... aliases) {
            this.aliases.addAll(List.of(aliases));
            return this;
        }

        public Builder executes(Executor body) {
            this.executor = body;
            return this;
        }

        /** Adds a sub-command, configured on a fresh builder. */
        public Builder sub(String name, UnaryOperator<Builder> configure) {
            Builder child = configure.apply(new Builder(name));
            subs.add(child == null ? new Builder(name) : child);
            return this;
        }

        /** Refuses console senders (for this node and everything below it). */
        public Builder playerOnly() {
            this.playerOnly = true;
            return this;
        }

        public Builder arg(Arg arg) {
            this.args.add(arg);
            return this;
        }

        /** Hides the node from listings and completion while the supplier answers false. */
        public Builder visibleWhen(BooleanSupplier visible) {
            this.visibleWhen = visible;
            return this;
        }

        public CommandSpec build() {
            return new CommandSpec(this);
        }
    }
}
