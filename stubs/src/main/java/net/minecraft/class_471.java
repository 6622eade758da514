// Stand-in for Minecraft 1.21.11's class_471 (client/gui/screen/ingame/AnvilScreen): plain, called members only.
package net.minecraft;

public class class_471 extends class_4894 {
    public class_342 field_2821; // nameField
    public void method_2403(String p0) { } // onRenamed
}
