/*
 * Keeps groups of minecarts moving together as trains, built and broken by players clicking carts
 * while holding a configured coupler item. A Couplings table holds every link and the persistent
 * data of each cart holds a copy of its own neighbours, so links are rebuilt when carts load
 * again. Once per tick, tick walks every train: a train with a missing car stands still and is
 * reported, a train with a stretched link is split, and a whole train is driven by run, which
 * picks a leading end and pulls the other carts after it. Shared state between ticks includes
 * last-seen positions, which carts trailed, and the corrections the follow-step applied, which the
 * next tick subtracts back out. load must run before the listener is used, and restoreLoaded once
 * at enable.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Coupled minecarts that follow as a unit.
 *
 * <p>A player carrying the coupler (a chain by default) and right-clicking one minecart
 * and then another joins them - one right-click selects, the second links, with a thirty
 * second time-out. Sneak-clicking a minecart uncouples it from everything it's joined to.
 *
 * <p>Couplings are written into each cart's persistent data and rebuilt when carts load.
 */
final class Trains implements Listener {

    /** A pending selection: the cart a player clicked first, and when the offer lapses. */
    private record Selection(UUID cart, long until) {}

    private final Plugin plugin;
    private final Lang lang;
    /** Which carts are linked to which. Each cart's persistent data holds a copy of its own row. */
    private final Couplings couplings = new Couplings();
    /**
     * Persistent-data key under which each cart stores its formatted neighbour list; store writes
     * it and restore reads it.
     */
    private final NamespacedKey linksKey;

    /** Carts the follow-step must not move this tick. */
    private Predicate<UUID> held = cart -> false;

    /** Missing carts whose absence has already been reported. */
    private final Set<UUID> missingNotified = new HashSet<>();

    /**
     * Pending first clicks, keyed by player id rather than cart id, so each player has at most one
     * selection and a new first click replaces the old one.
     */
    private final Map<UUID, Selection> selected = new HashMap<>();

    /** Where each coupled cart was last seen, by cart id. */
    private final Map<UUID, Location> lastSeen = new HashMap<>();

    /** Carts that followed another cart of their train this tick rather than leading it. */
    private final Set<UUID> trailing = new HashSet<>();

    /**
     * These defaults match the defaults load uses, so the class behaves the same before any
     * configuration is read.
     */
    private boolean enabled = true;
    private double spacing = 1.6;
    private double reach = 3.0;
    private double breakDistance = 6.0;
    private double cap = 1.5;
    private int maxLength = 8;
    /**
     * Region flags consulted before any coupling action; the two-argument constructor supplies
     * RailsFlags.NONE.
     */
    private final RailsFlags flags;

    Trains(Plugin plugin, Lang lang) {
        this(plugin, lang, RailsFlags.NONE);
    }

    Trains(Plugin plugin, Lang lang, RailsFlags flags) {
        this.flags = flags;
        this.plugin = plugin;
        this.lang = lang;
        this.linksKey = new NamespacedKey(plugin, "coupled");
    }

    /** Tells the trains which carts something else holds and they must leave alone this tick. */
    void held(Predicate<UUID> held) {
        // Replaces the whole predicate; run tests it for every cart, so it must be cheap and must
        // not return true for every cart forever, or no train ever moves.
        this.held = held;
    }

    /** Pulls trains configuration. */
    void load(ConfigurationSection train, double cartMaxSpeed) {
        // The cap is the general cart speed limit and bounds both the head's pace and the
        // followers' raised max speed.
        cap = cartMaxSpeed;
        // Couplers are rebuilt from scratch on every load so a changed setting does not leave old
        // items active.
        couplers.clear();
        // A missing section means trains are enabled with every default; an empty in-memory
        // section then lets the reads below fall back to their defaults.
        enabled = train == null || train.getBoolean("enabled", true);
        if (train == null) train = new MemoryConfiguration();

        // A leading "*" matches every item whose name ends with the rest.
        String couplerName = train.getString("coupler", "*CHAIN").strip().toUpperCase(Locale.ROOT);
        if (couplerName.startsWith("*")) {
            for (Material material : Material.values()) {
                if (material.name().startsWith("LEGACY_")) continue;
                // With the default "*CHAIN" the suffix is "CHAIN", so every non-legacy material
                // whose name ends in CHAIN and that can be held as an item becomes a coupler.
                if (material.name().endsWith(couplerName.substring(1)) && material.isItem()) couplers.add(material);
            }
        } else {
            Material named = Material.matchMaterial(couplerName);
            if (named != null) couplers.add(named);
        }
        // The warning fires only while enabled, since with no couplers no click can ever start a
        // coupling.
        if (couplers.isEmpty() && enabled) {
            plugin.getLogger().warning("trains.coupler: no item matches " + couplerName);
        }

        spacing = Math.clamp(ConfigNumbers.read(train, "spacing", 1.6), 1.1, 4.0);
        reach = Math.clamp(ConfigNumbers.read(train, "couple-distance", 3.0), 1.5, 8.0);
        // The break distance is clamped from spacing plus one, so a link never breaks at its
        // resting length; with spacing 1.6 the floor is 2.6 and the ceiling 16.
        breakDistance = Math.clamp(ConfigNumbers.read(train, "break-distance", 6.0), spacing + 1.0, 16.0);
        // A train must allow at least two cars, so any coupling is possible, and at most 64.
        maxLength = Math.clamp(train.getInt("max-length", 8), 2, 64);
    }

    /** Whether a cart is part of a train while trains are enabled. */
    boolean coupled(UUID cart) {
        // All three queries answer false while trains are disabled, even though the couplings
        // table is kept.
        return enabled && couplings.coupled(cart);
    }

    /** A cart that's being followed this tick rather than leading a train. */
    boolean trailing(UUID cart) {
        return enabled && trailing.contains(cart);
    }

    boolean sameTrain(UUID a, UUID b) {
        return enabled && couplings.sameTrain(a, b);
    }

    List<UUID> train(UUID cart) {
        // Unlike the queries above, train and length ignore the enabled switch.
        return couplings.train(cart);
    }

    /** Number of carts in this train. */
    int length(UUID cart) {
        return couplings.train(cart).size();
    }

    void handleSharedEvents(EventStages stages) {
        // The interact handler is run through the shared event stages at the ACT stage rather than
        // through an @EventHandler annotation.
        stages.handle(plugin, PlayerInteractEntityEvent.class, EventStage.ACT, this::onInteract);
    }

    /** Coupling and uncoupling are right and sneak-right click. */
    public void onInteract(PlayerInteractEntityEvent event) {
        if (!enabled) return;
        // Only the main-hand event is handled, so a single click is never processed twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Minecart cart)) return;

        Player player = event.getPlayer();
        // The coupler check comes before the flag and permission checks, so clicking a cart with
        // anything else never produces a denial message.
        if (!couplers.contains(player.getInventory().getItemInMainHand().getType())) return;

        if (!flags.allowedOrTell(RailsFlags.Key.TRAINS, player, cart.getLocation())) return;
        if (!player.hasPermission("vystormrails.train")) {
            event.setCancelled(true);
            lang.send(player, "denied");
            return;
        }
        // ownsOrManages sends its own denial, so this returns without cancelling the event.
        if (!ownsOrManages(player, cart)) return;

        UUID id = cart.getUniqueId();
        if (player.isSneaking()) {
            // Uncoupling also needs the player to be allowed on every coupled neighbour.
            event.setCancelled(true);
            // Sneak-clicking also drops any half-made selection.
            selected.remove(player.getUniqueId());
            if (!maySplitNeighbours(player, cart)) return;
            if (uncouple(cart)) {
                lang.send(player, "train-uncoupled");
                cart.getWorld().playSound(cart.getLocation(), Sound.BLOCK_CHAIN_BREAK, 0.8f, 1f);
            } else {
                lang.send(player, "train-not-coupled");
            }
            return;
        }

        Selection pending = selected.get(player.getUniqueId());
        // The stored selection counts only while its time-out has not passed, the cart still
        // exists and is valid, and it is a different cart; clicking the same cart again therefore
        // re-selects it and restarts the thirty seconds.
        Minecart selectedCart = pending != null && pending.until() > System.currentTimeMillis()
                && Bukkit.getEntity(pending.cart()) instanceof Minecart other && other.isValid()
                && !other.getUniqueId().equals(id) ? other : null;

        // The first cart must be linkable by this player too.
        if (selectedCart != null && !mayLink(player, selectedCart)) return;

        // Cancelling happens only after every permission check passes, so a refused click still
        // performs its normal action.
        event.setCancelled(true);

        if (selectedCart == null) {
            // Thirty seconds in milliseconds, compared against System.currentTimeMillis when the
            // second click arrives.
            selected.put(player.getUniqueId(), new Selection(id, System.currentTimeMillis() + 30_000));
            lang.send(player, "train-selected");
            cart.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                    cart.getLocation().add(0, 0.6, 0), 8, 0.3, 0.2, 0.3);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.4f, 1.4f);
            return;
        }
        // Carts in different worlds count as too far; the world test comes first so distance is
        // never measured across worlds.
        if (selectedCart.getWorld() != cart.getWorld()
                || selectedCart.getLocation().distance(cart.getLocation()) > reach) {
            lang.send(player, "train-too-far", "distance", Long.toString(Math.round(reach)));
            return;
        }

        // A refusal other than FULL or TOO_LONG is reported as train-same; every message gets the
        // maximum length to show.
        Couplings.Refusal refusal = couplings.check(selectedCart.getUniqueId(), id, maxLength);
        if (refusal != null) {
            lang.send(player, switch (refusal) {
                case FULL -> "train-full";
                case TOO_LONG -> "train-too-long";
                default -> "train-same";
            }, "max", Integer.toString(maxLength));
            return;
        }
        selected.remove(player.getUniqueId());
        // Both carts' stored rows are rewritten right after linking, so the persistent copy
        // matches the table before either cart can unload.
        couplings.link(selectedCart.getUniqueId(), id);
        store(selectedCart);
        store(cart);
        seen(selectedCart);
        seen(cart);
        // The reported count is the length of the merged train, for example 5 when a three-car and
        // a two-car train are joined.
        lang.send(player, "train-coupled", "cars", Integer.toString(length(id)));
        cart.getWorld().playSound(cart.getLocation(), Sound.BLOCK_CHAIN_PLACE, 1f, 1f);
        Location from = selectedCart.getLocation().add(0, 0.5, 0);
        Location to = cart.getLocation().add(0, 0.5, 0);
        // The gap is cut into sixths, and the loop's seven steps from 0 to 6 place particles at
        // both ends and at five points between.
        Vector step = to.toVector().subtract(from.toVector()).multiply(1.0 / 6);
        for (int i = 0; i <= 6; i++) {
            cart.getWorld().spawnParticle(Particle.CRIT,
                    from.clone().add(step.clone().multiply(i)), 2, 0.05, 0.05, 0.05, 0);
        }
    }

    /**
     * Frees a cart from everything it's attached to, and rewrites the stored links of the
     * cart and of every partner.
     *
     * @return whether the cart was coupled to anything at all
     */
    boolean uncouple(Minecart cart) {
        // The cart's own stored row is rewritten even though it becomes empty, so the persistent
        // key is removed and the links do not return on the next load.
        List<UUID> partners = couplings.unlinkAll(cart.getUniqueId());
        if (partners.isEmpty()) return false;
        store(cart);
        for (UUID partnerId : partners) {
            if (Bukkit.getEntity(partnerId) instanceof Minecart partner) store(partner);
            // A partner left with no links at all also loses its last-seen position, since only
            // coupled carts are tracked.
            if (!couplings.coupled(partnerId)) lastSeen.remove(partnerId);
        }
        trailing.remove(cart.getUniqueId());
        lastSeen.remove(cart.getUniqueId());
        return true;
    }

    /** Whether the player may act on this cart and on every cart joined to it. */
    boolean maySplit(Player player, Minecart cart) {
        return mayLink(player, cart) && maySplitNeighbours(player, cart);
    }

    private boolean maySplitNeighbours(Player player, Minecart cart) {
        // Every direct neighbour must be loaded and linkable by the player; one unloaded neighbour
        // refuses the whole split.
        for (UUID neighbourId : couplings.neighbours(cart.getUniqueId())) {
            if (!(Bukkit.getEntity(neighbourId) instanceof Minecart coupled)) {
                // Linked to a cart we can't see right now: can't attest for it.
                lang.send(player, "denied");
                return false;
            }
            if (!mayLink(player, coupled)) return false;
        }
        return true;
    }

    /** Whether the region flag and the cart's owner let this player link the cart. */
    private boolean mayLink(Player player, Minecart cart) {
        // The flag check sends its own message on refusal, and the owner check is skipped when the
        // flag already refuses.
        if (!flags.allowedOrTell(RailsFlags.Key.TRAINS, player, cart.getLocation())) return false;
        return ownsOrManages(player, cart);
    }

    private boolean ownsOrManages(Player player, Minecart cart) {
        String ownerId = cart.getPersistentDataContainer().get(
                new NamespacedKey(plugin, "owner"), PersistentDataType.STRING);
        // A cart with no owner tag may be handled by anyone; a tagged cart needs its owner or one
        // of the two managing permissions.
        if (ownerId != null && !ownerId.equals(player.getUniqueId().toString())
                && !player.hasPermission("vystormrails.admin")
                && !player.hasPermission("vystormrails.train.manage")) {
            lang.send(player, "denied");
            return false;
        }
        return true;
    }

    /** Write this cart's own row into it, or clear it if it no longer has one. */
    private void store(Minecart cart) {
        List<UUID> neighbours = couplings.neighbours(cart.getUniqueId());
        if (neighbours.isEmpty()) {
            // Removing the key instead of storing an empty list means restore later skips the cart
            // entirely.
            cart.getPersistentDataContainer().remove(linksKey);
        } else {
            cart.getPersistentDataContainer().set(linksKey, PersistentDataType.STRING,
                    Couplings.format(neighbours));
        }
    }

    private void seen(Entity cart) {
        lastSeen.put(cart.getUniqueId(), cart.getLocation());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops a departing player's pending selection so it does not outlive their session.
        selected.remove(event.getPlayer().getUniqueId());
    }

    /** Rebuilds links from the stored data of minecarts as they load. */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            // Only minecarts carry links, so every other loaded entity is ignored.
            if (entity instanceof Minecart cart) restore(cart);
        }
    }

    /** Rebuilds links for carts already present when this enables. */
    void restoreLoaded() {
        for (World world : Bukkit.getWorlds()) {
            // Carts loaded before the listener was registered never raise EntitiesLoadEvent, so
            // this sweep covers them once.
            for (Minecart cart : world.getEntitiesByClass(Minecart.class)) restore(cart);
        }
    }

    /** Reads a cart's stored neighbours back into the couplings. */
    private void restore(Minecart cart) {
        String stored = cart.getPersistentDataContainer().get(linksKey, PersistentDataType.STRING);
        if (stored == null) return;
        // The cart is recorded as seen before restoring, so its position is known even if the
        // restore drops some of its links.
        seen(cart);
        // Couplings.restore answers true when the stored row has to change, and only then is the
        // row rewritten.
        if (couplings.restore(cart.getUniqueId(), Couplings.parse(stored))) {
            // The stored row no longer matches the couplings, so rewrite it.
            store(cart);
        }
        for (UUID neighbourId : couplings.neighbours(cart.getUniqueId())) {
            if (!(Bukkit.getEntity(neighbourId) instanceof Minecart)) {
                // Remember where this one vanished, so it can be reported with a position.
                lastSeen.putIfAbsent(neighbourId, cart.getLocation());
            }
        }
    }

    /** Moves every complete train; a train with a missing car stands still. */
    void tick() {
        // While disabled, all per-tick state is dropped so that a re-enabled run starts with no
        // stale corrections.
        if (!enabled) {
            trailing.clear();
            corrections.clear();
            nextCorrections.clear();
            return;
        }
        // With no coupled carts there is nothing to move, so the follow state is reset and the
        // loop is skipped.
        if (couplings.carts() == 0) {
            trailing.clear();
            corrections.clear();
            return;
        }

        // Trailing state is built into a fresh set and swapped in at the end, so run reads last
        // tick's values while writing this tick's.
        Set<UUID> nowTrailing = new HashSet<>();

        for (List<UUID> ids : couplings.trains()) {
            List<Minecart> carts = new ArrayList<>(ids.size());
            boolean whole = true;
            for (UUID id : ids) {
                if (Bukkit.getEntity(id) instanceof Minecart cart && cart.isValid()) {
                    carts.add(cart);
                } else {
                    whole = false;
                    // Each missing car gets a chance to be dropped from the table, which happens
                    // only once its surroundings can be checked.
                    forgetIfGone(id);
                }
            }
            if (!whole) {
                // Report every car we can't see, once, with where we last saw it.
                for (UUID id : ids) {
                    // A car with no known last position cannot be reported with a place, so it is
                    // skipped.
                    if (!lastSeen.containsKey(id)) continue;
                    if (carts.stream().anyMatch(cart -> cart.getUniqueId().equals(id))) continue;
                    // Set.add answers false for an id already reported, so each missing car is
                    // logged and announced once until it returns.
                    if (!missingNotified.add(id)) continue;

                    Location spot = lastSeen.get(id);
                    String position = spot.getBlockX() + ", " + spot.getBlockY() + ", " + spot.getBlockZ();
                    plugin.getLogger().info("Train waiting for car " + id
                            + " near " + spot.getWorld().getName() + " " + position);
                    for (Minecart cart : carts) {
                        for (Entity entity : cart.getPassengers()) {
                            if (entity instanceof Player player) {
                                lang.send(player, "rail-missing-car", "cart", id, "position", position);
                            }
                        }
                    }
                }
                // Every visible car of an incomplete train is stopped so the rest cannot drive off
                // without the missing one.
                for (Minecart cart : carts) cart.setVelocity(new Vector());
                // A waiting train keeps its trailing state.
                for (UUID id : ids) {
                    if (trailing.contains(id)) nowTrailing.add(id);
                }
                continue;
            }
            // Visible again: let these cars be reported once more if they go missing later.
            missingNotified.removeAll(ids);
            for (UUID id : ids) couplings.present(id);
            // A train that broke a link this tick is not driven; its pieces come back as separate
            // trains from couplings.trains next tick.
            if (!checkLinks(carts)) continue;

            run(carts, nowTrailing);
        }

        trailing.clear();
        trailing.addAll(nowTrailing);
        // The two correction maps swap: what this tick wrote becomes what the next tick subtracts,
        // and the old map is emptied for reuse.
        Map<UUID, Double> spent = corrections;
        corrections = nextCorrections;
        nextCorrections = spent;
        nextCorrections.clear();
    }

    /**
     * Lets the couplings drop a missing cart's links. Whether the cart can really be checked
     * depends on the area around where it was last seen being loaded.
     */
    private void forgetIfGone(UUID id) {
        Location last = lastSeen.get(id);
        World world = last == null ? null : last.getWorld();
        // A cart is checkable only when the area within the break distance around its last
        // sighting is loaded with entities, so a cart merely sitting in an unloaded chunk is never
        // mistaken for a destroyed one.
        boolean checkable = world != null && Couplings.areaLoaded(
                last.getX(), last.getZ(), breakDistance,
                (x, z) -> world.isChunkLoaded(x, z) && world.getChunkAt(x, z).isEntitiesLoaded());
        List<UUID> partners = couplings.missing(id, checkable, 40);
        // An empty answer means the couplings kept the links, so nothing is rewritten or
        // forgotten.
        if (partners.isEmpty()) return;
        for (UUID partnerId : partners) {
            if (Bukkit.getEntity(partnerId) instanceof Minecart partner) store(partner);
            if (!couplings.coupled(partnerId)) lastSeen.remove(partnerId);
        }
        missingNotified.remove(id);
        lastSeen.remove(id);
        trailing.remove(id);
    }

    /** Unlinks a cart that was really removed, not just unloaded, and rewrites its partners. */
    void removed(Minecart cart, boolean unloaded) {
        // An unload keeps the links, which return through restore when the cart loads again.
        if (unloaded) return;
        UUID id = cart.getUniqueId();
        // A cart that is neither in the table nor carrying a stored row never had links, so there
        // is nothing to undo.
        if (!couplings.coupled(id) && !cart.getPersistentDataContainer().has(linksKey, PersistentDataType.STRING)) {
            return;
        }
        for (UUID partnerId : couplings.removed(id)) {
            if (Bukkit.getEntity(partnerId) instanceof Minecart partner && !partner.getUniqueId().equals(id)) {
                store(partner);
            }
            if (!couplings.coupled(partnerId)) lastSeen.remove(partnerId);
        }
        missingNotified.remove(id);
        lastSeen.remove(id);
        trailing.remove(id);
    }

    /**
     * No link may stretch past the break distance or across worlds. A broken link is removed
     * and its passengers are told.
     *
     * @return whether every link on this train is still intact
     */
    private boolean checkLinks(List<Minecart> carts) {
        boolean whole = true;
        // Only neighbouring entries of the train list are checked, so the list order is taken as
        // the chain order.
        for (int i = 1; i < carts.size(); i++) {
            Minecart aCart = carts.get(i - 1);
            Minecart bCart = carts.get(i);
            boolean sameWorld = aCart.getWorld() == bCart.getWorld();
            // The world test short-circuits first because Bukkit refuses to measure distance
            // across worlds; squared distances avoid a square root, so with break distance 6 the
            // limit is 36.
            if (!sameWorld || aCart.getLocation().distanceSquared(bCart.getLocation())
                    > breakDistance * breakDistance) {
                couplings.unlink(aCart.getUniqueId(), bCart.getUniqueId());
                store(aCart);
                store(bCart);
                for (Minecart cart : List.of(aCart, bCart)) {
                    for (Entity entity : cart.getPassengers()) {
                        if (entity instanceof Player player) {
                            lang.actionBar(player, "train-broke");
                        }
                    }
                }
                whole = false;
            }
        }
        // Every visible cart's position is refreshed here, so a cart that later vanishes is
        // reported near where it was on its last whole tick.
        for (Minecart cart : carts) seen(cart);
        return whole;
    }

    /** Follow corrections commanded last tick; run subtracts them from this tick's estimate. */
    private Map<UUID, Double> corrections = new HashMap<>();
    /**
     * Follow corrections written by run during the current tick; tick swaps this map with the one
     * above.
     */
    private Map<UUID, Double> nextCorrections = new HashMap<>();

    /**
     * Materials that act as the coupler, filled only by load.
     */
    private final Set<Material> couplers = new HashSet<>();

    /**
     * Moves one train. The head keeps its heading at the train's pace; every other cart
     * follows the cart ahead of it at the configured spacing.
     */
    private void run(List<Minecart> carts, Set<UUID> nowTrailing) {
        int length = carts.size();
        Vector[] position = new Vector[length];
        for (int i = 0; i < length; i++) {
            // Positions are flattened to height zero so that slopes do not change spacing or
            // direction.
            position[i] = carts.get(i).getLocation().toVector().setY(0);
        }

        // Which way along the line we are running.
        boolean waiting = false;
        double speed = 0;
        for (int i = 0; i < length; i++) {
            Minecart cart = carts.get(i);
            // A held cart keeps the whole train waiting.
            if (held.test(cart.getUniqueId())) waiting = true;
            // Forward points to the previous cart; the first cart faces away from the second.
            Vector ahead = i > 0
                    ? position[i - 1].clone().subtract(position[i])
                    : position[0].clone().subtract(position[1]);
            // Two carts at the same spot give no direction, so that cart adds nothing to the
            // estimate.
            if (ahead.lengthSquared() < 1.0e-6) continue;
            // Discount last tick's correction so only the cart's own motion counts.
            double forward = cart.getVelocity().setY(0).dot(ahead.normalize())
                    - corrections.getOrDefault(cart.getUniqueId(), 0.0);
            // The strongest single motion decides the train's speed, so one pushed cart can start
            // the whole train.
            if (Math.abs(forward) > Math.abs(speed)) speed = forward;
        }
        boolean backwards;
        if (waiting || Math.abs(speed) < 0.005) {
            // Standing or waiting: keep the direction the train last ran in.
            speed = 0;
            // A stopped train keeps its direction: if its first-listed cart trailed last tick, the
            // train was running backwards.
            backwards = trailing.contains(carts.getFirst().getUniqueId());
        } else {
            backwards = speed < 0;
        }

        // Order the train from its leading end.
        List<Minecart> order = new ArrayList<>(carts);
        if (backwards) Collections.reverse(order);

        Vector[] at = new Vector[length];
        for (int i = 0; i < length; i++) {
            at[i] = order.get(i).getLocation().toVector().setY(0);
        }

        // Train speed, limited by the cap and the head's max speed.
        double pace = Math.min(Math.min(Math.abs(speed), cap),
                order.getFirst().getMaxSpeed());

        Minecart head = order.getFirst();
        if (pace > 0 && !held.test(head.getUniqueId())) {
            Vector velocity = head.getVelocity();
            // Direction from the second cart to the head.
            Vector intent = at[0].clone().subtract(at[1]);

            // Prefer the head's own horizontal motion when it points forward.
            Vector horizontal = velocity.clone().setY(0);
            // The head's own motion is used only when it is noticeable and points away from the
            // second cart; otherwise the line from the second cart is used, and with no usable
            // direction the head is left alone.
            Vector bearing = horizontal.lengthSquared() > 1.0e-4 && horizontal.dot(intent) > 0
                    ? horizontal.normalize()
                    : intent.lengthSquared() > 1.0e-6 ? intent.normalize() : null;
            // Only horizontal speed is replaced, so gravity and slopes keep acting on the head.
            if (bearing != null) head.setVelocity(bearing.multiply(pace).setY(velocity.getY()));
        }

        for (int i = 1; i < length; i++) {
            Minecart cart = order.get(i);
            // Every non-leading cart is marked as trailing even when it is held, so the direction
            // memory still sees it.
            nowTrailing.add(cart.getUniqueId());
            if (held.test(cart.getUniqueId())) continue;

            Vector pull = at[i - 1].clone().subtract(at[i]);
            double dist = pull.length();
            // Skip carts on top of their leader, and standing carts already near the spacing.
            if (dist < 0.001 || (pace == 0 && Math.abs(dist - spacing) < 0.3)) continue;
            double want = Couplings.follow(dist, spacing, pace, cap);

            // Raise the max speed far enough to reach the follow speed, up to the cap.
            cart.setMaxSpeed(Math.max(cart.getMaxSpeed(), Math.min(cap, Math.abs(want) + 0.05)));

            // Head for the cart ahead, keeping the vertical velocity.
            cart.setVelocity(pull.multiply(want / dist).setY(cart.getVelocity().getY()));
            // Remember the correction so next tick's speed estimate can discount it.
            nextCorrections.put(cart.getUniqueId(), (backwards ? -1 : 1) * (want - pace));
        }
    }

    /** Forget links, selections, last-seen positions, corrections and trailing state. */
    void clear() {
        // Pending selections, last sightings and follow state are dropped together with the links
        // they refer to.
        couplings.clear();
        selected.clear();
        lastSeen.clear();
        corrections.clear();
        trailing.clear();
    }
}
