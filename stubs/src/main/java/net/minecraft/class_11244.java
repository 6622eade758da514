// Stand-in for Minecraft 1.21.11's class_11244 (client/gui/render/state/SimpleGuiElementRenderState): plain, called members only.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** A gui element made of vertices: its pipeline, textures, scissor and the vertices themselves. */
public interface class_11244 extends class_11384 {
    void method_70917(class_4588 vertices); // setupVertices

    RenderPipeline comp_4055(); // pipeline

    class_11231 comp_4056(); // textureSetup

    class_8030 comp_4069(); // scissorArea
}
