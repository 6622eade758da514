package de.alvera.preiswaechter.v1_21_11;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_10789;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;

/**
 * Render types that write only depth, without color, cut out by the texture's alpha.
 */
final class AuraDepth {
    /** The alpha cutout threshold: texels below it write no depth. */
    private static final float SEEN = 0.3f;

    /** The pipeline is built once, the render types are cached by texture id. */
    private static RenderPipeline pipeline;
    private static final Map<class_2960, class_1921> TYPES = new HashMap<>();

    private AuraDepth() {
    }

    /**
     * The depth-only render type for the given texture, created on first use and cached.
     */
    static class_1921 of(class_2960 texture) {
        // Each texture gets one render type for the whole session; a second lookup returns the
        // same instance.
        class_1921 type = TYPES.get(texture);
        if (type == null) {
            if (pipeline == null) {
                // The entity shader with alpha cutout, no blending, no color write, depth write
                // on and no culling.
                pipeline = RenderPipeline.builder()
                        .withUniform("DynamicTransforms", class_10789.field_60031)
                        .withUniform("Projection", class_10789.field_60031)
                        .withUniform("Fog", class_10789.field_60031)
                        .withUniform("Lighting", class_10789.field_60031)
                        .withLocation(class_2960.method_60655("preiswaechter", "pipeline/aura_depth"))
                        .withVertexShader("core/entity")
                        .withFragmentShader("core/entity")
                        .withSampler("Sampler0")
                        .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
                        .withShaderDefine("EMISSIVE")
                        .withShaderDefine("NO_OVERLAY")
                        .withShaderDefine("ALPHA_CUTOUT", SEEN)
                        .withoutBlend()
                        .withColorWrite(false)
                        .withDepthWrite(true)
                        .withCull(false)
                        .build();
            }
            // Make sure the light type is created before this one.
            AuraLight.type();
            // Slashes are replaced because the texture path becomes part of the render type's
            // name, e.g. "a/b" gives "preiswaechter_aura_depth_a_b"; two paths differing only by
            // '/' versus '_' share that name.
            type = ScreenWarp.create("preiswaechter_aura_depth_" + texture.method_12832().replace('/', '_'),
                    class_12247.method_75927(pipeline)
                            .method_75934("Sampler0", texture)
                            .method_75938());
            // Each new type is passed on to DragonFireEffects.late the moment it is created, not
            // when it is first drawn.
            DragonFireEffects.late(type);
            TYPES.put(texture, type);
        }
        return type;
    }
}
