// Stand-in for Minecraft 1.21.11's class_276 (client/gl/Framebuffer): plain, called members only.
package net.minecraft;

/** A framebuffer; there is no GPU here, so it has no color attachment. */
public abstract class class_276 {
    public com.mojang.blaze3d.textures.GpuTexture method_30277() { return null; } // getColorAttachment
}
