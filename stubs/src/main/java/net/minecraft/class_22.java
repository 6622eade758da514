// Stand-in for Minecraft 1.21.11's class_22 (item/map/MapState): plain, called members only.
package net.minecraft;

public class class_22 {
    /** 128 × 128 map colour bytes (colour id << 2 | brightness), row by row. */
    public byte[] field_122 = new byte[128 * 128]; // colors

    public class_22() { }
}
