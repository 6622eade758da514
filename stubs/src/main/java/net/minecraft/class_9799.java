// Stand-in for Minecraft 1.21.11's class_9799 (client/util/BufferAllocator): plain, called members only.
package net.minecraft;

public class class_9799 implements java.lang.AutoCloseable {
}
