// Stand-in for Minecraft 1.21.11's class_10799 (client/gl/RenderPipelines): plain, called members only.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

/** The pipelines the project names. */
public class class_10799 {
    public static final RenderPipeline field_56826 = pipeline("entity_translucent", class_290.field_1580); // ?
    public static final RenderPipeline field_56879 = pipeline("gui", class_290.POSITION_COLOR); // ?
    public static final RenderPipeline field_56883 = pipeline("gui_textured", class_290.POSITION_TEXTURE_COLOR); // ?

    /**
     * Only the location and vertex format are set here, whereas the game's own pipelines also name
     * their shaders and their blend and depth settings.
     */
    private static RenderPipeline pipeline(String name, VertexFormat format) {
        return RenderPipeline.builder().withLocation(class_2960.method_60656("pipeline/" + name))
                .withVertexFormat(format, VertexFormat.class_5596.field_27382).build();
    }
}
