// Stand-in for blaze3d's com.mojang.blaze3d.systems.CommandEncoder (ships with Minecraft 1.21.11): commands do nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

public class CommandEncoder {
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
                                     int destX, int destY, int sourceX, int sourceY, int width, int height) { }
}
