// Stand-in for Minecraft 1.21.11's class_10799 (?): plain, called members only.
package net.minecraft;

public class class_10799 {
    public static com.mojang.blaze3d.pipeline.RenderPipeline field_56826; // ?
    public static com.mojang.blaze3d.pipeline.RenderPipeline field_56879; // ?
    public static com.mojang.blaze3d.pipeline.RenderPipeline field_56883; // ?
}
