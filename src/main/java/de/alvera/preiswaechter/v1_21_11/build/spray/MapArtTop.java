package de.alvera.preiswaechter.v1_21_11.build.spray;

import de.alvera.preiswaechter.mapart.MapArtShape;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2682;

/**
 * Whether a schematic looks like map art, judged by its top surface: sampled columns whose topmost block covers
 * most of its footprint against columns whose topmost block doesn't.
 */
public final class MapArtTop {
    /** Roughly how many columns are sampled per sub-region. */
    private static final int SAMPLES = 4096;

    /** Share of the block's footprint a top block must cover to count as filling. */
    private static final double FILLS = 0.7;

    /**
     * Weak keys, so a cached verdict goes away with its schematic.
     */
    private static final Map<LitematicaSchematic, Boolean> KNOWN = new WeakHashMap<>();

    private MapArtTop() {}

    /** Cached per schematic; a {@code null} schematic counts as map art. */
    public static synchronized boolean looksLikeMapArt(final LitematicaSchematic schematic) {
        // No schematic gives true, so callers treat that case as map art.
        if (schematic == null) return true;
        Boolean known = KNOWN.get(schematic);
        if (known == null) {
            known = scan(schematic);
            KNOWN.put(schematic, known);
        }
        return known;
    }

    public static boolean scan(final LitematicaSchematic schematic) {
        int canopies = 0;
        int sparse = 0;
        for (final String name : schematic.getAreaSizes().keySet()) {
            final LitematicaBlockStateContainer container = schematic.getSubRegionContainer(name);
            if (container == null) continue;
            final class_2382 dim = container.getSize();
            // Grid step so about SAMPLES columns are probed: 256 by 256 gives 65536 / 4096 = 16,
            // step 4, 64 by 64 = 4096 probes.
            final int stepX = Math.max(1, (int) Math.ceil(Math.sqrt(dim.method_10263() * (double) dim.method_10260() / SAMPLES)));
            for (int z = 0; z < dim.method_10260(); z += stepX) {
                for (int x = 0; x < dim.method_10263(); x += stepX) {
                    // probe position pseudo-random within the cell
                    final int h = x * 73856093 ^ z * 19349663;
                    // Clamped so the last, partly outside cell still probes inside the region.
                    final int sx = Math.min(dim.method_10263() - 1, x + Math.floorMod(h, stepX));
                    final int sz = Math.min(dim.method_10260() - 1, z + Math.floorMod(h >> 8, stepX));
                    // topmost non-air block of the column
                    for (int y = dim.method_10264() - 1; y >= 0; y--) {
                        final class_2680 state = container.get(sx, y, sz);
                        // Null and air are skipped; a column of only air counts toward neither
                        // total.
                        if (state == null || state.method_26215()) continue;
                        if (fills(state)) canopies++;
                        else sparse++;
                        break;
                    }
                }
            }
        }
        return MapArtShape.topLooksLikeMapArt(canopies, sparse);
    }

    /** Whether the block's shape covers at least {@link #FILLS} of its footprint; a shape that throws counts as filling. */
    static boolean fills(final class_2680 state) {
        try {
            final class_265 shape = state.method_26218(class_2682.field_12294, class_2338.field_10980);
            if (shape.method_1110()) return false;
            final class_238 box = shape.method_1107();
            // Bounding box of the whole shape in x and z, so a shape with gaps still counts by its
            // outer extent; a full block gives 1.0.
            return (box.field_1320 - box.field_1323) * (box.field_1324 - box.field_1321) >= FILLS;
        } catch (final RuntimeException e) {
            // The shape is asked with an empty world and the origin position; a block needing real
            // neighbours may throw, and then counts as filling.
            return true;
        }
    }
}
