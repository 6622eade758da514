// Stand-in for Minecraft 1.21.11's class_2520 (nbt/NbtElement): plain, called members only.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public interface class_2520 {
    byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, BYTE_ARRAY = 7, STRING = 8, LIST = 9,
            COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    byte method_10711(); // getType
    class_2520 method_10707(); // copy
    void method_10713(DataOutput out) throws IOException; // write
    default Optional<String> method_68658() { return Optional.empty(); } // asString
    default Optional<Number> method_68600() { return Optional.empty(); } // asNumber

    /** Reads the payload of an element of type {@code type} (the binary NBT format). */
    static class_2520 read(byte type, DataInput in, int depth) throws IOException {
        // Only depth is limited here; the game's reader also charges every element against an
        // NbtSizeTracker byte quota.
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (type) {
            case BYTE: return new class_2514.Value(BYTE, in.readByte());
            case SHORT: return new class_2514.Value(SHORT, in.readShort());
            case INT: return class_2497.method_23247(in.readInt());
            case LONG: return new class_2514.Value(LONG, in.readLong());
            case FLOAT: return new class_2514.Value(FLOAT, in.readFloat());
            case DOUBLE: return new class_2514.Value(DOUBLE, in.readDouble());
            case BYTE_ARRAY: { byte[] b = new byte[in.readInt()]; in.readFully(b); return new class_2483.Bytes(b); }
            case STRING: return class_2519.method_23256(in.readUTF());
            case LIST: {
                byte elem = in.readByte();
                int n = in.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < n; i++) {
                    class_2520 e = read(elem, in, depth + 1);
                    // A mixed list is written with each non-compound wrapped under the key "".
                    if (e instanceof class_2487 c && c.method_10546() == 1 && c.method_10545("")) e = c.method_10580("");
                    list.add(e);
                }
                return list;
            }
            case COMPOUND: {
                class_2487 c = new class_2487();
                byte t;
                while ((t = in.readByte()) != END) { String key = in.readUTF(); c.method_10566(key, read(t, in, depth + 1)); }
                return c;
            }
            case INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new class_2495(a); }
            case LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new class_2483.Longs(a); }
            default: throw new IOException("Invalid NBT tag type " + type);
        }
    }
}
