/*
 * Builds a 54-slot chest view per player: an 8x5 grid of map cells in the left columns, with zoom
 * and pan arrows down the right column and shortcut buttons on the bottom row. render fills every
 * slot from the world's network, station positions and loaded terrain, and records which slots
 * hold a station or a group of station names. The Clicks listener cancels all item movement in
 * this view, then reads those records to change zoom or view, set a destination, or open other
 * menus a tick later. Each player gets their own menu object, holding the view's center and zoom
 * between clicks.
 */
package at.pelnolin.vystormrails;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * An 8x5 map of the network with navigation buttons beside and below it.
 * Unloaded terrain shows as gray panes, loaded cells use cached surface
 * colors. Clicking a station sets it as destination; a right click opens
 * its station screen.
 */
final class NetworkMenu implements InventoryHolder {
	/** Blocks per map cell at each zoom level. */
	static final int[] SCALES = {2, 4, 8, 16, 32, 64};
	/**
	 * Grid size in cells; a cell at row r and column c sits in slot r * 9 + c, leaving column 8
	 * and the bottom row for controls.
	 */
	private static final int COLUMNS = 8;
	private static final int ROWS = 5;
	private static final int ZOOM = 8;
	/**
	 * Control slots in the rightmost column: zoom at the top, then the pan arrows, and the
	 * recenter compass in the last slot.
	 */
	private static final int NORTH = 17;
	private static final int SOUTH = 26;
	private static final int WEST = 35;
	private static final int EAST = 44;
	private static final int CENTER = 53;

	/**
	 * Terrain pane cache shared by all menus, keyed by block type; the first map color computed
	 * for a type is reused for every later block of that type.
	 */
	private static final Map<Material, Material> PANES = new EnumMap<>(Material.class);

	private final RailsPlugin plugin;
	private final UUID world;
	/**
	 * Slot to single station, rebuilt on each render so clicks resolve to what is drawn.
	 */
	private final Map<Integer, Network.Station> stationSlots = new HashMap<>();
	/**
	 * Slot to the distinct names of a cell holding more than one named station; clicking it opens
	 * a picker over those names.
	 */
	private final Map<Integer, List<String>> groups = new HashMap<>();

	private int centerX;
	private int centerZ;
	/**
	 * Index into SCALES, starting at 8 blocks per cell.
	 */
	private int zoom = 2;
	private Inventory inventory;

	private NetworkMenu(RailsPlugin plugin, Player player) {
		this.plugin = plugin;
		world = player.getWorld().getUID();
		centerX = player.getLocation().getBlockX();
		centerZ = player.getLocation().getBlockZ();
	}

	@Override
	public Inventory getInventory() {
		return inventory;
	}

	static void open(RailsPlugin plugin, Player player) {
		var menu = new NetworkMenu(plugin, player);
		// The menu is its own holder, which is how the click listener recognizes this view.
		menu.inventory = plugin.core().compat().platform()
				.createInventory(menu, 54, plugin.lang().component(player, "map-title"));
		menu.show(player);
	}

	/** Redraw and open the map at its current view, if the player may still see it. */
	private void show(Player player) {
		// The menu stays bound to the world it was opened in; leaving it or losing the permission
		// makes show do nothing.
		if (!player.isOnline() || !world.equals(player.getWorld().getUID())
				|| !player.hasPermission("vystormrails.use")) {
			return;
		}

		render(player);
		player.openInventory(inventory);
	}

	int scale() {
		return SCALES[zoom];
	}

	private void render(Player player) {
		var lang = plugin.lang();
		var world = Bukkit.getWorld(this.world);
		if (world == null) {
			return;
		}

		var network = plugin.network(world);

		var scale = scale();
		// Align the grid to whole cells of the current scale, with the
		// center cell roughly in the middle of the map.
		var originX = Math.floorDiv(centerX, scale) * scale - COLUMNS / 2 * scale;
		// Example at scale 8: centerX 100 floors to 96, minus 4 cells is 64, so columns cover x 64
		// to 127 and x 100 falls in column 4; centerZ -5 floors to -8, minus 2 cells is -24, row
		// 2.
		var originZ = Math.floorDiv(centerZ, scale) * scale - ROWS / 2 * scale;
		// Grid cell of the player's own position; it may lie outside the grid, in which case no
		// marker is drawn.
		var youColumn = Math.floorDiv(player.getLocation().getBlockX() - originX, scale);
		var youRow = Math.floorDiv(player.getLocation().getBlockZ() - originZ, scale);
		var here = player.getWorld().getUID().equals(this.world);
		var destination = plugin.destination(player);

		// Both slot maps are cleared first so slots that now show terrain no longer answer clicks
		// with a stale station.
		stationSlots.clear();
		groups.clear();
		for (var row = 0; row < ROWS; row++) {
			for (var column = 0; column < COLUMNS; column++) {
				var slot = row * 9 + column;
				var x = originX + column * scale;
				var z = originZ + row * scale;
				// Stations of the cell that still exist share one slot:
				// several names open a picker, otherwise one station is shown.
				var stations = network.stations(x, z, scale);
				// Stations whose block no longer checks out are dropped before drawing.
				stations.removeIf(station -> !plugin.stationStillThere(world, station));
				// Only distinct non-blank names count, so two stations with one name, or one named
				// and one unnamed station, still show as a single station.
				var names = stations.stream().map(Network.Station::name).filter(name -> !name.isBlank()).distinct()
						.toList();

				ItemStack item;
				if (names.size() > 1) {
					groups.put(slot, names);
					item = named(new ItemStack(Material.BELL), lang.component(player, "panel-stations"),
							names.stream().map(Component::text).map(Component.class::cast).toList());
				} else if (!stations.isEmpty()) {
					// A named station is preferred for the slot; an unnamed one is used only when
					// the cell has nothing else.
					var station = stations.stream().filter(candidate -> !candidate.name().isBlank()).findFirst()
							.orElse(stations.getFirst());
					stationSlots.put(slot, station);
					item = station(lang, player, station, destination, here);
				} else if (here && column == youColumn && row == youRow) {
					item = you(lang, player, destination);
				} else if (network.any(x, z, scale)) {
					// A rail beats the terrain pane.
					item = named(new ItemStack(Material.RAIL), lang.component(player, "map-rail"),
							List.of(lang.component(player, "map-coords", "x", Integer.toString(x + scale / 2), "z",
									Integer.toString(z + scale / 2))));
				} else {
					// Terrain is sampled at the cell's center column.
					item = new ItemStack(terrain(world, x + scale / 2, z + scale / 2));
					plugin.core().compat().platform().editMeta(item, meta -> meta.setHideTooltip(true));
				}

				inventory.setItem(slot, item);
			}
		}

		// Slots 47 and 49 are cleared each render because their buttons depend on a config switch
		// and a permission that may have changed since the last draw.
		inventory.clear(47);
		inventory.clear(49);
		inventory.setItem(45, named(new ItemStack(Material.BOOK), lang.component(player, "panel-stations"), List.of()));
		if (RailSwitches.on(plugin.getConfig(), "favorites.enabled")) {
			inventory.setItem(47,
					named(new ItemStack(Material.NETHER_STAR), lang.component(player, "favorites-title"), List.of()));
		}
		if (plugin.activeLines() != null && player.hasPermission("vystormrails.train")) {
			inventory.setItem(49, named(new ItemStack(Material.RAIL), lang.component(player, "rails-lines"), List.of()));
		}
		inventory.setItem(51, named(new ItemStack(Material.COMPASS), lang.component(player, "rails-hub"), List.of()));
		inventory.setItem(ZOOM, named(new ItemStack(Material.SPYGLASS),
				lang.component(player, "map-zoom", "scale", Integer.toString(scale)),
				List.of(lang.component(player, "map-zoom-lore"))));

		inventory.setItem(NORTH, named(new ItemStack(Material.ARROW), lang.component(player, "map-north"), List.of()));
		inventory.setItem(SOUTH, named(new ItemStack(Material.ARROW), lang.component(player, "map-south"), List.of()));
		inventory.setItem(WEST, named(new ItemStack(Material.ARROW), lang.component(player, "map-west"), List.of()));
		inventory.setItem(EAST, named(new ItemStack(Material.ARROW), lang.component(player, "map-east"), List.of()));

		List<Component> centerLore = new ArrayList<>();
		centerLore.add(lang.component(player, "map-stations", "count", Integer.toString(network.stations().size()),
				"rails", Integer.toString(network.size())));
		if (destination != null) {
			centerLore.add(lang.component(player, "map-center-clear", "dest", destination));
		}
		inventory.setItem(CENTER, named(new ItemStack(Material.COMPASS), lang.component(player, "map-center"), centerLore));
	}

	private ItemStack you(Lang lang, Player player, String destination) {
		var item = new ItemStack(Material.PLAYER_HEAD);
		plugin.core().compat().platform().editMeta(item, SkullMeta.class, meta -> meta.setOwningPlayer(player));
		List<Component> lore = new ArrayList<>();
		lore.add(lang.component(player, "map-coords", "x", Integer.toString(player.getLocation().getBlockX()), "z",
				Integer.toString(player.getLocation().getBlockZ())));
		if (destination != null) {
			lore.add(lang.component(player, "map-you-dest", "dest", destination));
		}

		return named(item, lang.component(player, "map-you"), lore);
	}

	private ItemStack station(Lang lang, Player player, Network.Station station, String destination, boolean here) {
		// equalsIgnoreCase is false for a null destination, so nothing glows when the player has
		// no route.
		var target = station.name().equalsIgnoreCase(destination);
		var name = station.name().isBlank() ? lang.plain(player, "station-unnamed") : station.name();

		List<Component> lore = new ArrayList<>();
		if (here) {
			// Adding 0.5 measures to the block's center rather than its corner.
			var dx = station.x() + 0.5 - player.getLocation().getX();
			var dz = station.z() + 0.5 - player.getLocation().getZ();
			lore.add(lang.component(player, "map-distance", "distance",
					Long.toString(Math.round(Math.sqrt(dx * dx + dz * dz)))));
		}
		if (!station.name().isBlank()) {
			lore.add(lang.component(player, target ? "map-station-dest" : "map-station-click"));
		}
		if (!station.name().isBlank()) {
			lore.add(lang.component(player, "map-station-right-click"));
		}
		var item = named(new ItemStack(Material.BELL), lang.component(player, "map-station", "station", name), lore);
		if (target) {
			plugin.core().compat().platform().editMeta(item, meta -> meta.setEnchantmentGlintOverride(true));
		}
		return item;
	}

	private ItemStack named(ItemStack item, Component name, List<Component> lore) {
		plugin.core().compat().platform().editMeta(item, meta -> {
			plugin.core().compat().platform().displayName(meta, name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
			plugin.core().compat().platform().lore(meta, lore.stream()
					.map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)).toList());
		});
		return item;
	}

	/**
	 * The map color of the highest block as a stained glass pane. Only
	 * loaded chunks are sampled: the map must never force-load terrain.
	 */
	static Material terrain(World world, int x, int z) {
		// Shifting by 4 gives the chunk coordinate; an unloaded chunk shows gray without calling
		// getHighestBlockAt.
		if (!world.isChunkLoaded(x >> 4, z >> 4)) {
			return Material.GRAY_STAINED_GLASS_PANE;
		}
		var top = world.getHighestBlockAt(x, z);
		// The cache lookup happens before the lambda runs, so only the first block of each type
		// pays for the color match.
		return PANES.computeIfAbsent(top.getType(), type -> pane(top.getBlockData().getMapColor()));
	}

	static Material pane(Color color) {
		var best = DyeColor.GRAY;
		var bestDistance = Integer.MAX_VALUE;

		for (var dye : DyeColor.values()) {
			var c = dye.getColor();
			var dr = c.getRed() - color.getRed();
			var dg = c.getGreen() - color.getGreen();
			var db = c.getBlue() - color.getBlue();
			// Weighted squared RGB distance, green counted most and red least; the nearest dye
			// color wins, and gray stays only if no dye is closer.
			var distance = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = dye;
			}
		}

		// Dye names map to pane materials by suffix, e.g. LIGHT_BLUE becomes
		// LIGHT_BLUE_STAINED_GLASS_PANE.
		return Material.valueOf(best.name() + "_STAINED_GLASS_PANE");
	}

	static final class Clicks implements Listener {
		private final RailsPlugin plugin;

		Clicks(RailsPlugin plugin) {
			this.plugin = plugin;
		}

		@EventHandler
		public void onClick(InventoryClickEvent event) {
			if (!(event.getView().getTopInventory().getHolder() instanceof NetworkMenu menu)) {
				return;
			}

			// Cancelled for any click while this view is open, including the player's own
			// inventory, so shift-clicks cannot move items into the map.
			event.setCancelled(true);
			if (event.getClickedInventory() != event.getView().getTopInventory()
					|| !(event.getWhoClicked() instanceof Player player)) {
				return;
			}

			// Permission and world are checked again on every click because they can change while
			// the menu stays open.
			if (!player.hasPermission("vystormrails.use") || !menu.world.equals(player.getWorld().getUID())) {
				return;
			}

			var slot = event.getSlot();
			var scale = menu.scale();

			Runnable back = () -> menu.show(player);
			// Buttons that open another view are collected as a runnable; everything else falls
			// through to the in-place switch below.
			Runnable navigate = switch (slot) {
				case 45 -> () -> StationPicker.directory(plugin, player, plugin.stationNames(player), back);
				case 47 -> () -> plugin.openFavorites(player);
				case 49 -> () -> plugin.lineMenu(player);
				case 51 -> () -> player.performCommand("vmenu");
				// A group slot opens the picker over its names, with back reopening this map.
				default -> menu.groups.containsKey(slot)
						? () -> StationPicker.directory(plugin, player, menu.groups.get(slot), back)
						: null;
			};
			if (navigate != null) {
				// Open the next view a tick later, outside the click event.
				plugin.getServer().getScheduler().runTask(plugin.owner, () -> {
					// The tick-later task drops the action if the player has closed the map, lost
					// permission or changed world in the meantime.
					if (!menu.inventory.getViewers().contains(player) || !player.hasPermission("vystormrails.use")
							|| !menu.world.equals(player.getWorld().getUID())) {
						return;
					}
					navigate.run();
				});
				return;
			}

			switch (slot) {
				// Right click raises the index (larger cells, zoomed out), left click lowers it;
				// clamp keeps it inside SCALES.
				case ZOOM -> menu.zoom = Math.clamp(menu.zoom + (event.isRightClick() ? 1 : -1), 0, SCALES.length - 1);
				// Panning moves by half the grid: at scale 8, north or south shifts 16 blocks and
				// west or east 32.
				case NORTH -> menu.centerZ -= ROWS / 2 * scale;
				case SOUTH -> menu.centerZ += ROWS / 2 * scale;
				case WEST -> menu.centerX -= COLUMNS / 2 * scale;
				case EAST -> menu.centerX += COLUMNS / 2 * scale;
				case CENTER -> {
					// A right click on the compass also drops the route.
					if (event.isRightClick()) {
						plugin.setDestination(player, null);
					}
					menu.centerX = player.getLocation().getBlockX();
					menu.centerZ = player.getLocation().getBlockZ();
				}
				default -> {
					var station = menu.stationSlots.get(slot);
					if (station == null || station.name().isBlank()) {
						return;
					}

					// Look the station up again by name; it may have changed since the render.
					var current = plugin.favoriteStation(player, station.name());
					// Accepted when the name still resolves to the same record, or to another
					// record while the drawn station's block still checks out.
					if (current == null
							|| !current.equals(station) && !plugin.stationStillThere(player.getWorld(), station)) {
						return;
					}

					// A right click opens the station screen next tick and skips the sound and
					// redraw below.
					if (event.isRightClick()) {
						plugin.getServer().getScheduler().runTask(plugin.owner, () -> {
							if (menu.inventory.getViewers().contains(player) && player.hasPermission("vystormrails.use")
									&& menu.world.equals(player.getWorld().getUID())) {
								StationMenu.open(plugin, player, current.name(), back);
							}
						});
						return;
					}

					// A left click sets the route by name and pins the drawn station.
					plugin.setDestination(player, station.name());
					plugin.pin(player, station);
				}
			}

			// Every handled control ends here with a click sound and a redraw in the same
			// inventory, without reopening it.
			player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.4F, 1.2F);
			menu.render(player);
		}

		@EventHandler
		public void onDrag(InventoryDragEvent event) {
			// Drags are cancelled whole whenever this map is the top view.
			if (event.getView().getTopInventory().getHolder() instanceof NetworkMenu) {
				event.setCancelled(true);
			}
		}
	}
}
