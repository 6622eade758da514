// Stand-in for Minecraft 1.21.11's class_5603 (client/model/ModelTransform): plain, called members only.
package net.minecraft;

public record class_5603(float comp_2997, float comp_2998, float comp_2999) {
    public static class_5603 field_27701; // NONE
    public static class_5603 method_32091(float p0, float p1, float p2, float p3, float p4, float p5) { return null; } // of
}
