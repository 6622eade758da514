// Stand-in for Minecraft 1.21.11's class_3887 (client/render/entity/feature/FeatureRenderer): plain, called members only.
package net.minecraft;

public abstract class class_3887 {
    public class_583 method_17165() { return null; } // getContextModel
    public void method_4199(class_4587 p0, class_4597 p1, int p2, class_10017 p3, float p4, float p5) { } // render
}
