// Stand-in for Minecraft 1.21.11's class_1263 (inventory/Inventory): plain, called members only.
package net.minecraft;

public interface class_1263 {
    default class_1799 method_5438(int p0) { return null; } // getStack
    default int method_5439() { return 0; } // size
    default void method_5447(int p0, class_1799 p1) { } // setStack
}
