// Stand-in for Minecraft 1.21.11's class_576 (client/render/entity/model/MagmaCubeEntityModel): plain, called members only.
package net.minecraft;

public class class_576 extends class_583 {
    public void method_22958(class_10067 p0) { } // ?
}
