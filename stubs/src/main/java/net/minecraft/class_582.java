// Stand-in for Minecraft 1.21.11's class_582 (client/render/entity/model/FelineEntityModel): plain, called members only.
package net.minecraft;

public class class_582 extends class_583 {
    public void method_62087(class_10024 p0) { } // ?
}
