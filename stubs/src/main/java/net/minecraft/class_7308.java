// Stand-in for Minecraft 1.21.11's class_7308 (client/render/entity/model/AllayEntityModel): plain, called members only.
package net.minecraft;

public class class_7308 extends class_583 implements class_3881 {
    public void method_42732(class_9996 p0) { } // ?
}
