// Stand-in for blaze3d's com.mojang.blaze3d.pipeline.RenderPipeline (ships with Minecraft 1.21.11): a plain description, nothing is compiled.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_10789;
import net.minecraft.class_2960;

public class RenderPipeline {
    /**
     * Keeps the builder itself, so calls on the builder after build() still change this pipeline,
     * whereas blaze3d's build() copies the values out.
     */
    private final Builder from;

    private RenderPipeline(Builder from) { this.from = from; }

    public static Builder builder() { return new Builder(); }

    public class_2960 getLocation() { return from.location; }

    public VertexFormat getVertexFormat() { return from.format; }

    public VertexFormat.class_5596 getVertexFormatMode() { return from.mode; }

    @Override public String toString() { return "RenderPipeline[" + from.location + "]"; }

    public static class Builder {
        private final Map<String, class_10789> uniforms = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, Object> defines = new LinkedHashMap<>();
        private class_2960 location;
        private String vertexShader;
        private String fragmentShader;
        private VertexFormat format;
        private VertexFormat.class_5596 mode;
        private boolean blend = true;
        private boolean colorWrite = true;
        private boolean depthWrite = true;
        private boolean cull = true;
        private DepthTestFunction depthTest = DepthTestFunction.LEQUAL_DEPTH_TEST;

        public Builder withUniform(String name, class_10789 type) { uniforms.put(name, type); return this; }
        public Builder withLocation(class_2960 location) { this.location = location; return this; }
        public Builder withVertexShader(String shader) { vertexShader = shader; return this; }
        public Builder withFragmentShader(String shader) { fragmentShader = shader; return this; }
        public Builder withSampler(String name) { samplers.add(name); return this; }
        public Builder withVertexFormat(VertexFormat format, VertexFormat.class_5596 mode) { this.format = format; this.mode = mode; return this; }
        public Builder withShaderDefine(String name) { defines.put(name, Boolean.TRUE); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }
        public Builder withShaderDefine(String name, int value) { defines.put(name, value); return this; }
        public Builder withoutBlend() { blend = false; return this; }
        public Builder withColorWrite(boolean write) { colorWrite = write; return this; }
        public Builder withDepthWrite(boolean write) { depthWrite = write; return this; }
        public Builder withDepthTestFunction(DepthTestFunction function) { depthTest = function; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        /**
         * Checks nothing, so a missing location or shader passes here, whereas blaze3d's build()
         * throws an IllegalStateException.
         */
        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
