// Stand-in for Minecraft 1.21.11's class_2818 (world/chunk/WorldChunk): plain, called members only.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A 16x16 column of its world's blocks. */
public class class_2818 extends class_2791 {
    private final class_1937 world;

    public class_2818(class_1937 world, class_1923 pos) { super(pos); this.world = world; }

    public class_1937 getWorld() { return world; }
    /**
     * Positions outside this column give air here; the game's chunk wraps their x and z into its
     * own column instead.
     */
    @Override public class_2680 method_8320(class_2338 p) { // getBlockState
        return (p.method_10263() >> 4) == pos.field_9181 && (p.method_10260() >> 4) == pos.field_9180 ? world.method_8320(p) : class_1937.air();
    }
    @Override public int method_31607() { return world.method_31607(); } // getBottomY
    @Override public int height() { return world.height(); }
    public Map<class_2338, class_2586> method_12214() { // getBlockEntities
        Map<class_2338, class_2586> inChunk = new HashMap<>();
        world.blockEntities().forEach((p, be) -> {
            if ((p.method_10263() >> 4) == pos.field_9181 && (p.method_10260() >> 4) == pos.field_9180) inChunk.put(p, be);
        });
        return inChunk;
    }
    public boolean method_12223() { return false; } // isEmpty
}
