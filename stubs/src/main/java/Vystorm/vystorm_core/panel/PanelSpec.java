/* Stand-in for Vystorm Core's panel.PanelSpec (API type) and its builder. */
package Vystorm.vystorm_core.panel;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** How a panel is titled, who may open it, how it renders, its fallback and its main-menu entry. */
public final class PanelSpec {
    private final String titleRef;
    private final Predicate<Player> access;
    private final Function<PanelContext, Panel> render;
    private final Consumer<Player> fallback;
    private final MenuCategory menuCategory;
    private final Material menuIcon;
    private final String menuDescriptionRef;

    private PanelSpec(Builder b) {
        titleRef = b.titleRef;
        access = b.access;
        render = b.render;
        fallback = b.fallback;
        menuCategory = b.menuCategory;
        menuIcon = b.menuIcon;
        menuDescriptionRef = b.menuDescriptionRef;
    }

    public static Builder builder(String titleRef) {
        return new Builder(titleRef);
    }

    public String titleRef() { return titleRef; }

    /** Everyone may open a panel that gave no access rule. */
    public boolean mayOpen(Player player) { return access == null || access.test(player); }

    public Function<PanelContext, Panel> render() { return render; }

    /** The plugin's own screen used when the panel cannot be rendered, or null. */
    public Consumer<Player> fallback() { return fallback; }

    /** The main-menu category, or null when the panel is not listed there. */
    public MenuCategory menuCategory() { return menuCategory; }

    public Material menuIcon() { return menuIcon; }

    public String menuDescriptionRef() { return menuDescriptionRef; }

    /** Builder of a panel spec; render is required. */
    public static final class Builder {
        private final String titleRef;
        private Predicate<Player> access;
        private Function<PanelContext, Panel> render;
        private Consumer<Player> fallback;
        private MenuCategory menuCategory;
        private Material menuIcon;
        private String menuDescriptionRef;

        private Builder(String titleRef) {
            this.titleRef = titleRef;
        }

        public Builder access(Predicate<Player> mayOpen) { this.access = mayOpen; return this; }

        /** Whether a dialog may stand in for the panel; the stand-in has no such fallback, so it is not kept. */
        public Builder dialogFallback(boolean allowed) { return this; }

        public Builder render(Function<PanelContext, Panel> renderer) { this.render = renderer; return this; }

        public Builder fallback(Consumer<Player> open) { this.fallback = open; return this; }

        public Builder menu(MenuCategory category, Material icon, String descriptionRef) {
            this.menuCategory = category;
            this.menuIcon = icon;
            this.menuDescriptionRef = descriptionRef;
            return this;
        }

        public PanelSpec build() {
            if (render == null) throw new IllegalStateException("a panel needs a renderer");
            return new PanelSpec(this);
        }
    }
}
