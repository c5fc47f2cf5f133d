/* Stand-in: the Vystorm Core stand-in's PlatformCompatInterface on the server stand-in (not part of the
   real API). */
package Vystorm.vystorm_core.compat;

import host.HostInventory;
import host.HostMeta;
import host.HostPlayer;
import host.HostServer;
import host.HostWorld;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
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

/** Texts, items, inventories, blocks and entities on the server stand-in. */
public final class HostPlatform implements PlatformCompatInterface {
    @Override
    public String legacy(Component text) {
        return LegacyComponentSerializer.legacySection().serialize(text);
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new HostInventory(holder, size, HostServer.plain(title));
    }

    @Override
    public boolean editMeta(ItemStack item, Consumer<ItemMeta> edit) {
        return editMeta(item, ItemMeta.class, edit);
    }

    @Override
    public <M extends ItemMeta> boolean editMeta(ItemStack item, Class<M> metaType, Consumer<M> edit) {
        // getItemMeta gives a copy; the edited copy is stored back.
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (!metaType.isInstance(meta)) return false;
        edit.accept(metaType.cast(meta));
        item.setItemMeta(meta);
        return true;
    }

    @Override
    public void displayName(ItemMeta meta, Component name) {
        // A meta of any other kind is left unchanged in this stub, whereas Paper's
        // ItemMeta.displayName sets the name on every meta.
        if (meta instanceof HostMeta host) host.displayName(name);
    }

    @Override
    public void lore(ItemMeta meta, List<Component> lines) {
        // Likewise, a meta of any other kind keeps its lore here, unlike Paper's ItemMeta.lore.
        if (meta instanceof HostMeta host) host.lore(lines == null ? null : new ArrayList<>(lines));
    }

    @Override
    public void sendActionBar(Player player, Component message) {
        if (player instanceof HostPlayer host) host.show("actionbar", message);
        else if (player != null) player.sendMessage(HostServer.plain(message));
    }

    @Override
    public void showTitle(Player player, Title title) {
        if (player instanceof HostPlayer host) {
            host.show("title", title.title());
            host.show("subtitle", title.subtitle());
        } else if (player != null) {
            player.sendMessage(HostServer.plain(title.title()) + " - " + HostServer.plain(title.subtitle()));
        }
    }

    @Override
    public long getBlockKey(Block block) {
        // x in bits 0-26, z in bits 27-53, y in bits 54-63.
        return ((long) block.getX() & 0x7FFFFFFL) | (((long) block.getZ() & 0x7FFFFFFL) << 27)
                | ((long) block.getY() << 54);
    }

    @Override
    public BlockState getState(Block block, boolean useSnapshot) {
        // The server stand-in's states write back on update(), so both forms are the same here.
        return block.getState();
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return name == null ? null : HostServer.get().offlinePlayer(name);
    }

    @Override
    public String translationKey(Material material) {
        return (material.isBlock() ? "block" : "item") + ".minecraft." + material.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public void sendMessage(CommandSender to, Component message) {
        if (to == null) return;
        for (String line : HostServer.plain(message).split("\n", -1)) to.sendMessage(line);
    }

    @Override
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(World world, Class<T> type, Location center,
            double xRadius, double yRadius, double zRadius) {
        if (!(world instanceof HostWorld host)) return List.of();
        return host.nearby(type, center, xRadius, yRadius, zRadius);
    }
}
