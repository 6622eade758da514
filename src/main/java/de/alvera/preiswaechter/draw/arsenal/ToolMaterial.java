/*
 * Maps an item id to a tool tier by the prefix of its path. Each tier carries four packed colours
 * plus an ore block id and a refined item id. PLAIN has no prefix and is returned whenever nothing
 * matches.
 */
package de.alvera.preiswaechter.draw.arsenal;

/** Tool tier per id prefix. */
public enum ToolMaterial {
    WOOD("wooden_", 0xFFC89B5C, 0xFF6E4A28, 0xFFFFB050, 0xFFFFD890, "minecraft:oak_log", "minecraft:oak_planks"),
    STONE("stone_", 0xFFB4B4B8, 0xFF5E5E64, 0xFFE8E2D8, 0xFFFFE6B8, "minecraft:cobblestone", "minecraft:cobblestone"),
    COPPER("copper_", 0xFFE89A68, 0xFF8A4A2A, 0xFF5FF0C8, 0xFFFFB080, "minecraft:copper_ore", "minecraft:copper_ingot"),
    IRON("iron_", 0xFFECEEF2, 0xFF8A9098, 0xFFDDEBFF, 0xFFFFE6B0, "minecraft:iron_ore", "minecraft:iron_ingot"),
    GOLD("golden_", 0xFFFFE070, 0xFFC08A10, 0xFFFFD040, 0xFFFFF3A8, "minecraft:gold_ore", "minecraft:gold_ingot"),
    DIAMOND("diamond_", 0xFF8FF8EE, 0xFF1A9AA8, 0xFF40E8FF, 0xFFC0FFFF, "minecraft:diamond_ore", "minecraft:diamond"),
    NETHERITE("netherite_", 0xFF6A5A68, 0xFF231A22, 0xFFB040FF, 0xFFFF6030, "minecraft:ancient_debris", "minecraft:netherite_ingot"),
    // neutral fallback, also for modded ids
    PLAIN("", 0xFFF0E8E0, 0xFF807870, 0xFFFFE0A0, 0xFFFFF0C8, "minecraft:stone", "minecraft:iron_ingot");

    /**
     * The start of the id path that selects this tier; it is empty only for PLAIN.
     */
    private final String prefix;
    /**
     * In every constant, the four colour values have 0xFF as their top byte.
     */
    private final int light;
    private final int dark;
    private final int glow;
    private final int spark;
    private final String ore;
    private final String raw;

    ToolMaterial(String prefix, int light, int dark, int glow, int spark, String ore, String raw) {
        this.prefix = prefix;
        this.light = light;
        this.dark = dark;
        this.glow = glow;
        this.spark = spark;
        this.ore = ore;
        this.raw = raw;
    }

    public int light() { return light; }
    public int dark() { return dark; }
    public int glow() { return glow; }
    public int spark() { return spark; }
    /** Ore block of the material. */
    public String ore() { return ore; }
    /** Refined form of the material. */
    public String raw() { return raw; }

    /**
     * Drops any namespace up to the first colon and uses an id without one whole, so
     * "minecraft:diamond_sword" and "diamond_sword" both give DIAMOND. PLAIN is skipped because
     * its empty prefix would match every path. No prefix begins another, so declaration order
     * never decides the result.
     */
    public static ToolMaterial of(String id) {
        if (id == null) return PLAIN;
        String path = id.substring(id.indexOf(':') + 1);
        for (ToolMaterial material : values()) {
            if (!material.prefix.isEmpty() && path.startsWith(material.prefix)) return material;
        }
        return PLAIN;
    }
}
