// Stand-in for Minecraft 1.21.11's class_1058 (client/texture/Sprite): plain, called members only.
package net.minecraft;

/** A region of an atlas: its id and texture coordinates. */
public class class_1058 {
    private final class_2960 atlas;
    private final class_2960 id;
    private final float minU, maxU, minV, maxV;

    public class_1058(class_2960 atlas, class_2960 id, float minU, float maxU, float minV, float maxV) {
        this.atlas = atlas;
        this.id = id;
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    public class_2960 getAtlasId() { return atlas; }

    public class_2960 getId() { return id; }

    public float method_4594() { return minU; } // getMinU

    public float method_4577() { return maxU; } // getMaxU

    public float method_4593() { return minV; } // getMinV

    public float method_4575() { return maxV; } // getMaxV
}
