// Stand-in for Minecraft 1.21.11's class_1747 (item/BlockItem): plain, called members only.
package net.minecraft;

public class class_1747 extends class_1792 {
    public class_2248 method_7711() { return null; } // getBlock
}
