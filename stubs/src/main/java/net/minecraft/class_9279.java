// Stand-in for Minecraft 1.21.11's class_9279 (component/type/NbtComponent): plain, called members only.
package net.minecraft;

public class class_9279 {
    public boolean method_57458() { return false; } // isEmpty
    public class_2487 method_57461() { return null; } // copyNbt
}
