// Stand-in for Minecraft 1.21.11's class_8242 (block/entity/SignText): plain, called members only.
package net.minecraft;

public class class_8242 {
    public class_2561 method_49859(int p0, boolean p1) { return null; } // getMessage
}
