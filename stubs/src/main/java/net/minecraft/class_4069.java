// Stand-in for Minecraft 1.21.11's class_4069 (client/gui/ParentElement): plain, called members only.
package net.minecraft;

public interface class_4069 extends class_364 {
    default void method_25395(class_364 p0) { } // setFocused
    default java.util.List method_25396() { return null; } // children
    default class_364 method_25399() { return null; } // getFocused
}
