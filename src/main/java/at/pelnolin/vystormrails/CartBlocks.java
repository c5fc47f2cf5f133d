/*
 * Lets configured blocks change how minecarts move: slide or catch surfaces, jump pads, bounce
 * ends, side shifts, spins, elevators, floating on fluids and signal holds. Movement events route
 * each block change through onMove, which either applies a one-shot effect or parks the cart in
 * one of the spins, lifts or signals maps, and tick() then drives those pending effects, floating
 * and slide steering. Carts in a pending map are skipped by onMove until tick releases them
 * through launch. A cart's UUID stays in changed or floating while its velocity modifiers or
 * gravity differ from the defaults, and release and clear use these sets to put them back. load
 * must run before any effect fires, since every block stays null until then.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.compat.CompatInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import net.kyori.adventure.util.TriState;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Physics blocks that change how minecarts behave: sliding or catching ground,
 * jump pads, bounce ends, side shifts, spins, elevators, floating on fluids and
 * signal blocks. Each effect is configured in the {@code cart-blocks} section.
 */
final class CartBlocks implements Listener {

    /**
     * Used for teleports that keep riders seated and for the nearby-cart search ahead of signals.
     */
    private final CompatInterface compat;
    /**
     * Built once from the server; paddle and tickSteering read rider keys through it.
     */
    private final CartCompat.Controls controls;
    /**
     * Area permission source for every block effect; the identity check against RailsFlags.NONE in
     * onFluid skips the block lookup.
     */
    private final RailsFlags flags;

    /**
     * Without flags, every area check is left to RailsFlags.NONE.
     */
    CartBlocks(CompatInterface compat) {
        this(compat, RailsFlags.NONE);
    }

    CartBlocks(CompatInterface compat, RailsFlags flags) {
        this.flags = flags;
        this.compat = compat;
        this.controls = CartCompat.controls(compat.server(), Player.class);
    }

    /**
     * Toggles visual fire on floating carts when float.visual-fire is false; release and
     * tickFloating switch it back off.
     */
    private final CartCompat.Fire fire = CartCompat.fire(Entity.class);

    /** Logs which optional server APIs are missing. */
    void reportCompatibility(Logger log) {
        // Probes the Player class for the input method; steeringAvailable repeats the same probe,
        // so steering and paddling depend on it.
        if (!CartCompat.hasMethod(Player.class, "getCurrentInput")) {
            log.info("Player input API unavailable: W/A/S/D cart steering disabled; ice sliding and lava floating remain enabled.");
        }
        // Without the TriState overload, the fire helper cannot hide flames, so visual-fire only
        // affects the log line.
        if (!CartCompat.hasMethod(Entity.class, "setVisualFire", TriState.class)) {
            log.info("TriState visual fire API unavailable: lava carts retain vanilla flames (visual-fire: false has no effect); heat protection remains enabled.");
        }
    }

    /** Derailed velocity modifier restored once an effect ends. */
    private static final Vector GROUND = new Vector(0.5, 0.5, 0.5);
    /** Flying velocity modifier restored once an effect ends. */
    private static final Vector AIR = new Vector(0.95, 0.95, 0.95);

    /**
     * Faces scanned for elevator exits; with equal distances and no forward side, the first face
     * in this order keeps the exit.
     */
    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    /** Damage causes that are cancelled for riders of a floating cart. */
    private static final Set<DamageCause> HEAT = EnumSet.of(
        DamageCause.LAVA, DamageCause.FIRE, DamageCause.FIRE_TICK, DamageCause.HOT_FLOOR);

    /** A pending spin: direction of release and the ticks until release. */
    private record Spin(int ticksLeft, BlockFace onwards, double speed) { }

    /** A pending elevator ride: height target, per-tick step and the exit resting place. */
    private record Lift(int x, int z, double targetY, double step, Location exit, BlockFace onwards, double speed) { }

    /** A held cart waiting for a signal block to turn clear. {@code waited} feeds a slow reminder. */
    private record Signal(Block rail, BlockFace onwards, double speed, int waited, String reason) { }

    /**
     * Maps a surface block to its derailed velocity multiplier, clamped to [0, 0.999]; values of
     * 0.5 or more count as sliding and lower ones as catching.
     */
    private final Map<Material, Double> ground = new EnumMap<>(Material.class);
    /**
     * Fluids a derailed cart floats on; when this is empty, fluid() is always false and floating
     * never starts.
     */
    private final Set<Material> floatOn = EnumSet.noneOf(Material.class);
    /**
     * Carts whose derailed or flying velocity modifiers were changed by a slide surface or a jump
     * pad; restore runs when a cart leaves this set, and only these carts are steered.
     */
    private final Set<UUID> changed = new HashSet<>();
    /**
     * Carts with gravity off, held on a fluid surface by tickFloating.
     */
    private final Set<UUID> floating = new HashSet<>();
    /**
     * Pending effects per cart; any entry makes busy() true, so onMove ignores the cart until its
     * tick method removes the entry.
     */
    private final Map<UUID, Spin> spins = new HashMap<>();
    private final Map<UUID, Lift> lifts = new HashMap<>();
    private final Map<UUID, Signal> signals = new HashMap<>();
    /**
     * Starts as a no-op, so riders receive nothing until notices() installs a sink.
     */
    private BiConsumer<Player, String> notice = (player, key) -> { };
    /**
     * May stay null; every use checks for null, and without it coupling and same-train checks are
     * skipped.
     */
    private Trains trains;

    /**
     * A null block means that effect is disabled; load resets all six before reading the config.
     */
    private Material jumpBlock, bounceBlock, shiftBlock, spinBlock, liftBlock, signalBlock;
    /**
     * Defaults that apply until load; load overwrites each with a clamped config value.
     */
    private double jumpPower = 0.5, jumpFactor = 0.4, jumpMin = 0.2, airKeep = 0.99, bounceKeep = 0.8;
    private double steerDegrees = 4.0, pushSpeed = 0.3, liftSpeed = 0.25, floatSpeed = 0.35;
    private int shiftRange = 4, spinTicks = 20, liftHeight = 64, clearAhead = 8;
    private boolean steer = true, spinReverse = true, visualFire = true;

    /** Sets the sink for message keys shown to riders. */
    void notices(BiConsumer<Player, String> notice) {
        this.notice = notice;
    }

    /** Trains couple and split the lines the signal blocks guard. */
    void trains(Trains trains) {
        this.trains = trains;
    }

    /** Applies the whole {@code cart-blocks:} section in one pass. */
    void load(ConfigurationSection cfg, Logger log) {
        // Maps and blocks are cleared before the null check, so a missing section disables every
        // block effect but leaves the numeric settings from the previous load.
        ground.clear();
        floatOn.clear();
        signalBlock = liftBlock = spinBlock = shiftBlock = bounceBlock = jumpBlock = null;
        if (cfg == null) {
            return;
        }

        // slide surfaces: each listed block sets the derailed velocity multiplier
        ConfigurationSection grounds = RailSwitches.on(cfg, "slide.enabled") ? cfg.getConfigurationSection("ground") : null;
        if (grounds != null) {
            for (String id : grounds.getKeys(false)) {
                Material material = block(id, log);
                if (material != null) {
                    // A missing value reads as 0.5, which counts as sliding; 1.2 clamps to 0.999
                    // so a cart always loses some speed, and a negative value clamps to 0.0.
                    ground.put(material, Math.clamp(ConfigNumbers.read(grounds, id, 0.5), 0.0, 0.999));
                }
            }
        }

        steer = cfg.getBoolean("steer.enabled", true);
        steerDegrees = Math.clamp(ConfigNumbers.read(cfg, "steer.degrees-per-tick", 4.0), 0.0, 20.0);
        pushSpeed = Math.clamp(ConfigNumbers.read(cfg, "steer.push-up-to", 0.3), 0.0, 1.0);

        // block() turns a missing, blank, "none" or unknown id into null, which leaves the effect
        // disabled even when its switch is on.
        jumpBlock = RailSwitches.on(cfg, "jump.enabled") ? block(cfg.getString("jump.block", "SLIME_BLOCK"), log) : null;
        jumpPower = Math.clamp(ConfigNumbers.read(cfg, "jump.power", 0.5), 0.0, 3.0);
        jumpFactor = Math.clamp(ConfigNumbers.read(cfg, "jump.speed-factor", 0.4), 0.0, 3.0);
        // Only a lower bound: a very large minimum speed means the pad never launches.
        jumpMin = Math.max(0.0, ConfigNumbers.read(cfg, "jump.min-speed", 0.2));
        airKeep = Math.clamp(ConfigNumbers.read(cfg, "jump.air-keep", 0.99), 0.5, 1.0);

        bounceBlock = RailSwitches.on(cfg, "bounce.enabled") ? block(cfg.getString("bounce.block", "SLIME_BLOCK"), log) : null;
        bounceKeep = Math.clamp(ConfigNumbers.read(cfg, "bounce.keep", 0.8), 0.0, 1.5);

        shiftBlock = RailSwitches.on(cfg, "shift.enabled") ? block(cfg.getString("shift.block", "SLIME_BLOCK"), log) : null;
        // Number of blocks walked sideways when searching for a landing rail, kept between 1 and
        // 8.
        shiftRange = Math.clamp(cfg.getInt("shift.range", 4), 1, 8);

        spinBlock = RailSwitches.on(cfg, "spin.enabled") ? block(cfg.getString("spin.block", "MAGMA_BLOCK"), log) : null;
        // Ticks of rotation before release; each tick turns the cart by 360 / spinTicks degrees,
        // so the cart makes exactly one full turn.
        spinTicks = Math.clamp(cfg.getInt("spin.ticks", 20), 4, 200);
        spinReverse = cfg.getBoolean("spin.reverse", true);

        liftBlock = RailSwitches.on(cfg, "elevator.enabled") ? block(cfg.getString("elevator.block", "SCAFFOLDING"), log) : null;
        liftSpeed = Math.clamp(ConfigNumbers.read(cfg, "elevator.speed", 0.25), 0.05, 2.0);
        // Blocks scanned above and below the column entry; the scan also stops at the first
        // non-elevator block.
        liftHeight = Math.clamp(cfg.getInt("elevator.max-height", 64), 2, 384);

        // fluids a cart floats on
        if (RailSwitches.on(cfg, "float.enabled")) {
            // Unknown ids are logged by block() and skipped; the remaining fluids still apply.
            for (String id : cfg.getStringList("float.fluids")) {
                Material material = block(id, log);
                if (material != null) {
                    floatOn.add(material);
                }
            }
        }
        // Caps paddling speed; onMove also raises a floating cart's max speed to at least twice
        // this value.
        floatSpeed = Math.clamp(ConfigNumbers.read(cfg, "float.speed", 0.35), 0.05, 1.0);
        visualFire = cfg.getBoolean("float.visual-fire", true);

        signalBlock = RailSwitches.on(cfg, "signal.enabled") ? block(cfg.getString("signal.block", "REDSTONE_LAMP"), log) : null;
        // Rail blocks checked past a signal for other carts; 0 leaves only the redstone power
        // check.
        clearAhead = Math.clamp(cfg.getInt("signal.clear-ahead", 8), 0, 32);
    }

    /** Resolves a config block id; "none" disables the effect. */
    private static Material block(String id, Logger log) {
        // Blank, null and "none" disable the effect without a warning; only unmatched ids are
        // logged.
        if (id == null || id.isBlank() || id.equalsIgnoreCase("none")) {
            return null;
        }
        // Uppercased with the root locale so matching does not depend on the server's language
        // settings.
        Material material = Material.matchMaterial(id.toUpperCase(Locale.ROOT));
        if (material == null || !material.isBlock()) {
            log.warning("cart-blocks: unknown block " + id);
            return null;
        }
        return material;
    }

    /**
     * Steering needs both the config switch and the player input API.
     */
    boolean steeringAvailable() {
        return steer && CartCompat.hasMethod(Player.class, "getCurrentInput");
    }

    /** Whether the spin block sends the cart back the way it came. */
    boolean reverses() {
        return spinReverse;
    }

    /** The configured block set, as (message key, block list) lines. */
    List<String[]> describe() {
        // Builds one (key, joined names) line per effect that has blocks; disabled effects and
        // empty sets add no line.
        List<String[]> lines = new ArrayList<>();
        // the ground map is split by its keep value: sliding or catching
        Set<Material> slide = new TreeSet<>();
        Set<Material> stick = new TreeSet<>();
        // The same 0.5 threshold decides which riders get the slide-passive notice in onMove.
        ground.forEach((m, keep) -> (keep >= 0.5 ? slide : stick).add(m));
        add(lines, "blocks-slide", slide);
        add(lines, "blocks-catch", stick);
        add(lines, "blocks-jump", jumpBlock);
        add(lines, "blocks-bounce", bounceBlock);
        add(lines, "blocks-shift", shiftBlock);
        add(lines, "blocks-spin", spinBlock);
        add(lines, "blocks-elevator", liftBlock);
        add(lines, "blocks-signal", signalBlock);
        add(lines, "blocks-float", new TreeSet<Material>(floatOn));
        return lines;
    }

    /**
     * Wraps a single optional block; null skips the line entirely.
     */
    private static void add(List<String[]> lines, String key, Material block) {
        if (block != null) {
            add(lines, key, Set.of(block));
        }
    }

    static void add(List<String[]> lines, String key, Set<Material> blocks) {
        if (blocks.isEmpty()) {
            return;
        }
        StringBuilder joined = new StringBuilder();
        for (Material m : blocks) {
            // The separator is added only once something has been appended, so {A, B} gives "a,
            // b".
            joined.append(joined.isEmpty() ? "" : ", ").append(name(m.name()));
        }
        lines.add(new String[] {key, joined.toString()});
    }

    /** A readable block name in lowercase words; a leading {@code *} becomes an ellipsis. */
    static String name(String material) {
        // For example SLIME_BLOCK gives "slime block", and "*FOO" gives "…foo".
        String name = material.toLowerCase(Locale.ROOT).replace('_', ' ');
        return name.startsWith("*") ? "…" + name.substring(1) : name;
    }

    private boolean permitted(Block block) {
        // Every block effect asks this for the block that triggers it, usually the supporting
        // block.
        return flags.allowed(RailsFlags.Key.CART_BLOCKS, block.getLocation());
    }

    /** Whether a rail segment sits on a jump block. */
    boolean launches(Block railBlock) {
        // The rail's support block must be the jump block and lie in a permitted area.
        Block support = railBlock.getRelative(BlockFace.DOWN);
        return jumpBlock != null && support.getType() == jumpBlock && permitted(support);
    }

    /** Whether this cart is mid-effect (spinning, lifting or signal-held). */
    boolean busy(UUID uuid) {
        return spins.containsKey(uuid) || lifts.containsKey(uuid) || signals.containsKey(uuid);
    }

    /**
     * Runs at MONITOR priority after other handlers, reading the final from/to positions; it
     * changes the cart directly, not the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(VehicleMoveEvent event) {
        if (!(event.getVehicle() instanceof Minecart cart) || busy(cart.getUniqueId())) {
            return; // a cart mid-effect keeps its pending mods and timers untouched
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        // Comparing block coordinates means each effect fires once per block entered, not on every
        // movement tick inside a block.
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
            && from.getBlockZ() == to.getBlockZ()) {
            return; // only react on block transitions, not on every position tick
        }
        Block rail = Track.railAt(to.getBlock());
        Vector velocity = cart.getVelocity();
        // Coupled cars skip every block effect; only the leading car can be held by a signal,
        // using its horizontal speed.
        if (trains != null && trains.coupled(cart.getUniqueId())) {
            // a coupled car takes no block effects; only a leading car checks signals
            BlockFace heading = Track.heading(velocity.getX(), velocity.getZ());
            if (rail != null && heading != null && !trains.trailing(cart.getUniqueId())) {
                signal(cart, rail, heading, Math.hypot(velocity.getX(), velocity.getZ()));
            }
            return;
        }
        if (rail != null) {
            // Rejoining a rail ends any slide or jump modifiers.
            if (changed.remove(cart.getUniqueId())) {
                restore(cart);
            }
            // heading from the velocity, falling back to the position change
            BlockFace heading = Track.heading(velocity.getX(), velocity.getZ());
            if (heading == null) {
                // A cart whose velocity gives no heading still gets one from the step it just
                // made.
                heading = Track.heading(to.getX() - from.getX(), to.getZ() - from.getZ());
            }
            if (heading != null) {
                onRail(cart, rail, heading, velocity);
            }
            return;
        }

        // The cart has just left a rail: if that rail sat on a jump pad and the cart was fast
        // enough, it launches.
        Block left = Track.railAt(from.getBlock());
        double horizontal = Math.hypot(velocity.getX(), velocity.getZ());
        if (left != null && horizontal >= jumpMin && launches(left)) {
            // jump pad: the cart leaves the rail with a lift scaled by its speed
            cart.setVelocity(velocity.setY(Math.max(velocity.getY(), 0.0) + jumpPower + horizontal * jumpFactor));
            // Horizontal air drag becomes airKeep (0.99 by default) while vertical stays 0.98; the
            // cart is added to changed so restore resets this on landing.
            cart.setFlyingVelocityMod(new Vector(airKeep, 0.98, airKeep));
            changed.add(cart.getUniqueId());
            to.getWorld().playSound(to, Sound.BLOCK_SLIME_BLOCK_BREAK, 0.8f, 0.8f);
            return;
        }

        Block liquid = floatBlock(to.getBlock());
        if (liquid != null && permitted(liquid)) {
            // add returns true only on the first entry, so gravity, max speed, fire and the sound
            // are set up once per float.
            if (floating.add(cart.getUniqueId())) {
                cart.setGravity(false);
                cart.setMaxSpeed(Math.max(cart.getMaxSpeed(), floatSpeed * 2));
                if (!visualFire) {
                    fire.suppress(cart, true);
                }
                to.getWorld().playSound(to, Sound.BLOCK_LAVA_EXTINGUISH, 0.5f, 1.4f);
            }
            return; // floating owns the cart; ground effects stand down
        }
        // slideBlock never returns null, so this lookup is always safe to call; blocks not in the
        // map give a null keep.
        Block surface = slideBlock(to.getBlock());
        Double keep = ground.get(surface.getType());
        if (keep != null && permitted(surface)) {
            cart.setDerailedVelocityMod(new Vector(keep, keep, keep));
            // riders on a sliding surface without steering get told once
            if (changed.add(cart.getUniqueId()) && keep >= 0.5 && !steeringAvailable()) {
                tellRiders(cart, "slide-passive");
            }
        } else if (cart.isOnGround() && changed.remove(cart.getUniqueId())) {
            restore(cart);
        }
    }

    /** Applies the block effects met while the cart rolls on a rail. */
    private void onRail(Minecart cart, Block rail, BlockFace heading, Vector velocity) {
        // Effects are checked in a fixed order; bounce, lift, signal and spin each return once
        // they act, and a shift runs only if none did.
        Block beyond = rail.getRelative(heading);
        // A track end means the next block is loaded and holds no rail, either at its level or one
        // below.
        boolean end = Track.loaded(beyond)
            && Track.railAt(beyond) == null && Track.railAt(beyond.getRelative(BlockFace.DOWN)) == null;
        double speed = Math.hypot(velocity.getX(), velocity.getZ());

        if (end && bounceBlock != null && beyond.getType() == bounceBlock && permitted(beyond)) {
            // Multiplying by a negative keep reverses every component; 0.4 east with keep 0.8
            // becomes 0.32 west.
            cart.setVelocity(velocity.multiply(-bounceKeep));
            rail.getWorld().playSound(rail.getLocation(), Sound.BLOCK_SLIME_BLOCK_FALL, 0.8f, 1.2f);
            return;
        }
        if (end && liftBlock != null && beyond.getType() == liftBlock && permitted(beyond)) {
            // When no exit rail is found the lift declines and the cart falls through to the
            // signal, spin and shift checks.
            if (startLift(cart, rail, beyond, heading, speed)) {
                return;
            }
        }
        // signal() is true whenever the rail sits on a signal block, even if the cart may pass, so
        // spin and shift never run on a signal rail.
        if (signal(cart, rail, heading, speed)) {
            return;
        }
        if (spinBlock != null && rail.getRelative(BlockFace.DOWN).getType() == spinBlock
            && permitted(rail.getRelative(BlockFace.DOWN))) {
            // The cart is stopped and centred first; tickSpins then turns it and later releases it
            // at no less than 0.3 speed.
            hold(cart, rail);
            spins.put(cart.getUniqueId(), new Spin(spinTicks, spinReverse ? heading.getOppositeFace() : heading,
                Math.max(speed, 0.3)));
            rail.getWorld().playSound(rail.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.4f, 1.6f);
            return;
        }
        if (shiftBlock != null) {
            // Both sides of the track are checked: the left side first, then the right.
            for (BlockFace side : new BlockFace[] {left(heading), left(heading).getOppositeFace()}) {
                if (!Track.loaded(rail.getRelative(side)) || rail.getRelative(side).getType() != shiftBlock
                    || !permitted(rail.getRelative(side))) {
                    continue;
                }
                // walk away from the shift block looking for the nearest parallel rail
                BlockFace away = side.getOppositeFace();
                for (int n = 1; n <= shiftRange; n++) {
                    Block target = rail.getRelative(away, n);
                    if (!Track.loaded(target)) {
                        break;
                    }
                    // Gaps of air or other non-solid blocks are skipped over; a solid block stops
                    // the search on this side.
                    if (!Track.isRail(target.getType())) {
                        if (target.getType().isSolid()) {
                            break; // a wall cancels the shift
                        }
                        continue;
                    }
                    // Only a straight or sloped rail running the same way as the heading is
                    // accepted; curves never count as a landing.
                    if (target.getBlockData() instanceof Rail landing && parallel(landing.getShape(), heading)) {
                        // The cart keeps its exact offset inside its block and moves n whole
                        // blocks sideways.
                        Location to = cart.getLocation().add(away.getModX() * n, 0.0,
                            away.getModZ() * n);
                        compat.passengers().teleportRetainingPassengers(cart, to);
                        // Velocity is set again after the teleport so the cart keeps its speed and
                        // direction on the new line.
                        cart.setVelocity(velocity);
                        rail.getWorld().playSound(to, Sound.BLOCK_SLIME_BLOCK_PLACE, 0.8f, 1.4f);
                        rail.getWorld().spawnParticle(Particle.ITEM_SLIME, rail.getLocation().add(0.5, 0.3, 0.5),
                            8, 0.3, 0.1, 0.3);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Curved shapes fall into the default case and are never parallel.
     */
    static boolean parallel(Rail.Shape shape, BlockFace heading) {
        return switch (shape) {
            case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH ->
                heading == BlockFace.NORTH || heading == BlockFace.SOUTH;
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST ->
                heading == BlockFace.EAST || heading == BlockFace.WEST;
            default -> false;
        };
    }

    /**
     * The signal block under a rail: holds the cart when the signal says stop.
     * Returns true whenever the rail sits on a signal block.
     */
    private boolean signal(Minecart cart, Block rail, BlockFace heading, double speed) {
        // Any rail without a permitted signal block under it gives false, so onRail goes on to its
        // other checks.
        if (signalBlock == null || rail.getRelative(BlockFace.DOWN).getType() != signalBlock
            || !permitted(rail.getRelative(BlockFace.DOWN))) {
            return false;
        }
        // On a curve, Track.onwards gives the exit face; a block without rail data keeps the
        // incoming heading.
        BlockFace onwards = rail.getBlockData() instanceof Rail data
            ? Track.onwards(data.getShape(), heading) : heading;
        // When no onwards face can be found, the cart is not held, but the call still reports
        // true.
        String stop = onwards == null ? null : signalStop(cart, rail, onwards);
        if (stop != null) {
            hold(cart, rail);
            // The hold starts with waited 0; the minimum speed of 0.3 keeps the release from
            // stalling.
            signals.put(cart.getUniqueId(), new Signal(rail, onwards, Math.max(speed, 0.3), 0, stop));
            tellRiders(cart, stop);
            rail.getWorld().playSound(rail.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
        }
        return true;
    }

    /**
     * Gives the face to the left of the heading: NORTH gives WEST; EAST, and any face not listed,
     * falls to NORTH.
     */
    private static BlockFace left(BlockFace heading) {
        return switch (heading) {
            case NORTH -> BlockFace.WEST;
            case WEST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.EAST;
            default -> BlockFace.NORTH;
        };
    }

    /** Finds an exit rail along the elevator column and starts the ride, or declines. */
    private boolean startLift(Minecart cart, Block rail, Block column, BlockFace heading, double speed) {
        // Keeps the best exit rail found along the column and the side it lies on; both stay null
        // until a rail is found.
        Block best = null;
        BlockFace exitFace = null;
        // Scans upward first, then downward, so an upward exit keeps a tie with an equally distant
        // downward one.
        for (int direction : new int[] {1, -1}) {
            for (int y = direction; Math.abs(y) <= liftHeight; y += direction) {
                Block step = column.getRelative(0, y, 0);
                if (step.getType() != liftBlock) {
                    break;
                }
                for (BlockFace side : SIDES) {
                    // The side the cart came from is skipped, so a lift never sends a cart
                    // straight back onto its entry line.
                    if (side == heading.getOppositeFace()) {
                        continue;
                    }
                    Block exit = step.getRelative(side);
                    if (Track.loaded(exit) && Track.isRail(exit.getType())) {
                        int distance = Math.abs(exit.getY() - rail.getY());
                        int bestDistance = best == null ? -1 : Math.abs(best.getY() - rail.getY());
                        // the farthest exit wins; on a tie the forward side wins
                        if (distance > bestDistance || (distance == bestDistance && side == heading)) {
                            best = exit;
                            exitFace = side;
                        }
                    }
                }
            }
        }
        if (best == null) {
            return false;
        }
        hold(cart, rail);
        // The cart is placed in the column's centre at its current height above the rail, facing
        // the same way.
        compat.passengers().teleportRetainingPassengers(cart,
            column.getLocation().add(0.5, cart.getLocation().getY() - rail.getY(), 0.5)
                .setDirection(cart.getLocation().getDirection()));
        cart.setGravity(false);
        // The ride ends 0.0625 above the exit rail block's base, matching the exit location stored
        // in the Lift.
        double targetY = best.getY() + 0.0625;
        // The step's sign is set once here from the start height, and tickLifts compares against
        // the target using that sign.
        lifts.put(cart.getUniqueId(), new Lift(column.getX(), column.getZ(), targetY,
            targetY > cart.getLocation().getY() ? liftSpeed : -liftSpeed,
            best.getLocation().add(0.5, 0.0625, 0.5), exitFace, Math.max(speed, 0.3)));
        rail.getWorld().playSound(rail.getLocation(), Sound.BLOCK_CHAIN_PLACE, 0.8f, 0.8f);
        return true;
    }

    /**
     * Why a signalled cart must hold, or null when it may go: a powered signal
     * block, or another cart on the rails ahead that is not part of its train.
     */
    private String signalStop(Minecart cart, Block from, BlockFace onwards) {
        // The signal block is the one under the rail the cart stopped on; direct or indirect power
        // is a red light.
        Block lamp = from.getRelative(BlockFace.DOWN);
        if (lamp.isBlockPowered() || lamp.isBlockIndirectlyPowered()) {
            return "signal-red";
        }
        Block rail = from;
        BlockFace heading = onwards;
        // The walk follows the track for at most clearAhead blocks and stops early when no onwards
        // face is found.
        for (int i = 0; i < clearAhead && heading != null; i++) {
            Block step = rail.getRelative(heading);
            // an unloaded stretch ends the look
            if (!step.getWorld().isChunkLoaded(step.getX() >> 4, step.getZ() >> 4)) {
                break;
            }
            // The rail ahead is looked for at the same level, then one up, then one down, so the
            // walk follows slopes.
            Block ahead = Track.railAt(step);
            if (ahead == null) {
                ahead = Track.railAt(step.getRelative(BlockFace.UP));
            }
            if (ahead == null) {
                ahead = Track.railAt(step.getRelative(BlockFace.DOWN));
            }
            if (ahead == null) {
                break; // line ends here; nothing beyond to constrain us
            }
            // Any minecart near the centre of the rail ahead, other than this cart and its own
            // train, blocks the signal.
            for (Minecart other : compat.platform().getNearbyEntitiesByType(ahead.getWorld(), Minecart.class,
                ahead.getLocation().add(0.5, 0.5, 0.5), 0.4, 0.8, 0.4)) {
                if (!other.getUniqueId().equals(cart.getUniqueId())
                    && (trains == null || !trains.sameTrain(cart.getUniqueId(), other.getUniqueId()))) {
                    return "signal-occupied";
                }
            }
            // The walk moves onto the found rail, and its shape decides the next heading.
            step = ahead;
            heading = step.getBlockData() instanceof Rail d
                ? Track.onwards(d.getShape(), heading) : heading;
            rail = step;
        }
        return null;
    }

    /** Sends a message key to the riders of the cart and of every car coupled to it. */
    private void tellRiders(Minecart cart, String key) {
        // The cart's own riders are told first; coupled cars are found through trains and told
        // once each.
        tellCar(cart, key);
        if (trains != null && trains.coupled(cart.getUniqueId())) {
            for (UUID linked : trains.train(cart.getUniqueId())) {
                if (!linked.equals(cart.getUniqueId())
                    && org.bukkit.Bukkit.getEntity(linked) instanceof Minecart other) {
                    tellCar(other, key);
                }
            }
        }
    }

    private void tellCar(Minecart cart, String key) {
        for (Entity rider : cart.getPassengers()) {
            if (rider instanceof Player player) {
                notice.accept(player, key);
            }
        }
    }

    /** Stops the cart dead, centred on its rail block. */
    private void hold(Minecart cart, Block rail) {
        // Zeroes the velocity and keeps the cart's height above the rail and its yaw, so spins and
        // lifts start from the block centre.
        cart.setVelocity(new Vector());
        Location center = rail.getLocation().add(0.5, cart.getLocation().getY() - rail.getY(), 0.5);
        center.setYaw(cart.getLocation().getYaw());
        compat.passengers().teleportRetainingPassengers(cart, center);
    }

    /**
     * Puts back the default derailed and flying modifiers from GROUND and AIR.
     */
    private static void restore(Minecart cart) {
        cart.setDerailedVelocityMod(GROUND);
        cart.setFlyingVelocityMod(AIR);
    }

    /** The configured ground block below, or else the block itself. */
    private Block slideBlock(Block at) {
        // A configured ground block under the cart wins; otherwise the cart's own block is
        // checked, so both slabs-style and full surfaces work.
        Block below = at.getRelative(BlockFace.DOWN);
        return ground.containsKey(below.getType()) ? below : at;
    }

    /** The fluid a floating cart rests on, if any. */
    private Block floatBlock(Block at) {
        // The cart's own block is checked first, then the one below; null means the cart has left
        // the fluid.
        if (fluid(at)) {
            return at;
        }
        Block below = at.getRelative(BlockFace.DOWN);
        return fluid(below) ? below : null;
    }

    /** Whether the block counts as one of the configured fluids. */
    private boolean fluid(Block block) {
        if (floatOn.isEmpty()) {
            return false;
        }
        Material type = block.getType();
        if (floatOn.contains(type)) {
            return true;
        }
        // with water listed, bubble columns and waterlogged blocks count as water
        return floatOn.contains(Material.WATER)
            && (type == Material.BUBBLE_COLUMN
                || block.getBlockData() instanceof Waterlogged wet && wet.isWaterlogged());
    }

    /** Releases a held cart along its exit heading. */
    private static void launch(Minecart cart, BlockFace onwards, double speed) {
        // Restores gravity, raises max speed to at least the release speed, and sets a flat
        // velocity; EAST at 0.4 gives (0.4, 0, 0).
        cart.setGravity(true);
        cart.setMaxSpeed(Math.max(cart.getMaxSpeed(), speed));
        cart.setVelocity(onwards.getDirection().multiply(speed));
    }

    /** Drives the timed effects and the steering of sliding carts. */
    void tick(Collection<? extends Player> online) {
        // Each map is touched only when non-empty; spins, lifts, floating and signals run before
        // steering every tick.
        if (!spins.isEmpty()) {
            tickSpins();
        }
        if (!lifts.isEmpty()) {
            tickLifts();
        }
        if (!floating.isEmpty()) {
            tickFloating();
        }
        if (!signals.isEmpty()) {
            tickSignals();
        }
        if (steer && !changed.isEmpty()) {
            tickSteering(online);
        }
    }

    private void tickSpins() {
        for (Iterator<Map.Entry<UUID, Spin>> it = spins.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Spin> entry = it.next();
            // Carts that are gone or invalid are dropped without any other change.
            if (!(Bukkit.getEntity(entry.getKey()) instanceof Minecart cart) || !cart.isValid()) {
                it.remove();
                continue;
            }
            Spin spin = entry.getValue();
            // every fifth tick the spin is dropped if the block is no longer permitted
            if (spin.ticksLeft() % 5 == 0
                && !permitted(cart.getLocation().getBlock().getRelative(BlockFace.DOWN))) {
                it.remove();
                continue;
            }
            // A spin with spinTicks 20 rotates 18 degrees on each of 20 ticks, then releases on
            // the next call.
            if (spin.ticksLeft() <= 0) {
                it.remove();
                launch(cart, spin.onwards(), spin.speed());
            } else {
                cart.setVelocity(new Vector());
                cart.setRotation(cart.getLocation().getYaw() + 360f / spinTicks, cart.getLocation().getPitch());
                Location spot = cart.getLocation();
                spot.getWorld().spawnParticle(Particle.FLAME, spot.clone().add(0, 0.2, 0),
                    2, 0.4, 0.05, 0.4, 0.01);
                entry.setValue(new Spin(spin.ticksLeft() - 1, spin.onwards(), spin.speed()));
            }
        }
    }

    private void tickLifts() {
        for (Iterator<Map.Entry<UUID, Lift>> it = lifts.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Lift> entry = it.next();
            if (!(Bukkit.getEntity(entry.getKey()) instanceof Minecart cart) || !cart.isValid()) {
                it.remove();
                continue;
            }
            Lift lift = entry.getValue();
            Location at = cart.getLocation();
            // The cart moves one step per tick; with step 0.25 a ride of 8 blocks takes 32 ticks.
            double nextY = at.getY() + lift.step();
            // Permission is checked only when the next position enters a new block of the shaft.
            if ((int) Math.floor(nextY) != at.getBlockY()
                && !permitted(at.getWorld().getBlockAt(lift.x(), (int) Math.floor(nextY), lift.z()))) {
                // the next shaft block is not permitted: end the ride and give gravity back
                it.remove();
                cart.setGravity(true);
                continue;
            }
            // Arrival is judged against the step's sign, so an overshoot still ends the ride at
            // the exit location.
            if (lift.step() > 0 ? nextY >= lift.targetY() : nextY <= lift.targetY()) {
                it.remove();
                Location exit = lift.exit().clone();
                exit.setYaw(at.getYaw());
                compat.passengers().teleportRetainingPassengers(cart, exit);
                launch(cart, lift.onwards(), lift.speed());
                exit.getWorld().playSound(exit, Sound.BLOCK_CHAIN_BREAK, 0.6f, 1.2f);
            } else {
                // Velocity is zeroed each tick so the teleported position alone sets the height.
                cart.setVelocity(new Vector());
                compat.passengers().teleportRetainingPassengers(cart,
                    new Location(at.getWorld(), lift.x() + 0.5, nextY,
                        lift.z() + 0.5, at.getYaw(), at.getPitch()));
            }
        }
    }

    /**
     * Releases held carts once their signal clears. Checks run every fifth tick;
     * a changed reason, or every 600 ticks of waiting, repeats the notice.
     */
    private void tickSignals() {
        // Every held cart is pinned each tick, and its signal is checked again on each fifth tick.
        for (Iterator<Map.Entry<UUID, Signal>> it = signals.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Signal> entry = it.next();
            if (!(Bukkit.getEntity(entry.getKey()) instanceof Minecart cart) || !cart.isValid()) {
                it.remove();
                continue;
            }
            Signal wait = entry.getValue();
            // Counts ticks held; it is stored back on every tick, whether or not a check ran.
            int waited = wait.waited() + 1;
            if (waited % 5 == 0) {
                Block rail = wait.rail();
                // a removed or no longer permitted signal releases the cart
                boolean stop = signalBlock != null && Track.isRail(rail.getType())
                    && rail.getRelative(BlockFace.DOWN).getType() == signalBlock
                    && permitted(rail.getRelative(BlockFace.DOWN));
                String reason = stop ? signalStop(cart, rail, wait.onwards()) : null;
                if (reason == null) {
                    it.remove();
                    launch(cart, wait.onwards(), wait.speed());
                    rail.getWorld().playSound(rail.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.6f, 1.4f);
                    continue;
                }
                // Because 600 is a multiple of 5, the reminder fires on a check tick, every 600
                // ticks of waiting.
                if (!reason.equals(wait.reason()) || waited % 600 == 0) {
                    tellRiders(cart, reason);
                }
                wait = new Signal(rail, wait.onwards(), wait.speed(), waited, reason);
            }
            // Held carts get zero velocity every tick so they cannot drift while waiting.
            cart.setVelocity(new Vector());
            entry.setValue(new Signal(wait.rail(), wait.onwards(), wait.speed(), waited, wait.reason()));
        }
    }

    /** Keeps floating carts on the fluid surface and lets riders paddle. */
    private void tickFloating() {
        for (Iterator<UUID> it = floating.iterator(); it.hasNext(); ) {
            if (!(Bukkit.getEntity(it.next()) instanceof Minecart cart) || !cart.isValid()) {
                it.remove();
                continue;
            }
            Block at = cart.getLocation().getBlock();
            Block fluid = floatBlock(at);
            boolean denied = fluid != null && !permitted(fluid);
            // Floating ends when the cart leaves the fluid, enters a denied area or reaches a
            // rail; gravity and flames come back.
            if (fluid == null || denied || Track.railAt(at) != null) {
                it.remove();
                cart.setGravity(true);
                fire.suppress(cart, false);
                // Fire ticks are cleared only when the cart left normally, not when the area was
                // denied.
                if (!denied) {
                    cart.setFireTicks(0);
                    for (Entity rider : cart.getPassengers()) {
                        rider.setFireTicks(0);
                    }
                }
                continue;
            }
            // climb to the top of the contiguous fluid column
            int climbed = 0;
            // The climb is capped at 8 blocks, so a deeper column keeps the cart lower down.
            while (climbed < 8 && fluid(fluid.getRelative(BlockFace.UP))) {
                fluid = fluid.getRelative(BlockFace.UP);
                climbed++;
            }
            // Example: the top fluid block at y 62 gives a surface of 62.875 and a target height
            // of 62.575.
            double surface = fluid.getY() + 0.875;
            Vector velocity = cart.getVelocity();
            // horizontal drag, then steer the height toward just below the surface
            velocity.setX(velocity.getX() * 0.96).setZ(velocity.getZ() * 0.96);
            // With the cart at y 62.0, the raw value is 0.575 × 0.25 = 0.14, which is clamped to
            // 0.10; sinking is limited to 0.15 per tick.
            velocity.setY(Math.clamp((surface - 0.30 - cart.getLocation().getY()) * 0.25, -0.15, 0.10));
            cart.setFireTicks(0);
            for (Entity rider : cart.getPassengers()) {
                rider.setFireTicks(0);
                if (rider instanceof Player player) {
                    // Each player rider in turn adjusts the same velocity, so several paddlers add
                    // up.
                    velocity = paddle(player, velocity);
                }
            }
            cart.setVelocity(velocity);
        }
    }

    /** Rider controls on a floating cart: turn left/right, paddle forward, brake back. */
    private Vector paddle(Player rider, Vector velocity) {
        // Floating controls are fixed: 5 degrees per tick of turning, 0.85 braking and a 0.03 push
        // up to floatSpeed.
        CartCompat.Input input = controls.read(rider);
        double speed = Math.hypot(velocity.getX(), velocity.getZ());
        // Pressing both or neither of left and right does nothing; almost-still carts are not
        // turned, because turning them has no effect.
        if (input.isLeft() != input.isRight() && speed > 0.01) {
            velocity = turn(velocity, input.isLeft() ? 5.0 : -5.0);
        }
        if (input.isBackward()) {
            velocity.setX(velocity.getX() * 0.85).setZ(velocity.getZ() * 0.85);
        } else if (input.isForward() && speed < floatSpeed) {
            // A moving cart is pushed along its own course; an almost-still cart follows the
            // rider's look direction.
            Vector push = speed > 0.02 ? velocity.clone().setY(0).normalize()
                : rider.getLocation().getDirection().setY(0).normalize();
            velocity.add(push.multiply(0.03));
        }
        return velocity;
    }

    /** Steering for riders of derailed carts on slide surfaces. */
    private void tickSteering(Collection<? extends Player> online) {
        for (Player rider : online) {
            // Only riders of changed carts on the ground, off rails and not floating are steered.
            if (!(rider.getVehicle() instanceof Minecart cart)
                || !changed.contains(cart.getUniqueId()) || !cart.isOnGround()
                || Track.railAt(cart.getLocation().getBlock()) != null
                || floating.contains(cart.getUniqueId())) {
                continue;
            }
            // The permission check uses the same block that set the modifiers, the ground block
            // below if configured.
            if (!permitted(slideBlock(cart.getLocation().getBlock()))) {
                // not permitted here: restore the default modifiers right away
                changed.remove(cart.getUniqueId());
                restore(cart);
                continue;
            }
            CartCompat.Input input = controls.read(rider);
            Vector velocity = cart.getVelocity();
            double speed = Math.hypot(velocity.getX(), velocity.getZ());
            if (input.isLeft() != input.isRight() && speed > 0.01) {
                // The turn follows steerDegrees, from 0 to 20 per tick.
                velocity = turn(velocity, input.isLeft() ? steerDegrees : -steerDegrees);
            }
            if (input.isBackward()) {
                // Braking scales the whole velocity, vertical part included, by 0.9 each tick.
                velocity.multiply(0.9);
            } else if (input.isForward() && speed < pushSpeed) {
                Vector push = speed > 0.01 ? velocity.clone().setY(0).normalize()
                    : rider.getLocation().getDirection().setY(0).normalize();
                // The push is gentler than paddling and stops once speed reaches pushSpeed.
                velocity.add(push.multiply(0.015));
            }
            cart.setVelocity(velocity);
        }
    }

    /** Rotates the horizontal velocity vector by the given degrees around the Y axis. */
    static Vector turn(Vector velocity, double degrees) {
        // Positive degrees turn left: (1, y, 0) turned by 90 gives (0, y, -1), from east to north,
        // matching the positive angle used for the left key.
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = velocity.getX();
        double z = velocity.getZ();
        return new Vector(x * cos + z * sin, velocity.getY(), -x * sin + z * cos);
    }

    /** Registers the rider heat handler with the shared event stages. */
    void handleSharedEvents(Plugin plugin, EventStages stages) {
        // Heat damage goes through the shared ADJUST stage, not a plain handler.
        stages.handle(plugin, EntityDamageEvent.class, EventStage.ADJUST, this::onRiderHeat);
    }

    /** Cancels heat damage to riders of a cart on a permitted fluid. */
    public void onRiderHeat(EntityDamageEvent event) {
        // Only lava, fire, burning and hot floor damage is cancelled; all other damage passes.
        if (!HEAT.contains(event.getCause())) {
            return;
        }
        if (!(event.getEntity().getVehicle() instanceof Minecart cart) || !onFluid(cart)) {
            return;
        }
        event.setCancelled(true);
        // Fire ticks are cleared too, so the rider does not keep burning after the cancelled hit.
        event.getEntity().setFireTicks(0);
    }

    /** Whether the cart floats on, or sits in, a permitted fluid. */
    private boolean onFluid(Entity cart) {
        // A floating cart counts when its fluid, or its own block if no fluid is found, is
        // permitted; other carts count only when standing in a permitted fluid.
        if (floating.contains(cart.getUniqueId())) {
            // Identity compare: with the NONE flags there is nothing to check, so the block
            // lookups are skipped.
            if (flags == RailsFlags.NONE) {
                return true; // no flags to check
            }
            Block at = cart.getLocation().getBlock();
            Block surface = floatBlock(at);
            return permitted(surface == null ? at : surface);
        }
        Block at = cart.getLocation().getBlock();
        return fluid(at) && permitted(at);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        // riders of a cart on a fluid do not catch fire
        Entity entity = event.getEntity();
        // Carts themselves are left to onCartHeat and onCartBurn; only their riders are kept from
        // igniting.
        if (entity instanceof Minecart) {
            return;
        }
        if (entity.getVehicle() instanceof Minecart cart && onFluid(cart)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCartHeat(VehicleDamageEvent event) {
        // Only damage without an attacker is cancelled, so players and mobs can still break a
        // floating cart.
        if (event.getVehicle() instanceof Minecart cart && onFluid(cart)
            && event.getAttacker() == null) {
            event.setCancelled(true); // damage without an attacker does not reach a cart on a fluid
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCartBurn(VehicleDestroyEvent event) {
        if (event.getVehicle() instanceof Minecart cart && onFluid(cart)
            && event.getAttacker() == null) {
            event.setCancelled(true);
        }
    }

    /** Unloaded carts are released from every effect. */
    @EventHandler
    public void onUnload(EntitiesUnloadEvent event) {
        // Each unloading cart is released so no modifiers, gravity change or pending timers remain
        // for it.
        for (Entity entity : event.getEntities()) {
            if (entity instanceof Minecart cart) {
                release(cart);
            }
        }
    }

    /** A cart was removed; release it from every effect. */
    void removed(Minecart cart) {
        release(cart);
    }

    private void release(Minecart cart) {
        // Only state the cart actually had is undone: modifiers for changed carts, gravity for
        // floating or lifted carts, and fire for floating carts.
        UUID uuid = cart.getUniqueId();
        if (changed.remove(uuid)) {
            restore(cart);
        }
        boolean floated = floating.remove(uuid);
        boolean lifted = lifts.remove(uuid) != null;
        if (floated || lifted) {
            cart.setGravity(true);
        }
        if (floated) {
            fire.suppress(cart, false);
        }
        spins.remove(uuid);
        signals.remove(uuid);
    }

    /** Releases every modified cart and drops all pending effects. */
    void clear() {
        // Only carts with changed modifiers, floating or lifting need their entities reset; spin
        // and signal entries are simply dropped below.
        Set<UUID> modded = new HashSet<>(changed);
        modded.addAll(floating);
        modded.addAll(lifts.keySet());
        for (UUID uuid : modded) {
            if (org.bukkit.Bukkit.getEntity(uuid) instanceof Minecart cart) {
                release(cart);
            }
        }
        // All sets and maps are emptied afterwards, including entries whose carts could not be
        // found.
        changed.clear();
        floating.clear();
        spins.clear();
        lifts.clear();
        signals.clear();
    }
}
