// Stand-in for Minecraft 1.21.11's class_1936 (world/WorldAccess): plain, called members only.
package net.minecraft;

public interface class_1936 extends class_5423, class_5424 {
    /** Particles are drawn, so the stand-in shows none. */
    default void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) { } // addParticle
}
