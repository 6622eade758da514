/*
 * Reads a gzip-compressed NBT stream in a single pass. Top-level tags named "Metadata" become an
 * Info for visitor.info. Each compound inside "Regions" becomes a Region for visitor.region.
 * Everything else is skipped byte-exactly by skip. compound and value build plain Maps, Lists,
 * boxed numbers, strings and long arrays. A Region decodes its packed palette indices only when
 * at() is called.
 */
package de.alvera.preiswaechter.build;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Mini-Einleser der .litematic-Form: ein gzip-NBT mit Metadaten und Regionen, jede
 * Region mit Palette und dicht gepackten Block-Zuweisungen. Reine InputStream-API,
 * ohne Dateisystem und ohne Minecraft-Klassen.
 */
public final class Litematic {

  /**
   * Eine Region als Quader; negative Groessen zaehlen von der Position rueckwaerts,
   * gespeichert werden die kleinste Ecke und die Betraege.
   */
  public static final class Region {
    private final int x;
    private final int y;
    private final int z;
    private final int width;
    private final int height;
    private final int depth;
    private final List<String> palette;
    private final long[] packed;
    private final int bits;
    private final long mask;

    Region(int posX, int posY, int posZ, int sizeX, int sizeY, int sizeZ, List<String> palette, long[] packed) {
      // Moves the corner to the smallest coordinate, for example posX 5 and sizeX -3 give x = 5 +
      // min(0, -2) = 3 and width 3, covering 3..5, while a positive size leaves the position
      // unchanged.
      x = posX + Math.min(0, sizeX + 1);
      y = posY + Math.min(0, sizeY + 1);
      z = posZ + Math.min(0, sizeZ + 1);
      width = Math.abs(sizeX);
      height = Math.abs(sizeY);
      depth = Math.abs(sizeZ);
      this.palette = palette;
      this.packed = packed;
      // Bits per entry is the bit length of the highest palette index, at least 2: a palette of 5
      // has highest index 4 and needs 3 bits, and palettes of 1 or 2 entries use 2 bits.
      bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.size() - 1)));
      mask = (1L << bits) - 1;
    }

    public int minX() {
      return x;
    }

    public int minY() {
      return y;
    }

    public int minZ() {
      return z;
    }

    public int width() {
      return width;
    }

    public int height() {
      return height;
    }

    public int depth() {
      return depth;
    }

    public List<String> palette() {
      return palette;
    }

    public long volume() {
      return (long) width * height * depth;
    }

    public int at(int x, int y, int z) {
      // X varies fastest, then z, then y: with width 4 and depth 3, (x 1, y 2, z 1) maps to
      // (2*3+1)*4+1 = 29.
      return get(((long) y * depth + z) * width + x);
    }

    int get(long index) {
      // An entry may straddle two longs: with 5 bits, index 12 starts at bit 60, so the low 4 bits
      // come from packed[0] >>> 60 and the high bit from packed[1] << 4. At shift 0 an entry
      // always fits in one long, so the two-word branch never shifts by 64.
      long bitPos = index * bits;
      int first = (int) (bitPos >>> 6);
      int last = (int) ((bitPos + bits - 1) >>> 6);
      int shift = (int) (bitPos & 63);
      if (first >= packed.length) {
        return 0; // jenseits der gepackten Daten: Paletteneintrag 0
      }
      // If the second long is missing, only the bits found in the first long are returned.
      if (first == last || last >= packed.length) {
        return (int) ((packed[first] >>> shift) & mask);
      }
      return (int) (((packed[first] >>> shift) | (packed[last] << (64 - shift))) & mask);
    }
  }

  public record Info(String name, String author, String description, int sizeX, int sizeY,
                     int sizeZ, long blocks, long volume, int regions, long modified) {
  }

  /** Empfaenger des Einlesens, in der Reihenfolge der Datei. */
  public interface Visitor {
    void info(Info info);

    void region(Region region) throws IOException;
  }

  private Litematic() {
  }

  /** Liest den Strom einmal durch und reicht Metadaten und Regionen der Reihe nach durch. */
  public static void read(InputStream input, Visitor visitor) throws IOException {
    DataInputStream in = new DataInputStream(
        new BufferedInputStream(new GZIPInputStream(input, 65536), 65536));
    // The stream must start with a compound tag. readUTF matches NBT's name encoding, a 2-byte
    // length followed by modified UTF-8.
    if (in.readByte() != 10) { // TAG_Compound
      throw new IOException("Kein Litematica-Bauplan");
    }
    in.readUTF(); // Wurzelname
    while (true) {
      int type = in.readByte();
      if (type == 0) {
        break;
      }
      String name = in.readUTF();
      // Metadata and Regions count only as compounds. Any other type under these names is skipped.
      if (name.equals("Metadata") && type == 10) {
        visitor.info(info(compound(in)));
      } else if (name.equals("Regions") && type == 10) {
        while (true) {
          int regionType = in.readByte();
          if (regionType == 0) {
            break;
          }
          in.readUTF();
          if (regionType == 10) {
            Region region = region(compound(in));
            // Regions without a long-array BlockStates or a list palette are dropped silently.
            if (region != null) {
              visitor.region(region);
            }
          } else {
            skip(in, regionType);
          }
        }
      } else {
        skip(in, type);
      }
    }
  }

  /**
   * Missing or mistyped fields become "" or 0, and a missing EnclosingSize gives sizes of 0.
   */
  private static Info info(Map<String, Object> meta) {
    Map<String, Object> size = map(meta.get("EnclosingSize"));
    return new Info(text(meta.get("Name")), text(meta.get("Author")), text(meta.get("Description")),
        (int) number(size.get("x")), (int) number(size.get("y")), (int) number(size.get("z")),
        number(meta.get("TotalBlocks")), number(meta.get("TotalVolume")),
        (int) number(meta.get("RegionCount")), number(meta.get("TimeModified")));
  }

  private static Region region(Map<String, Object> data) {
    Map<String, Object> pos = map(data.get("Position"));
    Map<String, Object> size = map(data.get("Size"));
    // Position and Size may be absent and then default to 0. Only the block data and the palette
    // are mandatory.
    if (!(data.get("BlockStates") instanceof long[] packed)
        || !(data.get("BlockStatePalette") instanceof List<?> paletteTags)) {
      return null;
    }
    List<String> palette = new ArrayList<>();
    // Palette order is kept because the packed indices refer to positions in this list.
    for (Object entry : paletteTags) {
      palette.add(state(map(entry)));
    }
    return new Region((int) number(pos.get("x")), (int) number(pos.get("y")), (int) number(pos.get("z")),
        (int) number(size.get("x")), (int) number(size.get("y")), (int) number(size.get("z")),
        palette, packed);
  }

  /** Blockzustand zu seinem kanonischen String: name[prop=wert,...], Eigenschaften sortiert. */
  static String state(Map<String, Object> entry) {
    // Properties are sorted by key, so {half: bottom, facing: north} on "a:b" gives
    // "a:b[facing=north,half=bottom]" regardless of file order.
    String name = text(entry.get("Name"));
    Map<String, Object> props = map(entry.get("Properties"));
    if (props.isEmpty()) {
      return name;
    }
    StringBuilder out = new StringBuilder(name).append('[');
    boolean first = true;
    for (Map.Entry<String, Object> prop : new TreeMap<>(props).entrySet()) {
      out.append(first ? "" : ",").append(prop.getKey()).append('=').append(text(prop.getValue()));
      first = false;
    }
    return out.append(']').toString();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> map(Object tag) {
    // Any non-map tag, including null, yields an empty immutable map, which lets callers chain
    // lookups without null checks.
    return tag instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
  }

  private static String text(Object tag) {
    return tag == null ? "" : tag.toString();
  }

  private static long number(Object tag) {
    // Non-numbers count as 0, and float values are truncated by longValue.
    return tag instanceof Number n ? n.longValue() : 0;
  }

  private static Map<String, Object> compound(DataInputStream in) throws IOException {
    Map<String, Object> out = new LinkedHashMap<>();
    // Keeps file order. A repeated key keeps only its last value.
    for (int type = in.readByte(); type != 0; type = in.readByte()) {
      out.put(in.readUTF(), value(in, type));
    }
    return out;
  }

  /**
   * Types 7 and 11 are not decoded: the default case skips them and stores null. Unknown types
   * throw from skip.
   */
  static Object value(DataInputStream in, int type) throws IOException {
    return switch (type) {
      case 1 -> in.readByte();
      case 2 -> in.readShort();
      case 3 -> in.readInt();
      case 4 -> in.readLong();
      case 5 -> in.readFloat();
      case 6 -> in.readDouble();
      case 8 -> in.readUTF();
      case 10 -> compound(in);
      case 9 -> { // Liste
        int element = in.readByte();
        int count = in.readInt();
        // The initial capacity is capped at 65536, so a huge declared count allocates nothing up
        // front, and a negative count gives an empty list.
        List<Object> list = new ArrayList<>(Math.max(0, Math.min(count, 1 << 16)));
        for (int i = 0; i < count; i++) {
          list.add(value(in, element));
        }
        yield list;
      }
      case 12 -> { // LongArray
        int length = in.readInt();
        if (length < 0) {
          throw new IOException("Ungueltige LongArray-Laenge " + length);
        }
        // Grows by doubling as longs actually arrive: a length of 200000 goes 65536, 131072,
        // 200000. A truncated stream ends in an EOFException, not an oversized allocation.
        long[] array = new long[Math.min(length, 1 << 16)];
        for (int i = 0; i < length; i++) {
          if (i == array.length) {
            array = Arrays.copyOf(array, (int) Math.min(length, 2L * array.length));
          }
          array[i] = in.readLong();
        }
        yield array;
      }
      default -> {
        skip(in, type);
        yield null;
      }
    };
  }

  static void skip(DataInputStream in, int type) throws IOException {
    switch (type) {
      // Each case consumes exactly the payload of its type, without building values.
      case 1 -> in.skipNBytes(1);
      case 2 -> in.skipNBytes(2);
      case 3, 5 -> in.skipNBytes(4);
      case 4, 6 -> in.skipNBytes(8);
      case 7 -> in.skipNBytes(in.readInt()); // ByteArray
      case 11 -> in.skipNBytes(4 * (long) in.readInt()); // IntArray
      case 12 -> in.skipNBytes(8 * (long) in.readInt()); // LongArray
      case 8 -> in.skipNBytes(in.readUnsignedShort());
      case 9 -> { // Liste
        int element = in.readByte();
        // A negative count skips nothing.
        for (int i = in.readInt(); i-- > 0; ) {
          skip(in, element);
        }
      }
      case 10 -> { // Compound
        while (true) {
          int child = in.readByte();
          if (child == 0) {
            break;
          }
          in.skipNBytes(in.readUnsignedShort()); // Schluessel
          skip(in, child);
        }
      }
      // An unknown type aborts the whole read, because the length of its payload cannot be known.
      default -> throw new IOException("Unbekannter NBT-Typ " + type);
    }
  }
}
