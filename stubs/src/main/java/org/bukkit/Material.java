/* Stand-in for Paper's org.bukkit.Material (API type): the materials the plugin names or matches by family, with the helpers it calls. */
package org.bukkit;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Block and item types. Holds every constant the plugin names, every family it matches by name
 * (rails, signs of every wood, copper, chains, minecarts, the 16 dye families) and common terrain.
 * Whether a type is a block, an item, air or solid follows from its form; most forms follow from
 * the name (wall signs have no item, rails and signs have no collision).
 */
public enum Material {
    // Air.
    AIR(Form.AIR), CAVE_AIR(Form.AIR), VOID_AIR(Form.AIR),
    // Terrain and building blocks.
    STONE, GRANITE, DIORITE, ANDESITE, DEEPSLATE, COBBLESTONE, COBBLED_DEEPSLATE, MOSSY_COBBLESTONE,
    STONE_BRICKS, BRICKS, GRASS_BLOCK, DIRT, COARSE_DIRT, PODZOL, MYCELIUM, DIRT_PATH, FARMLAND, MUD,
    MOSS_BLOCK, CLAY, SAND, RED_SAND, GRAVEL, SANDSTONE, RED_SANDSTONE, BEDROCK, OBSIDIAN, NETHERRACK,
    SOUL_SAND, SOUL_SOIL, BASALT, BLACKSTONE, END_STONE, QUARTZ_BLOCK, SNOW_BLOCK, ICE, PACKED_ICE, BLUE_ICE,
    FROSTED_ICE, GLASS, TINTED_GLASS, GLOWSTONE, SEA_LANTERN, SPONGE, HAY_BLOCK, BONE_BLOCK, PRISMARINE,
    PURPUR_BLOCK,
    // Ores and storage blocks.
    COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, LAPIS_ORE, DIAMOND_ORE, EMERALD_ORE, COAL_BLOCK,
    IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, LAPIS_BLOCK, REDSTONE_BLOCK, NETHERITE_BLOCK,
    AMETHYST_BLOCK, RAW_IRON_BLOCK, RAW_COPPER_BLOCK, RAW_GOLD_BLOCK,
    // Copper blocks, plain and waxed.
    COPPER_BLOCK, EXPOSED_COPPER, WEATHERED_COPPER, OXIDIZED_COPPER, CUT_COPPER, EXPOSED_CUT_COPPER,
    WEATHERED_CUT_COPPER, OXIDIZED_CUT_COPPER, CHISELED_COPPER, EXPOSED_CHISELED_COPPER,
    WEATHERED_CHISELED_COPPER, OXIDIZED_CHISELED_COPPER, WAXED_COPPER_BLOCK, WAXED_EXPOSED_COPPER,
    WAXED_WEATHERED_COPPER, WAXED_OXIDIZED_COPPER, WAXED_CUT_COPPER, WAXED_EXPOSED_CUT_COPPER,
    WAXED_WEATHERED_CUT_COPPER, WAXED_OXIDIZED_CUT_COPPER, WAXED_CHISELED_COPPER, WAXED_EXPOSED_CHISELED_COPPER,
    WAXED_WEATHERED_CHISELED_COPPER, WAXED_OXIDIZED_CHISELED_COPPER,
    // Wood: planks and logs.
    OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS, MANGROVE_PLANKS,
    CHERRY_PLANKS, PALE_OAK_PLANKS, BAMBOO_PLANKS, CRIMSON_PLANKS, WARPED_PLANKS, OAK_LOG, SPRUCE_LOG,
    BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG, PALE_OAK_LOG, BAMBOO_BLOCK,
    CRIMSON_STEM, WARPED_STEM,
    // Leaves.
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES, MANGROVE_LEAVES,
    CHERRY_LEAVES, PALE_OAK_LEAVES,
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
    // Dye family CARPET.
    WHITE_CARPET, ORANGE_CARPET, MAGENTA_CARPET, LIGHT_BLUE_CARPET, YELLOW_CARPET, LIME_CARPET, PINK_CARPET,
    GRAY_CARPET, LIGHT_GRAY_CARPET, CYAN_CARPET, PURPLE_CARPET, BLUE_CARPET, BROWN_CARPET, GREEN_CARPET,
    RED_CARPET, BLACK_CARPET,
    // Dye family CONCRETE.
    WHITE_CONCRETE, ORANGE_CONCRETE, MAGENTA_CONCRETE, LIGHT_BLUE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE,
    PINK_CONCRETE, GRAY_CONCRETE, LIGHT_GRAY_CONCRETE, CYAN_CONCRETE, PURPLE_CONCRETE, BLUE_CONCRETE,
    BROWN_CONCRETE, GREEN_CONCRETE, RED_CONCRETE, BLACK_CONCRETE,
    // Dye family CONCRETE_POWDER.
    WHITE_CONCRETE_POWDER, ORANGE_CONCRETE_POWDER, MAGENTA_CONCRETE_POWDER, LIGHT_BLUE_CONCRETE_POWDER,
    YELLOW_CONCRETE_POWDER, LIME_CONCRETE_POWDER, PINK_CONCRETE_POWDER, GRAY_CONCRETE_POWDER,
    LIGHT_GRAY_CONCRETE_POWDER, CYAN_CONCRETE_POWDER, PURPLE_CONCRETE_POWDER, BLUE_CONCRETE_POWDER,
    BROWN_CONCRETE_POWDER, GREEN_CONCRETE_POWDER, RED_CONCRETE_POWDER, BLACK_CONCRETE_POWDER,
    // Dye family TERRACOTTA.
    WHITE_TERRACOTTA, ORANGE_TERRACOTTA, MAGENTA_TERRACOTTA, LIGHT_BLUE_TERRACOTTA, YELLOW_TERRACOTTA,
    LIME_TERRACOTTA, PINK_TERRACOTTA, GRAY_TERRACOTTA, LIGHT_GRAY_TERRACOTTA, CYAN_TERRACOTTA,
    PURPLE_TERRACOTTA, BLUE_TERRACOTTA, BROWN_TERRACOTTA, GREEN_TERRACOTTA, RED_TERRACOTTA, BLACK_TERRACOTTA,
    // Dye family GLAZED_TERRACOTTA.
    WHITE_GLAZED_TERRACOTTA, ORANGE_GLAZED_TERRACOTTA, MAGENTA_GLAZED_TERRACOTTA, LIGHT_BLUE_GLAZED_TERRACOTTA,
    YELLOW_GLAZED_TERRACOTTA, LIME_GLAZED_TERRACOTTA, PINK_GLAZED_TERRACOTTA, GRAY_GLAZED_TERRACOTTA,
    LIGHT_GRAY_GLAZED_TERRACOTTA, CYAN_GLAZED_TERRACOTTA, PURPLE_GLAZED_TERRACOTTA, BLUE_GLAZED_TERRACOTTA,
    BROWN_GLAZED_TERRACOTTA, GREEN_GLAZED_TERRACOTTA, RED_GLAZED_TERRACOTTA, BLACK_GLAZED_TERRACOTTA,
    // Dye family STAINED_GLASS.
    WHITE_STAINED_GLASS, ORANGE_STAINED_GLASS, MAGENTA_STAINED_GLASS, LIGHT_BLUE_STAINED_GLASS,
    YELLOW_STAINED_GLASS, LIME_STAINED_GLASS, PINK_STAINED_GLASS, GRAY_STAINED_GLASS, LIGHT_GRAY_STAINED_GLASS,
    CYAN_STAINED_GLASS, PURPLE_STAINED_GLASS, BLUE_STAINED_GLASS, BROWN_STAINED_GLASS, GREEN_STAINED_GLASS,
    RED_STAINED_GLASS, BLACK_STAINED_GLASS,
    // Dye family STAINED_GLASS_PANE.
    WHITE_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE, MAGENTA_STAINED_GLASS_PANE,
    LIGHT_BLUE_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, PINK_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, CYAN_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE,
    BLUE_STAINED_GLASS_PANE, BROWN_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE,
    // Plain members of the dye families.
    TERRACOTTA, GLASS_PANE,
    // Rails.
    RAIL, POWERED_RAIL, DETECTOR_RAIL, ACTIVATOR_RAIL,
    // Special blocks (cart blocks, redstone, containers, decoration).
    SLIME_BLOCK, HONEY_BLOCK, MAGMA_BLOCK, REDSTONE_LAMP, TARGET, OBSERVER, PISTON, STICKY_PISTON, NOTE_BLOCK,
    JUKEBOX, TNT, COMMAND_BLOCK, CHEST, TRAPPED_CHEST, BARREL, ENDER_CHEST, SHULKER_BOX, HOPPER, FURNACE,
    BLAST_FURNACE, SMOKER, DROPPER, DISPENSER, CRAFTING_TABLE, BELL, LANTERN, CHAIN, BARRIER, PLAYER_HEAD,
    // Blocks without collision.
    SCAFFOLDING(Form.PASSABLE), TORCH(Form.PASSABLE), REDSTONE_TORCH(Form.PASSABLE), SOUL_TORCH(Form.PASSABLE),
    LEVER(Form.PASSABLE), STONE_BUTTON(Form.PASSABLE), OAK_BUTTON(Form.PASSABLE),
    STONE_PRESSURE_PLATE(Form.PASSABLE), OAK_PRESSURE_PLATE(Form.PASSABLE), OAK_SAPLING(Form.PASSABLE),
    // Blocks that have no item form.
    WALL_TORCH(Form.WALL), REDSTONE_WALL_TORCH(Form.WALL), SOUL_WALL_TORCH(Form.WALL),
    PLAYER_WALL_HEAD(Form.WALL), FIRE(Form.WALL), SOUL_FIRE(Form.WALL), REDSTONE_WIRE(Form.WALL),
    // Fluids.
    WATER(Form.FLUID), LAVA(Form.FLUID), BUBBLE_COLUMN(Form.FLUID),
    // Items.
    ARROW(Form.ITEM), BOOK(Form.ITEM), WRITABLE_BOOK(Form.ITEM), WRITTEN_BOOK(Form.ITEM), PAPER(Form.ITEM),
    MAP(Form.ITEM), FILLED_MAP(Form.ITEM), CLOCK(Form.ITEM), COMPASS(Form.ITEM), RECOVERY_COMPASS(Form.ITEM),
    SPYGLASS(Form.ITEM), NETHER_STAR(Form.ITEM), NAME_TAG(Form.ITEM), LEAD(Form.ITEM), SADDLE(Form.ITEM),
    STICK(Form.ITEM), STRING(Form.ITEM), FEATHER(Form.ITEM), LEATHER(Form.ITEM), BONE(Form.ITEM),
    GUNPOWDER(Form.ITEM), SLIME_BALL(Form.ITEM), FLINT(Form.ITEM), FLINT_AND_STEEL(Form.ITEM),
    SHEARS(Form.ITEM), BUCKET(Form.ITEM), WATER_BUCKET(Form.ITEM), LAVA_BUCKET(Form.ITEM), COAL(Form.ITEM),
    CHARCOAL(Form.ITEM), IRON_INGOT(Form.ITEM), COPPER_INGOT(Form.ITEM), GOLD_INGOT(Form.ITEM),
    NETHERITE_INGOT(Form.ITEM), IRON_NUGGET(Form.ITEM), GOLD_NUGGET(Form.ITEM), RAW_IRON(Form.ITEM),
    RAW_COPPER(Form.ITEM), RAW_GOLD(Form.ITEM), DIAMOND(Form.ITEM), EMERALD(Form.ITEM), LAPIS_LAZULI(Form.ITEM),
    REDSTONE(Form.ITEM), QUARTZ(Form.ITEM), AMETHYST_SHARD(Form.ITEM), APPLE(Form.ITEM), BREAD(Form.ITEM),
    CARROT(Form.ITEM), POTATO(Form.ITEM), WHEAT(Form.ITEM), WHEAT_SEEDS(Form.ITEM), COOKED_BEEF(Form.ITEM),
    ENDER_PEARL(Form.ITEM), SNOWBALL(Form.ITEM), EGG(Form.ITEM), BOW(Form.ITEM), WOODEN_PICKAXE(Form.ITEM),
    STONE_PICKAXE(Form.ITEM), IRON_PICKAXE(Form.ITEM), DIAMOND_PICKAXE(Form.ITEM), IRON_SWORD(Form.ITEM),
    DIAMOND_SWORD(Form.ITEM), IRON_AXE(Form.ITEM), IRON_SHOVEL(Form.ITEM), IRON_HELMET(Form.ITEM),
    IRON_CHESTPLATE(Form.ITEM), IRON_LEGGINGS(Form.ITEM), IRON_BOOTS(Form.ITEM), OAK_BOAT(Form.ITEM),
    WHITE_DYE(Form.ITEM), ORANGE_DYE(Form.ITEM), MAGENTA_DYE(Form.ITEM), LIGHT_BLUE_DYE(Form.ITEM),
    YELLOW_DYE(Form.ITEM), LIME_DYE(Form.ITEM), PINK_DYE(Form.ITEM), GRAY_DYE(Form.ITEM),
    LIGHT_GRAY_DYE(Form.ITEM), CYAN_DYE(Form.ITEM), PURPLE_DYE(Form.ITEM), BLUE_DYE(Form.ITEM),
    BROWN_DYE(Form.ITEM), GREEN_DYE(Form.ITEM), RED_DYE(Form.ITEM), BLACK_DYE(Form.ITEM),
    // Minecart items.
    MINECART(Form.ITEM), CHEST_MINECART(Form.ITEM), FURNACE_MINECART(Form.ITEM), HOPPER_MINECART(Form.ITEM),
    TNT_MINECART(Form.ITEM), COMMAND_BLOCK_MINECART(Form.ITEM);

    /** How a material exists in the world; decides isBlock, isItem, isAir and isSolid. */
    private enum Form {
        /** Empty space. */
        AIR,
        /** A full block with collision that is also an item. */
        SOLID,
        /** A block without collision that is also an item (rails, signs, carpets, torches). */
        PASSABLE,
        /** A block without collision and without an item of its own (wall signs, fire, wire). */
        WALL,
        /** A fluid block; no item of its own. */
        FLUID,
        /** An item that cannot be placed as a block of the same name. */
        ITEM
    }

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    // The families that come in one material per dye colour, e.g. LIGHT_BLUE_WOOL.
    private static final Set<String> DYE_FAMILIES = Set.of("WOOL", "CARPET", "CONCRETE", "CONCRETE_POWDER",
            "TERRACOTTA", "GLAZED_TERRACOTTA", "STAINED_GLASS", "STAINED_GLASS_PANE", "DYE");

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
        if (name.endsWith("_WALL_SIGN") || name.endsWith("_WALL_HANGING_SIGN") || name.endsWith("WALL_TORCH")
                || name.endsWith("_WALL_HEAD")) return Form.WALL;
        if (name.endsWith("_SIGN") || name.endsWith("RAIL") || name.endsWith("_CARPET")) return Form.PASSABLE;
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
        if (Stream.of("MINECART", "_BOAT", "_SWORD", "_PICKAXE", "_AXE", "_SHOVEL", "_HOE", "_HELMET", "_CHESTPLATE",
                "_LEGGINGS", "_BOOTS", "_BUCKET", "SHULKER_BOX").anyMatch(name::endsWith)
                || Stream.of("SADDLE", "BOW", "SHEARS", "FLINT_AND_STEEL", "SPYGLASS", "WRITABLE_BOOK")
                        .anyMatch(name::equals))
            return 1;
        if (name.endsWith("_SIGN") || Stream.of("ENDER_PEARL", "SNOWBALL", "EGG", "BUCKET", "WRITTEN_BOOK")
                .anyMatch(name::equals))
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
        if (name.contains("LAVA") || name.contains("FIRE") || name.equals("TNT") || name.startsWith("REDSTONE"))
            return Color.fromRGB(0xFF0000);
        if (name.contains("ICE")) return Color.fromRGB(0xA0A0FF);
        if (name.contains("SNOW") || name.contains("QUARTZ")) return Color.fromRGB(0xFFFFFF);
        if (name.equals("GRASS_BLOCK") || name.equals("SLIME_BLOCK") || name.equals("MOSS_BLOCK"))
            return Color.fromRGB(0x7FB238);
        if (name.endsWith("_LEAVES") || name.endsWith("_SAPLING")) return Color.fromRGB(0x007C00);
        if (name.contains("DIRT") || name.equals("FARMLAND") || name.equals("PODZOL") || name.equals("MUD"))
            return Color.fromRGB(0x976D4D);
        if (name.contains("SAND") || name.equals("END_STONE") || name.startsWith("BIRCH"))
            return Color.fromRGB(0xF7E9A3);
        if (name.startsWith("SOUL")) return Color.fromRGB(0x664C33);
        if (name.contains("OXIDIZED")) return Color.fromRGB(0x167E86);
        if (name.contains("WEATHERED")) return Color.fromRGB(0x3A8E8C);
        if (name.contains("EXPOSED")) return Color.fromRGB(0x876B62);
        if (name.contains("COPPER") || name.equals("TERRACOTTA") || name.equals("MAGMA_BLOCK"))
            return Color.fromRGB(0xD87F33);
        if (name.equals("GOLD_BLOCK") || name.equals("BELL")) return Color.fromRGB(0xFAEE4D);
        if (name.equals("DIAMOND_BLOCK")) return Color.fromRGB(0x5CDBD5);
        if (name.equals("EMERALD_BLOCK")) return Color.fromRGB(0x00D93A);
        if (name.equals("LAPIS_BLOCK")) return Color.fromRGB(0x4A80FF);
        if (name.equals("COAL_BLOCK") || name.equals("OBSIDIAN") || name.contains("BLACKSTONE")
                || name.equals("BASALT")) return Color.fromRGB(0x191919);
        if (name.equals("NETHERRACK") || name.startsWith("CRIMSON")) return Color.fromRGB(0x700200);
        if (name.startsWith("WARPED")) return Color.fromRGB(0x167E86);
        if (name.contains("IRON") || name.endsWith("RAIL") || name.equals("CHAIN") || name.equals("LANTERN"))
            return Color.fromRGB(0xA7A7A7);
        if (name.equals("CLAY")) return Color.fromRGB(0xA4A8B8);
        if (name.contains("DEEPSLATE")) return Color.fromRGB(0x646464);
        if (name.contains("OAK") || name.contains("SPRUCE") || name.contains("JUNGLE") || name.contains("ACACIA")
                || name.contains("MANGROVE") || name.contains("CHERRY") || name.contains("BAMBOO")
                || name.contains("CHEST") || name.equals("BARREL") || name.equals("CRAFTING_TABLE")
                || name.equals("NOTE_BLOCK") || name.equals("JUKEBOX") || name.equals("SCAFFOLDING"))
            return Color.fromRGB(0x8F7748);
        if (name.equals("GLASS") || name.equals("GLASS_PANE") || name.equals("BARRIER")) return Color.fromRGB(0x000000);
        // Stone, ores, bricks and whatever else is left.
        return Color.fromRGB(0x707070);
    }
}
