// Stand-in for Minecraft 1.21.11's class_1802 (item/Items): plain, called members only.
package net.minecraft;

/** The items the mod names, registered under their ids; block items come from Blocks. */
public class class_1802 {
    /**
     * Only the items below are registered, each with just a stack size, a durability and a few
     * components, whereas the game registers every item with its full default components such as
     * rarity.
     */
    public static final class_1792 field_16998 = register("sweet_berries", new class_1792(new class_1792.class_1793())); // SWEET_BERRIES
    public static final class_1792 field_20391 = class_2246.byName("stone").method_8389(); // STONE
    public static final class_1792 field_22019 = class_2246.byName("ancient_debris").method_8389(); // ANCIENT_DEBRIS
    public static final class_1792 field_22020 = register("netherite_scrap", new class_1792(new class_1792.class_1793())); // NETHERITE_SCRAP
    public static final class_1792 field_22021 = register("netherite_ingot", new class_1792(new class_1792.class_1793())); // NETHERITE_INGOT
    public static final class_1792 field_23254 = register("warped_fungus_on_a_stick", new class_1792(new class_1792.class_1793().method_7895(100))); // WARPED_FUNGUS_ON_A_STICK
    public static final class_1792 field_28659 = register("glow_berries", new class_1792(new class_1792.class_1793())); // GLOW_BERRIES
    public static final class_1792 field_29022 = class_2246.byName("deepslate_diamond_ore").method_8389(); // DEEPSLATE_DIAMOND_ORE
    public static final class_1792 field_42716 = register("brush", new class_1792(new class_1792.class_1793().method_7895(64))); // BRUSH
    public static final class_1792 field_49814 = register("mace", new class_1792(new class_1792.class_1793().method_7895(500).method_57349(class_9334.field_55878, Boolean.TRUE))); // MACE
    public static final class_1792 field_8102 = register("bow", new class_1792(new class_1792.class_1793().method_7895(384))); // BOW
    public static final class_1792 field_8137 = register("nether_star", new class_1792(new class_1792.class_1793())); // NETHER_STAR
    public static final class_1792 field_8162 = class_2246.byName("air").method_8389(); // AIR
    public static final class_1792 field_8179 = register("carrot", new class_1792(new class_1792.class_1793())); // CARROT
    public static final class_1792 field_8184 = register("carrot_on_a_stick", new class_1792(new class_1792.class_1793().method_7895(25))); // CARROT_ON_A_STICK
    public static final class_1792 field_8204 = register("filled_map", new class_1806(new class_1792.class_1793())); // FILLED_MAP
    public static final class_1792 field_8143 = register("item_frame", new class_1792(new class_1792.class_1793())); // ITEM_FRAME
    public static final class_1792 field_8207 = register("heart_of_the_sea", new class_1792(new class_1792.class_1793())); // HEART_OF_THE_SEA
    public static final class_1792 field_8229 = register("bread", new class_1792(new class_1792.class_1793())); // BREAD
    public static final class_1792 field_8279 = register("apple", new class_1792(new class_1792.class_1793())); // APPLE
    public static final class_1792 field_8288 = register("totem_of_undying", new class_1792(new class_1792.class_1793().method_7889(1))); // TOTEM_OF_UNDYING
    public static final class_1792 field_8367 = register("enchanted_golden_apple", new class_1792(new class_1792.class_1793())); // ENCHANTED_GOLDEN_APPLE
    public static final class_1792 field_8378 = register("fishing_rod", new class_1792(new class_1792.class_1793().method_7895(64))); // FISHING_ROD
    public static final class_1792 field_8399 = register("crossbow", new class_1792(new class_1792.class_1793().method_7895(465))); // CROSSBOW
    public static final class_1792 field_8407 = register("paper", new class_1792(new class_1792.class_1793())); // PAPER
    public static final class_1792 field_8423 = register("cookie", new class_1792(new class_1792.class_1793())); // COOKIE
    public static final class_1792 field_8463 = register("golden_apple", new class_1792(new class_1792.class_1793())); // GOLDEN_APPLE
    public static final class_1792 field_8477 = register("diamond", new class_1792(new class_1792.class_1793())); // DIAMOND
    public static final class_1792 field_8497 = register("melon_slice", new class_1792(new class_1792.class_1793())); // MELON_SLICE
    public static final class_1792 field_8547 = register("trident", new class_1792(new class_1792.class_1793().method_7895(250).method_57349(class_9334.field_55878, Boolean.TRUE))); // TRIDENT
    public static final class_1792 field_8600 = register("stick", new class_1792(new class_1792.class_1793())); // STICK
    public static final class_1792 field_8648 = register("bamboo", new class_1792(new class_1792.class_1793())); // BAMBOO
    public static final class_1792 field_8687 = register("emerald", new class_1792(new class_1792.class_1793())); // EMERALD
    public static final class_1792 field_8741 = register("pumpkin_pie", new class_1792(new class_1792.class_1793())); // PUMPKIN_PIE
    public static final class_1792 field_8787 = class_2246.byName("diamond_ore").method_8389(); // DIAMOND_ORE
    public static final class_1792 field_8833 = register("elytra", new class_1792(new class_1792.class_1793().method_7895(432).method_57349(class_9334.field_54197, Boolean.TRUE)
            .method_57349(class_9334.field_54196, new class_10192(class_1304.field_6174, java.util.Optional.empty())))); // ELYTRA
    public static final class_1792 field_8840 = class_2246.byName("dragon_egg").method_8389(); // DRAGON_EGG
    public static final class_1792 field_8868 = register("shears", new class_1792(new class_1792.class_1793().method_7895(238).method_57349(class_9334.field_50077, Boolean.TRUE))); // SHEARS
    public static final class_1792 field_8884 = register("flint_and_steel", new class_1792(new class_1792.class_1793().method_7895(64))); // FLINT_AND_STEEL

    static {
        // Items the mod names only by their id: the inventory buttons' default icons and the preview tool.
        for (String id : new String[] {"gold_ingot", "red_bed", "compass"}) register(id, new class_1792(new class_1792.class_1793()));
        // Only durability and one component are set here; the game's diamond pickaxe also carries
        // tool rules, attribute modifiers and enchantability.
        register("diamond_pickaxe", new class_1792(new class_1792.class_1793().method_7895(1561).method_57349(class_9334.field_50077, Boolean.TRUE)));
    }

    private static class_1792 register(String path, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(path), item);
    }
}
