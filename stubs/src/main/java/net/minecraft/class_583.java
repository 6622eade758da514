// Stand-in for Minecraft 1.21.11's class_583 (client/render/entity/model/EntityModel): plain, called members only.
package net.minecraft;

public abstract class class_583 extends class_3879 {
    public void method_2819(class_10017 p0) { } // setAngles
}
