// Stand-in for Minecraft 1.21.11's class_889 (client/render/entity/model/DolphinEntityModel): plain, called members only.
package net.minecraft;

public class class_889 extends class_583 {
    public void method_62076(class_10012 p0) { } // ?
}
