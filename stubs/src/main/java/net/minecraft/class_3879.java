// Stand-in for Minecraft 1.21.11's class_3879 (client/model/Model): plain, called members only.
package net.minecraft;

public abstract class class_3879 {
    public void method_62100(class_4587 p0, class_4588 p1, int p2, int p3, int p4) { } // render
    public class_630 method_63512() { return null; } // getRootPart
    public void method_63514() { } // resetTransforms
    public static class class_9948 extends class_3879 {
    }
}
