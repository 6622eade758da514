// Stand-in for Minecraft 1.21.11's class_6227 (client/render/entity/model/GoatEntityModel): plain, called members only.
package net.minecraft;

public class class_6227 extends class_597 {
    public void method_35741(class_10030 p0) { } // ?
}
