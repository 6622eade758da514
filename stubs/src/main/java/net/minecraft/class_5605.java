// Stand-in for Minecraft 1.21.11's class_5605 (client/model/Dilation): plain, called members only.
package net.minecraft;

/** How much a box grows on each axis. */
public class class_5605 {
    public static final class_5605 NONE = new class_5605(0.0F);
    final float x;
    final float y;
    final float z;

    public class_5605(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

    public class_5605(float all) { this(all, all, all); }
}
