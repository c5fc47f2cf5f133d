/* Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta (API type): the members the plugin calls plus the Adventure members the Core stand-in uses. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataHolder;

/** The meta of an item stack: name, lore, tooltip and glint. Implemented by host.HostMeta. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    /** Paper: the custom name, or null. */
    Component displayName();

    /** Paper: sets the custom name (null removes it). */
    void displayName(Component name);

    /** Legacy: sets the name from section-sign format. */
    void setDisplayName(String name);

    /** Paper: a copy of the lore lines, or null. */
    List<Component> lore();

    /** Paper: sets the lore lines (null or empty removes them). */
    void lore(List<? extends Component> lines);

    void setHideTooltip(boolean hide);

    Boolean getEnchantmentGlintOverride();

    /** True or false forces the glint; null leaves it to the item. */
    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
