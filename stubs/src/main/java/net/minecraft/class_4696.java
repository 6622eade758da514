// Stand-in for Minecraft 1.21.11's class_4696 (client/render/RenderLayers): plain, called members only.
package net.minecraft;

/** Which pass a block is drawn in; the stand-in has no translucent-block list, so all are solid. */
public class class_4696 {
    public static class_11515 method_23679(class_2680 state) { return class_11515.SOLID; } // getBlockLayer
}
