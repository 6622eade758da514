// Stand-in for Minecraft 1.21.11's class_2586 (block/entity/BlockEntity): plain, called members only.
package net.minecraft;

public abstract class class_2586 {
    public class_1937 method_10997() { return null; } // getWorld
    public class_2680 method_11010() { return null; } // getCachedState
    public boolean method_11015() { return false; } // isRemoved
    public class_2338 method_11016() { return null; } // getPos
}
