// Stand-in for Minecraft 1.21.11's class_2802 (world/chunk/ChunkManager): plain, called members only.
package net.minecraft;

public abstract class class_2802 implements java.lang.AutoCloseable {
    public boolean method_12123(int p0, int p1) { return false; } // isChunkLoaded
    public class_2818 method_12126(int p0, int p1, boolean p2) { return null; } // getWorldChunk
}
