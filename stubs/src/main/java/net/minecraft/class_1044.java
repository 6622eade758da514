// Stand-in for Minecraft 1.21.11's class_1044 (client/texture/AbstractTexture): plain, called members only.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A texture: its GPU texture, the view on it and the sampler it is read with. */
public abstract class class_1044 implements AutoCloseable {
    protected GpuTexture field_56974; // glTexture
    protected GpuTextureView field_60597; // glTextureView
    protected GpuSampler field_63613; // sampler

    public GpuTexture getGlTexture() { return field_56974; }

    public GpuTextureView getGlTextureView() { return field_60597; }

    public GpuSampler getSampler() { return field_63613; }

    @Override
    public void close() {
        if (field_60597 != null) { field_60597.close(); field_60597 = null; }
        if (field_56974 != null) { field_56974.close(); field_56974 = null; }
    }
}
