// Stand-in for Minecraft 1.21.11's class_1923 (util/math/ChunkPos): plain, called members only.
package net.minecraft;

public class class_1923 {
    public int field_9180; // z
    public int field_9181; // x
    public static int method_8325(long p0) { return 0; } // getPackedX
    public static long method_8331(int p0, int p1) { return 0; } // toLong
    public static int method_8332(long p0) { return 0; } // getPackedZ
}
