/*
 * Decodes a gzip-compressed NBT structure file and hands it to a Litematic.Visitor as one info
 * record followed by one region. The root compound is read entry by entry: size, palette or
 * palettes, and author are read as values, while each block entry is collected as a flat quadruple
 * in a growing int array. Any other entry is passed to Litematic.skip so the stream stays aligned.
 * Once the root ends, size and palette must both be present; the grid is then filled with air,
 * in-range blocks are written in y-z-x order, and pack bit-packs the cells.
 */
package de.alvera.preiswaechter.build;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Liest einen gzip-komprimierten Strukturbauplan (NBT) und reicht ihn als eine einzige Region weiter.
 */
public final class StructureNbt {

    /**
     * Tag ids compared against the type byte that comes before each named entry; END closes a
     * compound.
     */
    private static final int END = 0;
    private static final int INT = 3;
    private static final int LIST = 9;
    private static final int COMPOUND = 10;

    /**
     * Palette state used to fill unset cells; it is not counted as solid.
     */
    private static final String AIR = "minecraft:air";

    /** Wie viele Blöcke ein Plan höchstens umfassen darf. */
    private static final long MAX_VOLUME = 1 << 26;

    private StructureNbt() {
    }

    /**
     * Liest einen gepackten Plan und sendet ihn als ein einziges Raster an den Besucher.
     *
     * @param name der Name, unter dem der Plan gemeldet wird
     */
    public static void read(InputStream input, String name, Litematic.Visitor visitor) throws IOException {
        // Every read below consumes this stream in order, so each entry must be fully parsed or
        // skipped before the next tag byte is read.
        var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input, 0x10000), 0x10000));
        if (in.readByte() != COMPOUND) {
            throw new IOException("Kein Strukturbauplan");
        }
        // Root compound name, read only to move the stream forward.
        in.readUTF();

        // These stay null or empty until their entries appear, so entries may come in any order.
        // Blocks are stored raw and checked against size and palette only after the root ends.
        int[] size = null;
        List<String> palette = null;
        String author = "";

        // Je Block vier Werte: x, y, z und Zustand; das Feld wächst bei Bedarf.
        var all = new int[4096];
        // Number of ints used in all, always a multiple of four; the block count is blocks / 4.
        int blocks = 0;
        while (true) {
            byte tag = in.readByte();
            if (tag == END) {
                break;
            }
            var key = in.readUTF();
            // Only LIST tags are accepted for these keys; a key with another tag type falls
            // through to the final skip.
            if (key.equals("size") && tag == LIST) {
                size = ints(Litematic.value(in, tag));
            } else if (key.equals("palette") && tag == LIST) {
                palette = states(Litematic.value(in, tag));
            } else if (key.equals("palettes") && tag == LIST && palette == null) {
                // Von mehreren Paletten wird nur die erste genutzt.
                if (Litematic.value(in, tag) instanceof List<?> palettes && !palettes.isEmpty()) {
                    // Only reached while no palette is set, and a later plain palette entry still
                    // overwrites it. An empty palettes list leaves palette null, which fails the
                    // check after the loop.
                    palette = states(palettes.get(0));
                }
            } else if (key.equals("author") && tag == 8) {
                // The author value is read directly with readUTF; an author entry with any other
                // tag is skipped.
                author = in.readUTF();
            } else if (key.equals("blocks") && tag == LIST) {
                // The list header (element tag, then element count) is read by hand so blocks can
                // be parsed one at a time instead of building the whole list.
                byte entry = in.readByte();
                int count = in.readInt();
                // Elements that are not compounds cannot be blocks; each one is skipped so the
                // next root tag is read at the right position.
                if (entry != COMPOUND) {
                    for (int i = 0; i < count; i++) {
                        Litematic.skip(in, entry);
                    }
                    continue;
                }
                for (int i = 0; i < count; i++) {
                    var block = block(in);
                    if (block != null) {
                        // Capacity doubles when the next quadruple would not fit. For example,
                        // 4096 ints hold 1024 blocks, and the 1025th block grows the array to
                        // 8192.
                        if (blocks + 4 > all.length) {
                            all = Arrays.copyOf(all, all.length * 2);
                        }
                        System.arraycopy(block, 0, all, blocks, 4);
                        blocks += 4;
                    }
                }
            } else {
                Litematic.skip(in, tag);
            }
        }
        // A missing size, a size with fewer than three numbers, or a missing palette rejects the
        // file; blocks are not required.
        if (size == null || size.length < 3 || palette == null) {
            throw new IOException("Kein Strukturbauplan");
        }
        // Zero or negative dimensions are raised to 1, so the grid always has at least one cell.
        int sx = Math.max(1, size[0]);
        int sy = Math.max(1, size[1]);
        int sz = Math.max(1, size[2]);
        // Computed as a long so the product cannot overflow before the limit check. MAX_VOLUME is
        // 1 << 26 = 67,108,864 cells, which also keeps the int cast for the cell array in range.
        long volume = (long) sx * sy * sz;
        if (volume > MAX_VOLUME) {
            throw new IOException("Zu groß für einen Strukturbauplan");
        }
        // Luft muss in der Palette stehen, sie füllt alle nicht belegten Zellen.
        var states = new ArrayList<>(palette);
        // Working on a copy lets air be appended without changing palette. An appended air index
        // equals the old size; for example, a 5-entry palette gets air at index 5.
        int air = states.indexOf(AIR);
        if (air < 0) {
            air = states.size();
            states.add(AIR);
        }
        var cells = new int[(int) volume];
        Arrays.fill(cells, air);
        long solid = 0;
        // Blocks outside the grid, or with a state index outside the original palette, are
        // dropped. A later block at the same position overwrites an earlier one.
        for (int i = 0; i < blocks; i += 4) {
            int x = all[i];
            int y = all[i + 1];
            int z = all[i + 2];
            int state = all[i + 3];
            if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz || state < 0 || state >= palette.size()) {
                continue;
            }
            // x varies fastest, then z, then y. For size 4x2x3, block (1,1,2) lands at (1*3+2)*4+1
            // = 21.
            cells[(y * sz + z) * sx + x] = state;
            // Each written non-air block entry adds one to solid.
            if (!palette.get(state).equals(AIR)) {
                solid++;
            }
        }
        // The visitor receives the info first, then a single region at origin 0,0,0 spanning the
        // whole size with the extended state list.
        visitor.info(new Litematic.Info(name, author, "", sx, sy, sz, solid, volume, 1, 0));
        visitor.region(new Litematic.Region(0, 0, 0, sx, sy, sz, states, pack(cells, states.size())));
    }

    /** Liest einen Blockeintrag als {x, y, z, Zustand}; ohne Position oder Zustand {@code null}. */
    private static int[] block(DataInputStream in) throws IOException {
        // Defaults are position 0,0,0 and state -1 as a not-yet-seen marker; a block is returned
        // only if a usable pos and a non-negative state were both read.
        var cell = new int[]{0, 0, 0, -1};
        boolean placed = false;
        while (true) {
            byte tag = in.readByte();
            if (tag == END) {
                return placed && cell[3] >= 0 ? cell : null;
            }
            var key = in.readUTF();
            if (key.equals("state") && tag == INT) {
                cell[3] = in.readInt();
            } else if (key.equals("pos") && tag == LIST) {
                // A pos list with fewer than three numbers leaves placed unchanged, so the block
                // is dropped unless another pos entry in the same compound is valid.
                var pos = ints(Litematic.value(in, tag));
                if (pos.length >= 3) {
                    cell[0] = pos[0];
                    cell[1] = pos[1];
                    cell[2] = pos[2];
                    placed = true;
                }
            } else {
                // Übrige Felder wie nbt werden übersprungen.
                Litematic.skip(in, tag);
            }
        }
    }

    /**
     * Returns an empty array for a non-list value and uses 0 for entries that are not numbers.
     */
    private static int[] ints(Object value) {
        if (!(value instanceof List<?> all)) {
            return new int[0];
        }
        var result = new int[all.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = all.get(i) instanceof Number number ? number.intValue() : 0;
        }
        return result;
    }

    /**
     * Each entry goes through Litematic.state, and an entry that is not a map is passed as an
     * empty map. A non-list value yields an empty but non-null palette, which passes the later
     * presence check.
     */
    private static List<String> states(Object value) {
        var result = new ArrayList<String>();
        if (value instanceof List<?> all) {
            for (var entry : all) {
                result.add(Litematic.state(entry instanceof Map<?, ?> state ? (Map<String, Object>) state : Map.of()));
            }
        }
        return result;
    }

    /** Packt die Zustandsindizes dicht in Longs; ein Eintrag darf eine Wortgrenze überspannen. */
    static long[] pack(int[] cells, int states) {
        // Bits per entry: enough for the highest index, states - 1, but at least 2. For example, 5
        // states give highest index 4 and 3 bits; 2 states give 1 bit, raised to 2.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, states - 1)));
        // Rounds the total bit count up to whole longs; 10 cells of 3 bits are 30 bits and need
        // one long.
        var longs = new long[(int) (((long) cells.length * bits + 63) / 64)];
        for (int i = 0; i < cells.length; i++) {
            long bit = (long) i * bits;
            int word = (int) (bit >>> 6);
            int offset = (int) (bit & 63);
            // Only the low bits of the entry width are kept, so a value cannot spill into its
            // neighbours.
            long value = cells[i] & ((1L << bits) - 1);
            longs[word] |= value << offset;
            // An entry crossing a word boundary puts its upper bits at the low end of the next
            // long. With 3 bits at offset 62, two bits land in word and one in word + 1.
            if (offset + bits > 64) {
                longs[word + 1] |= value >>> (64 - offset);
            }
        }
        return longs;
    }
}
