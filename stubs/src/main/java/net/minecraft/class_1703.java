// Stand-in for Minecraft 1.21.11's class_1703 (screen/ScreenHandler): plain, called members only.
package net.minecraft;

public abstract class class_1703 {
    public class_2371 field_7761; // slots
    public int field_7763; // syncId
    public class_1799 method_34255() { return null; } // getCursorStack
}
