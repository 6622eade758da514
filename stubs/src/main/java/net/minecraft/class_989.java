// Stand-in for Minecraft 1.21.11's class_989 (client/render/entity/feature/HeldItemFeatureRenderer): plain, called members only.
package net.minecraft;

public class class_989 extends class_3887 {
    public void method_4192(class_10426 p0, class_10444 p1, class_1306 p2, class_4587 p3, class_4597 p4, int p5) { } // renderItem
}
