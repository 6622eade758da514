// Stand-in for blaze3d's com.mojang.blaze3d.textures.GpuTexture (ships with Minecraft 1.21.11): a sized holder, no GPU memory.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int mipLevels;
    private boolean closed;

    public GpuTexture(String label, TextureFormat format, int width, int height, int mipLevels) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mipLevel) { return Math.max(1, width >> mipLevel); }
    public int getHeight(int mipLevel) { return Math.max(1, height >> mipLevel); }
    public int getMipLevels() { return mipLevels; }
    public TextureFormat getFormat() { return format; }
    public String getLabel() { return label; }
    public boolean isClosed() { return closed; }

    /**
     * Only sets the flag; blaze3d's texture also frees its GPU memory.
     */
    @Override public void close() { closed = true; }
}
