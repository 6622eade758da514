// Stand-in for Minecraft 1.21.11's class_2246 (block/Blocks): plain, called members only.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** The blocks the mod names, each registered under its id with a block item (air, fluids and a few plants have none). */
public class class_2246 {
    /**
     * Only the blocks named in this class are registered, plus any added through plain.
     * Minecraft's Blocks registers every block of the game.
     */
    private static final Map<String, class_2248> BY_NAME = new LinkedHashMap<>();

    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16008).method_26250()), false); // AIR
    public static final class_2248 field_10340 = register("stone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true); // STONE
    public static final class_2248 field_10566 = register("dirt", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DIRT_BROWN)), true); // DIRT
    public static final class_2248 field_10102 = register("sand", new class_2346(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_YELLOW)) { }, true); // SAND
    public static final class_2248 field_10534 = register("red_sand", new class_2346(class_4970.class_2251.method_9637().method_31710(class_3620.ORANGE)) { }, true); // RED_SAND
    public static final class_2248 field_10255 = register("gravel", new class_2346(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)) { }, true); // GRAVEL
    public static final class_2248 field_10114 = register("soul_sand", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BROWN)), true); // SOUL_SAND
    public static final class_2248 field_10161 = register("oak_planks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.OAK_TAN)), true); // OAK_PLANKS
    public static final class_2248 field_9975 = register("spruce_planks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.SPRUCE_BROWN)), true); // SPRUCE_PLANKS
    public static final class_2248 field_10075 = register("dark_oak_planks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BROWN)), true); // DARK_OAK_PLANKS
    /**
     * Minecraft's oak log maps as oak tan only when upright (Y axis) and as spruce brown on its
     * side. This stub gives oak tan on every axis.
     */
    public static final class_2248 field_10431 = register("oak_log", new class_2465(class_4970.class_2251.method_9637().method_31710(class_3620.OAK_TAN)), true); // OAK_LOG
    public static final class_2248 field_10244 = register("stripped_dark_oak_log", new class_2465(class_4970.class_2251.method_9637().method_31710(class_3620.BROWN)), true); // STRIPPED_DARK_OAK_LOG
    /**
     * A plain block here. Minecraft's oak leaves are a leaves block with distance, persistent and
     * waterlogged state that decays when far from logs.
     */
    public static final class_2248 field_10503 = register("oak_leaves", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DARK_GREEN).method_22488()), true); // OAK_LEAVES
    public static final class_2248 field_10212 = register("iron_ore", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true); // IRON_ORE
    public static final class_2248 field_10205 = register("gold_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.GOLD)), true); // GOLD_BLOCK
    public static final class_2248 field_10085 = register("iron_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.IRON_GRAY)), true); // IRON_BLOCK
    public static final class_2248 field_10441 = register("lapis_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.LAPIS_BLUE)), true); // LAPIS_BLOCK
    public static final class_2248 field_10540 = register("obsidian", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK)), true); // OBSIDIAN
    /**
     * A plain block here. Minecraft's magma block hurts entities standing on it.
     */
    public static final class_2248 field_10092 = register("magma_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DARK_RED)), true); // MAGMA_BLOCK
    public static final class_2248 field_10515 = register("netherrack", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DARK_RED)), true); // NETHERRACK
    public static final class_2248 field_10166 = register("bone_block", new class_2465(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_YELLOW)), true); // BONE_BLOCK
    public static final class_2248 field_10200 = register("dispenser", new class_2315(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true); // DISPENSER
    public static final class_2248 field_9979 = register("sandstone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_YELLOW)), true); // SANDSTONE
    public static final class_2248 field_10292 = register("chiseled_sandstone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_YELLOW)), true); // CHISELED_SANDSTONE
    public static final class_2248 field_10361 = register("cut_sandstone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_YELLOW)), true); // CUT_SANDSTONE
    public static final class_2248 field_10467 = register("smooth_sandstone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_YELLOW)), true); // SMOOTH_SANDSTONE
    /**
     * A plain block with no instrument, note or powered state, unlike Minecraft's note block.
     */
    public static final class_2248 field_10179 = register("note_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.OAK_TAN)), true); // NOTE_BLOCK
    public static final class_2248 field_10446 = register("white_wool", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.WHITE)), true); // WHITE_WOOL
    public static final class_2248 field_10215 = register("magenta_wool", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.MAGENTA)), true); // MAGENTA_WOOL
    public static final class_2248 field_10294 = register("light_blue_wool", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.LIGHT_BLUE)), true); // LIGHT_BLUE_WOOL
    public static final class_2248 field_10490 = register("yellow_wool", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.YELLOW)), true); // YELLOW_WOOL
    public static final class_2248 field_10028 = register("lime_wool", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.LIME)), true); // LIME_WOOL
    public static final class_2248 field_10459 = register("pink_wool", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PINK)), true); // PINK_WOOL
    public static final class_2248 field_10466 = register("white_carpet", new class_2577(class_4970.class_2251.method_9637().method_31710(class_3620.WHITE)), true); // WHITE_CARPET
    public static final class_2248 field_10536 = register("red_carpet", new class_2577(class_4970.class_2251.method_9637().method_31710(class_3620.RED)), true); // RED_CARPET
    /**
     * A plain block with no bites state, unlike Minecraft's cake block. Its item is made with
     * default item settings, where Minecraft's cake item stacks to 1.
     */
    public static final class_2248 field_10183 = register("cake", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16008).notFull()), true); // CAKE
    public static final class_2248 field_10147 = register("carved_pumpkin", new class_2383(class_4970.class_2251.method_9637().method_31710(class_3620.ORANGE)) { @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> b) { b.method_11667(field_11177); } }, true); // CARVED_PUMPKIN
    public static final class_2248 field_10449 = register("poppy", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DARK_GREEN).method_9634()), true); // POPPY
    public static final class_2248 field_10093 = register("polished_andesite", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true); // POLISHED_ANDESITE
    public static final class_2248 field_10346 = register("polished_diorite", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.OFF_WHITE)), true); // POLISHED_DIORITE
    public static final class_2248 field_10056 = register("stone_bricks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true); // STONE_BRICKS
    public static final class_2248 field_10065 = register("mossy_stone_bricks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true); // MOSSY_STONE_BRICKS
    public static final class_2248 field_10416 = register("cracked_stone_bricks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true); // CRACKED_STONE_BRICKS
    public static final class_2248 field_10552 = register("chiseled_stone_bricks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true); // CHISELED_STONE_BRICKS
    public static final class_2248 field_10240 = register("brown_mushroom_block", new class_2381(class_4970.class_2251.method_9637().method_31710(class_3620.DIRT_BROWN)), true); // BROWN_MUSHROOM_BLOCK
    public static final class_2248 field_10580 = register("red_mushroom_block", new class_2381(class_4970.class_2251.method_9637().method_31710(class_3620.RED)), true); // RED_MUSHROOM_BLOCK
    public static final class_2248 field_10556 = register("mushroom_stem", new class_2381(class_4970.class_2251.method_9637().method_31710(class_3620.WHITE_GRAY)), true); // MUSHROOM_STEM
    public static final class_2248 field_10576 = register("iron_bars", new class_2389(class_4970.class_2251.method_9637().method_31710(class_3620.field_16008).notFull()), true); // IRON_BARS
    public static final class_2248 field_10021 = register("chorus_plant", new class_2429(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).notFull()) { }, true); // CHORUS_PLANT
    public static final class_2248 field_10528 = register("chorus_flower", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).notFull()), true); // CHORUS_FLOWER
    public static final class_2248 field_10471 = register("end_stone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_YELLOW)), true); // END_STONE
    public static final class_2248 field_10535 = register("anvil", new class_2199(class_4970.class_2251.method_9637().method_31710(class_3620.IRON_GRAY).notFull()), true); // ANVIL
    public static final class_2248 field_10153 = register("quartz_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.OFF_WHITE)), true); // QUARTZ_BLOCK
    public static final class_2248 field_10044 = register("chiseled_quartz_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.OFF_WHITE)), true); // CHISELED_QUARTZ_BLOCK
    public static final class_2248 field_10437 = register("quartz_pillar", new class_2465(class_4970.class_2251.method_9637().method_31710(class_3620.OFF_WHITE)), true); // QUARTZ_PILLAR
    public static final class_2248 field_9978 = register("smooth_quartz", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.OFF_WHITE)), true); // SMOOTH_QUARTZ
    public static final class_2248 field_10107 = register("white_concrete", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.WHITE)), true); // WHITE_CONCRETE
    public static final class_2248 field_10542 = register("yellow_concrete", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.YELLOW)), true); // YELLOW_CONCRETE
    public static final class_2248 field_10038 = register("gray_concrete", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.GRAY)), true); // GRAY_CONCRETE
    public static final class_2248 field_10172 = register("light_gray_concrete", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.LIGHT_GRAY)), true); // LIGHT_GRAY_CONCRETE
    public static final class_2248 field_10058 = register("red_concrete", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.RED)), true); // RED_CONCRETE
    public static final class_2248 field_10458 = register("black_concrete", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK)), true); // BLACK_CONCRETE
    public static final class_2248 field_10060 = register("blue_stained_glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLUE).method_22488()), true); // BLUE_STAINED_GLASS
    public static final class_2248 field_10272 = register("red_stained_glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.RED).method_22488()), true); // RED_STAINED_GLASS
    public static final class_2248 field_10049 = register("yellow_stained_glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.YELLOW).method_22488()), true); // YELLOW_STAINED_GLASS
    public static final class_2248 field_10399 = register("purple_stained_glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).method_22488()), true); // PURPLE_STAINED_GLASS
    public static final class_2248 field_10248 = register("cyan_stained_glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.CYAN).method_22488()), true); // CYAN_STAINED_GLASS
    public static final class_2248 field_10227 = register("orange_stained_glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.ORANGE).method_22488()), true); // ORANGE_STAINED_GLASS
    public static final class_2248 field_10574 = register("magenta_stained_glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.MAGENTA).method_22488()), true); // MAGENTA_STAINED_GLASS
    public static final class_2248 field_10157 = register("lime_stained_glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.LIME).method_22488()), true); // LIME_STAINED_GLASS
    /**
     * A plain block here. Minecraft's ice melts in strong block light and leaves water when
     * broken.
     */
    public static final class_2248 field_10295 = register("ice", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_PURPLE).method_22488()), true); // ICE
    public static final class_2248 field_10225 = register("packed_ice", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_PURPLE)), true); // PACKED_ICE
    public static final class_2248 field_10384 = register("blue_ice", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_PURPLE)), true); // BLUE_ICE
    public static final class_2248 field_10491 = register("snow_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.WHITE)), true); // SNOW_BLOCK
    public static final class_2248 field_10174 = register("sea_lantern", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.OFF_WHITE)), true); // SEA_LANTERN
    public static final class_2248 field_10376 = register("seagrass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.WATER_BLUE).method_9634().method_51371().fluid("water")), true); // SEAGRASS
    public static final class_2248 field_10238 = register("tall_seagrass", new class_2525(class_4970.class_2251.method_9637().method_31710(class_3620.WATER_BLUE).method_9634().method_51371().fluid("water")), false); // TALL_SEAGRASS
    public static final class_2248 field_10463 = register("kelp_plant", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.WATER_BLUE).method_9634().fluid("water")), false); // KELP_PLANT
    public static final class_2248 field_9993 = register("kelp", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.WATER_BLUE).method_9634().fluid("water")), true); // KELP
    public static final class_2248 field_10476 = register("sea_pickle", new class_2472(class_4970.class_2251.method_9637().method_31710(class_3620.GREEN).notFull().fluid("water")), true); // SEA_PICKLE
    public static final class_2248 field_10309 = register("tube_coral_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLUE)), true); // TUBE_CORAL_BLOCK
    public static final class_2248 field_10629 = register("brain_coral_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PINK)), true); // BRAIN_CORAL_BLOCK
    public static final class_2248 field_10000 = register("bubble_coral_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE)), true); // BUBBLE_CORAL_BLOCK
    public static final class_2248 field_10516 = register("fire_coral_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.RED)), true); // FIRE_CORAL_BLOCK
    public static final class_2248 field_10464 = register("horn_coral_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.YELLOW)), true); // HORN_CORAL_BLOCK
    public static final class_2248 field_10053 = register("tube_coral_fan", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLUE).method_9634().fluid("water")), true); // TUBE_CORAL_FAN
    public static final class_2248 field_10339 = register("brain_coral_fan", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PINK).method_9634().fluid("water")), true); // BRAIN_CORAL_FAN
    public static final class_2248 field_10427 = register("bubble_coral_fan", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).method_9634().fluid("water")), true); // BUBBLE_CORAL_FAN
    public static final class_2248 field_10618 = register("fire_coral_fan", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.RED).method_9634().fluid("water")), true); // FIRE_CORAL_FAN
    public static final class_2248 field_10005 = register("horn_coral_fan", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.YELLOW).method_9634().fluid("water")), true); // HORN_CORAL_FAN
    /**
     * A plain block with a plain block item here. Minecraft's scaffolding has distance and bottom
     * state, and its item is a scaffolding item with its own placement.
     */
    public static final class_2248 field_16492 = register("scaffolding", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.PALE_YELLOW).notFull()), true); // SCAFFOLDING
    public static final class_2248 field_16541 = register("lantern", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.IRON_GRAY).notFull()), true); // LANTERN
    /**
     * A plain block with no lit, signal-fire or facing state and no block entity, unlike
     * Minecraft's campfire.
     */
    public static final class_2248 field_17350 = register("campfire", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.SPRUCE_BROWN).notFull()), true); // CAMPFIRE
    public static final class_2248 field_22091 = register("basalt", new class_2465(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK)), true); // BASALT
    public static final class_2248 field_29032 = register("smooth_basalt", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK)), true); // SMOOTH_BASALT
    public static final class_2248 field_23869 = register("blackstone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK)), true); // BLACKSTONE
    public static final class_2248 field_23873 = register("polished_blackstone", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK)), true); // POLISHED_BLACKSTONE
    public static final class_2248 field_23860 = register("soul_fire", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.LIGHT_BLUE).method_26250()), false); // SOUL_FIRE
    public static final class_2248 field_23985 = register("iron_chain", new class_2465(class_4970.class_2251.method_9637().method_31710(class_3620.field_16008).notFull()), true); // IRON_CHAIN
    public static final class_2248 field_27099 = register("candle", new class_5544(class_4970.class_2251.method_9637().method_31710(class_3620.OFF_WHITE).notFull()), true); // CANDLE
    public static final class_2248 field_27114 = register("calcite", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.TERRACOTTA_WHITE)), true); // CALCITE
    public static final class_2248 field_27159 = register("amethyst_block", new class_5541(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE)), true); // AMETHYST_BLOCK
    /**
     * Built with the amethyst block's class here. Minecraft gives budding amethyst its own class,
     * which grows buds on random ticks.
     */
    public static final class_2248 field_27160 = register("budding_amethyst", new class_5541(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE)), true); // BUDDING_AMETHYST
    public static final class_2248 field_27161 = register("amethyst_cluster", new class_5542(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).notFull()), true); // AMETHYST_CLUSTER
    public static final class_2248 field_27162 = register("large_amethyst_bud", new class_5542(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).notFull()), true); // LARGE_AMETHYST_BUD
    public static final class_2248 field_27163 = register("medium_amethyst_bud", new class_5542(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).notFull()), true); // MEDIUM_AMETHYST_BUD
    public static final class_2248 field_27164 = register("small_amethyst_bud", new class_5542(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).notFull()), true); // SMALL_AMETHYST_BUD
    /**
     * Plain blocks here, where Minecraft's copper block and cut copper oxidize over time.
     */
    public static final class_2248 field_27124 = register("copper_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.ORANGE)), true); // COPPER_BLOCK
    public static final class_2248 field_27121 = register("cut_copper", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.ORANGE)), true); // CUT_COPPER
    public static final class_2248 field_28892 = register("polished_deepslate", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DEEPSLATE_GRAY)), true); // POLISHED_DEEPSLATE
    public static final class_2248 field_28896 = register("deepslate_tiles", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DEEPSLATE_GRAY)), true); // DEEPSLATE_TILES
    public static final class_2248 field_28900 = register("deepslate_bricks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DEEPSLATE_GRAY)), true); // DEEPSLATE_BRICKS
    public static final class_2248 field_29031 = register("cobbled_deepslate", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DEEPSLATE_GRAY)), true); // COBBLED_DEEPSLATE
    public static final class_2248 field_37572 = register("mud_bricks", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.TERRACOTTA_LIGHT_GRAY)), true); // MUD_BRICKS
    public static final class_2248 field_42752 = register("decorated_pot", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.TERRACOTTA_RED).notFull()), true); // DECORATED_POT
    public static final class_2248 field_47057 = register("copper_grate", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.ORANGE).method_22488()), true); // COPPER_GRATE
    public static final class_2248 field_47064 = register("copper_bulb", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.ORANGE)), true); // COPPER_BULB
    public static final class_2248 field_10382 = register("water", new class_2404(class_4970.class_2251.method_9637().method_31710(class_3620.WATER_BLUE).method_9634().method_51371().fluid("water")), false); // WATER
    public static final class_2248 field_10164 = register("lava", new class_2404(class_4970.class_2251.method_9637().method_31710(class_3620.BRIGHT_RED).method_9634().method_51371().fluid("lava")), false); // LAVA

    static {
        register("diamond_ore", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.STONE_GRAY)), true);
        register("deepslate_diamond_ore", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.DEEPSLATE_GRAY)), true);
        register("ancient_debris", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK)), true);
        register("dragon_egg", new class_2346(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK).notFull()) { }, true);
        register("glass", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16008).method_22488()), true);
        class_4970.class_2251 wood = class_4970.class_2251.method_9637().method_31710(class_3620.OAK_TAN).method_9634();
        class_2248 sign = register("oak_sign", new class_2508(wood), false);
        class_2248 wallSign = register("oak_wall_sign", new class_2551(wood), false);
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60656("oak_sign"), sign.item = wallSign.item = new class_1822(sign, wallSign, new class_1792.class_1793().method_7889(16)));
        // Gets a plain block item with default settings here. Minecraft's oak hanging sign item is
        // a hanging sign item that also places the wall hanging sign and stacks to 16.
        register("oak_hanging_sign", new class_7713(wood), true);
        register("oak_wall_hanging_sign", new class_7715(wood), false);
        register("chest", new class_2281(class_4970.class_2251.method_9637().method_31710(class_3620.OAK_TAN).notFull()), true);
        register("ender_chest", new class_2336(class_4970.class_2251.method_9637().method_31710(class_3620.BLACK).notFull()), true);
        register("barrel", new class_3708(class_4970.class_2251.method_9637().method_31710(class_3620.OAK_TAN)), true);
        // The item gets default item settings here, while Minecraft's shulker box item stacks to 1
        // and carries a container component.
        register("shulker_box", new class_2480(class_4970.class_2251.method_9637().method_31710(class_3620.PURPLE).notFull()), true);
        class_7923.field_41175.bindTag(class_3481.field_15503, field_10503);
    }

    /**
     * A plain full block for a block id the code above doesn't name, with its item unless the id is an item's already
     * (ids ending in _air: air, without an item).
     */
    static class_2248 plain(class_2960 id) {
        class_4970.class_2251 settings = class_4970.class_2251.method_9637();
        boolean air = id.method_12832().endsWith("_air");
        return register(id.method_12832(), new class_2248(air ? settings.method_26250() : settings), !air && !class_7923.field_41178.method_10250(id));
    }

    /** A block registered here by its path, for Items. */
    static class_2248 byName(String path) { return BY_NAME.get(path); }

    private static class_2248 register(String path, class_2248 block, boolean withItem) {
        class_2960 id = class_2960.method_60656(path);
        class_2378.method_10230(class_7923.field_41175, id, block);
        // Air's item here is a plain block item. In Minecraft the air item is an item class of its
        // own, not a block item.
        if (withItem || path.equals("air")) {
            class_1792 item = new class_1747(block, new class_1792.class_1793());
            class_2378.method_10230(class_7923.field_41178, id, item);
            if (withItem) block.item = item;
        }
        BY_NAME.put(path, block);
        return block;
    }
}
