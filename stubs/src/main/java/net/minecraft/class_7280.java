// Stand-in for Minecraft 1.21.11's class_7280 (client/render/entity/model/WardenEntityModel): plain, called members only.
package net.minecraft;

public class class_7280 extends class_583 {
    public void method_42580(class_10081 p0) { } // ?
}
