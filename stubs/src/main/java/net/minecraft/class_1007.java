// Stand-in for Minecraft 1.21.11's class_1007 (client/render/entity/PlayerEntityRenderer): plain, called members only.
package net.minecraft;

public class class_1007 extends class_922 {
    public void method_23205(class_4587 p0, class_4597 p1, int p2, class_2960 p3, class_630 p4, boolean p5) { } // renderArm
}
