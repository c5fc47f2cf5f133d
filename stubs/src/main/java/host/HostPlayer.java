/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.entity.Player. */
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A player: what it receives is printed with its name; permissions are grants, else the
 * plugin.yml defaults (op-aware); an inventory with a main hand and an open view; the movement
 * keys and the entity it looks at, as the console sets them.
 */
public final class HostPlayer extends HostLiving implements Player {
    private final String name;
    private boolean online;
    private boolean op;
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Map<String, Boolean> grants = new HashMap<>();
    private final HostInventory.Player inventory;
    private final HostInventory crafting;
    private HostInventory.View view;
    private ItemStack cursor;
    private Keys keys = new Keys(false, false, false, false);
    private Entity lookingAt;
    /** The movement keys held. */
    record Keys(boolean isForward, boolean isBackward, boolean isLeft, boolean isRight) implements Input {
    }

    HostPlayer(HostServer server, HostWorld world, String name) {
        // Offline-mode ids: the same name always gets the same id.
        super(world, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                new Location(world, 0.5, 64, 0.5), EntityType.PLAYER, name);
        this.name = name;
        this.inventory = new HostInventory.Player(name);
        this.crafting = new HostInventory(null, 5, "Crafting", InventoryType.CRAFTING);
    }

    @SuppressWarnings("deprecation")
    void online(boolean online) {
        if (this.online == online) return;
        this.online = online;
        if (online) world.add(this);
        else leaveWorld(EntityRemoveEvent.Cause.PLAYER_QUIT);
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public String getName() {
        return name;
    }

    // ---- what the player receives

    /** Text without legacy colour codes. */
    static String plain(String text) {
        return text == null ? "null" : text.replaceAll("§[0-9a-fk-orx]", "");
    }

    @Override
    public void sendMessage(String message) {
        for (String line : plain(message).split("\n", -1)) server().print("[" + name + "] " + line);
    }

    /** Prints "[name channel] text" (channels chat, actionbar, title, subtitle). */
    public void show(String channel, Component text) {
        String plain = HostServer.plain(text);
        for (String line : plain.split("\n", -1)) server().print("[" + name + " " + channel + "] " + line);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server().print("[" + name + " sound] " + sound);
    }

    // ---- permissions

    /** Grants a permission (and the children plugin.yml gives it). */
    public void grant(String permission) {
        grants.put(permission.toLowerCase(Locale.ROOT), true);
    }

    /** Takes a permission away, even where its default would give it. */
    public void revoke(String permission) {
        grants.put(permission.toLowerCase(Locale.ROOT), false);
    }

    @Override
    public boolean hasPermission(String permission) {
        String perm = permission.toLowerCase(Locale.ROOT);
        Boolean set = grants.get(perm);
        if (set != null) return set;
        for (var grant : grants.entrySet())
            if (grant.getValue() && implies(grant.getKey(), perm, new HashSet<>())) return true;
        return byDefault(perm, new HashSet<>());
    }

    // Whether a permission's plugin.yml children (at any depth) include the other.
    private boolean implies(String parent, String perm, Set<String> seen) {
        if (!seen.add(parent)) return false;
        for (String child : server().permissionChildren(parent))
            if (child.equals(perm) || implies(child, perm, seen)) return true;
        return false;
    }

    // A plugin.yml default that applies to this player, itself or through a parent; unknown ones are for ops.
    private boolean byDefault(String perm, Set<String> seen) {
        if (!seen.add(perm)) return false;
        Map<String, String> defaults = server().permissionDefaults();
        String value = defaults.get(perm);
        if (value != null && applies(value)) return true;
        boolean known = value != null;
        for (var entry : defaults.entrySet())
            if (server().permissionChildren(entry.getKey()).contains(perm)) {
                known = true;
                if (byDefault(entry.getKey(), seen)) return true;
            }
        return !known && op;
    }

    private boolean applies(String value) {
        return switch (value) {
            case "true" -> true;
            case "op" -> op;
            case "not op", "notop", "!op" -> !op;
            default -> false;
        };
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    // ---- commands, keys, looking

    @Override
    public boolean performCommand(String command) {
        return server().dispatch(this, command);
    }

    /** Holds the named movement keys (forward, back, left, right); none releases them all. */
    public void keys(String... names) {
        boolean forward = false, back = false, left = false, right = false;
        for (String key : names)
            switch (key.toLowerCase(Locale.ROOT)) {
                case "forward", "w" -> forward = true;
                case "back", "backward", "s" -> back = true;
                case "left", "a" -> left = true;
                case "right", "d" -> right = true;
                case "none", "" -> { }
                default -> throw new IllegalArgumentException("Unknown key " + key + " (forward, back, left, right, none)");
            }
        keys = new Keys(forward, back, left, right);
    }

    @Override
    public Input getCurrentInput() {
        return keys;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    /** The entity the player looks at (set by the console), or null when it is gone. */
    public Entity lookingAt() {
        return lookingAt != null && lookingAt.isValid() ? lookingAt : null;
    }

    public void lookAt(Entity entity) {
        lookingAt = entity;
    }

    @Override
    public void saveData() {
        // The player's data lives in this object for the whole run; a save is only reported.
        server().print("[host] saved the data of " + name);
    }

    // ---- acting in the world, as the server does for a player

    /** Places the block as this player: BlockPlaceEvent; a cancelled event puts the old block back. */
    public boolean place(int x, int y, int z, HostBlockData data) {
        HostBlock block = world.getBlockAt(x, y, z);
        HostBlockData before = world.data(x, y, z).clone();
        Object tile = world.tile(x, y, z);
        world.set(x, y, z, data);
        var event = new BlockPlaceEvent(block, true);
        server().callEvent(event);
        if (!event.isCancelled() && event.canBuild()) return true;
        world.set(x, y, z, before);
        world.setTile(x, y, z, tile);
        return false;
    }

    /** Breaks the block as this player: BlockBreakEvent while it is still there, then air unless cancelled. */
    public boolean breakBlock(int x, int y, int z) {
        HostBlock block = world.getBlockAt(x, y, z);
        var event = new BlockBreakEvent(block);
        server().callEvent(event);
        if (event.isCancelled()) return false;
        block.setType(Material.AIR);
        return true;
    }

    /**
     * Writes one side of a sign as this player, first placing an oak sign (standing, or on a wall
     * when wallFacing is given) where there is none. SignChangeEvent; unless cancelled, the lines
     * as the handlers left them are written.
     */
    public boolean writeSign(int x, int y, int z, BlockFace wallFacing, Side side, List<String> lines) {
        if (!world.data(x, y, z).getMaterial().name().endsWith("_SIGN")) {
            HostBlockData data = HostBlockData.of(wallFacing == null ? Material.OAK_SIGN : Material.OAK_WALL_SIGN);
            if (data instanceof Directional directional) directional.setFacing(wallFacing);
            if (!place(x, y, z, data)) return false;
        }
        List<Component> text = new ArrayList<>();
        for (int line = 0; line < 4; line++) text.add(Component.text(line < lines.size() ? lines.get(line) : ""));
        var event = new SignChangeEvent(world.getBlockAt(x, y, z), this, text, side);
        server().callEvent(event);
        if (event.isCancelled()) return false;
        var sign = (HostBlockState.SignText) world.tile(x, y, z);
        for (int line = 0; line < 4; line++) sign.side(side).line(line, event.line(line));
        return true;
    }

    /** Places a cart of a kind as this player: EntityPlaceEvent; a cancelled event leaves no cart (null). */
    public HostMinecart placeCart(int x, int y, int z, String kind) {
        var at = new Location(world, x + 0.5, y, z + 0.5, yaw, 0);
        HostMinecart cart = HostMinecart.create(world, kind, at, server().nextCartNumber());
        var event = new EntityPlaceEvent(cart, this);
        server().callEvent(event);
        if (event.isCancelled()) return null;
        world.add(cart);
        return cart;
    }

    /**
     * Right-clicks the entity with the main hand, sneaking or not: PlayerInteractEntityEvent;
     * unless cancelled, a storage cart opens and an empty rideable cart takes the player in.
     */
    public void use(HostEntity target, boolean sneak) {
        boolean was = sneaking;
        sneaking = sneak;
        try {
            var event = new PlayerInteractEntityEvent(this, target, EquipmentSlot.HAND);
            server().callEvent(event);
            if (event.isCancelled()) return;
            if (target instanceof HostMinecart.Storage storage) openInventory(storage.getInventory());
            else if (target instanceof HostMinecart.Rideable && !sneak && target.getPassengers().isEmpty())
                target.mount(this);
        } finally {
            sneaking = was;
        }
    }

    // ---- inventories

    @Override
    public HostInventory.Player getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        view = new HostInventory.View(this, inventory, this.inventory);
        ((HostInventory) inventory).viewers.add(this);
        server().print("[" + name + " inventory] " + ((HostInventory) inventory).title() + " (" + inventory.getSize()
                + " slots)");
        return view;
    }

    @Override
    public InventoryView getOpenInventory() {
        // With nothing open a player looks at its own inventory and crafting grid.
        return view != null ? view : new HostInventory.View(this, crafting, inventory);
    }

    @Override
    public void closeInventory() {
        if (view == null) return;
        ((HostInventory) view.getTopInventory()).viewers.remove(this);
        view = null;
        // What the cursor held goes back into the inventory.
        if (cursor != null) inventory.addItem(cursor);
        cursor = null;
    }

    /** The stack on the cursor, or null. */
    public ItemStack cursor() {
        return cursor;
    }

    /**
     * Clicks a raw slot of the open view (top slots first, then the player's own). Fires
     * InventoryClickEvent; unless cancelled, a left click swaps the slot with the cursor, a right
     * click takes half or puts one, a shift click moves the stack to the other inventory.
     */
    public void click(int rawSlot, ClickType click) {
        InventoryView open = getOpenInventory();
        var event = new InventoryClickEvent(open, rawSlot, click);
        server().callEvent(event);
        Inventory clicked = event.getClickedInventory();
        if (event.isCancelled() || clicked == null || getOpenInventory().getTopInventory() != open.getTopInventory())
            return;
        int slot = event.getSlot();
        if (slot >= clicked.getSize()) return;
        ItemStack current = clicked.getItem(slot);
        if (click.isShiftClick()) {
            if (current == null) return;
            Inventory other = clicked == open.getTopInventory() ? open.getBottomInventory() : open.getTopInventory();
            var left = other.addItem(current.clone());
            clicked.setItem(slot, left.isEmpty() ? null : left.get(0));
        } else if (click.isRightClick()) {
            if (cursor == null && current != null) {
                int half = (current.getAmount() + 1) / 2;
                cursor = current.clone();
                cursor.setAmount(half);
                current.setAmount(current.getAmount() - half);
                if (current.getAmount() == 0) clicked.setItem(slot, null);
            } else if (cursor != null && (current == null || current.isSimilar(cursor))) {
                ItemStack one = cursor.clone();
                one.setAmount((current == null ? 0 : current.getAmount()) + 1);
                clicked.setItem(slot, one);
                cursor.setAmount(cursor.getAmount() - 1);
                if (cursor.getAmount() == 0) cursor = null;
            }
        } else {
            if (cursor != null && current != null && current.isSimilar(cursor)) {
                int room = Math.min(clicked.getMaxStackSize(), current.getMaxStackSize()) - current.getAmount();
                int take = Math.min(room, cursor.getAmount());
                current.setAmount(current.getAmount() + take);
                cursor.setAmount(cursor.getAmount() - take);
                if (cursor.getAmount() == 0) cursor = null;
            } else {
                ItemStack held = cursor;
                cursor = current == null ? null : current.clone();
                clicked.setItem(slot, held);
            }
        }
    }

    /**
     * Drags the cursor stack over raw slots: InventoryDragEvent, then (unless cancelled) the stack
     * is shared out evenly over the slots that can take it.
     */
    public void drag(List<Integer> rawSlots) {
        if (cursor == null || rawSlots.isEmpty()) return;
        InventoryView open = getOpenInventory();
        int each = Math.max(1, cursor.getAmount() / rawSlots.size());
        Map<Integer, ItemStack> after = new HashMap<>();
        int used = 0;
        for (int raw : rawSlots) {
            if (used + each > cursor.getAmount()) break;
            Inventory inventory = raw < open.getTopInventory().getSize() ? open.getTopInventory() : open.getBottomInventory();
            int slot = raw < open.getTopInventory().getSize() ? raw : raw - open.getTopInventory().getSize();
            ItemStack present = inventory.getItem(slot);
            if (present != null && !present.isSimilar(cursor)) continue;
            ItemStack placed = cursor.clone();
            placed.setAmount((present == null ? 0 : present.getAmount()) + each);
            after.put(raw, placed);
            used += each;
        }
        ItemStack rest = cursor.clone();
        rest.setAmount(cursor.getAmount() - used);
        var event = new InventoryDragEvent(open);
        server().callEvent(event);
        if (event.isCancelled()) return;
        after.forEach((raw, stack) -> {
            int top = open.getTopInventory().getSize();
            (raw < top ? open.getTopInventory() : open.getBottomInventory()).setItem(raw < top ? raw : raw - top, stack);
        });
        cursor = rest.getAmount() == 0 ? null : rest;
    }

    @Override
    public String toString() {
        return name;
    }
}
