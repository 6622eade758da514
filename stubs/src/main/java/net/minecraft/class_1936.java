// Stand-in for Minecraft 1.21.11's class_1936 (world/WorldAccess): plain, called members only.
package net.minecraft;

public interface class_1936 extends class_5423, class_5424 {
    default void method_8406(class_2394 p0, double p1, double p2, double p3, double p4, double p5, double p6) { } // addParticle
}
