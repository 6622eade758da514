// Stand-in for Minecraft 1.21.11's class_4538 (world/WorldView): plain, called members only.
package net.minecraft;

public interface class_4538 extends class_1920, class_1941, class_8235 {
    default class_4543 method_22385() { return null; } // getBiomeAccess
    default class_5455 method_30349() { return null; } // getRegistryManager
    default boolean method_8393(int p0, int p1) { return false; } // isChunkLoaded
    default int method_8594() { return 0; } // getAmbientDarkness
    default class_2874 method_8597() { return null; } // getDimension
    default int method_8624(class_2902.class_2903 p0, int p1, int p2) { return 0; } // getTopY
}
