// Stand-in for Minecraft 1.21.11's class_9799 (client/util/BufferAllocator): plain, called members only.
package net.minecraft;

/** A native buffer of the given size for building vertices; kept on the heap here. */
public class class_9799 implements AutoCloseable {
    private java.nio.ByteBuffer buffer;

    public class_9799(int size) { this.buffer = java.nio.ByteBuffer.allocate(size); }

    @Override public void close() { buffer = null; }
}
