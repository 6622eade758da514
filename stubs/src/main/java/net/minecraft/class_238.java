// Stand-in for Minecraft 1.21.11's class_238 (util/math/Box): plain, called members only.
package net.minecraft;

public class class_238 {
    public double field_1320; // maxX
    public double field_1321; // minZ
    public double field_1323; // minX
    public double field_1324; // maxZ
}
