package de.alvera.preiswaechter.v1_21_11.build.spray;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1767;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Which dye colour a vanilla block carries: coloured wool, carpet, concrete, terracotta, glass and banners, looked up
 * in a table built once from the block registry.
 */
public final class BlockDyes {
    /** Vanilla block name endings that carry a dye colour as prefix. */
    static final Set<String> SUFFIXES = Set.of("wool", "carpet", "concrete", "concrete_powder", "terracotta",
            "glazed_terracotta", "stained_glass", "stained_glass_pane", "banner", "wall_banner");

    /** Block to colour, built lazily on first use. */
    private static Map<class_2248, class_1767> blockColors;

    private BlockDyes() {}

    public static class_1767 colorOf(final class_2680 state) {
        Map<class_2248, class_1767> colors = blockColors;
        if (colors == null) {
            // Built once on first use; two threads racing here would each build the same table and
            // the last one stays.
            colors = blockColors = buildBlockColors();
        }
        return colors.get(state.method_26204());
    }

    private static Map<class_2248, class_1767> buildBlockColors() {
        final Map<class_2248, class_1767> map = new IdentityHashMap<>();
        for (final class_2248 block : class_7923.field_41175) {
            final class_2960 id = class_7923.field_41175.method_10221(block);
            // Only vanilla blocks; a modded block with the same name pattern stays out of the
            // table.
            if (!"minecraft".equals(id.method_12836())) continue;
            final String path = id.method_12832();
            for (final class_1767 color : class_1767.values()) {
                // For example red gives the prefix "red_", so red_wool, with remainder "wool",
                // maps to red.
                final String prefix = color.method_15434() + "_";
                // The remainder must be a whole suffix, so "red_nether_bricks" doesn't match even
                // though it starts with the prefix.
                if (path.startsWith(prefix) && SUFFIXES.contains(path.substring(prefix.length()))) {
                    map.put(block, color);
                    // First matching colour wins; the break keeps a later colour from overwriting
                    // it.
                    break;
                }
            }
        }
        return map;
    }
}
