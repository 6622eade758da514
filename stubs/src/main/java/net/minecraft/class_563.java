// Stand-in for Minecraft 1.21.11's class_563 (client/render/entity/model/ElytraEntityModel): plain, called members only.
package net.minecraft;

public class class_563 extends class_583 {
    public void method_17079(class_10034 p0) { } // ?
}
