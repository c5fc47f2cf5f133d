/* Stand-in for Vystorm Core's PlatformCompatInterface: only the members VystormRails calls. */
package Vystorm.vystorm_core.compat;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Cross-version helpers for texts, items, inventories, blocks and entities. */
public interface PlatformCompatInterface {
    /** The component as a legacy section-sign string. */
    String legacy(Component text);

    /** An inventory that keeps its holder. */
    Inventory createInventory(InventoryHolder holder, int size, Component title);

    /** Edits the item's meta and stores it back; false when the item has no meta. */
    boolean editMeta(ItemStack item, Consumer<ItemMeta> edit);

    /** Edits the item's meta as the given type; false when the meta is not of that type. */
    <M extends ItemMeta> boolean editMeta(ItemStack item, Class<M> metaType, Consumer<M> edit);

    void displayName(ItemMeta meta, Component name);

    void lore(ItemMeta meta, List<Component> lines);

    void sendActionBar(Player player, Component message);

    void showTitle(Player player, Title title);

    /** x, y and z packed into one long (27 bits x, 27 bits z, the rest y). */
    long getBlockKey(Block block);

    BlockState getState(Block block, boolean useSnapshot);

    /** A player the server has seen, or null. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    /** The client translation key of the material. */
    String translationKey(Material material);

    void sendMessage(CommandSender to, Component message);

    <T extends Entity> Collection<T> getNearbyEntitiesByType(World world, Class<T> type, Location center,
            double xRadius, double yRadius, double zRadius);
}
