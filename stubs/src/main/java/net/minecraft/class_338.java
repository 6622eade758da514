// Stand-in for Minecraft 1.21.11's class_338 (client/gui/hud/ChatHud): plain, called members only.
package net.minecraft;

public class class_338 {
    public java.util.List field_2061; // messages
    public void method_1803(String p0) { } // addToMessageHistory
    public static int method_1806(double p0) { return 0; } // getWidth
    public void method_1812(class_2561 p0) { } // addMessage
    public void method_1817() { } // reset
    public static int method_1818(double p0) { return 0; } // getHeight
    public void method_44811(class_2561 p0, class_7469 p1, class_7591 p2) { } // addMessage
}
