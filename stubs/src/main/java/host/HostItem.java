/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.entity.Item. */
package host;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item stack lying in the world (from dropItemNaturally or a broken cart). */
public final class HostItem extends HostEntity implements Item {
    private final ItemStack stack;

    HostItem(HostWorld world, Location at, ItemStack stack) {
        super(world, UUID.randomUUID(), EntityType.ITEM, at);
        this.stack = stack;
    }

    @Override
    public String label() {
        return "item " + stack.getType() + " x" + stack.getAmount();
    }
}
