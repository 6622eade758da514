// Stand-in for Minecraft 1.21.11's class_241 (util/math/Vec2f): plain, called members only.
package net.minecraft;

public class class_241 {
    public static class_241 field_1340; // ZERO
}
