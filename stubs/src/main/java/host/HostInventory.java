/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.inventory.Inventory, PlayerInventory and InventoryView. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots of item stacks with a holder, a title and the players looking at it. */
public class HostInventory implements Inventory {
    InventoryHolder holder;
    Location location;
    private final ItemStack[] slots;
    private final String title;
    private final InventoryType type;
    final List<HumanEntity> viewers = new ArrayList<>();

    /** A chest-like inventory (a hopper for size 5), as createInventory makes one. */
    public HostInventory(InventoryHolder holder, int size, String title) {
        this(holder, size, title, size == 5 ? InventoryType.HOPPER : InventoryType.CHEST);
    }

    public HostInventory(InventoryHolder holder, int size, String title, InventoryType type) {
        if (size <= 0) throw new IllegalArgumentException("Inventory size must be positive: " + size);
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
        this.type = type;
    }

    public String title() {
        return title;
    }

    /** How many slots are storage (all but a player's armour and off hand). */
    int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public int getMaxStackSize() {
        return 64;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] copy = new ItemStack[storageSize()];
        for (int i = 0; i < copy.length; i++) copy[i] = slots[i] == null ? null : slots[i].clone();
        return copy;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null || item.getType().isAir()) continue;
            int remaining = item.getAmount();
            int max = Math.min(getMaxStackSize(), item.getMaxStackSize());
            // Similar stacks fill up first, then empty slots, as on the server.
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack present = slots[slot];
                if (present == null || !present.isSimilar(item) || present.getAmount() >= max) continue;
                int take = Math.min(remaining, max - present.getAmount());
                present.setAmount(present.getAmount() + take);
                remaining -= take;
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (slots[slot] != null) continue;
                int take = Math.min(remaining, max);
                ItemStack placed = item.clone();
                placed.setAmount(take);
                slots[slot] = placed;
                remaining -= take;
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(index, rest);
            }
        }
        return left;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public void clear(int index) {
        slots[index] = null;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Location getLocation() {
        // A cart's inventory is where the cart is now.
        if (holder instanceof Entity entity) return entity.getLocation();
        return location == null ? null : location.clone();
    }

    /** A player's inventory: 36 storage slots, armour and off hand (41), slot 0 in the main hand. */
    public static final class Player extends HostInventory implements PlayerInventory {
        Player(String owner) {
            super(null, 41, owner, InventoryType.PLAYER);
        }

        @Override
        int storageSize() {
            return 36;
        }

        @Override
        public ItemStack getItemInMainHand() {
            // The main hand is always slot 0 in this stub, unlike Paper, where it is whichever
            // hotbar slot the player has selected; setItemInMainHand below writes to slot 0 in the
            // same way.
            ItemStack item = getItem(0);
            return item == null ? new ItemStack(Material.AIR, 0) : item;
        }

        public void setItemInMainHand(ItemStack item) {
            setItem(0, item);
        }
    }

    /** What a player sees: the opened inventory on top, the player's own below. */
    public static final class View implements InventoryView {
        private final HumanEntity player;
        private final Inventory top;
        private final Inventory bottom;

        View(HumanEntity player, Inventory top, Inventory bottom) {
            this.player = player;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return bottom;
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }
    }
}
