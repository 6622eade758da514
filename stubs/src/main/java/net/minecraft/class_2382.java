// Stand-in for Minecraft 1.21.11's class_2382 (util/math/Vec3i): plain, called members only.
package net.minecraft;

public class class_2382 implements java.lang.Comparable {
    public int method_10260() { return 0; } // getZ
    public int method_10263() { return 0; } // getX
    public int method_10264() { return 0; } // getY
    public String method_23854() { return null; } // toShortString
}
