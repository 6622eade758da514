// Stand-in for blaze3d's sampler object (ships with Minecraft 1.21.11): remembers its filter only.
package com.mojang.blaze3d.textures;

public class GpuSampler {
    private final FilterMode filter;
    private final boolean mipmaps;

    public GpuSampler(FilterMode filter, boolean mipmaps) { this.filter = filter; this.mipmaps = mipmaps; }

    public FilterMode filter() { return filter; }
    public boolean mipmaps() { return mipmaps; }
}
