/*
 * Moves item stacks from one inventory to another under a per-call item limit, slot by slot, and
 * exchange combines unloading a cart into a container with loading back from it.
 */
package at.pelnolin.vystormrails;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class Freight {
    private Freight() {}
    static int move(Inventory from, Inventory to, int limit) {
        return move(from, to, limit, null);
    }
    /**
     * With a limit of 64, a container holding 10 items allows unloading 64 - 10 = 54, one holding
     * 100 allows 64 - 32 = 32; loading then gets whatever part of the limit unloading left.
     */
    static int exchange(Inventory cart, Inventory container, int limit) {
        ItemStack[] before = container.getStorageContents();
        // Per-slot counts taken before unloading; move caps each container slot at its count, so
        // items just unloaded are not loaded straight back.
        int[] outgoing = new int[before.length];
        int available = 0;
        for (int i = 0; i < before.length; i++) if (before[i] != null && !before[i].getType().isAir()) {
            outgoing[i] = before[i].getAmount();
            available += outgoing[i];
        }
        // Unloading leaves up to half the limit for loading; only what the container held beforehand is loaded.
        int unloaded = move(cart, container, limit - Math.min(available, limit / 2));
        return unloaded + move(container, cart, limit - unloaded, outgoing);
    }
    /**
     * Returns the number of items actually placed; a null inventory or a non-positive limit moves
     * nothing.
     */
    private static int move(Inventory from, Inventory to, int limit, int[] eligible) {
        if (from == null || to == null || limit <= 0) return 0;
        int moved = 0;
        ItemStack[] contents = from.getStorageContents();
        for (int slot = 0; slot < contents.length && moved < limit; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || stack.getAmount() <= 0 || stack.getType().isAir()) continue;
            int take = Math.min(stack.getAmount(), limit - moved);
            if (eligible != null) take = Math.min(take, eligible[slot]);
            if (take == 0) continue;
            ItemStack offer = stack.clone();
            offer.setAmount(take);
            int left = 0;
            // addItem returns what did not fit, so only the accepted part is taken out of the
            // source slot.
            for (ItemStack rest : to.addItem(offer).values()) left += rest.getAmount();
            int done = take - left;
            if (done <= 0) continue;
            moved += done;
            int remaining = stack.getAmount() - done;
            if (remaining <= 0) from.setItem(slot, null);
            else { ItemStack keep = stack.clone(); keep.setAmount(remaining); from.setItem(slot, keep); }
        }
        return moved;
    }
}
