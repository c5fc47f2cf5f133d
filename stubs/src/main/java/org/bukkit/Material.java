/* Stand-in for Paper's org.bukkit.Material (API type): the materials that the plugin, its config.yml, the host, the README or the tests name, and every member of the families the plugin matches by name, with the helpers the plugin and the host call. */
package org.bukkit;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Block and item types. Holds the constants that the plugin, its config.yml, the server stand-in,
 * the README or the tests name, and every member of the families the plugin matches by name: signs
 * of every wood (standing, wall, hanging and wall hanging), the copper blocks ("*COPPER" and
 * "*COPPER_BLOCK" speed keys), the 16 wools (a "*_WOOL" speed key), the 16 stained glass panes (the
 * map's colours), rails, minecarts and chains (the "*CHAIN" coupler). Whether a type is a block, an
 * item, air or solid follows from its form; most forms follow from the name (wall signs have no
 * item, rails and signs have no collision).
 */
public enum Material {
    // Air.
    AIR(Form.AIR),
    // Terrain and building blocks.
    STONE, SAND, GRAVEL, OBSIDIAN, SOUL_SAND, SOUL_SOIL, ICE, PACKED_ICE, BLUE_ICE,
    // Storage blocks.
    GOLD_BLOCK, DIAMOND_BLOCK, RAW_COPPER_BLOCK,
    // Copper blocks, plain and waxed.
    COPPER_BLOCK, EXPOSED_COPPER, WEATHERED_COPPER, OXIDIZED_COPPER, CUT_COPPER, EXPOSED_CUT_COPPER,
    WEATHERED_CUT_COPPER, OXIDIZED_CUT_COPPER, CHISELED_COPPER, EXPOSED_CHISELED_COPPER,
    WEATHERED_CHISELED_COPPER, OXIDIZED_CHISELED_COPPER, WAXED_COPPER_BLOCK, WAXED_EXPOSED_COPPER,
    WAXED_WEATHERED_COPPER, WAXED_OXIDIZED_COPPER, WAXED_CUT_COPPER, WAXED_EXPOSED_CUT_COPPER,
    WAXED_WEATHERED_CUT_COPPER, WAXED_OXIDIZED_CUT_COPPER, WAXED_CHISELED_COPPER, WAXED_EXPOSED_CHISELED_COPPER,
    WAXED_WEATHERED_CHISELED_COPPER, WAXED_OXIDIZED_CHISELED_COPPER,
    // Signs: standing, wall, hanging and wall hanging, for every wood.
    OAK_SIGN, OAK_WALL_SIGN, OAK_HANGING_SIGN, OAK_WALL_HANGING_SIGN, SPRUCE_SIGN, SPRUCE_WALL_SIGN,
    SPRUCE_HANGING_SIGN, SPRUCE_WALL_HANGING_SIGN, BIRCH_SIGN, BIRCH_WALL_SIGN, BIRCH_HANGING_SIGN,
    BIRCH_WALL_HANGING_SIGN, JUNGLE_SIGN, JUNGLE_WALL_SIGN, JUNGLE_HANGING_SIGN, JUNGLE_WALL_HANGING_SIGN,
    ACACIA_SIGN, ACACIA_WALL_SIGN, ACACIA_HANGING_SIGN, ACACIA_WALL_HANGING_SIGN, DARK_OAK_SIGN,
    DARK_OAK_WALL_SIGN, DARK_OAK_HANGING_SIGN, DARK_OAK_WALL_HANGING_SIGN, MANGROVE_SIGN, MANGROVE_WALL_SIGN,
    MANGROVE_HANGING_SIGN, MANGROVE_WALL_HANGING_SIGN, CHERRY_SIGN, CHERRY_WALL_SIGN, CHERRY_HANGING_SIGN,
    CHERRY_WALL_HANGING_SIGN, PALE_OAK_SIGN, PALE_OAK_WALL_SIGN, PALE_OAK_HANGING_SIGN,
    PALE_OAK_WALL_HANGING_SIGN, BAMBOO_SIGN, BAMBOO_WALL_SIGN, BAMBOO_HANGING_SIGN, BAMBOO_WALL_HANGING_SIGN,
    CRIMSON_SIGN, CRIMSON_WALL_SIGN, CRIMSON_HANGING_SIGN, CRIMSON_WALL_HANGING_SIGN, WARPED_SIGN,
    WARPED_WALL_SIGN, WARPED_HANGING_SIGN, WARPED_WALL_HANGING_SIGN,
    // Dye family WOOL.
    WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL, PINK_WOOL, GRAY_WOOL,
    LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL, BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL,
    // Dye family STAINED_GLASS_PANE.
    WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, PINK_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE,
    BLUE_STAINED_GLASS_PANE, BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,
    // Rails.
    RAIL, POWERED_RAIL, DETECTOR_RAIL, ACTIVATOR_RAIL,
    // Special blocks (cart blocks, redstone, containers, decoration).
    SLIME_BLOCK, HONEY_BLOCK, MAGMA_BLOCK, REDSTONE_LAMP, NOTE_BLOCK, CHEST, TRAPPED_CHEST, BARREL, SHULKER_BOX,
    HOPPER, FURNACE, BLAST_FURNACE, SMOKER, DROPPER, DISPENSER, BELL, LANTERN, CHAIN, BARRIER, PLAYER_HEAD,
    // Blocks without collision.
    SCAFFOLDING(Form.PASSABLE),
    // Fluids.
    WATER(Form.FLUID), LAVA(Form.FLUID), BUBBLE_COLUMN(Form.FLUID),
    // Items.
    ARROW(Form.ITEM), BOOK(Form.ITEM), PAPER(Form.ITEM), CLOCK(Form.ITEM), COMPASS(Form.ITEM), SPYGLASS(Form.ITEM),
    NETHER_STAR(Form.ITEM), COAL(Form.ITEM), IRON_INGOT(Form.ITEM), GOLD_INGOT(Form.ITEM), DIAMOND(Form.ITEM),
    // Minecart items.
    MINECART(Form.ITEM), CHEST_MINECART(Form.ITEM), FURNACE_MINECART(Form.ITEM), HOPPER_MINECART(Form.ITEM),
    TNT_MINECART(Form.ITEM), COMMAND_BLOCK_MINECART(Form.ITEM);

    /** How a material exists in the world; decides isBlock, isItem, isAir and isSolid. */
    private enum Form {
        /** Empty space. */
        AIR,
        /** A full block with collision that is also an item. */
        SOLID,
        /** A block without collision that is also an item (rails, signs, scaffolding). */
        PASSABLE,
        /** A block without collision and without an item of its own (wall signs). */
        WALL,
        /** A fluid block; no item of its own. */
        FLUID,
        /** An item that cannot be placed as a block of the same name. */
        ITEM
    }

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    // The families that come in one material per dye colour, e.g. LIGHT_BLUE_WOOL.
    private static final Set<String> DYE_FAMILIES = Set.of("WOOL", "STAINED_GLASS_PANE");

    // The dye names, longest first, so LIGHT_BLUE_WOOL is not read as BLUE.
    private static final List<DyeColor> DYES_LONGEST_FIRST = Stream.of(DyeColor.values())
            .sorted(Comparator.comparingInt((DyeColor dye) -> dye.name().length()).reversed()).toList();

    static {
        for (Material material : values()) BY_NAME.put(material.name(), material);
    }

    private final Form form;

    Material() {
        this.form = formOf(name());
    }

    Material(Form form) {
        this.form = form;
    }

    // Families that the name alone decides.
    private static Form formOf(String name) {
        if (name.endsWith("_WALL_SIGN") || name.endsWith("_WALL_HANGING_SIGN")) return Form.WALL;
        if (name.endsWith("_SIGN") || name.endsWith("RAIL")) return Form.PASSABLE;
        return Form.SOLID;
    }

    /**
     * Looks a material up the way Bukkit does: upper case, a leading "minecraft:" dropped,
     * spaces turned into underscores and other non-word characters removed. Null when unknown.
     */
    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        String filtered = name;
        if (filtered.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":"))
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }

    public boolean isBlock() {
        return form != Form.ITEM;
    }

    public boolean isItem() {
        return form == Form.SOLID || form == Form.PASSABLE || form == Form.ITEM;
    }

    public boolean isAir() {
        return form == Form.AIR;
    }

    /** Whether the block stops movement (a cart cannot pass it). */
    public boolean isSolid() {
        return form == Form.SOLID;
    }

    /** How many of this item fit in one stack. */
    public int getMaxStackSize() {
        String name = name();
        if (Stream.of("MINECART", "SHULKER_BOX").anyMatch(name::endsWith) || name.equals("SPYGLASS"))
            return 1;
        if (name.endsWith("_SIGN"))
            return 16;
        return 64;
    }

    /**
     * Stand-in hook: the colour this block shows on a map, from its family (dyed blocks take their
     * dye's colour). The host's BlockData.getMapColor() reports it.
     */
    public Color mapColor() {
        String name = name();
        for (DyeColor dye : DYES_LONGEST_FIRST)
            if (name.startsWith(dye.name() + "_") && DYE_FAMILIES.contains(name.substring(dye.name().length() + 1)))
                return dye.getColor();
        if (isAir()) return Color.fromRGB(0x000000);
        if (name.contains("WATER") || name.equals("BUBBLE_COLUMN")) return Color.fromRGB(0x4040FF);
        if (name.contains("LAVA") || name.startsWith("REDSTONE")) return Color.fromRGB(0xFF0000);
        if (name.contains("ICE")) return Color.fromRGB(0xA0A0FF);
        if (name.equals("SLIME_BLOCK")) return Color.fromRGB(0x7FB238);
        if (name.contains("SAND") || name.startsWith("BIRCH")) return Color.fromRGB(0xF7E9A3);
        if (name.startsWith("SOUL")) return Color.fromRGB(0x664C33);
        if (name.contains("OXIDIZED")) return Color.fromRGB(0x167E86);
        if (name.contains("WEATHERED")) return Color.fromRGB(0x3A8E8C);
        if (name.contains("EXPOSED")) return Color.fromRGB(0x876B62);
        if (name.contains("COPPER") || name.equals("MAGMA_BLOCK")) return Color.fromRGB(0xD87F33);
        if (name.equals("GOLD_BLOCK") || name.equals("BELL")) return Color.fromRGB(0xFAEE4D);
        if (name.equals("DIAMOND_BLOCK")) return Color.fromRGB(0x5CDBD5);
        if (name.equals("OBSIDIAN")) return Color.fromRGB(0x191919);
        if (name.startsWith("CRIMSON")) return Color.fromRGB(0x700200);
        if (name.startsWith("WARPED")) return Color.fromRGB(0x167E86);
        if (name.contains("IRON") || name.endsWith("RAIL") || name.equals("CHAIN") || name.equals("LANTERN"))
            return Color.fromRGB(0xA7A7A7);
        if (name.contains("OAK") || name.contains("SPRUCE") || name.contains("JUNGLE") || name.contains("ACACIA")
                || name.contains("MANGROVE") || name.contains("CHERRY") || name.contains("BAMBOO")
                || name.contains("CHEST") || name.equals("BARREL") || name.equals("NOTE_BLOCK")
                || name.equals("SCAFFOLDING"))
            return Color.fromRGB(0x8F7748);
        if (name.equals("BARRIER")) return Color.fromRGB(0x000000);
        // Stone, gravel and whatever else is left.
        return Color.fromRGB(0x707070);
    }
}
