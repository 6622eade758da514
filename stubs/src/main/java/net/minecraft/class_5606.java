// Stand-in for Minecraft 1.21.11's class_5606 (client/model/ModelPartBuilder): plain, called members only.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Collects the boxes of one part. */
public class class_5606 {
    /** One box as built: corner, size, growth, texture offset and mirroring. */
    public record Box(float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation,
                      int u, int v, boolean mirror) {
        /**
         * Texture offset and mirroring are dropped here; the game's cuboids map their faces from
         * them.
         */
        class_630.class_628 bake() {
            return new class_630.class_628(x, y, z, sizeX, sizeY, sizeZ, dilation.x, dilation.y, dilation.z);
        }
    }

    private final List<Box> boxes = new ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;

    public static class_5606 method_32108() { return new class_5606(); } // create

    public class_5606 method_32101(int u, int v) { this.u = u; this.v = v; return this; } // uv

    public class_5606 method_32106(boolean mirror) { this.mirror = mirror; return this; } // mirrored

    public class_5606 method_32097(float x, float y, float z, float sizeX, float sizeY, float sizeZ) { // cuboid
        return method_32098(x, y, z, sizeX, sizeY, sizeZ, class_5605.NONE);
    }

    public class_5606 method_32098(float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation) { // cuboid
        boxes.add(new Box(x, y, z, sizeX, sizeY, sizeZ, dilation, u, v, mirror));
        return this;
    }

    public List<Box> method_32107() { return List.copyOf(boxes); } // build
}
