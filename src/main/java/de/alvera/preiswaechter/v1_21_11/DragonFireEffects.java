package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.DragonFlames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_11785;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side dragon fire effect: flames, embers, steam and glows drawn around the tools
 *  reported by the item renderer, batched per texture, plus the matching sound cues. */
public final class DragonFireEffects {

    /** Four generated fire puff textures ({@code dragon_fire/puff_0..3}), made on first use. */
    private static final class_2960[] PUFFS = new class_2960[4];
    private static final int PUFF_SIZE = 16;
    /** Vanilla particle textures used as-is. */
    private static final class_2960 FLAME = texture("particle/flame");
    private static final class_2960 EMBER = texture("particle/lava");
    private static final class_2960 SPARK = texture("particle/glow");
    /** Soft radial glow, generated on first use. */
    private static final class_2960 HALO = class_2960.method_60655("preiswaechter", "dragon_fire/halo");
    private static final int HALO_SIZE = 32;

    /** Vanilla smoke and splash particle frames. */
    private static final class_2960[] STEAM = frames("particle/big_smoke_", 12);
    private static final class_2960[] DROP = frames("particle/splash_", 4);

    /** Position of the mouth glow. */
    private static final float MOUTH_GLOW_Y = -0.205f, MOUTH_GLOW_Z = -0.33f;
    /** Render types per texture, created once. */
    private static final java.util.Map<class_2960, net.minecraft.class_1921> GLOWING = new java.util.HashMap<>();

    /** The flame simulation. */
    private static final DragonFlames FLAMES = new DragonFlames(new java.util.Random());

    /** Tool positions, three floats per hand, gathered each frame. */
    private static final float[] TOOLS = new float[6];
    private static int toolCount;
    /** Animation time of the previous frame; -1 when idle. */
    private static float lastT = -1f;
    /** Clock of the previous frame, for the simulation step. */
    private static long lastNanos;

    private static class_2960 texture(String path) {
        return class_2960.method_60656("textures/" + path + ".png");
    }

    private static class_2960[] frames(String prefix, int count) {
        class_2960[] out = new class_2960[count];
        for (int i = 0; i < count; i++) out[i] = texture(prefix + i);
        return out;
    }

    /** Glow level and hand index to apply to the next tool rendered. */
    private static float toolGlow;
    private static int hotHand = -1;

    public static void glowNext(float glow, int hand) { toolGlow = glow; hotHand = hand; }
    public static int hotHand() { return hotHand; }
    public static float toolGlow() { return toolGlow; }

    /** Inverse of the captured hand matrix. */
    private static final Matrix4f FROM_HANDS = new Matrix4f();

    public static void handsIn(Matrix4f model2eye) { model2eye.invert(FROM_HANDS); }

    /** Transforms a position with the inverse of the captured hand matrix. */
    public static Vector3f inView(Vector3f model) { return FROM_HANDS.transformPosition(model); }

    /** Records the position of the tool in the given hand (0 or 1). */
    public static void toolAt(int hand, Vector3f keysLocal) {
        if (hand < 0 || hand > 1) return;
        TOOLS[hand * 3] = keysLocal.x;
        TOOLS[hand * 3 + 1] = keysLocal.y;
        TOOLS[hand * 3 + 2] = keysLocal.z;
        toolCount = Math.max(toolCount, hand + 1);
    }

    /** Runs once per frame: plays due sounds, steps the flames and draws everything. */
    public static void frame(class_11785 dev, float t, int light) {
        long now = System.nanoTime();
        // The step is capped at 0.05 s so a stall or a paused client does not jump the simulation;
        // the first frame after start steps by zero.
        float dt = lastNanos == 0L ? 0f : Math.min(0.05f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        int tools = toolCount;
        // Tool slots are gathered anew each frame; clearing the count here means a hand not
        // reported before the next frame draws no glow.
        toolCount = 0;

        /* Playback restarted before it finished: stop effects still playing from the earlier run. */
        if (lastT >= 0f && lastT < 0.95f && t < lastT) {
            var addon = PreiswaechterAddon.get();
            if (addon != null) addon.sounds().stopEffects();
        }
        // Any backwards jump in time, including one after the effect reached its end, clears the
        // previous time so cues from the start can fire again.
        if (t < lastT) lastT = -1;
        if (t >= 0f) sounds(t);
        lastT = t;

        /* Nothing running and nothing left to fade out. */
        if (t < 0f && FLAMES.flakes().isEmpty()) return;

        // Flames are stepped even after the animation ends (t below zero) so existing flakes can
        // fade out.
        FLAMES.step(t, dt, TOOLS, tools);

        makeHalo();
        // Insertion order fixes draw order: halos are added first, then flakes in depth order,
        // each render type drawn once in the order its first quad arrived.
        Map<net.minecraft.class_1921, Batch> layers = new LinkedHashMap<>();
        if (t >= 0f) halos(layers, t, tools, light);

        /* Sorted along depth before drawing. */
        var sorted = new ArrayList<>(FLAMES.flakes());
        // Sorting by z before batching only orders quads within a batch; quads of different
        // textures still draw batch by batch.
        sorted.sort(java.util.Comparator.comparingDouble(DragonFlames.Flake::z));
        for (var flake : sorted) add(layers, flake, light);

        var poses = new class_4587();
        for (var entry : layers.entrySet())
            dev.method_73483(poses, entry.getKey(), entry.getValue()::draw);
    }

    /** Clears all flames and the playback time. */
    public static void reset() { FLAMES.clear(); lastT = -1f; }

    /** Plays each cue once when the animation time passes it. */
    private static void sounds(float t) {
        var addon = PreiswaechterAddon.get();
        if (addon == null) return;
        var s = addon.sounds();
        // Each cue fires when time crosses its mark between the previous and current frame, so a
        // frame skipping several marks plays all of them.
        if (DragonFire.passed(lastT, t, 0.12f)) s.effect("mob/breeze/inhale1", 0.9f, 0.8f);
        if (DragonFire.passed(lastT, t, 0.22f)) {
            s.effect("mob/ghast/fireball4", 0.85f, 0.75f);
            s.effect("mob/blaze/breathe2", 0.8f, 0.5f);
        }
        if (DragonFire.passed(lastT, t, 0.30f)) {
            s.effect("block/furnace/fire_crackle2", 1.0f, 0.8f);
            s.effect("fire/fire", 1.3f, 0.6f);
        }
        if (DragonFire.passed(lastT, t, 0.50f)) s.effect("random/anvil_use", 1.9f, 0.3f);
        if (DragonFire.passed(lastT, t, 0.675f)) s.effect("liquid/splash", 1.4f, 0.6f);
        if (DragonFire.passed(lastT, t, 0.69f)) s.effect("random/fizz", 0.7f, 0.9f);
        if (DragonFire.passed(lastT, t, 0.74f)) s.effect("random/fizz", 0.55f, 0.6f);
        if (DragonFire.passed(lastT, t, 0.96f)) s.effect("item/armor/equip_iron1", 1.2f, 0.5f);
    }

    /** Glows at the mouth and at each tool top; the tool glow takes its colour from
     *  {@link DragonFire#hue}. */
    private static void halos(Map<net.minecraft.class_1921, Batch> layers, float t, int tools, int light) {
        makeHalo();
        // Halos share one render type and so one batch, keyed by the halo texture.
        var add = batch(layers, GLOWING, HALO, DragonFireEffects::glowing);
        float m = DragonFire.mouth(t);
        if (m > 0) {
            add.quad(0, MOUTH_GLOW_Y, MOUTH_GLOW_Z, 0.08f + 0.05f * m, 0,
                light(0.7f * m, 1.0f, 0.45f, 0.10f), 0, 0, 1, 1, light);
            add.quad(0, MOUTH_GLOW_Y - 0.01f, MOUTH_GLOW_Z + 0.01f, 0.04f, 0,
                light(0.6f * m, 1.0f, 0.85f, 0.5f), 0, 0, 1, 1, light);
        }
        float g = DragonFire.glow(t);
        /* Slight flicker on the wall clock. */
        float breathe = 0.9f + 0.1f * (float) Math.sin(System.currentTimeMillis() / 37.0);
        float b = DragonFire.breath(t);
        for (int i = 0; i < tools; i++) {
            float tx = TOOLS[i * 3], ty = TOOLS[i * 3 + 1], tz = TOOLS[i * 3 + 2];
            if (g > 0) {
                float[] c = DragonFire.hue(g);
                // The half size grows with glow, from 0.11 at g = 0 to 0.21 at g = 1; z is pushed
                // slightly forward so the glow lies in front of the tool.
                add.quad(tx, ty, tz + 0.03f, 0.11f + 0.10f * g, 0,
                    light(0.42f * Math.min(1f, g * 1.4f) * breathe, c[0], c[1], c[2]), 0, 0, 1, 1, light);
            }
            if (b > 0) add.quad(tx, ty, tz + 0.02f, 0.06f + 0.01f * breathe, 0,
                light(0.6f * b, 1f, 0.8f, 0.45f), 0, 0, 1, 1, light);
        }
    }

    private static void add(Map<net.minecraft.class_1921, Batch> layers, DragonFlames.Flake flake, int light) {
        float u0 = 0, v0 = 0, u1 = 1, v1 = 1;
        var add = switch (flake.kind()) {
            // Frame indices come from the flake, bounded by the array length passed in.
            case FIRE -> batch(layers, GLOWING, PUFFS[flake.frame(PUFFS.length)], DragonFireEffects::glowing);
            case FLAME -> batch(layers, GLOWING, FLAME, DragonFireEffects::glowing);
            case EMBER -> batch(layers, GLOWING, EMBER, DragonFireEffects::glowing);
            case SPARK -> batch(layers, GLOWING, SPARK, DragonFireEffects::glowing);
            case STEAM -> batch(layers, GLOWING, STEAM[flake.frame(STEAM.length)], DragonFireEffects::glowing);
            case DROP -> batch(layers, GLOWING, DROP[flake.frame(DROP.length)], DragonFireEffects::glowing);
        };
        /* Additive flakes keep their colour; the others dim with the light level. */
        int rgb = flake.color();
        // With full light the factor is 1 and colour is unchanged; in complete darkness channels
        // drop to a quarter, alpha untouched.
        if (!flake.kind().additive()) rgb = dim(rgb, daylight(light));
        // Swapping u mirrors the sprite horizontally.
        if (flake.flipped()) { float s = u0; u0 = u1; u1 = s; }
        add.quad(flake.x(), flake.y(), flake.z(), flake.size(), flake.roll(), rgb,
            u0, v0, u1, v1, light);
    }

    private static net.minecraft.class_1921 glowing(class_2960 sprite) {
        return net.minecraft.class_12249.method_76014(sprite);
    }

    /** The batch for the sprite's render type; the type is created and registered
     *  via {@link #late} on first use. */
    private static Batch batch(Map<net.minecraft.class_1921, Batch> layers,
            Map<class_2960, net.minecraft.class_1921> cache, class_2960 sprite,
            java.util.function.Function<class_2960, net.minecraft.class_1921> make) {
        // Each render type is created and registered for late drawing at most once per sprite,
        // since the cache outlives the frame.
        var layer = cache.computeIfAbsent(sprite, s -> late(make.apply(s)));
        return layers.computeIfAbsent(layer, l -> new Batch());
    }

    /** Registers the render type to be drawn last and returns it. */
    public static net.minecraft.class_1921 late(net.minecraft.class_1921 layer) {
        var atlases = net.minecraft.class_310.method_1551().method_22940().method_23000();
        ((LateBuffers) (Object) atlases).preiswaechter$drawLast(layer);
        return layer;
    }

    private static int light(float a, float r, float g, float b) { return argb(a, r, g, b); }

    /**
     * floorMod keeps negative indices in range, e.g. -1 gives puff 3; the textures are made first
     * so the slot is not null.
     */
    static class_2960 puff(int i) { makeHalo(); return PUFFS[Math.floorMod(i, PUFFS.length)]; }

    /** Generates the puff and halo textures once. */
    private static void makeHalo() {
        // Set before generation so a failure partway is not retried every frame.
        if (haloMade) return;
        haloMade = true;
        for (int i = 0; i < PUFFS.length; i++) {
            PUFFS[i] = class_2960.method_60655("preiswaechter", "dragon_fire/puff_" + i);
            var image = new net.minecraft.class_1043(
                () -> "ChronoKit dragon fire puff", PUFF_SIZE, PUFF_SIZE, false);
            // Fixed seeds give each puff the same shape on every run.
            var rng = new java.util.Random(31L * i + 7);
            float c = PUFF_SIZE / 2f;
            for (int y = 0; y < PUFF_SIZE; y++) for (int x = 0; x < PUFF_SIZE; x++) {
                float u = (x + 0.5f - c) / c;
                // Vertical scale differs above and below the centre, squashing the top half and
                // stretching the bottom so the blob is not round.
                float v = (y + 0.5f - c) / c * (y < c ? 0.85f : 1.1f);
                /* Rounded blob with a randomly shifted edge and per-pixel noise. */
                float seat = 0.78f + 0.22f * rng.nextFloat();
                float fill = Math.max(0, 1 - (float) Math.sqrt(u * u + v * v) / seat)
                    * (0.8f + 0.2f * rng.nextFloat());
                /* Alpha stepped in fifths, slightly boosted. */
                int a = Math.round(Math.min(1f, Math.round(fill * 5f) / 5f * 1.15f) * 255);
                image.method_4525().method_61941(x, y, (a << 24) | 0xFFFFFF);
            }
            image.method_4524();
            net.minecraft.class_310.method_1551().method_1531().method_4616(PUFFS[i], image);
        }

        var img = new net.minecraft.class_1043(() -> "ChronoKit dragon fire halo", HALO_SIZE, HALO_SIZE, false);
        var data = img.method_4525();
        float half = HALO_SIZE / 2f;
        for (int y = 0; y < HALO_SIZE; y++) for (int x = 0; x < HALO_SIZE; x++) {
            float u = (x + 0.5f - half) / half, v = (y + 0.5f - half) / half;
            float d = Math.max(0, 1 - (float) Math.sqrt(u * u + v * v));
            // Squared falloff keeps the centre bright and fades the edge quickly; alpha at the
            // centre pixel is near 255, at the edge 0.
            data.method_61941(x, y, Math.round(d * d * 255f) << 24 | 0xFFFFFF);
        }
        img.method_4524();
        net.minecraft.class_310.method_1551().method_1531().method_4616(HALO, img);
    }
    private static boolean haloMade;

    /** Brightness factor from packed light: the higher of block light and sky light
     *  minus the world's darkness, mapped to 0.25..1. */
    private static float daylight(int packed) {
        var world = net.minecraft.class_310.method_1551().field_1687;
        int sky = class_765.method_24187(packed);
        int real = world == null ? 0 : world.method_8594();
        // Clamped to 0..15 because subtracting the sky darkness can go below zero.
        int client = Math.max(0, Math.min(15, Math.max(class_765.method_24186(packed), sky - real)));
        return 0.25f + 0.75f * client / 15f;
    }

    private static int dim(int rgb, float by) {
        return rgb & 0xFF_000000
            | Math.round(((rgb >> 16) & 0xFF) * by) << 16
            | Math.round(((rgb >> 8) & 0xFF) * by) << 8
            | Math.round((rgb & 0xFF) * by);
    }

    private static int argb(float a, float r, float g, float b) {
        // Each channel is clamped to 0..1 before scaling, so out-of-range inputs saturate instead
        // of wrapping into neighbouring bytes.
        return (ch(a) << 24) | (ch(r) << 16) | (ch(g) << 8) | ch(b);
    }

    private static int ch(float v) { return Math.round(Math.max(0, Math.min(1, v)) * 255f); }

    /** Quads for one render type, packed into flat arrays that grow as needed. Each quad
     *  is a square of the given half size, rotated by its roll. */
    private static final class Batch {
        private static final int STRIDE = 9; // x y z size roll u0 v0 u1 v1
        private float[] numbers = new float[32 * STRIDE];
        private int[] col = new int[32], lit = new int[32];
        private int n;

        void quad(float x, float y, float z, float size, float roll, int color,
                  float u0, float v0, float u1, float v1, int light) {
            // The colour array length is the capacity for all three arrays, which always double
            // together.
            if (n == col.length) {
                numbers = java.util.Arrays.copyOf(numbers, numbers.length * 2);
                col = java.util.Arrays.copyOf(col, col.length * 2);
                lit = java.util.Arrays.copyOf(lit, lit.length * 2);
            }
            int s = n * STRIDE;
            numbers[s] = x; numbers[s + 1] = y; numbers[s + 2] = z; numbers[s + 3] = size; numbers[s + 4] = roll;
            numbers[s + 5] = u0; numbers[s + 6] = v0; numbers[s + 7] = u1; numbers[s + 8] = v1;
            col[n] = color;
            lit[n] = light;
            n++;
        }

        void draw(net.minecraft.class_4587.class_4665 pose, net.minecraft.class_4588 consumer) {
            for (int i = 0; i < n; i++) {
                int s = i * STRIDE;
                float x = numbers[s], y = numbers[s + 1], z = numbers[s + 2], h = numbers[s + 3];
                // ex and ey are the roll direction scaled by the half size; each corner is centre
                // plus or minus that vector and its perpendicular.
                float ex = (float) Math.cos(numbers[s + 4]) * h, ey = (float) Math.sin(numbers[s + 4]) * h;
                float u0 = numbers[s + 5], v0 = numbers[s + 6], u1 = numbers[s + 7], v1 = numbers[s + 8];
                int color = col[i], light = lit[i];
                vertex(consumer, pose, x - ex + ey, y - ey - ex, z, u0, v1, color, light);
                vertex(consumer, pose, x + ex + ey, y + ey - ex, z, u1, v1, color, light);
                vertex(consumer, pose, x + ex - ey, y + ey + ex, z, u1, v0, color, light);
                vertex(consumer, pose, x - ex - ey, y - ey + ex, z, u0, v0, color, light);
            }
        }

        private static void vertex(net.minecraft.class_4588 c, net.minecraft.class_4587.class_4665 pose,
                                   float x, float y, float z, float u, float v, int color, int light) {
            c.method_56824(pose, x, y, z)
                .method_39415(color).method_22913(u, v)
                .method_22922(net.minecraft.class_4608.field_21444).method_60803(light)
                .method_60831(pose, 0f, 0f, 1f);
        }
    }

    private DragonFireEffects() {}
}
