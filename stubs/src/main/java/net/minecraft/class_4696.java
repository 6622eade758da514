// Stand-in for Minecraft 1.21.11's class_4696 (client/render/RenderLayers): plain, called members only.
package net.minecraft;

public class class_4696 {
    public static class_11515 method_23679(class_2680 p0) { return null; } // getBlockLayer
}
