// Stand-in for Minecraft 1.21.11's class_3728 (client/util/SelectionManager): plain, called members only.
package net.minecraft;

public class class_3728 {
    public void method_16204() { } // putCursorAtEnd
}
