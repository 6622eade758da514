// Stand-in for Minecraft 1.21.11's class_2791 (world/chunk/Chunk): plain, called members only.
package net.minecraft;

public abstract class class_2791 implements class_8527 {
    protected final class_1923 pos;

    protected class_2791(class_1923 pos) { this.pos = pos; }

    public class_1923 method_12004() { return pos; } // getPos
}
