/* Stand-in: part of the plain Minecraft server stand-in (not a game). Implements Paper's org.bukkit.World. */
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A world: a sparse block store in chunks (every chunk is loaded until unloaded), the entities in
 * it, and the minecart movement of each tick. The same world is always the same instance.
 */
public final class HostWorld implements World {
    public static final int MIN_HEIGHT = -64;
    public static final int MAX_HEIGHT = 320;
    private static final HostBlockData AIR = HostBlockData.of(Material.AIR);

    private final HostServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, HostChunk> chunks = new HashMap<>();
    private final Map<UUID, HostEntity> entities = new LinkedHashMap<>();

    HostWorld(HostServer server, String name) {
        this.server = server;
        this.name = name;
        // The same name gives the same id, as a world folder keeps its id across starts.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    HostServer server() {
        return server;
    }

    // ---- blocks

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    /**
     * The chunk at chunk coordinates. A chunk is made (empty and loaded) when first touched, which
     * counts as generating it: ChunkLoadEvent.
     */
    public HostChunk chunk(int chunkX, int chunkZ) {
        HostChunk chunk = chunks.get(key(chunkX, chunkZ));
        if (chunk != null) return chunk;
        chunk = new HostChunk(this, chunkX, chunkZ);
        chunks.put(key(chunkX, chunkZ), chunk);
        server.callEvent(new ChunkLoadEvent(chunk));
        return chunk;
    }

    private HostChunk.Cell cell(int x, int y, int z, boolean create) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return null;
        HostChunk chunk = create ? chunk(x >> 4, z >> 4) : chunks.get(key(x >> 4, z >> 4));
        if (chunk == null) return null;
        HostChunk.Cell cell = chunk.cell(x, y, z);
        if (cell == null && create) {
            cell = new HostChunk.Cell();
            cell.data = AIR;
            chunk.cells.put(HostChunk.index(x, y, z), cell);
        }
        return cell;
    }

    /** The block data stored at the position (air where nothing is). Do not change it: clone first. */
    HostBlockData data(int x, int y, int z) {
        HostChunk.Cell cell = cell(x, y, z, false);
        return cell == null ? AIR : cell.data;
    }

    /**
     * Stores block data. A new type gets a fresh tile (blank sign text, empty inventory); the same
     * type keeps its tile. The position's power stays.
     */
    public void set(int x, int y, int z, HostBlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) throw new IllegalArgumentException("y out of the world: " + y);
        HostChunk.Cell cell = cell(x, y, z, true);
        Material before = cell.data.getMaterial();
        cell.data = data;
        if (before != data.getMaterial()) cell.tile = tileFor(new HostBlock(this, x, y, z), data.getMaterial());
        if (data.getMaterial().isAir() && cell.tile == null && cell.power == 0)
            chunk(x >> 4, z >> 4).cells.remove(HostChunk.index(x, y, z));
    }

    private static Object tileFor(HostBlock block, Material material) {
        String name = material.name();
        if (name.endsWith("_SIGN")) return new HostBlockState.SignText();
        // The kind follows the block, as Bukkit reports it: a trapped chest is a CHEST, every shulker box a SHULKER_BOX.
        InventoryType type = switch (name) {
            case "CHEST", "TRAPPED_CHEST" -> InventoryType.CHEST;
            case "BARREL", "HOPPER", "DROPPER", "DISPENSER", "FURNACE", "BLAST_FURNACE", "SMOKER" -> InventoryType.valueOf(name);
            default -> name.endsWith("SHULKER_BOX") ? InventoryType.SHULKER_BOX : null;
        };
        if (type == null) return null;
        HostInventory inventory = new HostInventory(null, type.getDefaultSize(), name.toLowerCase(Locale.ROOT).replace('_', ' '), type);
        // The holder of a block inventory is the container's live state, as on Bukkit.
        inventory.holder = new HostBlockState.ContainerState(inventory);
        inventory.location = block.getLocation();
        return inventory;
    }

    Object tile(int x, int y, int z) {
        HostChunk.Cell cell = cell(x, y, z, false);
        return cell == null ? null : cell.tile;
    }

    void setTile(int x, int y, int z, Object tile) {
        cell(x, y, z, true).tile = tile;
    }

    /** The power level (0-15) at the position. */
    public int power(int x, int y, int z) {
        HostChunk.Cell cell = cell(x, y, z, false);
        return cell == null ? 0 : cell.power;
    }

    /** Sets the power level (0-15) at the position, as a redstone source beside it would. */
    public void setPower(int x, int y, int z, int power) {
        cell(x, y, z, true).power = Math.clamp(power, 0, 15);
    }

    @Override
    public HostBlock getBlockAt(int x, int y, int z) {
        return new HostBlock(this, x, y, z);
    }

    @Override
    public Block getHighestBlockAt(int x, int z) {
        HostChunk chunk = chunks.get(key(x >> 4, z >> 4));
        int top = MIN_HEIGHT;
        if (chunk != null)
            for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) {
                HostChunk.Cell cell = chunk.cell(x, y, z);
                if (cell != null && !cell.data.getMaterial().isAir()) {
                    top = y;
                    break;
                }
            }
        return getBlockAt(x, top, z);
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    // ---- chunks

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        HostChunk chunk = chunks.get(key(chunkX, chunkZ));
        return chunk == null || chunk.loaded;
    }

    @Override
    public Chunk getChunkAt(int chunkX, int chunkZ) {
        // As on Bukkit, asking for a chunk loads it.
        load(chunkX, chunkZ);
        return chunk(chunkX, chunkZ);
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(HostChunk::isLoaded).toArray(Chunk[]::new);
    }

    /** Loads an unloaded chunk: ChunkLoadEvent, then its entities come back with EntitiesLoadEvent. */
    public boolean load(int chunkX, int chunkZ) {
        HostChunk chunk = chunk(chunkX, chunkZ);
        if (chunk.loaded) return false;
        chunk.loaded = true;
        server.callEvent(new ChunkLoadEvent(chunk));
        List<Entity> back = new ArrayList<>();
        for (HostEntity entity : List.copyOf(entities.values()))
            if (entity.unloaded && entity.inChunk(chunkX, chunkZ)) {
                entity.unloaded = false;
                back.add(entity);
            }
        server.callEvent(new EntitiesLoadEvent(back));
        return true;
    }

    /**
     * Unloads a chunk: EntitiesUnloadEvent with its entities (players excepted), then each leaves the
     * world (EntityRemoveFromWorldEvent, reading dead), then the chunk reads as unloaded.
     */
    @SuppressWarnings("deprecation")
    public boolean unload(int chunkX, int chunkZ) {
        HostChunk chunk = chunk(chunkX, chunkZ);
        if (!chunk.loaded) return false;
        List<Entity> leaving = new ArrayList<>();
        for (HostEntity entity : entities.values())
            if (entity.isValid() && !(entity instanceof HostPlayer) && !(entity.root() instanceof HostPlayer)
                    && entity.root().inChunk(chunkX, chunkZ)) leaving.add(entity);
        server.callEvent(new EntitiesUnloadEvent(List.copyOf(leaving)));
        for (Entity entity : leaving) ((HostEntity) entity).leaveWorld(EntityRemoveEvent.Cause.UNLOAD);
        chunk.loaded = false;
        return true;
    }

    // ---- entities

    void add(HostEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    void forget(HostEntity entity) {
        entities.remove(entity.getUniqueId());
    }

    /** The entity with this id, loaded or not, or null. */
    public HostEntity entity(UUID id) {
        return entities.get(id);
    }

    /** Every entity of the world, loaded or not, in the order they came. */
    public List<HostEntity> allEntities() {
        return List.copyOf(entities.values());
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (HostEntity entity : entities.values()) if (entity.isValid() && type.isInstance(entity)) found.add(type.cast(entity));
        return found;
    }

    /** The valid entities of the type whose position lies within dx, dy, dz of the location. */
    public <T extends Entity> Collection<T> nearby(Class<T> type, Location at, double dx, double dy, double dz) {
        List<T> found = new ArrayList<>();
        for (HostEntity entity : entities.values())
            if (entity.isValid() && type.isInstance(entity) && Math.abs(entity.x - at.getX()) <= dx
                    && Math.abs(entity.y - at.getY()) <= dy && Math.abs(entity.z - at.getZ()) <= dz)
                found.add(type.cast(entity));
        return found;
    }

    /** Spawns a mob (a zombie) without events. */
    public HostLiving spawnMob(Location at) {
        HostLiving mob = new HostLiving(this, at, org.bukkit.entity.EntityType.ZOMBIE, "Zombie");
        add(mob);
        return mob;
    }

    /** Moves every loaded minecart by its velocity, capped per axis to its max speed, and fires VehicleMoveEvent. */
    void moveCarts() {
        for (HostEntity entity : List.copyOf(entities.values())) {
            if (!(entity instanceof HostMinecart cart) || !cart.isValid() || cart.getVehicle() != null) continue;
            followCurve(cart);
            Vector velocity = cart.getVelocity();
            double max = cart.getMaxSpeed();
            double dx = Math.clamp(velocity.getX(), -max, max);
            double dz = Math.clamp(velocity.getZ(), -max, max);
            double dy = velocity.getY();
            if (dx == 0 && dy == 0 && dz == 0) continue;
            Location from = cart.getLocation();
            Location to = from.clone().add(dx, dy, dz);
            // Entities do not move into unloaded chunks: the cart waits at the edge.
            if (!isChunkLoaded(to.getBlockX() >> 4, to.getBlockZ() >> 4)) continue;
            cart.moveTo(to.getX(), to.getY(), to.getZ());
            server.callEvent(new org.bukkit.event.vehicle.VehicleMoveEvent(cart, from, to.clone()));
        }
    }

    /**
     * A cart on a curved rail that it entered through one end turns to the other end, as a server
     * steers it: the speed is kept and the cart is put on the centre line of the way out.
     */
    private void followCurve(HostMinecart cart) {
        Location at = cart.getLocation();
        if (!(data(at.getBlockX(), at.getBlockY(), at.getBlockZ()) instanceof org.bukkit.block.data.Rail rail)) return;
        switch (rail.getShape()) {
            case NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST -> { }
            default -> { return; }
        }
        String[] ends = rail.getShape().name().split("_");
        Vector velocity = cart.getVelocity();
        double speed = Math.hypot(velocity.getX(), velocity.getZ());
        if (speed < 1e-9) return;
        BlockFace from = Math.abs(velocity.getX()) >= Math.abs(velocity.getZ())
                ? velocity.getX() > 0 ? BlockFace.WEST : BlockFace.EAST
                : velocity.getZ() > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
        BlockFace a = BlockFace.valueOf(ends[0]), b = BlockFace.valueOf(ends[1]);
        BlockFace exit = from == a ? b : from == b ? a : null;
        if (exit == null) return;
        cart.setVelocity(new Vector(exit.getModX() * speed, velocity.getY(), exit.getModZ() * speed));
        cart.moveTo(exit.getModX() == 0 ? at.getBlockX() + 0.5 : at.getX(), at.getY(),
                exit.getModZ() == 0 ? at.getBlockZ() + 0.5 : at.getZ());
    }

    // ---- effects

    /** "x,y,z" with at most two decimals. */
    static String at(Location location) {
        return number(location.getX()) + "," + number(location.getY()) + "," + number(location.getZ());
    }

    static String number(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.contains(".") ? text.replaceAll("0+$", "").replaceAll("\\.$", "") : text;
        return text.equals("-0") ? "0" : text;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound] " + sound + " at " + at(location));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ) {
        server.print("[particle] " + particle + " x" + count + " at " + at(location));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        HostItem dropped = new HostItem(this, location, item.clone());
        add(dropped);
        server.print("[drop] " + item.getType() + " x" + item.getAmount() + " at " + at(location));
        return dropped;
    }

    // ---- identity

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "HostWorld{name=" + name + "}";
    }
}
