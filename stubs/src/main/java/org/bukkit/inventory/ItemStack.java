/* Stand-in for Paper's org.bukkit.inventory.ItemStack (API type): only the members the plugin, host and Core use. */
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import host.HostMeta;

/**
 * A stack of items: a material, an amount and a meta. As on the server, getItemMeta() hands
 * out a copy and setItemMeta() stores a copy, so a meta only changes the stack when set back.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta (a fresh one when none is set); null for air, as on the server. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new HostMeta() : meta.clone();
    }

    /** Stores a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same material and same meta; the amount does not count. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(effectiveMeta(), other.effectiveMeta());
    }

    // An unset meta and an empty one are the same.
    private ItemMeta effectiveMeta() {
        return meta == null ? new HostMeta() : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, effectiveMeta());
    }

    /** e.g. {@code ItemStack{COMPASS x 1, name="Map"}}. */
    @Override
    public String toString() {
        String metaText = meta == null ? "" : meta.toString();
        return "ItemStack{" + type + " x " + amount + (metaText.isEmpty() ? "" : ", " + metaText) + "}";
    }
}
