// Stand-in for blaze3d's com.mojang.blaze3d.textures.GpuTextureView (ships with Minecraft 1.21.11).
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    /**
     * Keeps no base mip level or count.
     */
    public GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return texture; }
    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}
