// Stand-in for Minecraft 1.21.11's class_5609 (client/model/ModelData): plain, called members only.
package net.minecraft;

public class class_5609 {
    public class_5610 method_32111() { return null; } // getRoot
}
