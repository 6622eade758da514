// Stand-in for Minecraft 1.21.11's class_1923 (util/math/ChunkPos): plain, called members only.
package net.minecraft;

public class class_1923 {
    public final int field_9181; // x
    public final int field_9180; // z

    public class_1923(int x, int z) { field_9181 = x; field_9180 = z; }
    public class_1923(class_2338 pos) { this(pos.method_10263() >> 4, pos.method_10260() >> 4); }

    public static long method_8331(int x, int z) { return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32; } // toLong
    public static int method_8325(long l) { return (int) (l & 0xFFFFFFFFL); } // getPackedX
    public static int method_8332(long l) { return (int) (l >>> 32); } // getPackedZ
    public long toLong() { return method_8331(field_9181, field_9180); }

    @Override public boolean equals(Object o) { return o instanceof class_1923 c && c.field_9181 == field_9181 && c.field_9180 == field_9180; }
    /**
     * Hashes the packed long, unlike Minecraft's ChunkPos, which mixes x and z with its own
     * formula.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
