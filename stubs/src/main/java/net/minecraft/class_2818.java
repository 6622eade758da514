// Stand-in for Minecraft 1.21.11's class_2818 (world/chunk/WorldChunk): plain, called members only.
package net.minecraft;

public class class_2818 extends class_2791 {
    public java.util.Map method_12214() { return null; } // getBlockEntities
    public boolean method_12223() { return false; } // isEmpty
}
