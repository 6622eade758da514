// Stand-in for Minecraft 1.21.11's class_1044 (client/texture/AbstractTexture): plain, called members only.
package net.minecraft;

public abstract class class_1044 implements java.lang.AutoCloseable {
    public com.mojang.blaze3d.textures.GpuTexture field_56974; // ?
    public com.mojang.blaze3d.textures.GpuTextureView field_60597; // ?
}
