// Stand-in for Minecraft 1.21.11's class_1292 (entity/effect/StatusEffectUtil): plain, called members only.
package net.minecraft;

public class class_1292 {
    public static class_2561 method_5577(class_1293 p0, float p1, float p2) { return null; } // getDurationText
}
