// Stand-in for Minecraft 1.21.11's class_562 (client/render/entity/model/CreeperEntityModel): plain, called members only.
package net.minecraft;

public class class_562 extends class_583 {
    public void method_62075(class_10010 p0) { } // ?
}
