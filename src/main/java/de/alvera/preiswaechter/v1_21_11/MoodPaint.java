package de.alvera.preiswaechter.v1_21_11;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Vector3f;

/**
 * The paintbox of mood shows.
 *
 * <p>Drawing helpers built on {@link ViewQuads}: ribbons, squares, rectangles and boxes, colour
 * maths, and the shared sprite textures, which are painted once and registered with the game's
 * texture manager.</p>
 */
final class MoodPaint
{
    private MoodPaint() {}

    static ViewQuads glowing(Map<class_1921, ViewQuads> set, class_2960 texture)
    {
        return ShowEffects.glowing(set, texture);
    }

    static ViewQuads solid(Map<class_1921, ViewQuads> set)
    {
        return ShowEffects.shaded(set, ShowEffects.FLAT).facingUp();
    }

    static ViewQuads tint(Map<class_1921, ViewQuads> set)
    {
        return ShowEffects.tinted(set);
    }

    static ViewQuads tint(Map<class_1921, ViewQuads> set, class_2960 texture)
    {
        return ShowEffects.tinted(set, texture);
    }

    // ---- world probes ----

    /** Ground height at the given column — NaN for unloaded chunks or a column with no ground above the world bottom. */
    static double ground(double worldX, double worldZ)
    {
        class_310 client = class_310.method_1551();
        class_638 level = client.field_1687;
        if (level == null) return Double.NaN;
        int x = (int) Math.floor(worldX);
        int z = (int) Math.floor(worldZ);
        // x >> 4 gives the chunk index, rounding down for negative coordinates too; for example, x
        // = -1 lies in chunk -1.
        if (!level.method_8393(x >> 4, z >> 4)) return Double.NaN;
        int y = level.method_8624(class_2902.class_2903.field_13197, x, z);
        // A height at or below the world bottom means the column has no ground, so NaN is returned
        // instead of a height.
        return y <= level.method_31607() ? Double.NaN : y;
    }

    // ---- sky and heading geometry ----

    /** A point on the sky at the given azimuth, elevation and distance. */
    static float[] onSky(double azimuth, float elevation, float distance)
    {
        // The horizontal share of the distance shrinks with elevation; at elevation π/2 the point
        // is straight overhead. Azimuth 0 points towards -z, matching azimuth().
        float horizontal = (float) Math.cos(elevation);
        return new float[]{
            (float) Math.sin(azimuth) * horizontal * distance,
            (float) Math.sin(elevation) * distance,
            (float) -Math.cos(azimuth) * horizontal * distance};
    }

    /** The azimuth of a direction on the floor plane (+x east, +z south). */
    static double azimuth(double dirX, double dirZ)
    {
        // The arguments are swapped and z is negated so that 0 means -z (north) and π/2 means +x
        // (east), the same convention as onSky().
        return Math.atan2(dirX, -dirZ);
    }

    /** The shortest turn between two headings, in radians. */
    static double turn(double from, double to)
    {
        // Java's % keeps the sign of the dividend, so the remainder lies in (-2π, 2π) and is
        // folded into [-π, π]. For example, from 350° to 10° the turn is +20°, not -340°.
        double a = (to - from) % (Math.PI * 2.0);
        if (a > Math.PI) a -= Math.PI * 2.0;
        else if (a < -Math.PI) a += Math.PI * 2.0;
        return a;
    }

    // ---- ribbons: band and taper ----

    static void band(ViewQuads quads, float ax, float ay, float az, float bx, float by, float bz,
        float width, int colour)
    {
        beam(quads, ax, ay, az, bx, by, bz, width, width, colour, colour);
    }

    static void beam(ViewQuads quads, float ax, float ay, float az, float bx, float by, float bz,
        float aWidth, float bWidth, int aColour, int bColour)
    {
        beam(quads, ax, ay, az, bx, by, bz, aWidth, bWidth, aColour, bColour, 0f, 1f);
    }

    /**
     * A tapered band between two points with a colour gradient along its length.
     * {@code v0}/{@code v1} set the texture V range from the first point to the second.
     */
    static void beam(ViewQuads quads, float ax, float ay, float az, float bx, float by, float bz,
        float aWidth, float bWidth, int aColour, int bColour, float v0, float v1)
    {
        // Skips the whole band only when both ends are fully transparent; one visible end still
        // draws the gradient.
        if (aColour >>> 24 == 0 && bColour >>> 24 == 0) return;
        Vector3f axis = new Vector3f(bx - ax, by - ay, bz - az);
        // Crossing the band's axis with the direction to the viewer (the origin) gives a side
        // vector facing the camera, so the ribbon turns to face the viewer at each end.
        Vector3f perpA = axis.cross(-ax, -ay, -az, new Vector3f());
        Vector3f perpB = axis.cross(-bx, -by, -bz, new Vector3f());
        // A band pointing straight at the viewer, or of zero length, has no usable side vector and
        // is skipped rather than normalising a near-zero vector.
        if (perpA.lengthSquared() < 1.0e-10f || perpB.lengthSquared() < 1.0e-10f) return;
        // normalize(length) rescales the side vector to half the width, so the two edges sit
        // width/2 on either side of the centre line.
        perpA.normalize(aWidth / 2f);
        perpB.normalize(bWidth / 2f);
        // one face per side
        quads.corners(
            ax - perpA.x, ay - perpA.y, az - perpA.z,
            bx - perpB.x, by - perpB.y, bz - perpB.z,
            bx + perpB.x, by + perpB.y, bz + perpB.z,
            ax + perpA.x, ay + perpA.y, az + perpA.z,
            0f, v0, 0f, v1, 1f, v1, 1f, v0,
            aColour, FULL_LIGHT);
        // corners() takes a single colour, so the last four vertices are recoloured afterwards in
        // corner order: the two first-point corners get aColour and the two second-point corners
        // get bColour.
        quads.colourLast(aColour, bColour, bColour, aColour);
        // The same four corners in the opposite winding, with U mirrored, so the back face shows
        // the same texture and gradient.
        quads.corners(
            ax + perpA.x, ay + perpA.y, az + perpA.z,
            bx + perpB.x, by + perpB.y, bz + perpB.z,
            bx - perpB.x, by - perpB.y, bz - perpB.z,
            ax - perpA.x, ay - perpA.y, az - perpA.z,
            1f, v0, 1f, v1, 0f, v1, 0f, v0,
            aColour, FULL_LIGHT);
        quads.colourLast(aColour, bColour, bColour, aColour);
    }

    // ---- rotated squares ----

    /** A square spanned by {@code right} and {@code up}, rotated by {@code roll}. */
    static void square(ViewQuads quads, float x, float y, float z, Vector3f right, Vector3f up,
        float radius, float roll, int colour)
    {
        if (colour >>> 24 == 0) return;
        float cos = (float) Math.cos(roll) * radius;
        float sin = (float) Math.sin(roll) * radius;
        quads.plane(x, y, z,
            right.x * cos + up.x * sin, right.y * cos + up.y * sin, right.z * cos + up.z * sin,
            up.x * cos - right.x * sin, up.y * cos - right.y * sin, up.z * cos - right.z * sin,
            colour, FULL_LIGHT);
    }

    /** Both faces of a rotated square, so it shows from either side. */
    static void squareBoth(ViewQuads quads, float x, float y, float z, Vector3f right, Vector3f up,
        float radius, float roll, int colour)
    {
        square(quads, x, y, z, right, up, radius, roll, colour);
        // Swapping right and up reverses the winding, and negating roll keeps the rotated square
        // on the same corners, so this face is the exact back of the first.
        square(quads, x, y, z, up, right, radius, -roll, colour);
    }

    /** A rectangle spanned by {@code tangent} and {@code twist}. */
    static void rect(ViewQuads quads, float x, float y, float z, Vector3f tangent, Vector3f twist,
        float travel, float thickness, int colour)
    {
        if (colour >>> 24 == 0) return;
        quads.plane(x, y, z,
            tangent.x * travel, tangent.y * travel, tangent.z * travel,
            twist.x * thickness, twist.y * thickness, twist.z * thickness,
            colour, FULL_LIGHT);
    }

    static void rectBoth(ViewQuads quads, float x, float y, float z, Vector3f tangent, Vector3f twist,
        float travel, float thickness, int colour)
    {
        rect(quads, x, y, z, tangent, twist, travel, thickness, colour);
        // Swapping the spanning vectors, together with travel and thickness, draws the same
        // rectangle with the opposite winding.
        rect(quads, x, y, z, twist, tangent, thickness, travel, colour);
    }

    // ---- flat: a horizontal square, both faces ----

    static void flat(ViewQuads quads, float x, float y, float z, float size, int colour)
    {
        if (colour >>> 24 == 0) return;
        // The second plane swaps the two spans, so it covers the same square facing the other way.
        quads.plane(x, y, z, size, 0f, 0f, 0f, 0f, size, colour, FULL_LIGHT);
        quads.plane(x, y, z, 0f, 0f, size, size, 0f, 0f, colour, FULL_LIGHT);
    }

    // ---- solids ----

    /**
     * A box around a centre, given by three half-edge vectors. Each face is drawn from both
     * sides, and its brightness leans with the face's tilt so the shape reads without real lighting.
     */
    static void box(ViewQuads quads, float cx, float cy, float cz,
        float[] ex, float[] ey, float[] ez, int colour)
    {
        float[][] edges = {ex, ey, ez};
        for (int i = 0; i < 3; i++)
        {
            float[] a = edges[i];
            float[] b = edges[(i + 1) % 3];
            float[] c = edges[(i + 2) % 3];
            // A near-zero edge leaves x and y at 0, so its faces get the neutral shade of 0.62
            // instead of dividing by zero.
            float len = (float) Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
            float y = len < 1.0e-6f ? 0f : a[1] / len;
            float x = len < 1.0e-6f ? 0f : a[0] / len;
            // The shade rises with the face's upward and eastward lean. A face pointing straight
            // up gets 0.62 + 0.38 = 1.0, and its opposite gets 0.24.
            float shadeA = 0.62f + 0.38f * y + 0.06f * x;
            float shadeC = 0.62f - 0.38f * y - 0.06f * x;
            face(quads, cx, cy, cz, a, b, c, shadeA, colour);
            // The opposite face sits at -a; its shade mirrors shadeA around 0.62.
            face(quads, cx, cy, cz, neg(a), b, c, shadeC, colour);
        }
    }

    private static void face(ViewQuads quads, float cx, float cy, float cz,
        float[] centre, float[] e0, float[] e1, float shade, int colour)
    {
        // Only RGB is darkened; the alpha of the input colour passes through unchanged.
        int shaded = (colour & 0xff000000) | scaleRgb(colour, shade);
        quads.plane(cx + centre[0], cy + centre[1], cz + centre[2],
            e0[0], e0[1], e0[2], e1[0], e1[1], e1[2], shaded, FULL_LIGHT);
        quads.plane(cx + centre[0], cy + centre[1], cz + centre[2],
            e1[0], e1[1], e1[2], e0[0], e0[1], e0[2], shaded, FULL_LIGHT);
    }

    private static float[] neg(float[] v)
    {
        return new float[]{-v[0], -v[1], -v[2]};
    }

    // ---- colour: alpha and interpolation ----

    static int argb(float alpha, int colour)
    {
        int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
        return (a << 24) | (colour & 0x00ffffff);
    }

    static int scaled(int colour, float factor)
    {
        // Only alpha is scaled and clamped to 0–255; RGB is kept. For example, alpha 200 with
        // factor 1.5 gives 255.
        int a = Math.min(255, Math.max(0, Math.round((colour >>> 24) * factor)));
        return (a << 24) | (colour & 0x00ffffff);
    }

    static int scaleRgb(int colour, float factor)
    {
        // Factors above 1 are capped at 255 per channel. There is no lower clamp, so a negative
        // factor would give negative channels.
        int r = Math.min(255, Math.round((colour >> 16 & 0xff) * factor));
        int g = Math.min(255, Math.round((colour >> 8 & 0xff) * factor));
        int b = Math.min(255, Math.round((colour & 0xff) * factor));
        // The result has no alpha byte; callers add it back.
        return (r << 16) | (g << 8) | b;
    }

    static int mix(int a, int b, float t)
    {
        t = Math.max(0f, Math.min(1f, t));
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int av = a >>> shift & 0xff;
            int bv = b >>> shift & 0xff;
            // Each byte, including alpha, is interpolated separately with >>> so the top byte is
            // not sign-extended. For example, mixing 0x00 and 0xff at t = 0.5 gives 0x80.
            result |= (Math.round(av + (bv - av) * t) << shift);
        }
        return result;
    }

    /** Colour channels lifted towards white; the alpha is dropped. */
    static int whiter(int colour, float t)
    {
        // Alpha is forced to full before mixing so it doesn't affect the result, then masked away.
        return mix(colour | 0xff000000, 0xffffffff, t) & 0x00ffffff;
    }

    static float smooth(float t)
    {
        t = Math.max(0f, Math.min(1f, t));
        // Smoothstep: 0 at t = 0, 1 at t = 1, and 0.5 at t = 0.5, with zero slope at both ends.
        return t * t * (3f - 2f * t);
    }

    static float ease(float current, float target, float dt, float responseSeconds)
    {
        // Frame-rate-independent exponential approach: after responseSeconds about 63% of the gap
        // is closed, whatever the dt split. The response time is floored at 1 ms so it never
        // divides by zero.
        return current + (target - current) * (1f - (float) Math.exp(-dt / Math.max(0.001f, responseSeconds)));
    }

    /** Slow organic wobble from two mixed sines, phased by {@code seed}. */
    static float wobble(float t, float seed)
    {
        return (float) (0.6 * Math.sin(t * 1.3 + seed * 7.1) + 0.4 * Math.sin(t * 2.9 + seed * 3.7));
    }

    // ---- the shared shape sprites — painted once ----

    static final int FULL_LIGHT = 0xF000F0;

    static final class_2960 DOT = own("dot");       // soft disc
    static final class_2960 ORB = own("orb");       // soft-edged ball
    static final class_2960 GLOW = own("glow");     // exponential halo
    static final class_2960 STAR = own("star");     // four-pointed glint
    static final class_2960 PUFF = own("puff");     // lumpy cloud
    static final class_2960 WAVE = own("wave");     // luminous ring
    static final class_2960 STREAK = own("streak"); // soft ridge with a tail
    static final class_2960 SMOKE = own("smoke");   // lumpier cloud
    static final class_2960 FLAKE = own("flake");   // lobed crystal silhouette
    static final class_2960 CONE = own("cone");     // bright ridge across U
    static final class_2960 HAZE = own("haze");     // low-frequency fog carpet
    static final class_2960 FLAME = own("flame");   // tapering flicker ribbon
    static final class_2960 LANTERN = own("lantern"); // lantern plate with glowing core
    static final class_2960 RIM = own("rim");       // soft wide rim
    static final class_2960 SURGE = own("surge");   // feathered band
    /**
     * Shared by every caller with no locking, so paint() is expected to run on one thread.
     */
    private static boolean painted;

    private static class_2960 own(String path)
    {
        return class_2960.method_60655("preiswaechter", "music/" + path);
    }

    /** Paint all sprites once; later calls do nothing. */
    static void paint()
    {
        if (painted) return;
        // The flag is set before painting, so a failure partway through is not retried.
        painted = true;
        // Soft dot: a sharp core over a wider glow.
        picture(DOT, 64, (x, y) -> {
            float r2 = x * x + y * y;
            return (float) Math.min(1.0, Math.exp(-r2 * 60f) + 0.35 * Math.exp(-r2 * 7f));
        });
        // A soft-edged orb.
        picture(ORB, 128, (x, y) -> 0.85f
            * (1f - smooth(((float) Math.sqrt(x * x + y * y) - 0.5f) / 0.45f)));
        // The halo: bright core, generous falloff, clean cut at the edge.
        picture(GLOW, 64, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            return (float) Math.exp(-(x * x + y * y) * 4.2) * (1f - smooth((r - 0.85f) / 0.15f));
        });
        // Four-pointed glint: crossing needles over a small halo.
        picture(STAR, 64, (x, y) -> {
            float ax = Math.abs(x);
            float ay = Math.abs(y);
            float ray = (float) Math.max(Math.exp(-ax * 26f) * Math.exp(-ay * 2.8),
                Math.exp(-ay * 26f) * Math.exp(-ax * 2.8));
            float core = (float) Math.exp(-(x * x + y * y) * 34f);
            return Math.min(1f, ray + core) * (1f - smooth((Math.max(ax, ay) - 0.85f) / 0.15f));
        });
        // Lumpy puff: a few merged lobes.
        picture(PUFF, 128, (x, y) -> {
            float[][] lobes = {{-0.3f, 0.05f, 0.55f}, {0.25f, -0.1f, 0.6f}, {0.05f, 0.3f, 0.5f}, {0.1f, -0.35f, 0.45f}};
            float v = 0f;
            for (float[] lobe : lobes)
                v = Math.max(v, 1f - (float) Math.hypot(x - lobe[0], y - lobe[1]) / lobe[2]);
            return smooth(v * 1.3f) * 0.85f;
        });
        // Luminous ring: peak at the radius, soft trailing glow inside.
        picture(WAVE, 128, (x, y) -> {
            float r = (float) Math.sqrt(x * x + y * y);
            float ring = (float) Math.exp(-Math.pow((r - 0.9f) / 0.04f, 2)) + 0.5f * (float) Math.exp(-Math.pow((r - 0.84f) / 0.1f, 2));
            return Math.min(1f, ring) * (1f - smooth((r - 0.95f) / 0.05f));
        });
        // Comet ridge: bright leading edge, long soft tail (V runs along travel).
        picture(STREAK, 32, (x, y) -> {
            float cross = Math.max(0f, 1f - x * x);
            // Above y = -0.4 the tail fades over 1.4 units; below it the head ramps up from y =
            // -1.
            return cross * cross * cross * (y < -0.4f ? smooth((y + 1f) / 0.6f) : 1f - smooth((y + 0.4f) / 1.4f));
        });
        // Thick soft cloud: five merged puffs.
        picture(SMOKE, 128, (x, y) -> {
            float[][] puffs = {{-0.38f, 0.12f, 0.42f}, {0f, -0.04f, 0.5f}, {0.36f, 0.14f, 0.4f},
                {-0.14f, -0.3f, 0.34f}, {0.22f, -0.27f, 0.32f}};
            float v = 0f;
            for (float[] puff : puffs)
            {
                float dx = (x - puff[0]) / puff[2];
                float dy = (y - puff[1]) / puff[2];
                v = Math.max(v, (float) Math.exp(-(dx * dx + dy * dy) * 2.2));
            }
            return 0.92f * v * (1f - smooth((Math.max(Math.abs(x), Math.abs(y)) - 0.75f) / 0.25f));
        });
        // Crystal: a lobed outline with a soft rim.
        picture(FLAKE, 64, (x, y) -> {
            double angle = Math.atan2(y, x);
            float radius = (float) Math.sqrt(x * x + y * y);
            float petal = 0.7f + 0.12f * (float) Math.sin(angle * 3 + 1) + 0.08f * (float) Math.sin(angle * 7);
            return 1f - smooth((radius / petal - 0.55f) / 0.45f);
        });
        // Ridge: one bright line along V, fading across U.
        picture(CONE, 64, (x, y) -> {
            float across = Math.abs(x);
            return Math.min(1f, 0.75f * (float) Math.exp(-x * x * 5.5) + 0.4f * (float) Math.exp(-x * x * 40))
                * (1f - smooth((across - 0.9f) / 0.1f));
        });
        // Fog carpet: long waves along V, per-U phase breaks the streaks apart.
        picture(HAZE, 128, (x, y) -> {
            float u = (x + 1f) / 2f;
            float v = (y + 1f) / 2f;
            double wave = 0.55 + 0.25 * Math.sin(v * Math.PI * 2 * 2 + u * 9f) + 0.2 * Math.sin(v * Math.PI * 2 * 5 + u * 23f + 1.3)
                + 0.12 * Math.sin(v * Math.PI * 2 * 3 - u * 17f);
            float side = (float) Math.exp(-x * x * 4.5);
            return (float) Math.max(0, Math.min(1, wave)) * side;
        });
        // Flame tongue: widening along V with a flickering edge, the tip dissolves.
        picture(FLAME, 64, (x, y) -> {
            float t = (y + 1f) / 2f;
            float width = 0.25f + 0.65f * (float) Math.pow(t, 0.6);
            float edge = (Math.abs(x) - width * 0.5f + 0.08f * (float) Math.sin(y * 13f + x * 4f)) / (width * 0.5f);
            return (1f - smooth(edge)) * smooth(t * 1.6f) * (1f - smooth((t - 0.9f) / 0.1f));
        });
        // Lantern plate: sides flaring along V, soft ends, glowing core.
        picture(LANTERN, 64, (x, y) -> {
            float flare = 0.5f + 0.2f * ((1f - y) / 2f);
            float side = (1f - smooth((Math.abs(x) - flare + 0.1f) / 0.1f));
            float lintel = smooth((1f - Math.abs(y)) / 0.12f);
            float core = 0.55f + 0.45f * (float) Math.exp(-(x * x + (y - 0.5f) * (y - 0.5f)) * 5f);
            return side * lintel * core;
        });
        // Rim: lit top wall, bright side walls, corners and a faint lower sheet.
        picture(RIM, 128, (x, y) -> {
            float wall = (float) Math.pow(Math.abs(x), 5.0);
            float top = smooth((y - 0.35f) / 0.65f);
            float envelope = smooth((-y - 0.7f) / 0.3f) * 0.25f;
            float side = smooth((Math.abs(x) - 0.55f) / 0.45f) * smooth((Math.abs(y) - 0.45f) / 0.55f);
            float alpha = Math.max(top * (0.5f + 0.5f * wall), wall * 0.55f);
            alpha = Math.max(alpha, Math.max(side, envelope));
            // A final smoothstep sharpens the combined alpha, which is already within 0–1.
            return alpha * alpha * (3f - 2f * alpha);
        });
        // Surge band: rising along V, strongest on the centre line.
        picture(SURGE, 64, (x, y) -> {
            float t = (y + 0.2f) / 1.2f;
            return smooth(t) * smooth(t) * (0.55f + 0.45f * (1f - x * x));
        });
    }

    private interface Shade
    {
        float alpha(float x, float y);
    }

    private static void picture(class_2960 id, int size, Shade shade)
    {
        class_1043 texture = new class_1043(() -> "ChronoKit " + id.method_12832(), size, size, false)
        {
            {
                // Linear filtering keeps the soft sprites smooth.
                this.field_63613 = RenderSystem.getSamplerCache().method_75297(FilterMode.LINEAR);
            }
        };
        class_1011 image = texture.method_4525();
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
            {
                // Pixel centres are mapped to [-1, 1]. With size 64, pixel 0 maps to -0.984 and
                // pixel 63 to +0.984.
                float a = shade.alpha((x + 0.5f) / size * 2f - 1f, (y + 0.5f) / size * 2f - 1f);
                int alpha = Math.round(255f * Math.max(0f, Math.min(1f, a)));
                // Every pixel is white and only alpha carries the shape, so vertex colours tint
                // the sprites freely.
                image.method_61941(x, y, (alpha << 24) | 0x00ffffff);
            }
        // Uploads the filled image; without it the texture would stay blank on the GPU.
        texture.method_4524();
        // Registering under the id makes the sprite usable through the DOT…SURGE identifiers.
        class_310.method_1551().method_1531().method_4616(id, texture);
    }
}
