// Stand-in for Minecraft 1.21.11's class_591 (client/render/entity/model/PlayerEntityModel): plain, called members only.
package net.minecraft;

public class class_591 extends class_572 {
    public void method_62110(class_10055 p0) { } // ?
}
