// Stand-in for Minecraft 1.21.11's class_5819 (util/math/random/Random): plain, called members only.
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43049(long p0) { return null; } // create
    default float method_43057() { return 0; } // nextFloat
}
