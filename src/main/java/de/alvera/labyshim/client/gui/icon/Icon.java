package de.alvera.labyshim.client.gui.icon;

import de.alvera.labyshim.client.resources.ResourceLocation;

import java.util.function.Supplier;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * A sprite handle: renders a sub-region of a texture. The texture is given as a {@link Supplier}
 * and resolved when it is needed.
 * <p>The {@code textureWidth}/{@code textureHeight} parameters are the underlying texture's pixel
 * dimensions.</p>
 */
public final class Icon {

    private final Supplier<ResourceLocation> texture;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int textureWidth;
    private final int textureHeight;

    private Icon(Supplier<ResourceLocation> texture, int x, int y, int width, int height,
                 int textureWidth, int textureHeight) {
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    /** Whole-texture icon, using a 1x1 region of a 1x1 texture size. */
    public static Icon texture(ResourceLocation texture) {
        // With region 1x1 on a 1x1 texture, the UVs cover 0..1, i.e. the full texture.
        return new Icon(() -> texture, 0, 0, 1, 1, 1, 1);
    }

    /** Sub-region of a sprite-sheet texture. */
    public static Icon sprite(
        Supplier<ResourceLocation> texture,
        int x,
        int y,
        int width,
        int height,
        int textureWidth,
        int textureHeight
    ) {
        return new Icon(texture, x, y, width, height, textureWidth, textureHeight);
    }

    public static Icon sprite(
        ResourceLocation texture,
        int x,
        int y,
        int width,
        int height,
        int textureWidth,
        int textureHeight
    ) {
        return sprite(() -> texture, x, y, width, height, textureWidth, textureHeight);
    }

    /**
     * The aspect ratio {@code width / height} as a float, or {@link Float#NaN} when none is set.
     */
    private float aspect = Float.NaN;

    /**
     * Sets the aspect ratio from a resolution; a height of zero yields {@link Float#NaN}.
     */
    public Icon resolution(int aspectWidth, int aspectHeight) {
        // Example: resolution(16, 9) gives about 1.778.
        aspect = aspectHeight == 0 ? Float.NaN : ((float) aspectWidth / aspectHeight);
        return this;
    }

    /** The aspect ratio ({@code width / height}) or {@link Float#NaN} if not available. */
    public float aspect() {
        return aspect;
    }

    public class_2960 texture() {
        return texture.get().vanilla();
    }

    public float u0() {
        // UVs are fractions of the texture: x=16 on a 64-wide texture gives u0 0.25; a
        // textureWidth of 0 would give Infinity or NaN.
        return (float)x / textureWidth;
    }

    public float v0() {
        return (float)y / textureHeight;
    }

    public float u1() {
        return (float)(x + width) / textureWidth;
    }

    public float v1() {
        return (float)(y + height) / textureHeight;
    }

    /**
     * Draws the icon scaled to {@code (renderWidth, renderHeight)} at the given origin, {@code
     * color} multiplied over the sampled texel.
     */
    public void render(class_332 graphics, float x, float y, float renderWidth, float renderHeight, int color) {
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(x, y);
        // Scaling the region's pixel size to the requested size; e.g. a 16x16 region drawn at 32x8
        // scales by 2 and 0.5. Zero width or height gives an infinite scale.
        graphics.method_51448().scale(renderWidth / width, renderHeight / height);
        // The region is drawn at its native size under the scaled matrix, which is why the scale
        // step is needed.
        graphics.method_25293(class_10799.field_56883, texture(), 0, 0, this.x, this.y, width, height, width, height, textureWidth, textureHeight, color);
        // Pop pairs with the push above so the translate and scale do not leak into later draws.
        graphics.method_51448().popMatrix();
    }
}
