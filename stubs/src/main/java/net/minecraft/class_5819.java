// Stand-in for Minecraft 1.21.11's class_5819 (util/math/random/Random): plain, called members only.
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43049(long seed) { return new Seeded(seed); } // create

    float method_43057(); // nextFloat

    /** A random source on java.util.Random. */
    final class Seeded implements class_5819 {
        private final java.util.Random random;

        Seeded(long seed) { random = new java.util.Random(seed); }

        @Override public float method_43057() { return random.nextFloat(); }
    }
}
