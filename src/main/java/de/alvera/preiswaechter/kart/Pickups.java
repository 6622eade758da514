package de.alvera.preiswaechter.kart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Die Fundstücke einer Bahn — Lostruhen wie Diamanten mit je eigenem Zustand.
 *
 * <p>Eine genommene Truhe ist nach {@link #BOX_BACK} wieder greifbar, ein
 * genommener Diamant nach {@link #GEM_BACK}.</p>
 */
public final class Pickups {

    /** Frist in Millisekunden, nach der eine Lostruhe wieder greifbar ist. */
    public static final long BOX_BACK = 2000L;

    /** Frist in Millisekunden, nach der ein Diamant wieder greifbar ist. */
    public static final long GEM_BACK = 8000L;

    /**
     * An item can be reached from 0.6 below its top surface up to 1.8 above it.
     */
    private static final double REACH_UP = 1.8;

    private final Track track;

    // ein Eintrag je Ort, dazu je Kachel der Index des Ortes oder -1
    private final List<double[]> boxes = new ArrayList<>();
    private final List<double[]> gems = new ArrayList<>();
    private final int[] boxOf;
    private final int[] gemOf;

    // wann der Ort zuletzt genommen bzw. versteckt wurde
    private final long[] boxTaken;
    private final long[] boxHidden;
    private final long[] gemTaken;
    private final long[] gemHidden;

    public Pickups(Track track) {
        this.track = track;
        int width = track.width();
        boxOf = new int[width * track.depth()];
        gemOf = new int[width * track.depth()];
        Arrays.fill(boxOf, -1);
        Arrays.fill(gemOf, -1);

        // Lostruhen-Kacheln eines 2×2-Blocks bilden eine Truhe (Surface.ITEMS)
        for (int[] cell : track.cells(Surface.ITEMS)) {
            // A tile already claimed by an earlier chest starts no new one. Chests are grouped
            // greedily from the first unclaimed tile toward +x and +z.
            if (boxOf[cell[1] * width + cell[0]] >= 0) continue;
            int id = boxes.size();
            double sx = 0;
            double sz = 0;
            double top = Double.NEGATIVE_INFINITY;
            int count = 0;
            for (int dz = 0; dz <= 1; ++dz) {
                for (int dx = 0; dx <= 1; ++dx) {
                    int x = cell[0] + dx;
                    int z = cell[1] + dz;
                    // Tiles of the 2×2 block past the edge, already claimed, or of another surface
                    // are left out. This lets a chest have one to four tiles.
                    if (x >= width || z >= track.depth()) continue;
                    if (boxOf[z * width + x] >= 0) continue;
                    if (track.surfaceOf(x, z) != Surface.ITEMS) continue;
                    boxOf[z * width + x] = id;
                    sx += x + 0.5;
                    sz += z + 0.5;
                    top = Math.max(top, track.topOf(x, z));
                    ++count;
                }
            }
            // The position is the mean of the tile centres. Example: a full block at (4,6) gives
            // sx = 4.5+5.5+4.5+5.5 = 20, so x = x0 + 5.0. count is at least 1, because the
            // starting tile itself always qualifies.
            boxes.add(new double[]{track.x0() + sx / count, track.y0() + top, track.z0() + sz / count});
        }

        // Edelsteine liegen je für sich
        for (int[] cell : track.cells(Surface.GEM)) {
            gemOf[cell[1] * width + cell[0]] = gems.size();
            gems.add(new double[]{track.x0() + cell[0] + 0.5, track.y0() + track.topOf(cell[0], cell[1]),
                track.z0() + cell[1] + 0.5});
        }

        // Long.MIN_VALUE means "never". back() checks for it before subtracting, because now -
        // MIN_VALUE would overflow.
        boxTaken = never(boxes.size());
        boxHidden = never(boxes.size());
        gemTaken = never(gems.size());
        gemHidden = never(gems.size());
    }

    // --- Lostruhen -------------------------------------------------------------

    public int boxes() {
        return boxes.size();
    }

    /** Der Standort einer Lostruhe, mittig über ihren Kacheln. */
    public double[] box(int id) {
        return boxes.get(id).clone();
    }

    public boolean boxReady(int id, long now) {
        return id >= 0 && id < boxTaken.length && back(boxTaken[id], now, BOX_BACK);
    }

    public boolean boxShown(int id, long now) {
        // A chest is shown only when both its take period and its hide period have passed.
        return boxReady(id, now) && back(boxHidden[id], now, BOX_BACK);
    }

    /** Die griffbereite Lostruhe an diesem Platz, sonst −1. */
    public int boxAt(double x, double y, double z, long now) {
        int id = at(boxOf, x, z);
        if (id < 0 || !boxReady(id, now)) return -1;
        return reaches(boxes.get(id), y) ? id : -1;
    }

    /** Blendet eine Truhe für die Dauer von {@link #BOX_BACK} aus. */
    public void hideBox(int id, long now) {
        if (id >= 0 && id < boxHidden.length) boxHidden[id] = now;
    }

    /** Nimmt die Truhe, die an der Stelle des Karts greifbar liegt, sonst −1. */
    public int takeBox(Kart kart, long now) {
        int id = boxAt(kart.x, kart.y, kart.z, now);
        // Taking a chest only records the time. The caller decides what the chest yields.
        if (id >= 0) boxTaken[id] = now;
        return id;
    }

    // --- Diamanten -------------------------------------------------------------

    public int gems() {
        return gems.size();
    }

    public double[] gem(int id) {
        return gems.get(id).clone();
    }

    public boolean gemReady(int id, long now) {
        return id >= 0 && id < gemTaken.length && back(gemTaken[id], now, GEM_BACK);
    }

    public boolean gemShown(int id, long now) {
        return gemReady(id, now) && back(gemHidden[id], now, GEM_BACK);
    }

    /** Der griffbereite Diamant an diesem Platz, sonst −1. */
    public int gemAt(double x, double y, double z, long now) {
        int id = at(gemOf, x, z);
        if (id < 0 || !gemReady(id, now)) return -1;
        return reaches(gems.get(id), y) ? id : -1;
    }

    public void hideGem(int id, long now) {
        if (id >= 0 && id < gemHidden.length) gemHidden[id] = now;
    }

    /** Nimmt den Diamanten, sofern das Kart ihn aufnimmt, sonst −1. */
    public int takeGem(Kart kart, long now) {
        int id = gemAt(kart.x, kart.y, kart.z, now);
        // If the kart refuses the gem (addGem returns false), the gem stays in place and is not
        // marked as taken.
        if (id < 0 || !kart.addGem()) return -1;
        gemTaken[id] = now;
        return id;
    }

    // --- gemeinsam -------------------------------------------------------------

    private int at(int[] map, double x, double z) {
        // floor rather than a cast, so negative coordinates land on the correct tile. For example,
        // -0.5 gives -1, not 0.
        int cx = (int) Math.floor(x) - track.x0();
        int cz = (int) Math.floor(z) - track.z0();
        if (cx < 0 || cz < 0 || cx >= track.width() || cz >= track.depth()) return -1;
        return map[cz * track.width() + cx];
    }

    private boolean reaches(double[] place, double y) {
        return y >= place[1] - 0.6 && y <= place[1] + REACH_UP;
    }

    private static boolean back(long taken, long now, long after) {
        // Elapsed time equal to the period already counts as back. Example: taken at 1000 with
        // GEM_BACK 8000, the gem is ready again at 9000.
        return taken == Long.MIN_VALUE || now - taken >= after;
    }

    private static long[] never(int size) {
        long[] array = new long[size];
        Arrays.fill(array, Long.MIN_VALUE);
        return array;
    }
}
