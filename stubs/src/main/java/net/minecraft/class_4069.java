// Stand-in for Minecraft 1.21.11's class_4069 (client/gui/ParentElement): plain, called members only.
package net.minecraft;

/** An element holding child elements, one of which may have the focus. */
public interface class_4069 extends class_364 {
    java.util.List<? extends class_364> method_25396(); // children
    class_364 method_25399(); // getFocused
    void method_25395(class_364 focused); // setFocused
}
