// Stand-in for Minecraft 1.21.11's class_804 (client/render/model/json/Transformation): plain, called members only.
package net.minecraft;

public class class_804 {
    public static class_804 field_4284; // IDENTITY
    public void method_23075(boolean p0, class_4587.class_4665 p1) { } // apply
}
