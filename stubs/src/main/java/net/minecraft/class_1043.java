// Stand-in for Minecraft 1.21.11's class_1043 (client/texture/NativeImageBackedTexture): plain, called members only.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

/** A texture made from an image in memory; uploading only (re)makes the GPU holder of that size. */
public class class_1043 extends class_1044 {
    private final Supplier<String> label;
    private class_1011 image;

    public class_1043(Supplier<String> label, class_1011 image) {
        this.label = label;
        this.image = image;
        createTexture();
        method_4524();
    }

    public class_1043(Supplier<String> label, int width, int height, boolean useMipmaps) {
        this(label, new class_1011(width, height, useMipmaps));
    }

    private void createTexture() {
        if (image == null) return;
        super.close();
        field_56974 = RenderSystem.getDevice().createTexture(label, 5, TextureFormat.RGBA8, image.method_4307(), image.method_4323(), 1, 1);
        field_60597 = RenderSystem.getDevice().createTextureView(field_56974);
        if (field_63613 == null) field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
    }

    public void method_4524() { } // upload: nothing leaves memory in the stand-in

    public class_1011 method_4525() { return image; } // getImage

    public void setImage(class_1011 image) {
        if (this.image != null) this.image.close();
        this.image = image;
        createTexture();
    }

    @Override
    public void close() {
        if (image != null) { image.close(); image = null; }
        super.close();
    }
}
