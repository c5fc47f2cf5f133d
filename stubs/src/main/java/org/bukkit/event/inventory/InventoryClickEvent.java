/* Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent (API type): only the members the plugin calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * A player clicked a slot of an open view. Raw slots count through the top inventory and then
 * the bottom one; getSlot() is the index inside the clicked inventory. Simplified constructor:
 * the view, the raw slot and the click.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The clicked inventory, or null for a click outside the window (negative raw slot). */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        Inventory top = view.getTopInventory();
        return rawSlot < top.getSize() ? top : view.getBottomInventory();
    }

    /** The slot index inside the clicked inventory. */
    public int getSlot() {
        int topSize = view.getTopInventory().getSize();
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
