// Stand-in for Minecraft 1.21.11's sampler cache (RenderSystem.getSamplerCache()); its members keep their intermediary names.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> plain = new EnumMap<>(FilterMode.class);
    private final Map<FilterMode, GpuSampler> mipmapped = new EnumMap<>(FilterMode.class);

    /** A clamped sampler with the given filter. */
    public GpuSampler method_75294(FilterMode filter) { return plain.computeIfAbsent(filter, f -> new GpuSampler(f, false)); }

    /** A clamped sampler with the given filter, also used for mipmapped textures. */
    public GpuSampler method_75297(FilterMode filter) { return mipmapped.computeIfAbsent(filter, f -> new GpuSampler(f, true)); }
}
