// Stand-in for Minecraft 1.21.11's class_3968 (client/render/entity/model/AbstractZombieModel): plain, called members only.
package net.minecraft;

public abstract class class_3968 extends class_572 {
    public void method_17791(class_10086 p0) { } // ?
}
