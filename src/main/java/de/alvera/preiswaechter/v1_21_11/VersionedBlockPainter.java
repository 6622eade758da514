package de.alvera.preiswaechter.v1_21_11;

import de.alvera.labyshim.models.Implements;
import de.alvera.preiswaechter.build.BlockPainter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1043;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2682;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_7923;

/**
 * Block colours and texture uploads for this game version. The colour of a block comes from the map colour of this game,
 * and the pixels become a texture that this game registers itself.
 */
@Implements(BlockPainter.class)
public class VersionedBlockPainter implements BlockPainter {

    private final Map<String, Integer> colors = new ConcurrentHashMap<>();

    @Override
    public int color(final String id) {
        // Block state properties after "[" are cut off, so all states of a block share one cache
        // entry.
        final int cut = id.indexOf('[');
        final String block = cut < 0 ? id : id.substring(0, cut);
        // A colour of 0 is cached too, so an unknown block is looked up only once.
        return this.colors.computeIfAbsent(block, VersionedBlockPainter::mapColor);
    }

    /**
     * The map colour of the block's default state as opaque ARGB, or 0 if the block is unknown or has no colour.
     */
    private static int mapColor(final String id) {
        final class_2960 identifier = class_2960.method_12829(id);
        if (identifier == null) return 0;
        final class_2248 block = class_7923.field_41175.method_63535(identifier);
        // The registry answers with air for an id it does not know. Air counts as a real answer
        // only when the id itself names air.
        if (block == class_2246.field_10124 && !id.endsWith(":air")) return 0; // unknown to this game
        try {
            final class_3620 color = block.method_9564().method_26205(class_2682.field_12294, class_2338.field_10980);
            // The map colour is forced to full opacity. A block with no map colour gives 0.
            return color == null || color == class_3620.field_16008 ? 0 : 0xFF000000 | color.field_16011;
        } catch (final RuntimeException ignored) {
            // A modded block may need a real world or position; then it simply gets no colour.
            return 0;
        }
    }

    @Override
    public void upload(final String name, final int width, final int height, final int[] argb) {
        final class_310 client = class_310.method_1551();
        final Runnable work = () -> {
            final class_1043 texture = new class_1043(() -> "ChronoKit " + name, width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixels are read row by row, so argb must hold at least width * height
                    // values.
                    texture.method_4525().method_61941(x, y, argb[y * width + x]);
                }
            }
            texture.method_4524();
            client.method_1531().method_4616(class_2960.method_60655("preiswaechter", name), texture);
        };
        // The texture is built right away when already on the client thread, and queued to that
        // thread otherwise.
        if (client.method_18854()) work.run(); else client.execute(work);
    }
}
