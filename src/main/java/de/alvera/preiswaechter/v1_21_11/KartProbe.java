package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.kart.Surface;
import de.alvera.preiswaechter.kart.Track;
import de.alvera.preiswaechter.kart.TrackScanner;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2366;
import net.minecraft.class_2510;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2760;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Reads the blocks under the wheels for the track scanner.
 */
final class KartProbe implements TrackScanner.Probe {

    private final class_1937 level;

    private final boolean load;

    private final class_2338.class_2339 at = new class_2338.class_2339();

    /** Reads only what is already loaded. */
    KartProbe(class_1937 level) {
        this(level, false);
    }

    /**
     * @param load on a server level, whether a read may load the chunk
     */
    KartProbe(class_1937 level, boolean load) {
        this.level = level;
        this.load = load;
    }

    @Override
    public TrackScanner.Column column(int x, int z, double hit) {
        // Scan downward from a little above the hit height to a little below it.
        int from = (int) Math.floor(hit + 1.1);
        int to = (int) Math.floor(hit - 2.6);
        for (int y = from; y >= to; y--) {
            at.method_10103(x, y, z);
            // With load set on a server, getChunk forces the chunk in, and the loaded check is
            // skipped. Otherwise an unloaded block ends the column as UNLOADED right away.
            if (load && level instanceof class_3218 server) {
                server.method_8497(x >> 4, z >> 4);
            } else if (!level.method_8477(at)) {
                return TrackScanner.Column.UNLOADED;
            }
            class_2680 state = level.method_8320(at);
            // Fluid that is not a solid block counts as wall.
            if (!state.method_26227().method_15769() && !state.method_51366()) {
                return new TrackScanner.Column(y + 1, Surface.WALL, -1, id(state));
            }
            class_265 shape = state.method_26220(level, at);
            // Blocks with no collision, such as air or plants, are passed over so the scan finds
            // the surface below them.
            if (shape.method_1110()) {
                continue;
            }
            // Adding the shape's max Y gives the true top, so a bottom slab at y=63 yields 63.5.
            double top = y + shape.method_1105(class_2350.class_2351.field_11052);
            String id = id(state);
            Surface surface = Surface.ofBlock(id);
            // Steering hint: 4 for stairs of this half, otherwise the
            // reversed facing of a boost block.
            int steer = -1;
            if (state.method_26204() instanceof class_2510
                    && state.method_11654(class_2510.field_11572) == class_2760.field_12617) {
                steer = 4;
            } else if (surface == Surface.BOOST && state.method_28498(class_2366.field_11177)) {
                // The facing is reversed, so the hint points opposite to the way the block faces.
                steer = way(state.method_11654(class_2366.field_11177).method_10153());
            }
            return new TrackScanner.Column(top, surface, steer, id);
        }
        return TrackScanner.Column.EMPTY;
    }

    @Override
    public boolean solid(int x, int y, int z) {
        at.method_10103(x, y, z);
        if (load && level instanceof class_3218 server) {
            server.method_8497(x >> 4, z >> 4);
        } else if (!level.method_8477(at)) {
            // Unloaded counts as not solid.
            return false;
        }
        class_2680 state = level.method_8320(at);
        // Only collision counts here, so a fluid with no collision reads as not solid, unlike in
        // column().
        return !state.method_26220(level, at).method_1110();
    }

    /**
     * Checks whether the track still stands in the world: of up to eight
     * start cells, more than half must still be start blocks.
     */
    static boolean real(class_1937 level, Track track) {
        int checked = 0;
        int found = 0;
        class_2338.class_2339 at = new class_2338.class_2339();
        // The scan is row-major and stops after eight START cells, so only the first eight cells
        // in z-then-x order are sampled.
        for (int z = 0; z < track.depth() && checked < 8; z++) {
            for (int x = 0; x < track.width() && checked < 8; x++) {
                if (track.surfaceOf(x, z) != Surface.START) {
                    continue;
                }
                checked++;
                // The block whose top forms the surface.
                int y = (int) Math.ceil(track.y0() + track.topOf(x, z)) - 1;
                at.method_10103(track.x0() + x, y, track.z0() + z);
                // Unloaded cells still count as checked, so a track that is mostly unloaded fails.
                if (level.method_8477(at)
                        && Surface.ofBlock(id(level.method_8320(at))) == Surface.START) {
                    found++;
                }
            }
        }
        // This needs a strict majority. For example, 4 of 8 fails and 5 of 8 passes, and with no
        // START cells the result is false.
        return checked > 0 && found * 2 > checked;
    }

    private static String id(class_2680 state) {
        return class_7923.field_41175.method_10221(state.method_26204()).toString();
    }

    private static int way(class_2350 dir) {
        // This maps east=0, south=1, west=2, and every other direction, including up and down, to
        // 3.
        return switch (dir) {
            case field_11034 -> 0;
            case field_11035 -> 1;
            case field_11039 -> 2;
            default -> 3;
        };
    }
}
