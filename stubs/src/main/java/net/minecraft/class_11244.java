// Stand-in for Minecraft 1.21.11's class_11244 (?): plain, called members only.
package net.minecraft;

public class class_11244 {
    public com.mojang.blaze3d.pipeline.RenderPipeline comp_4055() { return null; } // ?
    public class_11231 comp_4056() { return null; } // ?
    public class_8030 comp_4069() { return null; } // ?
    public void method_70917(class_4588 p0, float p1) { } // ?
}
