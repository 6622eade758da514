/*
 * Serializes one rectangular region of palette-indexed blocks as a gzip-compressed, big-endian NBT
 * tree. The int[] overload checks the size, counts cells whose index is not 0, packs the indices
 * with pack, and passes everything to the long[] overload. That overload writes the root compound:
 * version ints, Metadata, then Regions holding one region keyed by the given name with its
 * palette, packed BlockStates and four empty lists. The helpers write tag headers and payloads,
 * and each compound they open must be closed by an END byte in matching order.
 */
package de.alvera.preiswaechter.mapart;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class LitematicWriter {
    /**
     * NBT tag type ids; LONGS is the long-array type, and END both closes a compound and serves as
     * the element type of an empty list.
     */
    private static final int END = 0;
    private static final int INT = 3;
    private static final int LONG = 4;
    private static final int STRING = 8;
    private static final int LIST = 9;
    private static final int COMPOUND = 10;
    private static final int LONGS = 12;
    private static final int VERSION = 7;
    private static final int SUB_VERSION = 1;

    /**
     * An empty properties map omits the Properties compound; otherwise the map's iteration order
     * is the order the properties are written.
     */
    public record State(String name, Map<String, String> properties) {}

    private LitematicWriter() {}

    public static void write(
            OutputStream stream,
            String name,
            String author,
            String description,
            int width,
            int height,
            int depth,
            List<State> palette,
            int[] blocks,
            int dataVersion
    ) throws IOException {
        // Computed in long so large dimensions cannot overflow before the check; each value in
        // blocks must also stay below palette.size() to fit the bit width pack derives from it.
        long volume = (long) width * height * depth;
        if (blocks.length != volume) {
            throw new IllegalArgumentException("blocks " + blocks.length + " != volume " + volume);
        }
        int nonAir = 0;
        for (int block : blocks) {
            if (block != 0) {
                nonAir++;
            }
        }
        write(
                stream,
                name,
                author,
                description,
                width,
                height,
                depth,
                palette,
                pack(blocks, palette.size()),
                nonAir,
                dataVersion
        );
    }

    public static void write(
            OutputStream stream,
            String name,
            String author,
            String description,
            int width,
            int height,
            int depth,
            List<State> palette,
            long[] blockStates,
            int totalBlocks,
            int dataVersion
    ) throws IOException {
        long volume = (long) width * height * depth;
        long now = System.currentTimeMillis();
        // Closing the try block writes the gzip trailer and also closes the caller's stream.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(stream))) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            tag(out, INT, "MinecraftDataVersion");
            out.writeInt(dataVersion);
            tag(out, INT, "Version");
            out.writeInt(VERSION);
            tag(out, INT, "SubVersion");
            out.writeInt(SUB_VERSION);
            tag(out, COMPOUND, "Metadata");
            string(out, "Name", name);
            string(out, "Author", author);
            string(out, "Description", description);
            tag(out, INT, "RegionCount");
            out.writeInt(1);
            tag(out, INT, "TotalBlocks");
            out.writeInt(totalBlocks);
            tag(out, INT, "TotalVolume");
            // The field is an int, so volumes above Integer.MAX_VALUE are capped rather than
            // wrapped.
            out.writeInt((int) Math.min(Integer.MAX_VALUE, volume));
            tag(out, LONG, "TimeCreated");
            out.writeLong(now);
            tag(out, LONG, "TimeModified");
            out.writeLong(now);
            position(out, "EnclosingSize", width, height, depth);
            out.writeByte(END);
            tag(out, COMPOUND, "Regions");
            tag(out, COMPOUND, name);
            position(out, "Position", 0, 0, 0);
            position(out, "Size", width, height, depth);
            // List header: element type COMPOUND and the count, then each entry as an unnamed
            // compound closed by its own END.
            tag(out, LIST, "BlockStatePalette");
            out.writeByte(COMPOUND);
            out.writeInt(palette.size());
            for (State state : palette) {
                string(out, "Name", state.name());
                if (!state.properties().isEmpty()) {
                    tag(out, COMPOUND, "Properties");
                    for (Map.Entry<String, String> property : state.properties().entrySet()) {
                        string(out, property.getKey(), property.getValue());
                    }
                    out.writeByte(END);
                }
                out.writeByte(END);
            }
            tag(out, LONGS, "BlockStates");
            out.writeInt(blockStates.length);
            for (long value : blockStates) {
                out.writeLong(value);
            }
            // Each of these is written empty, with element type END and length 0.
            for (String empty : List.of("TileEntities", "Entities", "PendingBlockTicks", "PendingFluidTicks")) {
                tag(out, LIST, empty);
                out.writeByte(END);
                out.writeInt(0);
            }
            // Closes the region, then Regions, then the root.
            out.writeByte(END);
            out.writeByte(END);
            out.writeByte(END);
        }
    }

    /**
     * Bit length of the largest index, paletteSize - 1, but at least 2: size 5 gives 4, which
     * needs 3 bits, and sizes 0 to 2 all give 2.
     */
    static int bits(int paletteSize) {
        return Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
    }

    /**
     * Entries are laid end to end with no padding per long, so one may span two words; at 3 bits,
     * index 21 starts at bit 63.
     */
    static long[] pack(int[] blocks, int paletteSize) {
        int bits = bits(paletteSize);
        long[] packed = empty(blocks.length, bits);
        for (int i = 0; i < blocks.length; i++) {
            set(packed, bits, i, blocks[i]);
        }
        return packed;
    }

    /**
     * Rounds count times bits up to whole longs: 16384 entries at 4 bits fill 1024 longs.
     */
    static long[] empty(long count, int bits) {
        return new long[(int) ((count * bits + 63) / 64)];
    }

    /**
     * Writes by OR, so it needs a zeroed array, one write per index and a value that fits in bits.
     */
    static void set(long[] packed, int bits, long index, long value) {
        long bit = index * bits;
        int word = (int) (bit >>> 6);
        int offset = (int) (bit & 63);
        packed[word] |= value << offset;
        // An entry crossing a word boundary puts its upper bits at the bottom of the next word: at
        // 3 bits and offset 62, value >>> 2 goes there.
        if (offset + bits > 64) {
            packed[word + 1] |= value >>> (64 - offset);
        }
    }

    private static void tag(DataOutputStream stream, int type, String name) throws IOException {
        stream.writeByte(type);
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        stream.writeShort(bytes.length);
        stream.write(bytes);
    }

    private static void string(DataOutputStream stream, String name, String value) throws IOException {
        tag(stream, STRING, name);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        stream.writeShort(bytes.length);
        stream.write(bytes);
    }

    private static void position(DataOutputStream stream, String name, int x, int y, int z) throws IOException {
        tag(stream, COMPOUND, name);
        tag(stream, INT, "x");
        stream.writeInt(x);
        tag(stream, INT, "y");
        stream.writeInt(y);
        tag(stream, INT, "z");
        stream.writeInt(z);
        stream.writeByte(END);
    }
}
