// Stand-in for Minecraft 1.21.11's class_588 (client/render/entity/model/PhantomEntityModel): plain, called members only.
package net.minecraft;

public class class_588 extends class_583 {
    public void method_33686(class_10052 p0) { } // ?
}
