/* Stand-in: part of the plain Minecraft server stand-in (not a game); Paper's item meta implementation. */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The meta of every item stack: name, lore, tooltip and glint flags, skull owner and persistent
 * data. Every meta is a SkullMeta, so a typed edit for SkullMeta works on any item. ItemStack
 * hands out and stores copies (see {@link #copy()}), as the server does.
 */
public final class HostMeta implements SkullMeta {
    private Component displayName;
    private List<Component> lore;
    private boolean hideTooltip;
    private Boolean glintOverride;
    private OfflinePlayer owningPlayer;
    private HostDataContainer data = new HostDataContainer();

    public HostMeta() {
    }

    /** An independent copy: later changes to either side do not reach the other. */
    public HostMeta copy() {
        HostMeta copy = new HostMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : List.copyOf(lore);
        copy.hideTooltip = hideTooltip;
        copy.glintOverride = glintOverride;
        copy.owningPlayer = owningPlayer;
        copy.data = data.copy();
        return copy;
    }

    @Override
    public HostMeta clone() {
        return copy();
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    /** Legacy text: section-sign codes are turned into a component, as Paper does. */
    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    @Override
    public void setHideTooltip(boolean hide) {
        this.hideTooltip = hide;
    }

    /** The forced glint, or null when the item decides. */
    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    // The skull owner is compared by id, since players are live objects.
    private Object ownerId() {
        return owningPlayer == null ? null : owningPlayer.getUniqueId();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HostMeta meta && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore) && hideTooltip == meta.hideTooltip
                && Objects.equals(glintOverride, meta.glintOverride) && Objects.equals(ownerId(), meta.ownerId())
                && data.equals(meta.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, hideTooltip, glintOverride, ownerId(), data);
    }

    /** A one-line summary in plain text, e.g. {@code name="Paris", lore=["5 km"], glint=true}. */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        if (displayName != null) parts.add("name=\"" + HostServer.plain(displayName) + "\"");
        if (lore != null)
            parts.add("lore=" + lore.stream().map(line -> "\"" + HostServer.plain(line) + "\"")
                    .collect(Collectors.joining(", ", "[", "]")));
        if (hideTooltip) parts.add("hide-tooltip");
        if (glintOverride != null) parts.add("glint=" + glintOverride);
        if (owningPlayer != null) parts.add("owner=" + owningPlayer.getName());
        if (!data.isEmpty()) parts.add("data=" + data);
        return String.join(", ", parts);
    }
}
