// Stand-in for Minecraft 1.21.11's class_1293 (entity/effect/StatusEffectInstance): plain, called members only.
package net.minecraft;

public class class_1293 implements java.lang.Comparable {
    public int method_5578() { return 0; } // getAmplifier
    public class_6880 method_5579() { return null; } // getEffectType
    public boolean method_5592() { return false; } // shouldShowIcon
}
