/*
 * Groups the plan's blocks into cubes of cellSize and turns them into coloured cell faces for a
 * coarse 3D picture. collect first sorts each block that passes the height limit and the layer
 * filter into a cell. Per-cell flag bits, colour sums and counts are kept in parallel lists,
 * addressed by the cell index from the hash map. A second pass picks a draw pass and front, top
 * and outline colours for each cell from the filter, target kind and look. A last pass emits a
 * face for each cell side its neighbour does not hide, into six per-pass triplet arrays that are
 * returned with the cell offsets.
 */
package de.alvera.preiswaechter.v1_21_11.build.plan3d;

import de.alvera.preiswaechter.build.PlanFilter;
import de.alvera.preiswaechter.build.PlanProgress;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Arrays;

import net.minecraft.class_2338;

final class PlanCoarse {

    private PlanCoarse() {}

    /**
     * Per-cell flag bits: the low three record the build states seen in the cell, and the shifted
     * three record the same states for blocks matching the target kind. A cell can carry several
     * at once.
     */
    private static final int DONE = 1, MISSING = 2, WRONG = 4;
    private static final int LIT_DONE = 1 << 3, LIT_MISSING = 1 << 4, LIT_WRONG = 1 << 5;

    /**
     * Draw passes; each value indexes one of the six output arrays returned in Faces.
     */
    private static final int BUILT_PASS = 0;
    private static final int MARKED_PASS = 1;
    private static final int PALE_PASS = 2;
    private static final int DIM_PASS = 3;
    private static final int WRONG_PASS = 4;
    private static final int PARTLY_PASS = 5;

    /**
     * Unit offsets per face side; index 1 points upward, which the top-face colour choice relies
     * on.
     */
    private static final int[][] STEP = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    static PlanPicture.Faces collect(PlanBlocks blocks, PlanFilter filter, int maxY, int matKind,
                                     int cellSize, PlanPicture.Look look, int markedColor, int missingColor,
                                     int plainColor, int litColor, int progressGreen, int progressRed) {
        // Echte Farben nur ohne Zielmarkierung.
        boolean real = look.real() && matKind < 0;
        int[] layers = look.layers();
        int[] bounds = PlanPicture.box(blocks, layers);
        int[] origin = {blocks.minX, blocks.minY, blocks.minZ};
        // Ist der Schnitt flacher als eine Zelle, wird seine Achse nicht in Zellen geteilt.
        int axis = layers != null && bounds[layers[0] + 3] - bounds[layers[0]] + 1 < cellSize ? layers[0] : -1;
        PlanProgress progress = blocks.progress();
        // A target is set only when matKind is a valid kind index; a negative value means no
        // target.
        boolean targeted = matKind >= 0 && matKind < blocks.kinds.length;

        boolean[] same = new boolean[blocks.kinds.length];
        int[] flat = new int[blocks.kinds.length];
        for (int kind = 0; kind < blocks.kinds.length; kind++) {
            // Marks each kind whose method_26204 result equals that of the target kind, so
            // matching can cover several kind indices.
            same[kind] = targeted && blocks.kinds[kind].method_26204() == blocks.kinds[matKind].method_26204();
            PlanModels.Shape shape = PlanModels.shape(blocks.kinds[kind]);
            // Kinds without a shape average in with a fixed grey.
            flat[kind] = shape == null ? 0x9a9a9a : shape.flat;
        }

        // Maps a cell key to its cell index, or -1 when absent; all following lists are indexed by
        // that cell index, with keys holding three offsets per cell.
        Long2IntOpenHashMap index = new Long2IntOpenHashMap();
        index.defaultReturnValue(-1);
        IntArrayList keys = new IntArrayList();
        IntArrayList flags = new IntArrayList();
        IntArrayList red = new IntArrayList();
        IntArrayList green = new IntArrayList();
        IntArrayList blue = new IntArrayList();
        IntArrayList done = new IntArrayList();
        IntArrayList missing = new IntArrayList();
        IntArrayList belegt = new IntArrayList();
        // Farbsummen nur über Blöcke mit freier Oberseite.
        IntArrayList vRed = new IntArrayList();
        IntArrayList vGreen = new IntArrayList();
        IntArrayList vBlue = new IntArrayList();
        IntArrayList sichtbar = new IntArrayList();

        for (int global = 0; global < blocks.size(); global++) {
            long pos = blocks.pos(global);
            int y = class_2338.method_10071(pos);
            if (y > maxY || !PlanPicture.within(layers, class_2338.method_10061(pos), y,
                    class_2338.method_10083(pos))) {
                continue;
            }
            // Cell coordinate per axis, 0 on a collapsed axis: with cellSize 4, a block whose x
            // minus minX is 9 lands in cell 2, whose stored offset is 8.
            int quantisation = axis == 0 ? 0 : (class_2338.method_10061(pos) - blocks.minX) / cellSize;
            int cy = axis == 1 ? 0 : (y - blocks.minY) / cellSize;
            int cz = axis == 2 ? 0 : (class_2338.method_10083(pos) - blocks.minZ) / cellSize;
            long key = key(quantisation, cy, cz);
            int cell1 = index.get(key);
            if (cell1 < 0) {
                cell1 = flags.size();
                index.put(key, cell1);
                // On a collapsed axis all blocks share cell 0, and the stored offset is the cut's
                // lower bound relative to the plan minimum.
                keys.add(axis == 0 ? bounds[0] - origin[0] : quantisation * cellSize);
                keys.add(axis == 1 ? bounds[1] - origin[1] : cy * cellSize);
                keys.add(axis == 2 ? bounds[2] - origin[2] : cz * cellSize);
                flags.add(0); red.add(0); green.add(0); blue.add(0);
                done.add(0); missing.add(0); belegt.add(0);
                vRed.add(0); vGreen.add(0); vBlue.add(0); sichtbar.add(0);
            }
            boolean matches = same[blocks.kind[global]];
            int add;
            // Progress 2 counts as built, 3 as wrong and anything else as missing; a matching
            // block also sets the lit variant.
            switch (progress.get(global)) {
                case 2 -> add = matches ? LIT_DONE | DONE : DONE;
                case 3 -> add = matches ? LIT_WRONG | WRONG : WRONG;
                default -> add = matches ? LIT_MISSING | MISSING : MISSING;
            }
            flags.set(cell1, flags.getInt(cell1) | add);
            if ((add & MISSING) != 0) missing.set(cell1, missing.getInt(cell1) + 1);
            // Gemittelt wird über Gebautes, in der echten Ansicht über alle Blöcke.
            if ((add & DONE) != 0 || real) {
                belegt.set(cell1, belegt.getInt(cell1) + 1);
                int c = flat[blocks.kind[global]];
                red.set(cell1, red.getInt(cell1) + ((c >> 16) & 0xff));
                green.set(cell1, green.getInt(cell1) + ((c >> 8) & 0xff));
                blue.set(cell1, blue.getInt(cell1) + (c & 0xff));
                // Oberseite frei: kein Nachbar darüber, darüber abgeschnitten oder darüber beginnt eine andere Zelle.
                boolean hinten = (blocks.neighbours[global * 6 + 1]) < 0
                        || y + 1 > maxY
                        || (axis != 1 && (y + 1 - blocks.minY) / cellSize != cy);
                if (real && hinten) {
                    vRed.set(cell1, vRed.getInt(cell1) + ((c >> 16) & 0xff));
                    vGreen.set(cell1, vGreen.getInt(cell1) + ((c >> 8) & 0xff));
                    vBlue.set(cell1, vBlue.getInt(cell1) + (c & 0xff));
                    sichtbar.set(cell1, sichtbar.getInt(cell1) + 1);
                }
            }
            if ((add & DONE) != 0) done.set(cell1, done.getInt(cell1) + 1);
        }

        int count = flags.size();
        int[] pass = new int[count];
        int[] frontColor = new int[count];
        int[] backColor = new int[count];
        boolean[] overlay = new boolean[count];
        // Wrong blocks get an overlay when a target is set or under the ALL and WRONG filters.
        boolean targetedWrong = targeted || filter == PlanFilter.ALL || filter == PlanFilter.WRONG;
        for (int cell = 0; cell < count; cell++) {
            int bits = flags.getInt(cell);
            // Averages the sampled colours per channel; with nothing sampled the sums are divided
            // by 1 and give 0. Outside the real look the mean is muted toward grey.
            int sampled = Math.max(1, belegt.getInt(cell));
            int mean = red.getInt(cell) / sampled << 16 | green.getInt(cell) / sampled << 8
                    | blue.getInt(cell) / sampled;
            int show = 0xFF_000000 | (real ? mean : muted(mean));
            // With a target, only matching blocks decide and the filter is ignored: missing or
            // wrong matches are marked, cells whose matches are all built show their colour, and
            // cells without matches are dimmed.
            if (targeted) {
                if ((bits & (LIT_MISSING | LIT_WRONG)) != 0) {
                    pass[cell] = MARKED_PASS; frontColor[cell] = litColor;
                } else if ((bits & LIT_DONE) != 0) {
                    pass[cell] = BUILT_PASS; frontColor[cell] = show;
                } else {
                    pass[cell] = DIM_PASS; frontColor[cell] = plainColor;
                }
                overlay[cell] = (bits & LIT_WRONG) != 0;
                continue;
            }
            boolean wants = (bits & MISSING) != 0;
            boolean built = (bits & DONE) != 0;
            if (real) {
                boolean include = switch (filter) {
                    case ALL -> true;
                    case MISSING -> wants;
                    case WRONG -> (bits & WRONG) != 0;
                    case DONE -> built;
                };
                // Überwiegt das Fehlende, wird die Zelle blass gezeichnet.
                boolean dziura = include && missing.getInt(cell) > done.getInt(cell);
                // Example: 5 missing and 3 built blocks in an included cell give the pale pass and
                // lightened front and top colours.
                pass[cell] = !include ? DIM_PASS : dziura ? PALE_PASS : BUILT_PASS;
                frontColor[cell] = !include ? plainColor : dziura ? ghostColor(show) : show;
                int n = sichtbar.getInt(cell);
                // Die Oberseite trägt das Mittel der Blöcke mit freier Oberseite.
                int ghost = n == 0 ? show
                        : (0xff << 24) | (vRed.getInt(cell) / n << 16)
                                | (vGreen.getInt(cell) / n << 8) | (vBlue.getInt(cell) / n);
                backColor[cell] = !include ? plainColor : dziura ? ghostColor(ghost) : ghost;
                overlay[cell] = targetedWrong && (bits & WRONG) != 0;
                continue;
            }
            switch (filter) {
                case ALL -> {
                    int m = missing.getInt(cell);
                    int d = done.getInt(cell);
                    // l is the missing share, 1 for an empty count; 3 missing and 1 built give
                    // 0.75, so the alpha factor is 0.45 + 0.55 * 0.75 = 0.8625.
                    float l = m + d == 0 ? 1.0F : (float) m / (m + d);
                    boolean dziura = wants && missing.getInt(cell) > done.getInt(cell);
                    // A cell is pale when it wants blocks and either more are missing than built
                    // or none are built; otherwise built cells keep their colour and the rest are
                    // dimmed.
                    pass[cell] = dziura ? PALE_PASS : built ? BUILT_PASS : wants ? PALE_PASS : DIM_PASS;
                    frontColor[cell] = pass[cell] == PALE_PASS ? faded(markedColor, 0.45F + 0.55F * l)
                            : !built ? plainColor : show;
                }
                case MISSING -> {
                    int m = missing.getInt(cell);
                    int d = done.getInt(cell);
                    float l = m + d == 0 ? 1.0F : (float) m / (m + d);
                    pass[cell] = wants ? MARKED_PASS : DIM_PASS;
                    frontColor[cell] = wants ? faded(missingColor, 0.45F + 0.55F * l) : plainColor;
                }
                case DONE -> { pass[cell] = built ? BUILT_PASS : DIM_PASS; frontColor[cell] = built ? show : plainColor; }
                // Under the WRONG filter every cell is dimmed, and only the overlay shows wrong
                // blocks.
                default -> { pass[cell] = DIM_PASS; frontColor[cell] = plainColor; }
            }
            overlay[cell] = targetedWrong && (bits & WRONG) != 0;
        }

        int[][] out = new int[6][];
        int[] sizes = new int[6];
        // Teils gebaute, markierte Zellen bekommen eine grüne Kante, deren Deckkraft dem gebauten Anteil folgt.
        int[] outline = new int[count];
        for (int cell = 0; cell < count; cell++) {
            int n = done.getInt(cell);
            int pend = missing.getInt(cell);
            if (real || n == 0 || pass[cell] != PALE_PASS && pass[cell] != MARKED_PASS) continue;
            // Alpha grows from 160 toward 255 with the built share: 1 built of 4 gives 160 + 95 *
            // 0.25 = 183.75, rounded to 184.
            outline[cell] = Math.round(160.0F + 95.0F * ((float) n / (n + pend))) << 24 | 0x5AC878;
        }
        // Each pass array holds (cell, side, colour) triplets and starts at 3072 ints; add doubles
        // it when full.
        for (int which = 0; which < 6; which++) out[which] = new int[3072];
        int[] cells = keys.toIntArray();
        for (int cell = 0; cell < count; cell++) {
            // Recovers the cell coordinates from the stored offsets so that neighbours can be
            // looked up by key.
            int quantisation = axis == 0 ? 0 : cells[cell * 3] / cellSize;
            int cy = axis == 1 ? 0 : cells[cell * 3 + 1] / cellSize;
            int cz = axis == 2 ? 0 : cells[cell * 3 + 2] / cellSize;
            for (int side = 0; side < 6; side++) {
                int neighbour = index.get(key(quantisation + STEP[side][0], cy + STEP[side][1],
                        cz + STEP[side][2]));
                // A side is skipped only when the neighbour's pass covers this cell's pass;
                // without a neighbour the face is always drawn.
                boolean inside = neighbour >= 0 && covers(pass[neighbour], pass[cell]);
                if (!inside) {
                    // The upward side takes the top colour when one was set, which only the real
                    // look does.
                    add(out, sizes, pass[cell], cell, side, side == 1 && backColor[cell] != 0
                            ? backColor[cell] : frontColor[cell]);
                    if (outline[cell] != 0) add(out, sizes, PARTLY_PASS, cell, side, outline[cell]);
                }
                // Wrong overlay faces are drawn only on the boundary of a region of overlaid
                // cells, with colour 0.
                if (overlay[cell] && (neighbour < 0 || !overlay[neighbour])) {
                    add(out, sizes, WRONG_PASS, cell, side, 0);
                }
            }
        }
        // The cell offsets are returned alongside the triplets, whose first entry indexes them;
        // the fourth argument is null.
        return new PlanPicture.Faces(look, out, sizes, null, cells);
    }

    private static long key(int x, int y, int z) {
        // Packs each coordinate into 21 bits, x highest; the mask keeps negative values from
        // spilling into the other fields.
        return ((long) (x & 0x1F_FFFF) << 42) | ((long) (y & 0x1F_FFFF) << 21) | (z & 0x1F_FFFF);
    }

    private static int muted(int color) {
        // Averages each channel with 0x9c, pulling it halfway to grey: a red channel of 0x20
        // becomes (32 + 156) / 2 = 94. Alpha is left for the caller to set.
        return (((color >> 16) & 0xff) + 0x9c) / 2 << 16
                | (((color >> 8) & 0xff) + 0x9c) / 2 << 8
                | (((color & 0xff) + 0x9c) / 2);
    }

    /** Leicht durchscheinend und zu einem hellen Blaugrau aufgehellt. */
    private static int ghostColor(int color) {
        // Example: a black input gives channels 126, 153 and 191 with alpha 0xC8.
        return 0xC8 << 24
                | (((color >> 16) & 0xff) + 504) / 4 << 16
                | (((color >> 8) & 0xff) + 612) / 4 << 8
                | (((color & 0xff) + 765) / 4);
    }

    /** Nur die Deckkraft senken und alle Farbanteile unangetastet lassen. */
    private static int faded(int color, float factor) {
        factor = Math.min(1.0F, factor);
        // The factor is capped at 1 so alpha stays within its byte; 0xFF at 0.8625 becomes 220.
        return Math.round((color >>> 24) * factor) << 24 | (color & 0xffffff);
    }

    /** Verdeckt ein Nachbar mit diesem Pass die Fläche einer Zelle mit dem eigenen Pass? */
    private static boolean covers(int neighbour, int own) {
        // Built neighbours hide any face, marked ones hide every face except a built one, and the
        // remaining passes hide only pale and dim faces, so stronger cells keep their faces next
        // to weaker neighbours.
        return switch (neighbour) {
            case BUILT_PASS -> true;
            case MARKED_PASS -> own != BUILT_PASS;
            default -> own == PALE_PASS || own == DIM_PASS;
        };
    }

    private static void add(int[][] out, int[] sizes, int pass, int cell, int side, int color) {
        int index = sizes[pass];
        // Grows the array before writing so that a whole triplet always fits; sizes counts ints,
        // not faces.
        if (index + 3 > out[pass].length) out[pass] = Arrays.copyOf(out[pass], out[pass].length * 2);
        out[pass][index] = cell;
        out[pass][index + 1] = side;
        out[pass][index + 2] = color;
        sizes[pass] = index + 3;
    }
}
