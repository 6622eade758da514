// Stand-in for Minecraft 1.21.11's class_22 (item/map/MapState): plain, called members only.
package net.minecraft;

public class class_22 {
    public byte[] field_122; // colors
}
