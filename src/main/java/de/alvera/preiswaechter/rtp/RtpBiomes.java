/*
 * Holds the RTP menu's fixed biome catalogue as two immutable lists, one for the farm world and
 * one for the Nether, each starting with the random entry whose id is null. of picks one list by
 * world type. named searches both lists by display name. The private factories farm and nether
 * stamp each entry with its world type.
 */
package de.alvera.preiswaechter.rtp;

import java.util.List;

/** Die Biom-Inhalte des RTP-Menüs. */
public final class RtpBiomes {

    /** Biome der Farmwelt, das zufällige zuerst. */
    public static final List<RtpBiome> FARM = List.of(
            farm(null,                              "Zufällig",          "ender_pearl",     0),
            farm("pale_garden",                     "Blasser Garten",    "pale_oak_sapling",  25000),
            farm("dark_forest",                     "Dunkler Wald",      "dark_oak_sapling",  25000),
            farm("old_growth_birch_forest",         "Birken-Urwald",     "birch_sapling",     25000),
            farm("old_growth_pine_taiga",           "Kiefern-Urtaiga",   "spruce_sapling",    25000),
            farm("jungle",                          "Dschungel",         "jungle_sapling",    25000),
            farm("cherry_grove",                    "Kirschberghain",    "cherry_sapling",    50000),
            farm("savanna",                         "Savanne",           "acacia_sapling",    30000),
            farm("mangrove_swamp",                  "Mangrovensumpf",    "mangrove_propagule", 40000),
            farm("desert",                          "Wüste",             "cactus",            25000),
            farm("badlands",                        "Tafelberge",        "red_sand",          50000),
            farm("snowy_plains",                    "Verschneite Ebene", "snow_block",        45000),
            farm("deep_ocean",                      "Tiefsee",           "prismarine",        25000),
            farm("warm_ocean",                      "Warmer Ozean",      "brain_coral",       50000),
            farm("mushroom_fields",                 "Pilzland",          "red_mushroom",     250000));

    /** Biome des Nethers, das zufällige zuerst. */
    public static final List<RtpBiome> NETHER = List.of(
            nether(null,                    "Zufällig",        "ender_pearl",   0),
            nether("soul_sand_valley",      "Seelensandtal",   "soul_sand",     50000),
            nether("crimson_forest",        "Karmesinwald",    "crimson_fungus", 50000),
            nether("warped_forest",         "Wirrwald",        "warped_fungus", 50000));

    /**
     * Private so the class is never instantiated; everything is static.
     */
    private RtpBiomes() {}

    /** Die Biome eines Welttyps; alles außer dem Nether gilt als Farmwelt. */
    public static List<RtpBiome> of(RtpWorldType type) {
        // Every other value, null included, falls through to FARM, because only an exact NETHER
        // match selects the Nether list.
        return type == RtpWorldType.NETHER ? NETHER : FARM;
    }

    /**
     * Sucht ein konkretes Biom per Anzeigenamen, ohne Beachtung der Groß-/Kleinschreibung;
     * {@code null}, wenn keins passt.
     */
    public static RtpBiome named(String name) {
        // The farm list is searched before the Nether list, so if a display name ever appeared in
        // both, the farm entry would win; the current concrete names are all distinct.
        for (List<RtpBiome> list : List.of(FARM, NETHER)) {
            for (RtpBiome biome : list) {
                // Random entries are skipped, so "Zufällig" yields null. The input is trimmed, so
                // " dschungel " matches "Dschungel". A null name throws a NullPointerException
                // here.
                if (!biome.random() && biome.name().equalsIgnoreCase(name.trim())) {
                    return biome;
                }
            }
        }
        return null;
    }

    /**
     * Fixes the world type, which favoriteKey uses to keep the two random entries apart in the
     * favourites list.
     */
    private static RtpBiome farm(String id, String name, String icon, int price) {
        return new RtpBiome(RtpWorldType.FARM, id, name, icon, price);
    }

    private static RtpBiome nether(String id, String name, String icon, int price) {
        return new RtpBiome(RtpWorldType.NETHER, id, name, icon, price);
    }
}
