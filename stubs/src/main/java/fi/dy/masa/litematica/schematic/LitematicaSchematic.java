// Stand-in for Litematica's fi.dy.masa.litematica.schematic.LitematicaSchematic: plain, called members only.
package fi.dy.masa.litematica.schematic;

import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * A schematic read from a .litematic file (gzip-compressed NBT): the "Metadata" compound and the "Regions", each
 * with its Position, signed Size, BlockStatePalette and packed BlockStates.
 */
public class LitematicaSchematic {
    private final Path file;
    private final SchematicMetadata metadata;
    private final Map<String, class_2338> positions = new LinkedHashMap<>();
    private final Map<String, class_2338> sizes = new LinkedHashMap<>();
    private final Map<String, LitematicaBlockStateContainer> containers = new LinkedHashMap<>();

    private LitematicaSchematic(Path file, SchematicMetadata metadata) {
        this.file = file;
        this.metadata = metadata;
    }

    /** Reads the file; {@code null} if it is missing or not a readable .litematic. */
    public static LitematicaSchematic createFromFile(Path file) {
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // This reader parses the NBT itself, and the file's Version tag is neither checked nor
            // used to upgrade old data, unlike Litematica, which reads through the game's NBT code
            // and handles schematic versions.
            Map<String, Object> root = Nbt.readRoot(new DataInputStream(in));
            return root == null ? null : fromTag(file, root);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static LitematicaSchematic fromTag(Path file, Map<String, Object> root) {
        // Only EnclosingSize and TotalBlocks are kept from the metadata, unlike Litematica, which
        // also reads the name, author, description, region count, volume and creation and
        // modification times.
        Map<String, Object> meta = compound(root.get("Metadata"));
        Map<String, Object> regions = compound(root.get("Regions"));
        if (regions.isEmpty()) {
            return null;
        }
        LitematicaSchematic schematic = new LitematicaSchematic(file,
                new SchematicMetadata(vec(meta.get("EnclosingSize")), number(meta.get("TotalBlocks"))));
        for (Map.Entry<String, Object> entry : regions.entrySet()) {
            // Each region's entities, block entities and pending block ticks are skipped here,
            // unlike Litematica, which reads them into the schematic along with the blocks.
            Map<String, Object> region = compound(entry.getValue());
            class_2338 size = vec(region.get("Size"));
            int sx = Math.abs(size.method_10263());
            int sy = Math.abs(size.method_10264());
            int sz = Math.abs(size.method_10260());
            List<Object> paletteTag = region.get("BlockStatePalette") instanceof List<?> list
                    ? (List<Object>) list : List.of();
            class_2680[] palette = new class_2680[Math.max(1, paletteTag.size())];
            for (int i = 0; i < paletteTag.size(); i++) {
                Map<String, Object> entryTag = compound(paletteTag.get(i));
                Map<String, String> properties = new LinkedHashMap<>();
                compound(entryTag.get("Properties")).forEach((key, value) -> properties.put(key, String.valueOf(value)));
                palette[i] = state(String.valueOf(entryTag.get("Name")), properties);
            }
            long[] data = region.get("BlockStates") instanceof long[] longs ? longs : new long[0];
            schematic.positions.put(entry.getKey(), vec(region.get("Position")));
            schematic.sizes.put(entry.getKey(), size);
            schematic.containers.put(entry.getKey(), new LitematicaBlockStateContainer(sx, sy, sz, palette, data));
        }
        return schematic;
    }

    /**
     * The block state named in a palette entry: the block from the block registry (air if the game doesn't know it),
     * in the state whose properties match the given ones, the default state's values standing for the rest.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static class_2680 state(String name, Map<String, String> properties) {
        class_2960 id = class_2960.method_12829(name);
        class_2248 block = null;
        if (id != null && class_7923.field_41175 != null) {
            Object found = class_7923.field_41175.method_63535(id);
            if (found instanceof class_2248 b) {
                block = b;
            }
        }
        if (block == null) {
            block = class_2246.field_10124;
        }
        class_2680 standard = block.method_9564();
        if (properties.isEmpty() || standard == null) {
            return standard;
        }
        for (Object each : block.method_9595().method_11662()) {
            class_2680 candidate = (class_2680) each;
            boolean fits = true;
            for (Object p : candidate.method_28501()) {
                class_2769 property = (class_2769) p;
                String wanted = properties.get(property.method_11899());
                if (wanted == null) {
                    wanted = property.method_11901(standard.method_11654(property));
                }
                if (!wanted.equals(property.method_11901(candidate.method_11654(property)))) {
                    fits = false;
                    break;
                }
            }
            if (fits) {
                return candidate;
            }
        }
        return standard;
    }

    public Path getFile() {
        return this.file;
    }

    public SchematicMetadata getMetadata() {
        return this.metadata;
    }

    /** The signed size of each sub-region, by name (negative where the region runs backwards from its position). */
    public Map<String, class_2338> getAreaSizes() {
        return Collections.unmodifiableMap(this.sizes);
    }

    public class_2338 getAreaSize(String region) {
        return this.sizes.get(region);
    }

    /** Where the sub-region starts, relative to the schematic's origin. */
    public class_2338 getSubRegionPosition(String region) {
        return this.positions.get(region);
    }

    public LitematicaBlockStateContainer getSubRegionContainer(String region) {
        return this.containers.get(region);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> compound(Object tag) {
        return tag instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private static int number(Object tag) {
        return tag instanceof Number n ? n.intValue() : 0;
    }

    private static class_2338 vec(Object tag) {
        Map<String, Object> xyz = compound(tag);
        return new class_2338(number(xyz.get("x")), number(xyz.get("y")), number(xyz.get("z")));
    }

    /**
     * Reads NBT: a tag is a type byte, a name (unsigned short length, UTF-8) and a payload. Compounds become maps,
     * lists become lists, arrays stay Java arrays, numbers are boxed.
     */
    static final class Nbt {
        private static final int MAX_DEPTH = 512;

        private Nbt() {}

        static Map<String, Object> readRoot(DataInputStream in) throws IOException {
            int type = in.readUnsignedByte();
            if (type != 10) {
                return null;
            }
            string(in);
            return compound(in, 0);
        }

        private static Map<String, Object> compound(DataInputStream in, int depth) throws IOException {
            Map<String, Object> map = new LinkedHashMap<>();
            while (true) {
                int type = in.readUnsignedByte();
                if (type == 0) {
                    return map;
                }
                String name = string(in);
                map.put(name, payload(in, type, depth + 1));
            }
        }

        private static Object payload(DataInputStream in, int type, int depth) throws IOException {
            if (depth > MAX_DEPTH) {
                throw new IOException("NBT too deep");
            }
            switch (type) {
                case 1: return in.readByte();
                case 2: return in.readShort();
                case 3: return in.readInt();
                case 4: return in.readLong();
                case 5: return in.readFloat();
                case 6: return in.readDouble();
                case 7: {
                    byte[] bytes = new byte[length(in)];
                    in.readFully(bytes);
                    return bytes;
                }
                case 8: return string(in);
                case 9: {
                    int elementType = in.readUnsignedByte();
                    int count = length(in);
                    List<Object> list = new ArrayList<>(Math.min(count, 4096));
                    for (int i = 0; i < count; i++) {
                        list.add(payload(in, elementType, depth + 1));
                    }
                    return list;
                }
                case 10: return compound(in, depth);
                case 11: {
                    int[] ints = new int[length(in)];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = in.readInt();
                    }
                    return ints;
                }
                case 12: {
                    long[] longs = new long[length(in)];
                    for (int i = 0; i < longs.length; i++) {
                        longs[i] = in.readLong();
                    }
                    return longs;
                }
                default: throw new IOException("unknown NBT tag type " + type);
            }
        }

        private static int length(DataInputStream in) throws IOException {
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("negative NBT length");
            }
            return length;
        }

        private static String string(DataInputStream in) throws IOException {
            byte[] bytes = new byte[in.readUnsignedShort()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
