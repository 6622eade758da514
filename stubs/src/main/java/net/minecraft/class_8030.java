// Stand-in for Minecraft 1.21.11's class_8030 (client/gui/ScreenRect): plain, called members only.
package net.minecraft;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** A rectangle on the screen: left, top, width (comp_1196) and height (comp_1197). */
public record class_8030(int x, int y, int comp_1196, int comp_1197) {
    private static final class_8030 EMPTY = new class_8030(0, 0, 0, 0);

    public static class_8030 method_48248() { return EMPTY; } // empty
    public int method_49618() { return y; } // getTop
    public int method_49619() { return y + comp_1197; } // getBottom
    public int method_49620() { return x; } // getLeft
    public int method_49621() { return x + comp_1196; } // getRight

    public boolean contains(int px, int py) {
        return px >= x && px < method_49621() && py >= y && py < method_49619();
    }

    /** The overlap with the other rectangle, or null when they do not overlap. */
    public class_8030 method_49701(class_8030 other) { // intersection
        int left = Math.max(x, other.x), top = Math.max(y, other.y);
        int right = Math.min(method_49621(), other.method_49621()), bottom = Math.min(method_49619(), other.method_49619());
        return left < right && top < bottom ? new class_8030(left, top, right - left, bottom - top) : null;
    }

    /** The rectangle around the four corners after the transform. */
    public class_8030 method_65185(Matrix3x2f transform) { // transformEachVertex
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            Vector2f p = transform.transformPosition(new Vector2f(i % 2 == 0 ? x : method_49621(), i < 2 ? y : method_49619()));
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        int left = (int) Math.floor(minX), top = (int) Math.floor(minY);
        return new class_8030(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
    }

    public class_8030 method_71523(Matrix3x2f transform) { return method_65185(transform); } // transformEachVertex
}
