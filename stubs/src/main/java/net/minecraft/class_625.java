// Stand-in for Minecraft 1.21.11's class_625 (client/render/entity/DragonEntityModel): plain, called members only.
package net.minecraft;

public class class_625 extends class_583 {
    public void method_23621(class_10015 p0) { } // ?
}
