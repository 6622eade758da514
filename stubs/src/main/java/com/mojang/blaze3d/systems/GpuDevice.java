// Stand-in for blaze3d's com.mojang.blaze3d.systems.GpuDevice (ships with Minecraft 1.21.11): makes plain texture holders.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

public class GpuDevice {
    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format,
                                    int width, int height, int depthOrLayers, int mipLevels) {
        // Usage and depthOrLayers are ignored and no GPU memory is allocated, unlike blaze3d's
        // device.
        return new GpuTexture(label == null ? null : label.get(), format, width, height, mipLevels);
    }

    public GpuTexture createTexture(String label, int usage, TextureFormat format,
                                    int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(label, format, width, height, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
}
