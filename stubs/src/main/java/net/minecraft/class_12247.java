// Stand-in for Minecraft 1.21.11's class_12247 (render layer setup: pipeline and textures): plain, called members only.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_12247 {
    private final RenderPipeline pipeline;
    private final Map<String, class_2960> textures;

    private class_12247(RenderPipeline pipeline, Map<String, class_2960> textures) {
        this.pipeline = pipeline;
        this.textures = Collections.unmodifiableMap(textures);
    }

    /** Starts a setup for the given pipeline. */
    public static Builder method_75927(RenderPipeline pipeline) { return new Builder(pipeline); } // builder

    public RenderPipeline pipeline() { return pipeline; }

    public Map<String, class_2960> textures() { return textures; }

    public static class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, class_2960> textures = new LinkedHashMap<>();

        Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder method_75934(String sampler, class_2960 texture) { textures.put(sampler, texture); return this; } // texture

        public class_12247 method_75938() { return new class_12247(pipeline, new LinkedHashMap<>(textures)); } // build
    }
}
