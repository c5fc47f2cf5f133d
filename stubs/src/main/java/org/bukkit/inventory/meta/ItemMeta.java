/* Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta (API type): only the members the plugin calls, plus the clone ItemStack makes. */
package org.bukkit.inventory.meta;

import org.bukkit.persistence.PersistentDataHolder;

/** The meta of an item stack: name, lore, tooltip and glint. Implemented by host.HostMeta. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    /** Legacy: sets the name from section-sign format. */
    void setDisplayName(String name);

    void setHideTooltip(boolean hide);

    /** True or false forces the glint; null leaves it to the item. */
    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
