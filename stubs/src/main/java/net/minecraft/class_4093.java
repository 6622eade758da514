// Stand-in for Minecraft 1.21.11's class_4093 (util/thread/ReentrantThreadExecutor): plain, called members only.
package net.minecraft;

public abstract class class_4093 extends class_1255 {
}
