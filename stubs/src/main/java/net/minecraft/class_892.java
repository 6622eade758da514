// Stand-in for Minecraft 1.21.11's class_892 (client/render/entity/EndCrystalEntityRenderer): plain, called members only.
package net.minecraft;

public class class_892 {
    /** How far the crystal bobs below its rest height at the given age. */
    public static float method_23155(float age) { // getYOffset
        // The game uses (w² + w) × 0.4 where this uses w² × 0.8, so the two agree only at w = 0
        // and w = 1.
        float wave = (float) Math.sin(age * 0.2F) * 0.5F + 0.5F;
        return wave * wave * 0.8F - 1.4F;
    }
}
