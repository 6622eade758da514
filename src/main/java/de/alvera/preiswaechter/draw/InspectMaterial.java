/*
 * Maps an item key to a material by dropping everything up to the first colon, lower-casing the
 * rest, and testing name prefixes and exact names in a fixed order. The first match wins, and a
 * null or unmatched key gives OTHER.
 */
package de.alvera.preiswaechter.draw;

import java.util.Locale;

/**
 * The material a weapon is made of, guessed from its item id without the namespace.
 */
public enum InspectMaterial {
    DIAMOND, GOLD, NETHERITE, IRON, COPPER, WOOD, STONE, WATER, WIND, OTHER;

    public static InspectMaterial of(String itemKey) {
        if (itemKey == null) {
            return OTHER;
        }
        // With no colon, indexOf gives -1, so the whole key is kept: "minecraft:Golden_Sword"
        // becomes "golden_sword" and "stick" stays "stick".
        String item = itemKey.substring(itemKey.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        if (item.startsWith("diamond")) {
            return DIAMOND;
        } else if (item.startsWith("golden") || item.startsWith("gold")) {
            return GOLD;
        } else if (item.startsWith("netherite")) {
            return NETHERITE;
        } else if (item.startsWith("iron") || item.equals("shears") || item.equals("flint_and_steel")) {
            return IRON;
        } else if (item.startsWith("copper")) {
            return COPPER;
        } else if (item.startsWith("wooden") || item.equals("stick") || item.equals("bow")
                || item.equals("crossbow") || item.equals("fishing_rod")) {
            return WOOD;
        } else if (item.startsWith("stone")) {
            return STONE;
        } else if (item.equals("trident")) {
            return WATER;
        } else if (item.equals("mace") || item.equals("breeze_rod") || item.equals("wind_charge")) {
            return WIND;
        }
        // Everything else has no known material.
        return OTHER;
    }
}
