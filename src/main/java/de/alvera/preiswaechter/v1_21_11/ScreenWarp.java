/*
 * Draws a copy of the current frame onto a grid of textured quads placed a fixed distance in front
 * of the camera. Each grid point's texture coordinate is shifted to make a ripple and a moving
 * wave, and glow rings and frost planes are added to the staged quad map. draw takes the copy only
 * when none has been taken since the last end, and end clears that flag. The invert post effect
 * follows a per-frame vote: begin clears wanted, any number of wantInverted calls OR into it, and
 * end switches the effect only when the vote differs from the current state.
 */
package de.alvera.preiswaechter.v1_21_11;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import de.alvera.preiswaechter.draw.arsenal.ScreenFx;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import net.minecraft.class_1041;
import net.minecraft.class_1044;
import net.minecraft.class_10789;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Warps a copy of the game screen with ripples and waves, and switches the invert effect. */
final class ScreenWarp {
    /**
     * A texture holder whose texture, view and sampler fields are inherited. Each take refills the
     * texture from the screen and reallocates only when the screen size changes.
     */
    private static final class Grab extends class_1044 {
        /**
         * Size of the current allocation, compared with the screen's size in take to decide when
         * to rebuild.
         */
        private int width;
        private int height;

        /** Copies the main framebuffer's color texture; {@code false} if there is none. */
        boolean take() {
            // A null texture makes take fail, and draw then skips the warp for this frame.
            GpuTexture screen = class_310.method_1551().method_1522().method_30277();
            if (screen == null) {
                return false;
            }
            // Mip level 0 size; the copy below covers the whole of level 0.
            int width = screen.getWidth(0);
            int height = screen.getHeight(0);
            GpuDevice device = RenderSystem.getDevice();
            // Rebuild on first use or after a resize, for example 1920x1080 to 1280x720; otherwise
            // the existing texture is reused and only overwritten.
            if (field_56974 == null || width != this.width || height != this.height) {
                // Release the old view and texture before replacing them, so each resize doesn't
                // leave the previous pair open.
                if (field_56974 != null) {
                    field_60597.close();
                    field_56974.close();
                }
                // Same width and height as the screen, so the copy below can cover it whole.
                field_56974 = device.createTexture(() -> "ChronoKit screen", 5, TextureFormat.RGBA8, width, height, 1, 1);
                field_60597 = device.createTextureView(field_56974);
                // Linear filtering smooths the texels the warp samples between grid points.
                field_63613 = RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR);
                this.width = width;
                this.height = height;
            }
            // Copies from origin 0,0 at mip 0 over the full size on every call, so the grab shows
            // the latest frame.
            device.createCommandEncoder().copyTextureToTexture(screen, field_56974, 0, 0, 0, 0, 0, width, height);
            return true;
        }
    }

    /**
     * Id under which take registers the grab, and which the warp render type binds as Sampler0.
     */
    private static final class_2960 GRAB = class_2960.method_60655("preiswaechter", "show/screen_grab");
    /**
     * Passed to the post effect setter, and compared with the active effect in invert before
     * clearing.
     */
    private static final class_2960 INVERT = class_2960.method_60656("invert");

    /**
     * View-space distance of the warped picture; the rings are drawn at 98% of it so they sit just
     * in front.
     */
    private static final float DEPTH = 16f;

    /**
     * Mesh resolution: 28 by 16 cells, which means 29 by 17 sampled points and 448 quads.
     */
    private static final int COLUMNS = 28;
    private static final int ROWS = 16;

    /**
     * Created and registered lazily by take.
     */
    private static Grab grab;
    /**
     * Render type cached after its first build in laying.
     */
    private static class_1921 laying;
    /**
     * True once this frame's copy succeeded; reset in end.
     */
    private static boolean taken;

    /**
     * Whether this class currently has the invert effect set, so invert acts only on changes.
     */
    private static boolean inverted;

    /** Set when any caller wants the screen inverted this frame. */
    private static boolean wanted;

    private ScreenWarp() {
    }

    /** Draws the warped screen grab and, with chroma, two glowing rings around the ripple. */
    static void draw(Map<class_1921, ViewQuads> staged, ScreenFx look, int light) {
        // Skips when the look doesn't warp or no copy can be made.
        if (!look.warps() || !(taken || take())) {
            return;
        }
        // The max guards against a zero height.
        float aspect = (float) grab.width / Math.max(1, grab.height);
        // Half extent of the view at DEPTH for a 70 degree vertical field: 16 * tan(35°) ≈ 11.2,
        // so the picture spans about 22.4 units tall.
        float halfHeight = DEPTH * (float) Math.tan(Math.toRadians(35.0D));
        float halfWidth = halfHeight * aspect;
        // Zoom is the larger of 8% of look.zoom and 1.4% of wave, pulling samples toward the
        // ripple center. A color of -1 sets every channel and alpha to full.
        layer(staged.computeIfAbsent(laying(), ignored -> new ViewQuads()), look, aspect,
                halfWidth, halfHeight, Math.max(0.08f * look.zoom(), 0.014f * look.wave()),
                -1, light);
        // Rings are drawn only when both chroma and ripple are above the threshold.
        if (look.chroma() > 0.01f && look.ripple() > 0.01f) {
            ViewQuads glows = ShowEffects.glowing(staged, ShowEffects.FLAT);
            // Maps the ripple center from 0..1 picture coordinates to view units; rippleX 0.75
            // gives x = 0.5 * halfWidth.
            float x = (2f * look.rippleX() - 1f) * halfWidth;
            float y = (2f * look.rippleY() - 1f) * halfHeight;
            // Same band width as in sample. The rings sit 0.4 reach inside and outside the ripple
            // radius, and the radius is converted by 2 * halfHeight because sample measures it in
            // picture heights.
            float reach = 0.07f + 0.08f * look.rippleRadius();
            ring(glows, x, y, (look.rippleRadius() - reach * 0.4f) * 2f * halfHeight,
                    0.024f * halfHeight, ShowEffects.color(0.55f * look.chroma(), 0.3f, 0.95f, 1f),
                    light);
            ring(glows, x, y, (look.rippleRadius() + reach * 0.4f) * 2f * halfHeight,
                    0.024f * halfHeight, ShowEffects.color(0.55f * look.chroma(), 1f, 0.3f, 0.9f),
                    light);
        }
    }

    /**
     * Builds the warp render type once, using the beacon beam shaders with no blend, no depth
     * test, no depth write and no culling, and binds the grab texture through Sampler0.
     */
    private static class_1921 laying() {
        if (laying == null) {
            laying = create("preiswaechter_screen_warp", class_12247.method_75927(
                            RenderPipeline.builder()
                                    .withUniform("DynamicTransforms", class_10789.field_60031)
                                    .withUniform("Projection", class_10789.field_60031)
                                    .withUniform("Fog", class_10789.field_60031)
                                    .withLocation(class_2960.method_60655("preiswaechter",
                                            "pipeline/screen_warp"))
                                    .withVertexShader("core/rendertype_beacon_beam")
                                    .withFragmentShader("core/rendertype_beacon_beam")
                                    .withSampler("Sampler0")
                                    .withVertexFormat(class_290.field_1590, VertexFormat.class_5596.field_27382)
                                    .withoutBlend()
                                    .withDepthWrite(false)
                                    .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
                                    .withCull(false)
                                    .build())
                    .method_75934("Sampler0", GRAB)
                    .method_75938());
        }
        return laying;
    }

    /** The render type factory is not public; this finds it by its signature instead of its name. */
    static class_1921 create(String name, class_12247 setup) {
        // Scans the declared methods for a static one that takes a String and the setup type and
        // returns the render type. The first match in reflection's order is used.
        for (Method method : class_1921.class.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() == class_1921.class
                    && parameters.length == 2
                    && parameters[0] == String.class
                    && parameters[1] == class_12247.class) {
                try {
                    method.setAccessible(true);
                    // Invoked with null as the receiver because the method is static.
                    return (class_1921) method.invoke(null, name, setup);
                } catch (ReflectiveOperationException exception) {
                    // Access or invocation failures are rethrown unchecked.
                    throw new IllegalStateException("render type", exception);
                }
            }
        }
        // Reached only when no declared method fits the signature.
        throw new IllegalStateException("no way to make a render type");
    }

    /** Two frost planes over the whole view; they shrink and brighten as {@code fade} rises. */
    static void frost(Map<class_1921, ViewQuads> staged, float fade, int light) {
        // Ensures the frost textures exist before they are referenced below.
        IceTextures.make();
        class_1041 window = class_310.method_1551().method_22683();
        // Uses the window's aspect, not the grab's, so frost doesn't depend on a copy; the max
        // guards against a zero height.
        float aspect = (float) window.method_4489() / Math.max(1, window.method_4506());
        float depth = 13.6f;
        // At depth 13.6 the planes lie nearer than the warped picture at 16.
        float halfHeight = depth * (float) Math.tan(Math.toRadians(35.0D));
        float halfWidth = halfHeight * aspect;
        // swell runs from 1.6 at fade 0 down to 1 at fade 1, and arrived reaches 1 at fade ≈ 0.71.
        // For example, fade 0.5 gives swell 1.3 and arrived 0.7.
        float swell = 1f + 0.6f * (1f - fade);
        float arrived = Math.min(1f, fade * 1.4f);
        ShowEffects.shaded(staged, IceTextures.FROST)
                .plane(0f, 0f, -depth, halfWidth * swell, 0f, 0f, 0f, halfHeight * swell, 0f,
                        ShowEffects.color(0.92f * arrived, 1f, 1f, 1f), light);
        // The glint plane sits 0.05 nearer than the frost plane.
        ShowEffects.glowing(staged, IceTextures.FROST_GLINT)
                .plane(0f, 0f, -depth + 0.05f, halfWidth * swell, 0f, 0f, 0f,
                        halfHeight * swell, 0f, ShowEffects.color(0.55f * arrived, 0.8f, 0.95f, 1f),
                        light);
    }

    /** A glowing ring of quads around the ripple, just in front of the warped picture. */
    private static void ring(ViewQuads glow, float x, float y, float radius, float hem,
            int color, int light) {
        // 72 segments of 5 degrees each; every segment is a quad from radius - hem to radius +
        // hem, so hem is half the band width.
        int ribs = 72;
        // Slightly nearer than the picture at DEPTH.
        float depth = 0.98f * DEPTH;
        for (int rib = 0; rib < ribs; rib++) {
            double angleA = 2d * Math.PI * rib / ribs;
            double angleB = 2d * Math.PI * (rib + 1) / ribs;
            float ax = (float) Math.cos(angleA);
            float ay = (float) Math.sin(angleA);
            float bx = (float) Math.cos(angleB);
            float by = (float) Math.sin(angleB);
            // Texture coordinates run 0..1 across each segment's corners.
            glow.corners(
                    new float[]{x + ax * (radius - hem), y + ay * (radius - hem), -depth},
                    new float[]{x + bx * (radius - hem), y + by * (radius - hem), -depth},
                    new float[]{x + bx * (radius + hem), y + by * (radius + hem), -depth},
                    new float[]{x + ax * (radius + hem), y + ay * (radius + hem), -depth},
                    new float[]{0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f}, color, light);
        }
    }

    private static void layer(ViewQuads out, ScreenFx look, float aspect, float halfWidth,
            float halfHeight, float zoom, int color, int light) {
        // Builds the mesh row by row, keeping only the previous row of points. Each point holds
        // view x and y plus its warped texture u and v.
        float[][] previous = null;
        // The loop runs through ROWS inclusive, so 17 point rows bound 16 quad rows.
        for (int row = 0; row <= ROWS; row++) {
            float v = row / (float) ROWS;
            float[][] current = new float[COLUMNS + 1][];
            for (int column = 0; column <= COLUMNS; column++) {
                float u = column / (float) COLUMNS;
                float[] tinted = sample(look, aspect, u, v, zoom);
                current[column] = new float[]{(2f * u - 1f) * halfWidth,
                        (2f * v - 1f) * halfHeight, tinted[0], tinted[1]};
            }
            // The first row has no row above it, so quads start with the second row.
            if (previous != null) {
                for (int column = 0; column < COLUMNS; column++) {
                    float[] a = previous[column];
                    float[] b = previous[column + 1];
                    float[] c = current[column + 1];
                    float[] d = current[column];
                    // Corners a, b, c, d go around the cell, and each carries its own warped
                    // texture coordinate.
                    out.corners(
                            new float[]{a[0], a[1], -DEPTH}, new float[]{b[0], b[1], -DEPTH},
                            new float[]{c[0], c[1], -DEPTH}, new float[]{d[0], d[1], -DEPTH},
                            new float[]{a[2], a[3], b[2], b[3], c[2], c[3], d[2], d[3]},
                            color, light);
                }
            }
            previous = current;
        }
    }

    /** Where on the picture each screen point lies now. */
    private static float[] sample(ScreenFx look, float aspect, float u, float v, float zoom) {
        float centerU = look.rippleX();
        float centerV = look.rippleY();
        // Offsets from the ripple center in picture-height units; u is scaled by aspect so the
        // ripple stays round on a wide screen.
        float fromU = (u - centerU) * aspect;
        float fromV = v - centerV;
        float distance = (float) Math.sqrt(fromU * fromU + fromV * fromV);
        float su = u;
        float sv = v;
        // Skips a weak ripple and the exact center, where the direction divide would blow up.
        if (look.ripple() > 0.002f && distance > 1e-4f) {
            float reach = 0.07f + 0.08f * look.rippleRadius();
            // Signed distance from the ripple ring in units of reach. With radius 0.3, reach is
            // 0.094, so a point at distance 0.394 has depth 1.
            float depth = (distance - look.rippleRadius()) / reach;
            // A sine damped by a Gaussian: zero on the ring and at depth ±1, largest in between,
            // and fading quickly beyond about ±2.
            float wave = (float) (Math.exp(-depth * depth) * Math.sin(depth * Math.PI));
            float shift = 0.085f * look.ripple() * wave;
            // Moves the sample along the radial direction; dividing by aspect undoes the earlier
            // scaling so the shift is back in u units.
            su -= (fromU / distance) * shift / aspect;
            sv -= (fromV / distance) * shift;
        }
        if (look.wave() > 0.002f) {
            // Milliseconds wrapped at a million and turned into seconds, so time stays within 0 to
            // 1000.
            float time = (System.nanoTime() / 1_000_000L % 1_000_000L) / 1000f;
            // Small drifts: u sways with v and v with u, at different rates and phases.
            su += look.wave() * 0.0065f * (float) Math.sin(v * 9f + time * 2.3f);
            sv += look.wave() * 0.0055f * (float) Math.sin(u * 7f + time * 1.9f + 1f);
        }
        // Scales toward the ripple center by 1 - zoom, magnifying around it. With zoom 0.08 and
        // center 0.5, u 1.0 maps to 0.96.
        return new float[] {centerU + (su - centerU) * (1f - zoom),
                centerV + (sv - centerV) * (1f - zoom)};
    }

    /** Copies the screen into the grab texture, registering that texture on first use. */
    static boolean take() {
        // Registered with the texture manager under GRAB on first call, so the render type's
        // Sampler0 can resolve it.
        if (grab == null) {
            grab = new Grab();
            class_310.method_1551().method_1531().method_4616(GRAB, grab);
        }
        // Records the outcome, so draw doesn't copy again this frame.
        return taken = grab.take();
    }

    /** Resets for the frame; callers claim the invert through {@link #wantInverted}. */
    static void begin() {
        wanted = false;
    }

    /**
     * OR-ing means one true vote in a frame outweighs any number of false ones.
     */
    static void wantInverted(boolean wanted) {
        ScreenWarp.wanted |= wanted;
    }

    /** Applies the invert the frame asked for and drops the frame's grab. */
    static void end() {
        // Only the combined vote is applied, once per frame.
        invert(wanted);
        taken = false;
    }

    private static void invert(boolean wanted) {
        // Nothing happens while the vote matches the current state, so the effect isn't set again
        // each frame.
        if (wanted == inverted) {
            return;
        }
        inverted = wanted;
        class_310 client = class_310.method_1551();
        // Clearing happens only if INVERT is still the active effect, which leaves any other
        // effect in place.
        if (wanted) {
            ((PostEffects) client.field_1773).preiswaechter$setPostEffect(INVERT);
        } else if (INVERT.equals(client.field_1773.method_62906())) {
            client.field_1773.method_62905();
        }
    }
}
