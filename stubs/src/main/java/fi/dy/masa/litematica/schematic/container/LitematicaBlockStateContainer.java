// Stand-in for Litematica's fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer: plain, called members only.
package fi.dy.masa.litematica.schematic.container;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2680;

/**
 * The blocks of one sub-region: a palette of block states and the packed palette indices, y-major, then z, then x.
 * Each index takes max(2, bits for palette size - 1) bits; an index may straddle two longs.
 */
public class LitematicaBlockStateContainer {
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final class_2680[] palette;
    private final long[] data;
    private final int bits;
    private final long mask;

    public LitematicaBlockStateContainer(int sizeX, int sizeY, int sizeZ, class_2680[] palette, long[] data) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.palette = palette;
        this.data = data;
        this.bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.length - 1)));
        this.mask = (1L << this.bits) - 1L;
    }

    public class_2680 get(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= this.sizeX || y >= this.sizeY || z >= this.sizeZ) {
            return air();
        }
        long index = ((long) y * this.sizeZ + z) * this.sizeX + x;
        long bit = index * this.bits;
        int word = (int) (bit >>> 6);
        int offset = (int) (bit & 63);
        if (word >= this.data.length) {
            return air();
        }
        long value = this.data[word] >>> offset;
        if (offset + this.bits > 64 && word + 1 < this.data.length) {
            value |= this.data[word + 1] << (64 - offset);
        }
        int id = (int) (value & this.mask);
        class_2680 state = id < this.palette.length ? this.palette[id] : null;
        return state != null ? state : air();
    }

    public class_2382 getSize() {
        return new class_2338(this.sizeX, this.sizeY, this.sizeZ);
    }

    private static class_2680 air() {
        return class_2246.field_10124.method_9564();
    }
}
