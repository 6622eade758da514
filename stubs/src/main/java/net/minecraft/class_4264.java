// Stand-in for Minecraft 1.21.11's class_4264 (client/gui/widget/PressableWidget): plain, called members only.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    public void method_25306() { } // onPress
}
