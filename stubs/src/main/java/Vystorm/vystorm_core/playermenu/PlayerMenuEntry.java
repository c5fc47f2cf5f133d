/* Stand-in for Vystorm Core's playermenu.PlayerMenuEntry (API type) and its builder. */
package Vystorm.vystorm_core.playermenu;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** One entry of the player menu: when it shows, its icon and its click. */
public final class PlayerMenuEntry {
    /** Click handler: viewer, target and the click. */
    @FunctionalInterface
    public interface Click {
        PlayerMenu.Result click(Player viewer, Player target, ClickType click);
    }

    private final String id;
    private final int priority;
    private final BiPredicate<Player, Player> visibleWhen;
    private final BiFunction<Player, Player, ItemStack> icon;
    private final Click onClick;

    private PlayerMenuEntry(Builder b) {
        id = b.id;
        priority = b.priority;
        visibleWhen = b.visibleWhen;
        icon = b.icon;
        onClick = b.onClick;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public String id() { return id; }

    /** Lower numbers come first. */
    public int priority() { return priority; }

    public boolean visible(Player viewer, Player target) {
        return visibleWhen == null || visibleWhen.test(viewer, target);
    }

    /** The icon for the viewer and target; null means the entry is not drawn. */
    public ItemStack icon(Player viewer, Player target) {
        return icon.apply(viewer, target);
    }

    public PlayerMenu.Result click(Player viewer, Player target, ClickType click) {
        return onClick == null ? PlayerMenu.Result.KEEP_OPEN : onClick.click(viewer, target, click);
    }

    /** Builder of an entry; icon is required. */
    public static final class Builder {
        private final String id;
        private int priority = 500;
        private BiPredicate<Player, Player> visibleWhen;
        private BiFunction<Player, Player, ItemStack> icon;
        private Click onClick;

        private Builder(String id) {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("entry id must not be blank");
            this.id = id;
        }

        public Builder priority(int priority) { this.priority = priority; return this; }

        public Builder visibleWhen(BiPredicate<Player, Player> visible) { this.visibleWhen = visible; return this; }

        public Builder icon(BiFunction<Player, Player, ItemStack> icon) { this.icon = icon; return this; }

        public Builder onClick(Click onClick) { this.onClick = onClick; return this; }

        public PlayerMenuEntry build() {
            Objects.requireNonNull(icon, "a player menu entry needs an icon");
            return new PlayerMenuEntry(this);
        }
    }
}
