// Stand-in for Minecraft 1.21.11's class_11231 (client/gui/render/TextureSetup): plain, called members only.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTextureView;

/** The textures a gui element samples; up to three views. */
public record class_11231(GpuTextureView texture0, GpuTextureView texture1, GpuTextureView texture2) {
    private static final class_11231 EMPTY = new class_11231(null, null, null);

    public static class_11231 method_70899() { return EMPTY; } // empty
}
