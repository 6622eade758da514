// Stand-in for Minecraft 1.21.11's class_4538 (world/WorldView): plain, called members only.
package net.minecraft;

public interface class_4538 extends class_1920, class_1941, class_8235 {
    class_4543 method_22385(); // getBiomeAccess
    class_5455 method_30349(); // getRegistryManager
    class_2874 method_8597(); // getDimension
    default boolean method_8393(int chunkX, int chunkZ) { return true; } // isChunkLoaded
    default int method_8594() { return 0; } // getAmbientDarkness
    /** One above the highest block that is not air in the column, or the bottom if there is none. */
    default int method_8624(class_2902.class_2903 type, int x, int z) { // getTopY
        class_2338.class_2339 pos = new class_2338.class_2339();
        // The type is ignored here; in Minecraft the heightmap type decides which blocks count as
        // the top.
        for (int y = topYExclusive() - 1; y >= method_31607(); y--) {
            class_2680 state = method_8320(pos.method_10103(x, y, z));
            if (state != null && !state.method_26215()) return y + 1;
        }
        return method_31607();
    }
}
