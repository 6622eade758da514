package de.alvera.preiswaechter.build;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Vom Block zurueck zum Gegenstand, der im Inventar liegt und im Markt
 * gesucht wird.
 */
public final class Materials {

    /** Bloecke ohne eigenen Gegenstand, die trotzdem im Bauplan stehen koennen. */
    private static final Set<String> NOTHING = Set.of("air", "cave_air", "void_air", "water", "lava",
            "bubble_column", "fire", "soul_fire", "nether_portal", "end_portal", "end_gateway", "moving_piston",
            "piston_head", "light", "structure_void", "barrier", "frosted_ice");

    /** Block ohne Eigenform: sein Inventargegenstand hat nicht denselben Namen. */
    private static final Map<String, String> ITEM = new HashMap<>();

    static {
        ITEM.put("redstone_wire", "redstone");
        ITEM.put("tripwire", "string");
        ITEM.put("wheat", "wheat_seeds");
        ITEM.put("carrots", "carrot");
        ITEM.put("potatoes", "potato");
        ITEM.put("beetroots", "beetroot_seeds");
        ITEM.put("melon_stem", "melon_seeds");
        ITEM.put("attached_melon_stem", "melon_seeds");
        ITEM.put("pumpkin_stem", "pumpkin_seeds");
        ITEM.put("attached_pumpkin_stem", "pumpkin_seeds");
        ITEM.put("cocoa", "cocoa_beans");
        ITEM.put("sweet_berry_bush", "sweet_berries");
        ITEM.put("cave_vines", "glow_berries");
        ITEM.put("cave_vines_plant", "glow_berries");
        ITEM.put("kelp_plant", "kelp");
        ITEM.put("twisting_vines_plant", "twisting_vines");
        ITEM.put("weeping_vines_plant", "weeping_vines");
        ITEM.put("bamboo_sapling", "bamboo");
        ITEM.put("torchflower_crop", "torchflower_seeds");
        ITEM.put("pitcher_crop", "pitcher_pod");
        ITEM.put("big_dripleaf_stem", "big_dripleaf");
        ITEM.put("tall_seagrass", "seagrass");
        ITEM.put("water_cauldron", "cauldron");
        ITEM.put("lava_cauldron", "cauldron");
        ITEM.put("powder_snow_cauldron", "cauldron");
        ITEM.put("powder_snow", "powder_snow_bucket");
        ITEM.put("farmland", "dirt");
        ITEM.put("dirt_path", "dirt");
        ITEM.put("wall_torch", "torch");
        ITEM.put("soul_wall_torch", "soul_torch");
        ITEM.put("redstone_wall_torch", "redstone_torch");
        ITEM.put("copper_wall_torch", "copper_torch");
        ITEM.put("potted_azalea_bush", "azalea");
        ITEM.put("potted_flowering_azalea_bush", "flowering_azalea");
    }

    private Materials() {
    }

    /** Der Bauplan im Inventar und damit im Markt. */
    public static Map<String, Long> items(Map<String, Long> blocks) {
        var items = new TreeMap<String, Long>();
        blocks.forEach((id, count) -> add(items, id, count));
        return items;
    }

    private static void add(Map<String, Long> items, String id, long count) {
        // An id such as "minecraft:candle[candles=3,lit=false]" is split into the name "candle"
        // and the property text "candles=3,lit=false"; the closing bracket is assumed to be the
        // last character.
        var bracket = id.indexOf('[');
        var base = bracket < 0 ? id : id.substring(0, bracket);
        var props = bracket < 0 ? "" : id.substring(bracket + 1, id.length() - 1);
        // indexOf returns -1 when there is no colon, so +1 keeps the whole name.
        var name = base.substring(base.indexOf(':') + 1);
        if (NOTHING.contains(name))
            return;
        // Obere Haelften und Bettkopfteile gehoeren zum unteren Block bzw. zum
        // Fussteil und werden nicht eigens gezaehlt.
        if (has(props, "half", "upper") || name.endsWith("_bed") && has(props, "part", "head"))
            return;
        // Befallene Bloecke zaehlen als ihr normaler Block; Mengen je Block stehen
        // in den Blockeigenschaften.
        if (name.startsWith("infested_"))
            name = name.substring("infested_".length());
        // A double slab is made from two slab items.
        var factor = 1L;
        if (name.endsWith("_slab") && has(props, "type", "double"))
            factor = 2;
        // Later keys in AMOUNTS win if a block has more than one; a value that is not a number
        // leaves the factor unchanged.
        for (var key : AMOUNTS) {
            var value = property(props, key);
            if (value != null) {
                try {
                    factor = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Der Topf und die Pflanze darin: zwei Stuecke.
        if (name.startsWith("potted_") && !ITEM.containsKey(name)) {
            items.merge("flower_pot", count, Long::sum);
            items.merge(name.substring("potted_".length()), count, Long::sum);
            return;
        }
        // Getopfte Azaleen aus der Tabelle brauchen ebenfalls einen Topf.
        var item = ITEM.containsKey(name) ? ITEM.get(name) : wallless(name);
        if (ITEM.containsKey(name) && name.startsWith("potted_"))
            items.merge("flower_pot", count, Long::sum);
        items.merge(item, count * factor, Long::sum);
    }

    /** Wandvarianten heissen als Gegenstand wie die stehende Form. */
    private static String wallless(String name) {
        for (var suffix : new String[]{"_wall_hanging_sign", "_wall_sign", "_wall_banner", "_wall_head", "_wall_skull",
                "_wall_fan"})
            if (name.endsWith(suffix))
                return name.substring(0, name.length() - suffix.length()) + suffix.replace("_wall", "");
        return name;
    }

    /**
     * value.equals is used so that a missing property (null) simply gives false.
     */
    private static boolean has(String props, String key, String value) {
        return value.equals(property(props, key));
    }

    private static String property(String props, String key) {
        // Empty properties give one empty piece, which has no '=' and so yields null.
        for (var prop : props.split(",")) {
            var sep = prop.indexOf('=');
            if (sep > 0 && prop.substring(0, sep).equals(key))
                return prop.substring(sep + 1);
        }
        return null;
    }

    /** Blockeigenschaften, die angeben, wie viele Gegenstaende ein Block enthaelt. */
    private static final String[] AMOUNTS = {"candles", "pickles", "eggs", "layers", "flower_amount", "segment_amount"};
}
