// Stand-in for Minecraft 1.21.11's class_11242 (?): plain, called members only.
package net.minecraft;

public class class_11242 {
    public com.mojang.blaze3d.pipeline.RenderPipeline comp_4055; // ?
    public class_11231 comp_4056; // ?
    public class_8030 comp_4069; // ?
    public class_8030 comp_4274; // ?
}
