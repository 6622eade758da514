// Stand-in for Minecraft 1.21.11's class_241 (util/math/Vec2f): plain, called members only.
package net.minecraft;

public class class_241 {
    public static final class_241 field_1340 = new class_241(0, 0); // ZERO
    public final float x, y;

    public class_241(float x, float y) { this.x = x; this.y = y; }
}
