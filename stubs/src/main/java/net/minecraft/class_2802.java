// Stand-in for Minecraft 1.21.11's class_2802 (world/chunk/ChunkManager): plain, called members only.
package net.minecraft;

public abstract class class_2802 implements AutoCloseable {
    /**
     * Always null here, so isChunkLoaded is false; the game looks the chunk up.
     */
    public class_2818 method_12126(int x, int z, boolean create) { return null; } // getWorldChunk
    public boolean method_12123(int x, int z) { return method_12126(x, z, false) != null; } // isChunkLoaded
    @Override public void close() { }
}
