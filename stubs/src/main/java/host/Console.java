/* Stand-in: the console host, an example that plays the server's and the players' part (not part of any API). */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import Vystorm.vystorm_core.CoreConsole;
import Vystorm.vystorm_core.CorePlugin;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rail;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.sign.Side;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Reads console lines from standard input ("#" starts a comment) and turns each verb into one
 * call on the server stand-in; everything players receive and the log is printed. Start options:
 * --no-core, --old-core, --no-panels, --no-economy. The run folder "run" starts empty.
 */
public final class Console {
    private static final String HELP = """
            join <name> [op] | as <name> | quit [name] | grant <perm> | revoke <perm> | op [off] | gamemode <mode>
            tp [#n] <x y z> | hold <material> [amount] | keys [forward|back|left|right…|none]
            set <x y z> <material> [shape|facing|power n|waterlogged] | fill <x y z> <x y z> <material> [options]
            place <x y z> <material> [options] | break <x y z> | put <x y z|#n> <material> [amount]
            sign <x y z> [wall <facing>] [back] <line1>|<line2>|<line3>|<line4>
            cart <x y z> [rideable|chest|hopper|furnace|tnt|command] | carts | ride #n | leave | push #n <vx vy vz>
            look #n | use #n [sneak] | hit #n | collide #n player|mob | heat #n|player|mob [lava|fire|fire_tick|hot_floor]
            unload <cx cz> | load <cx cz> | tick <n> | inv | click <slot> [left|right|shift] | drag <slot…>
            /<command> | console /<command> | restart | stop | other verbs go to the Core stand-in""";

    private final HostServer server;
    private JavaPlugin rails;
    private HostPlayer current;
    private HostLiving mob;

    /** A console over a started server with the rails plugin enabled (tests may drive it too). */
    public Console(HostServer server, JavaPlugin rails) {
        this.server = server;
        this.rails = rails;
    }

    public static void main(String[] args) throws IOException {
        // Each start is a fresh server: the world is not saved, so neither is the plugins' data.
        File run = new File("run");
        delete(run);
        Console console = start(run, args);
        if (console == null) return;
        HostServer server = console.server;
        boolean echo = !interactive();
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // A trailing space is kept: "complete /rails " completes the next word.
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            if (echo) server.print("> " + line);
            if (!console.run(line)) return;
        }
        server.stop();
    }

    /** Starts the server in the folder with the start options, the Core stand-in and the plugin; null on a bad option. */
    public static Console start(File run, String... options) {
        boolean core = true;
        CorePlugin.version = "1.0.0";
        CorePlugin.panels = true;
        CorePlugin.economy = true;
        for (String option : options) {
            switch (option) {
                case "--no-core" -> core = false;
                case "--old-core" -> CorePlugin.version = "0.80.0";
                case "--no-panels" -> CorePlugin.panels = false;
                case "--no-economy" -> CorePlugin.economy = false;
                default -> {
                    System.out.println("Unknown option " + option + " (--no-core, --old-core, --no-panels, --no-economy)");
                    return null;
                }
            }
        }
        HostServer server = HostServer.start(run);
        if (core) server.enable(new CorePlugin(), "VystormCore");
        return new Console(server, server.loadPlugin("plugin.yml"));
    }

    // Typed lines are on the screen already; piped ones are echoed. (Console.isTerminal is JDK 22+.)
    private static boolean interactive() {
        var terminal = System.console();
        if (terminal == null) return false;
        try {
            return (Boolean) java.io.Console.class.getMethod("isTerminal").invoke(terminal);
        } catch (ReflectiveOperationException older) {
            return true;
        }
    }

    private static void delete(File file) throws IOException {
        if (!file.exists()) return;
        try (var paths = Files.walk(file.toPath())) {
            for (var path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    /** Runs one console line; false after stop. */
    public boolean run(String line) {
        // The verb is the first word, and a holds the remaining words split on blanks. "tp  1 2 3"
        // gives a = [1, 2, 3]. A missing word surfaces later as an index error.
        String verb = line.split("\\s+", 2)[0];
        String rest = line.length() > verb.length() ? line.substring(verb.length()).strip() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        // Only for complete does rest keep its trailing blank, because that blank decides whether
        // the last word or the next one gets completed.
        if (verb.equals("complete")) rest = line.substring(verb.length()).stripLeading();
        try {
            // A line starting with "/" runs as the current player's command with only the slash
            // removed, so "/rails list" performs "rails list".
            if (verb.startsWith("/")) {
                player().performCommand(line.substring(1));
                return true;
            }
            switch (verb) {
                case "help" -> server.print(HELP);
                case "join" -> current = server.join(a[0], a.length > 1 && a[1].equals("op"));
                case "as" -> current = online(a[0]);
                case "quit" -> {
                    HostPlayer leaving = a.length > 0 ? online(a[0]) : player();
                    server.quit(leaving);
                    if (leaving == current)
                        current = (HostPlayer) server.getOnlinePlayers().stream().findFirst().orElse(null);
                }
                case "grant" -> player().grant(a[0]);
                case "revoke" -> player().revoke(a[0]);
                case "op" -> player().setOp(a.length == 0 || !a[0].equals("off"));
                case "gamemode" -> player().setGameMode(GameMode.valueOf(a[0].toUpperCase(Locale.ROOT)));
                case "tp" -> teleport(a);
                case "hold" -> player().getInventory().setItemInMainHand(
                        new ItemStack(material(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 1));
                case "keys" -> player().keys(a);
                case "set" -> world().set(i(a[0]), i(a[1]), i(a[2]), data(a, 3));
                case "fill" -> {
                    // Every block of the box, without events, as set does; options[0..2] become each position.
                    String[] options = Arrays.copyOfRange(a, 3, a.length);
                    for (int x = Math.min(i(a[0]), i(a[3])); x <= Math.max(i(a[0]), i(a[3])); x++)
                        for (int y = Math.min(i(a[1]), i(a[4])); y <= Math.max(i(a[1]), i(a[4])); y++)
                            for (int z = Math.min(i(a[2]), i(a[5])); z <= Math.max(i(a[2]), i(a[5])); z++) {
                                options[0] = String.valueOf(x);
                                options[1] = String.valueOf(y);
                                options[2] = String.valueOf(z);
                                world().set(x, y, z, data(options, 3));
                            }
                }
                case "place" -> refused(player().place(i(a[0]), i(a[1]), i(a[2]), data(a, 3)), "placing " + a[3]);
                case "break" -> refused(player().breakBlock(i(a[0]), i(a[1]), i(a[2])), "breaking");
                case "sign" -> sign(rest);
                case "put" -> put(a);
                case "cart" -> {
                    HostMinecart cart = player().placeCart(i(a[0]), i(a[1]), i(a[2]), a.length > 3 ? a[3] : "rideable");
                    report(cart != null, cart == null ? "cart" : "cart " + cart.label() + " (" + cart.kind() + ")");
                }
                case "carts" -> carts();
                case "ride" -> report(cart(a[0]).mount(player()), player().getName() + " rides " + a[0]);
                case "leave" -> {
                    if (player().getVehicle() instanceof HostEntity vehicle)
                        report(vehicle.dismount(player(), true), player().getName() + " left " + vehicle.label());
                }
                case "push" -> cart(a[0]).setVelocity(new Vector(d(a[1]), d(a[2]), d(a[3])));
                case "look" -> player().lookAt(cart(a[0]));
                case "use" -> player().use(cart(a[0]), a.length > 1 && a[1].equals("sneak"));
                case "hit" -> {
                    HostMinecart cart = cart(a[0]);
                    cart.hit(player());
                    server.print("[host] " + a[0] + (cart.isValid() ? " is still there" : " is gone"));
                }
                case "collide" -> {
                    HostEntity other = a.length > 1 && a[1].equals("mob") ? mob(cart(a[0])) : player();
                    server.print("[host] " + a[0] + " hit " + other.label() + ": " + cart(a[0]).collide(other));
                }
                case "heat" -> heat(a);
                case "unload" -> report(world().unload(i(a[0]), i(a[1])), "chunk " + a[0] + "," + a[1] + " unloaded");
                case "load" -> report(world().load(i(a[0]), i(a[1])), "chunk " + a[0] + "," + a[1] + " loaded");
                case "tick" -> server.tick(a.length > 0 ? Integer.parseInt(a[0]) : 1);
                case "inv" -> inventory();
                case "click" -> player().click(i(a[0]), a.length < 2 ? ClickType.LEFT : switch (a[1]) {
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    default -> ClickType.LEFT;
                });
                case "drag" -> player().drag(Arrays.stream(a).map(Integer::valueOf).toList());
                case "console" -> server.dispatch(server.console(), rest.startsWith("/") ? rest.substring(1) : rest);
                case "restart" -> {
                    server.disable(rails);
                    rails = server.loadPlugin("plugin.yml");
                }
                case "stop" -> {
                    server.stop();
                    return false;
                }
                default -> {
                    if (!CoreConsole.handle(current, verb, rest)) server.print("Unknown verb: " + verb + " (help lists them)");
                }
            }
        } catch (ArrayIndexOutOfBoundsException missing) {
            server.print("Missing arguments for " + verb + " (help lists them)");
        } catch (RuntimeException | LinkageError failure) {
            server.print("Error: " + (failure.getMessage() != null ? failure.getMessage() : failure.toString()));
        }
        return true;
    }

    // ---- lookups

    private HostWorld world() {
        return server.world();
    }

    private HostPlayer player() {
        if (current == null || !current.isOnline()) throw new IllegalStateException("no player: join <name> first");
        return current;
    }

    private HostPlayer online(String name) {
        if (!(server.player(name) instanceof HostPlayer player)) throw new IllegalStateException(name + " is not online");
        return player;
    }

    private HostMinecart cart(String label) {
        int number = Integer.parseInt(label.replace("#", ""));
        for (HostEntity entity : world().allEntities())
            if (entity instanceof HostMinecart cart && cart.number() == number) {
                if (!cart.isValid()) throw new IllegalStateException(label + " is unloaded");
                return cart;
            }
        throw new IllegalStateException("no cart " + label);
    }

    private static int i(String text) {
        return Integer.parseInt(text);
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    private void report(boolean done, String what) {
        server.print("[host] " + what + (done ? "" : ": refused"));
    }

    // Only a refusal is worth a line; the plugin answers the player itself.
    private void refused(boolean done, String what) {
        if (!done) server.print("[host] " + what + " was cancelled");
    }

    /** Block data from "material [shape|facing|power n|waterlogged]…"; power is set on the position. */
    private HostBlockData data(String[] a, int from) {
        HostBlockData data = HostBlockData.of(material(a[from]));
        for (int k = from + 1; k < a.length; k++) {
            String option = a[k].toUpperCase(Locale.ROOT);
            // power reads the next word as its level and skips it with ++k. Its position comes
            // from a[0..2], so the first three words must be the block's coordinates, as they are
            // for set, place and fill.
            if (option.equals("POWER")) world().setPower(i(a[0]), i(a[1]), i(a[2]), i(a[++k]));
            else if (option.equals("WATERLOGGED") && data instanceof Waterlogged wet) wet.setWaterlogged(true);
            else if (data instanceof Rail rail && isShape(option)) rail.setShape(Rail.Shape.valueOf(option));
            else if (data instanceof Directional directional) directional.setFacing(BlockFace.valueOf(option));
            else throw new IllegalArgumentException("option " + a[k] + " does not apply to " + data.getMaterial());
        }
        return data;
    }

    private static boolean isShape(String name) {
        return Arrays.stream(Rail.Shape.values()).anyMatch(shape -> shape.name().equals(name));
    }

    // ---- blocks

    private void teleport(String[] a) {
        HostEntity entity = a[0].startsWith("#") ? cart(a[0]) : player();
        // at marks where the coordinates start: "tp #2 0 64 0" moves cart #2, while "tp 0 64 0"
        // moves the current player.
        int at = a[0].startsWith("#") ? 1 : 0;
        var to = new Location(world(), d(a[at]), d(a[at + 1]), d(a[at + 2]));
        // A player's arrival loads the chunk, as on a server.
        if (entity instanceof HostPlayer) world().load(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        report(entity.teleport(to), entity.label() + " at " + HostWorld.at(to));
    }

    /** sign <x y z> [wall <facing>] [back] l1|l2|l3|l4 */
    private void sign(String rest) {
        // A limit of 4 keeps everything after the three coordinates in one piece. The -1 limit on
        // the pipe split keeps empty trailing lines, so "a||" gives "a", "" and "".
        String[] words = rest.split("\\s+", 4);
        String text = words.length > 3 ? words[3] : "";
        BlockFace facing = null;
        if (text.startsWith("wall ")) {
            String[] parts = text.split("\\s+", 3);
            facing = BlockFace.valueOf(parts[1].toUpperCase(Locale.ROOT));
            text = parts.length > 2 ? parts[2] : "";
        }
        Side side = text.startsWith("back ") ? Side.BACK : Side.FRONT;
        if (side == Side.BACK) text = text.substring(5);
        List<String> lines = Arrays.stream(text.split("\\|", -1)).map(String::strip).toList();
        refused(player().writeSign(i(words[0]), i(words[1]), i(words[2]), facing, side, lines), "writing the sign");
    }

    private void put(String[] a) {
        Inventory inventory;
        int at;
        if (a[0].startsWith("#")) {
            if (!(cart(a[0]) instanceof HostMinecart.Storage storage)) throw new IllegalArgumentException(a[0] + " has no inventory");
            inventory = storage.getInventory();
            at = 1;
        } else {
            if (!(world().tile(i(a[0]), i(a[1]), i(a[2])) instanceof HostInventory container))
                throw new IllegalArgumentException("no container at " + a[0] + "," + a[1] + "," + a[2]);
            inventory = container;
            at = 3;
        }
        int amount = a.length > at + 1 ? i(a[at + 1]) : 1;
        var left = inventory.addItem(new ItemStack(material(a[at]), amount));
        if (!left.isEmpty()) server.print("[host] did not fit: " + left.get(0).getAmount());
    }

    // ---- carts

    private void carts() {
        for (HostEntity entity : world().allEntities())
            if (entity instanceof HostMinecart cart) {
                Vector v = cart.getVelocity();
                var line = new StringBuilder(cart.label() + " " + cart.kind() + " at " + HostWorld.at(cart.getLocation())
                        + " v=" + HostWorld.number(v.getX()) + "," + HostWorld.number(v.getY()) + ","
                        + HostWorld.number(v.getZ()) + " max=" + HostWorld.number(cart.getMaxSpeed()) + " riders="
                        + cart.getPassengers().stream().map(rider -> ((HostEntity) rider).label()).toList());
                if (!cart.isValid()) line.append(" (unloaded)");
                if (!cart.hasGravity()) line.append(" no-gravity");
                if (cart.getFireTicks() > 0) line.append(" fire=").append(cart.getFireTicks());
                // Speed kept per tick off the rails and in the air, shown once a block effect changed it.
                Vector derailed = cart.getDerailedVelocityMod(), flying = cart.getFlyingVelocityMod();
                if (!derailed.equals(new Vector(0.5, 0.5, 0.5))) line.append(" derailed=").append(HostWorld.number(derailed.getX()));
                if (!flying.equals(new Vector(0.95, 0.95, 0.95))) line.append(" flying=").append(HostWorld.number(flying.getX()));
                if (cart.visualFire() == net.kyori.adventure.util.TriState.FALSE) line.append(" fire-hidden");
                if (cart instanceof HostMinecart.Storage storage) line.append(" items=").append(items(storage.getInventory()));
                line.append(" data=").append(cart.getPersistentDataContainer());
                server.print(line.toString());
            }
    }

    private static String items(Inventory inventory) {
        List<String> items = new ArrayList<>();
        for (ItemStack stack : inventory.getStorageContents())
            if (stack != null) items.add(stack.getType() + " x" + stack.getAmount());
        return items.toString();
    }

    /** A mob one block ahead of the cart (reused while it lives). */
    private HostLiving mob(HostMinecart cart) {
        // The mob is placed one block along the cart's horizontal velocity, or toward +x when the
        // squared speed is under 1e-9, so a collide always has a mob in the cart's path.
        Vector ahead = cart.getVelocity().setY(0);
        ahead = ahead.lengthSquared() < 1e-9 ? new Vector(1, 0, 0) : ahead.normalize();
        Location at = cart.getLocation().add(ahead);
        if (mob == null || !mob.isValid()) mob = world().spawnMob(at);
        else mob.teleport(at);
        return mob;
    }

    /** Heat: a living entity catches fire (EntityCombustEvent) and takes damage; a cart is damaged and burns up. */
    private void heat(String[] a) {
        DamageCause cause = a.length > 1 ? DamageCause.valueOf(a[1].toUpperCase(Locale.ROOT)) : DamageCause.LAVA;
        if (a[0].startsWith("#")) {
            HostMinecart cart = cart(a[0]);
            cart.hit(null);
            server.print("[host] " + a[0] + (cart.isValid() ? " is still there" : " burnt"));
            return;
        }
        HostLiving living = a[0].equals("mob") ? mob : player();
        if (living == null || !living.isValid()) throw new IllegalStateException("no mob: collide a cart with a mob first");
        if (!living.ignite(8)) server.print("[host] " + living.label() + " does not catch fire");
        living.hurt(cause, 4, null);
    }

    // ---- inventories

    private void inventory() {
        var view = player().getOpenInventory();
        Inventory top = view.getTopInventory();
        var holder = top.getHolder();
        server.print("[" + player().getName() + " inventory] " + ((HostInventory) top).title() + " (" + top.getType()
                + ", " + top.getSize() + " slots, holder " + (holder == null ? "none" : holder.getClass().getSimpleName())
                + ")");
        // Slots: the top inventory first, then the player's own; runs of equal stacks share a line.
        List<ItemStack> slots = new ArrayList<>();
        for (int slot = 0; slot < top.getSize(); slot++) slots.add(top.getItem(slot));
        Inventory own = view.getBottomInventory();
        for (int slot = 0; slot < own.getSize(); slot++) slots.add(own.getItem(slot));
        // Each run of slots with equal descriptions prints once, as "first-last". Empty slots
        // describe as null, so they end a run and are never printed.
        for (int first = 0; first < slots.size(); ) {
            String text = describe(slots.get(first));
            int last = first;
            while (text != null && last + 1 < slots.size() && text.equals(describe(slots.get(last + 1)))) last++;
            if (text != null) server.print("  " + first + (last > first ? "-" + last : "") + ": " + text);
            first = last + 1;
        }
        if (player().cursor() != null) server.print("  cursor: " + describe(player().cursor()));
    }

    private static String describe(ItemStack stack) {
        if (stack == null) return null;
        var line = new StringBuilder(stack.getType() + " x" + stack.getAmount());
        if (stack.getItemMeta() instanceof HostMeta meta) {
            if (meta.displayName() != null) line.append(" \"").append(HostServer.plain(meta.displayName())).append('"');
            if (meta.lore() != null) for (Component lore : meta.lore()) line.append(" | ").append(HostServer.plain(lore));
            if (Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) line.append(" (glint)");
        }
        return line.toString();
    }
}
