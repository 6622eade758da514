// Stand-in for Minecraft 1.21.11's class_308 (client/render/DiffuseLighting): plain, called members only.
package net.minecraft;

public class class_308 {
    public void method_71034(class_308.class_11274 p0) { } // ?
    public static class class_11274 {
        public static class_308.class_11274 field_60028; // ?
    }
}
