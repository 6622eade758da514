package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.CometForge;
import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.Fireworks;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_2246;
import net.minecraft.class_2315;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_765;

/**
 * The firework show: dispensers fire shells one after another into a night
 * sky, and the last shell lights the tool's sprite up as a picture in the sky.
 */
final class FireworkScene implements Summoning {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int EMBER = 0xFFFFB050;

    /** A dispenser facing up, as the launch tube. */
    private static final class_2680 DISPENSER = class_2246.field_10200.method_9564()
            .method_11657(class_2315.field_10918, class_2350.field_11036);

    /** The dome radius - set from the player's view distance every time a
     *  show sets up, so the sky stays inside the far plane. */
    private float dome = 170;

    /** The tool's 16x16 sprite, shown as the picture in the sky. */
    private int[] sprite;
    /** The shown sprite cells: x, y, fall delay and twinkle phase. */
    private final List<float[]> pixels = new ArrayList<>();

    @Override public float ahead() {
        return 1f;
    }

    @Override public float headroom() {
        return 4f;
    }

    @Override public void setUp(ArsenalStage stage) {
        ShowEffects.make();
        stage.scanCells(26);
        // The dome is sized to the player's view distance.
        dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        int[] raw = ToolSprite.read(stage.tool);
        // A sprite with fewer than 6 shown pixels would make too thin a picture, so the material's
        // fallback sprite is used instead, as it is when none can be read.
        sprite = raw != null && shown(raw) >= 6 ? raw : CometForge.fallback(stage.material);
        pixels.clear();
        // A fixed seed gives every show the same fall delays and twinkle phases, so a picture
        // always rains away in the same order.
        Random random = new Random(41);
        int size = 16;
        float centre = (size - 1) / 2f;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (!CometForge.shows(sprite[y * size + x])) continue;
                // Distance from the sprite's centre, normalised so 1 is the edge midpoint; corner
                // cells go past 1 (about 1.41), which gives them a slightly negative base delay.
                float dist = (float) Math.hypot(x - centre, y - centre) / centre;
                // Cells near the centre fall later: a centre cell waits up to 0.45 + 0.2, an edge
                // cell only its random 0..0.2 share.
                pixels.add(new float[] {x, y, (1 - dist) * 0.45f + 0.2f * random.nextFloat(),
                        random.nextFloat() * 6.28f});
            }
        }
    }

    /** Counts the shown pixels of a sprite. */
    private static int shown(int[] argb) {
        int n = 0;
        for (int v : argb) n += CometForge.shows(v) ? 1 : 0;
        return n;
    }

    private static int alpha(int c, float a) {
        return WorldQuads.mix(c, c, 0, Ease.clamp(a, 0, 1));
    }

    /** A colour with its alpha forced opaque. */
    private static int opaque(int c) {
        return 0xFF000000 | c & 0xFFFFFF;
    }

    /** A point of the show, relative to the camera. */
    private static float[] at(ArsenalStage stage, float s, float h, float f) {
        // Eye-relative offsets are turned into camera-relative ones; h is measured from the feet,
        // hence the 1.62 eye height taken off.
        return new float[] {
                (float) (stage.eyeX - stage.camX + stage.rightX * s + stage.aheadX * f),
                (float) (stage.eyeY - stage.camY + h - 1.62),
                (float) (stage.eyeZ - stage.camZ + stage.rightZ * s + stage.aheadZ * f)};
    }

    /** The measured ground height at a spot of the show. */
    private static float ground(ArsenalStage stage, float s, float f) {
        // The ground height is returned relative to the player's feet, the same base as the h
        // passed to at().
        return (float) (stage.cellAt(stage.eyeX + stage.rightX * s + stage.aheadX * f,
                stage.eyeZ + stage.rightZ * s + stage.aheadZ * f) - (stage.eyeY - 1.62));
    }

    /** A yaw for a direction turned from the looker's facing on the ground
     *  plane. */
    private static float yaw(ArsenalStage stage, float degrees) {
        double r = Math.toRadians(degrees);
        return SpiritModels.yaw(stage.rightX * Math.sin(r) + stage.aheadX * Math.cos(r),
                stage.rightZ * Math.sin(r) + stage.aheadZ * Math.cos(r));
    }

    /** A point on the dome, by compass and altitude from the eye. */
    private static float[] sky(ArsenalStage stage, float compass, float altitude, float distance) {
        double a = Math.toRadians(compass), e = Math.toRadians(altitude);
        float flat = (float) Math.cos(e) * distance;
        // The 1.62 is added back because at() takes it off again, so the altitude here is measured
        // from the eye.
        return at(stage, (float) Math.sin(a) * flat, 1.62f + (float) Math.sin(e) * distance,
                (float) Math.cos(a) * flat);
    }

    /** The top of a tube, raised as the battery rises. */
    private static float[] tubeTop(ArsenalStage stage, int tube, float t) {
        float[] tube$ = Fireworks.TUBES[tube];
        float ground = ground(stage, tube$[0], tube$[1]);
        return new float[] {tube$[0], ground + Fireworks.battery(t), tube$[1]};
    }

    /** A shell's position along its climb - shape shells spiral as they rise. */
    private static float[] climbing(ArsenalStage stage, Fireworks.Shell shell, float p, float t) {
        float[] from = tubeTop(stage, shell.tube(), t);
        float s = Ease.mix(from[0], shell.s(), p);
        float h = Ease.mix(from[1], shell.h(), p);
        float f = Ease.mix(from[2], shell.f(), p);
        if (shell.kind() == Fireworks.Kind.SHAPE) {
            s += 0.6f * p * Ease.sin(26 * p);
            f += 0.6f * p * Ease.cos(26 * p);
        }
        return new float[] {s, h, f};
    }

    /** Where the ember is along a fuse: straight ahead to the bend, then out
     *  to its tube. */
    private static float[] fuseAt(int tube, float t) {
        float bend = 0.55f;
        // The first 55% of the burn runs straight ahead from 1.5 to 6 blocks out; fuseAt is also
        // called with that same 0.55 in fuse() and events().
        if (t < bend) return new float[] {0, Ease.mix(1.5f, 6, t / bend)};
        float[] to = Fireworks.TUBES[tube];
        // i rescales the rest of the burn to 0..1, e.g. t = 0.775 gives i = 0.5, halfway out to
        // the tube.
        float i = (t - bend) / (1 - bend);
        return new float[] {Ease.mix(0, to[0], i), Ease.mix(6, to[1], i)};
    }

    /** One pixel of the picture, laid out around the picture's centre. */
    private static float[] pixel(float x, float y) {
        float lattice = 7.5f;
        float sz = 0.85f;
        // Sprite rows run downward, so y is flipped to put row 0 at the top; 7.5 is the centre of
        // 0..15, so the picture is centred on SHAPE_AT with cells 0.85 blocks apart.
        return new float[] {Fireworks.SHAPE_AT[0] + (x - lattice) * sz,
                Fireworks.SHAPE_AT[1] + (lattice - y) * sz, Fireworks.SHAPE_AT[2]};
    }

    /** A pixel's place right now - spreading out from the burst point into
     *  the picture, then falling. Also reports the time since it began to
     *  fall. */
    private float[] pixelNow(float[] p, float t) {
        float f = Fireworks.formed(t);
        // Null means the pixel is not yet shown; callers must skip it.
        if (f <= 0) return null;
        float[] home = pixel(p[0], p[1]);
        float[] adrift = Fireworks.SHAPE_AT;
        float wander = 0.06f * Ease.sin(7 * t + p[3]);
        float bx = Ease.mix(adrift[0], home[0], f) + wander;
        float bh = Ease.mix(adrift[1], home[1], f);
        float bf = adrift[2];
        // Each pixel starts to fall after its own delay and fades out as it falls.
        float since = Math.max(0, t - 21.6f - p[2]);
        // The fall is quadratic in the time since falling began, like gravity: after 1 second a
        // pixel has dropped 1.1 blocks.
        bh -= 1.1f * since * since;
        float fade = 1 - Ease.seg(since, 1.2f, 2.2f);
        // The returned layout is x, height, depth, fade, time since the fall began; picture()
        // reads index 4 to tint and streak falling pixels.
        return fade <= 0.01f ? null : new float[] {bx, bh, bf, fade, since};
    }

    @Override public float[] tool(ArsenalStage stage, float t) {
        float[] p = Fireworks.tool(t);
        float[] at = at(stage, p[0], p[1], p[2]);
        return new float[] {at[0], at[1], at[2], p[3]};
    }

    @Override public void events(ArsenalStage stage, float t, float dt) {
        float k = ArsenalStage.quality();

        // Dust where each tube sets down.
        for (int i = 0; i < Fireworks.TUBES.length; i++) {
            // The tubes set down one after another, 0.08 apart from 0.6 on.
            if (!Summoning.passed(stage, t, 0.6f + 0.08f * i)) continue;
            float[] tube = Fireworks.TUBES[i];
            float[] at = at(stage, tube[0], ground(stage, tube[0], tube[1]), tube[1]);
            stage.dust(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 2,
                    0.5f, 0x90A09080, 0x706050);
        }

        // Sparks off the burning ends of the fuses.
        float fuse = Fireworks.fuse(t);
        if (fuse > 0 && fuse < 1) {
            for (int i = 0; i < Fireworks.TUBES.length; i++) {
                if (fuse < 0.55f && i > 0) break; // before the bend only the first fuse burns
                float[] at = fuseAt(i, fuse);
                float[] lit = at(stage, at[0], ground(stage, at[0], at[1]) + 0.08f, at[1]);
                // Spawn chance scales with the frame time and the quality setting, so the spark
                // rate per second stays about the same at any frame rate.
                if (stage.random.nextFloat() < dt * 40f * k) {
                    stage.sparks(lit[0] + stage.camX, lit[1] + stage.camY, lit[2] + stage.camZ, 3,
                            1.4f, WHITE, EMBER, 0.05f, 0.6f);
                }
            }
        }

        // The show, shell by shell.
        for (int si = 0; si < Fireworks.SHELLS.length; si++) {
            Fireworks.Shell shell = Fireworks.SHELLS[si];
            int colour = opaque(shell.colour());

            if (Summoning.passed(stage, t, shell.launch())) {
                float[] tube = tubeTop(stage, shell.tube(), t);
                float[] at = at(stage, tube[0], tube[1] + 0.1f, tube[2]);
                double x = at[0] + stage.camX, y = at[1] + stage.camY, z = at[2] + stage.camZ;
                stage.sparks(x, y, z, 10, 3, WHITE, EMBER, 0.07f, 0.9f);
                stage.dust(x, y, z, 1, 0.3f, 0x60B0A8A0, 0x807870);
                stage.add(4, x, y, z).look(0.3f, 0.6f, 1.6f, 0xFFFFE0B0, 0xFF9040);
            }
            float climb = Fireworks.climb(shell, t);
            // The same frame-rate-independent chance as the fuse sparks, here at 45 per second
            // before quality.
            if (climb >= 0 && stage.random.nextFloat() < dt * 45f * k) {
                float[] c = climbing(stage, shell, climb, t);
                float[] at = at(stage, c[0], c[1], c[2]);
                ArsenalStage.Bit ember = stage.add(3, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
                ember.vx = stage.spread(0.3f);
                ember.vy = -0.8f;
                ember.vz = stage.spread(0.3f);
                // Negative gravity makes the embers slow their fall and drift up, while vy starts
                // them downward.
                ember.gravity = -4;
                ember.look(0.5f + 0.3f * stage.random.nextFloat(), 0.12f, 0.04f, 0xFFFFE8B0, 0xFF8030);
            }
            if (Summoning.passed(stage, t, shell.burst())) {
                float[] at = at(stage, shell.s(), shell.h(), shell.f());
                // The shape shell's burst flashes larger.
                float bloom = shell.kind() == Fireworks.Kind.SHAPE ? 2.2f : 1.0f;
                stage.add(4, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ)
                        .look(0.5f, 2.0f * bloom, shell.radius() * 1.4f * bloom, WHITE,
                                colour & 0xFFFFFF);
            }
            if (shell.kind() == Fireworks.Kind.CHRYSANTHEMUM || shell.kind() == Fireworks.Kind.STROBE
                    || shell.kind() == Fireworks.Kind.WILLOW) {
                // Twinkles come 0.45 after the burst, when the stars have spread out; the star
                // times picked below lie 0.45..0.75 into the burst.
                if (Summoning.passed(stage, t, shell.burst() + 0.45f)) {
                    int n = shell.kind().stars();
                    for (int j = 0; j < stage.many(26); j++) {
                        float[] pos = Fireworks.star(si, stage.random.nextInt(n),
                                0.45f + 0.3f * stage.random.nextFloat());
                        if (pos == null) continue;
                        float[] at = at(stage, shell.s() + pos[0], shell.h() + pos[1], shell.f() + pos[2]);
                        ArsenalStage.Bit twinkle = stage.add(9, at[0] + stage.camX, at[1] + stage.camY,
                                at[2] + stage.camZ);
                        // A negative age delays each twinkle by up to 0.4, so they do not all
                        // flash at once.
                        twinkle.age = -0.4f * stage.random.nextFloat();
                        twinkle.look(0.18f + 0.15f * stage.random.nextFloat(), 0.5f, 0.2f, WHITE, 0xFFF0C0);
                    }
                }
            }
        }

        // A spray of sparks when the picture begins to fall, then drops
        // raining off its pixels.
        if (Summoning.passed(stage, t, 21.8f)) {
            float[] at = at(stage, Fireworks.SHAPE_AT[0], Fireworks.SHAPE_AT[1], Fireworks.SHAPE_AT[2] - 3);
            stage.sparks(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 40, 7,
                    WHITE, 0xFFFFD060, 0.25f, 0.1f);
        }
        float rained = Fireworks.rained(t);
        // The empty check comes before nextInt, which would throw on a bound of zero.
        if (rained > 0 && rained < 1 && !pixels.isEmpty() && stage.random.nextFloat() < dt * 60f * k) {
            float[] p = pixelNow(pixels.get(stage.random.nextInt(pixels.size())), t);
            if (p != null) {
                float[] at = at(stage, p[0], p[1], p[2]);
                ArsenalStage.Bit drop = stage.add(9, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
                drop.vy = -1.5f;
                drop.look(0.4f, 0.6f, 0.2f, WHITE, 0xFFD060);
            }
        }
    }

    @Override public void draw(ArsenalStage stage, float t) {
        night(stage, t);
        dispensers(stage, t);
        fuse(stage, t);

        for (int si = 0; si < Fireworks.SHELLS.length; si++) {
            Fireworks.Shell shell = Fireworks.SHELLS[si];
            // Rockets climb.
            float climb = Fireworks.climb(shell, t);
            if (climb >= 0) rocket(stage, shell, climb, t);
            // Open shells; the shape shell is drawn as the picture.
            if (shell.kind() != Fireworks.Kind.SHAPE && t >= shell.burst() && t < shell.out()) {
                burst(stage, si, t - shell.burst());
            }
        }

        // The picture in the sky.
        picture(stage, t);

        toolDown(stage, t);
    }

    /** The night sky dome, brightened by glare, and its stars. */
    private void night(ArsenalStage stage, float t) {
        float night = Fireworks.night(t);
        if (night <= 0.01f) return;
        float glare = Fireworks.glare(t);

        ViewQuads sky = stage.backdrop(ShowEffects.FLAT);
        int around = 24, bands = 7;
        for (int ring = 0; ring < bands; ring++) {
            // The bands run from 8 degrees below the horizon to 90 degrees, 14 degrees each, so
            // the dome meets the ground without a gap.
            float lo = -8 + 98f * ring / bands, hi = -8 + 98f * (ring + 1) / bands;
            int loC = skyColour(lo, night, glare), hiC = skyColour(hi, night, glare);
            for (int i = 0; i < around; i++) {
                float[] a = sky(stage, 360f * i / around, lo, dome);
                float[] b = sky(stage, 360f * (i + 1) / around, lo, dome);
                float[] c = sky(stage, 360f * (i + 1) / around, hi, dome);
                float[] d = sky(stage, 360f * i / around, hi, dome);
                sky.corners(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2],
                        loC, loC, hiC, hiC, 0xF000F0);
            }
        }

        // Twinkling stars on the dome, fixed by a seeded random.
        Random random = new Random(91);
        ViewQuads points = stage.backdropGlow(ShowEffects.SPARK[2]);
        for (int i = 0; i < 140; i++) {
            float a = random.nextFloat() * 360;
            // The square root pushes more stars toward the zenith.
            float h = 10 + 78 * (float) Math.sqrt(random.nextFloat());
            float twinkle = 0.6f + 0.4f * Ease.sin(t * (2 + 3 * random.nextFloat()) + i);
            float[] at = sky(stage, a, h, dome * 0.9f);
            float s = dome * (0.0040f + 0.0040f * random.nextFloat());
            // Glare drowns the stars out.
            WorldQuads.billboard(points, at[0], at[1], at[2], s, 0, stage.right, stage.up,
                    alpha(0xFFE8F0FF, night * twinkle * (1 - 1.5f * glare)));
        }
    }

    private static int skyColour(float h, float night, float glare) {
        // The colour goes from the horizon to the zenith tint over the first 70 degrees, then
        // holds.
        float hz = Ease.clamp(h / 70, 0, 1);
        return ShowEffects.color(0.9f * night,
                Ease.mix(0.09f, 0.02f, hz) + 0.25f * glare,
                Ease.mix(0.08f, 0.03f, hz) + 0.20f * glare,
                Ease.mix(0.24f, 0.12f, hz) + 0.25f * glare);
    }

    /** The dispensers, fully lit while their rocket goes up. */
    private void dispensers(ArsenalStage stage, float t) {
        if (Fireworks.battery(t) <= 0.01f) return;
        for (int ti = 0; ti < Fireworks.TUBES.length; ti++) {
            float[] top = tubeTop(stage, ti, t);
            float[] at = at(stage, top[0], top[1] - 0.5f, top[2]);
            int light = 5;
            for (Fireworks.Shell shell : Fireworks.SHELLS) {
                // A tube is lit at full block light for 0.4 after any of its shells is launched,
                // otherwise at 5.
                if (shell.tube() == ti && t >= shell.launch() && t < shell.launch() + 0.4f) light = 15;
            }
            stage.meshBlock(DISPENSER, at[0], at[1], at[2], 1, yaw(stage, 180), 0, 0, 0xFFFFFF, 1,
                    class_765.method_23687(light, 15));
        }
    }

    /** The fuses, burning toward their tubes. */
    private void fuse(ArsenalStage stage, float t) {
        float fuse = Fireworks.fuse(t);
        float out = 1 - Ease.seg(t, 2.1f, 3.6f);
        if (fuse <= 0 || out <= 0.01f) return;
        for (int ti = 0; ti < Fireworks.TUBES.length; ti++) {
            float[] prev = null;
            int n = 14;
            for (int j = 0; j <= n; j++) {
                float u = fuse * j / n;
                // Tubes after the first share the straight stretch with the first fuse, so only
                // their own part after the bend is drawn.
                if (ti > 0 && u < 0.55f) continue;
                float[] at = fuseAt(ti, u);
                float[] p = at(stage, at[0], ground(stage, at[0], at[1]) + 0.03f, at[1]);
                if (prev != null) {
                    // The stretch nearest the burning end glows hot.
                    float hot = Ease.clamp(1 - (fuse - u) * 2, 0, 1);
                    stage.groundBeam(prev, p, 0.06f,
                            alpha(WorldQuads.mix(0xFF801808, 0xFFFFC060, hot, 1), 0.8f * out));
                }
                prev = p;
            }
            // Once the fuse has burnt through there is no burning end left to light.
            if (fuse < 1 && prev != null) {
                stage.light(prev[0], prev[1] + 0.1f, prev[2], 0.6f, alpha(0xFFFFE0A0, 0.9f));
            }
        }
    }

    /** A climbing shell with its glow and tail. */
    private void rocket(ArsenalStage stage, Fireworks.Shell shell, float climb, float t) {
        boolean shaped = shell.kind() == Fireworks.Kind.SHAPE;
        float[] c = climbing(stage, shell, climb, t);
        float[] at = at(stage, c[0], c[1], c[2]);
        stage.light(at[0], at[1], at[2], shaped ? 1.8f : 1, alpha(0xFFFFE8C0, 0.9f));
        stage.light(at[0], at[1], at[2], shaped ? 0.5f : 0.25f, alpha(WHITE, 1));
        // The tail, newest to oldest, thinning.
        float[] prev = at;
        for (int j = 1; j <= 6; j++) {
            float back = climb - 0.035f * j;
            // Clamping at 0 keeps the tail from reaching back past the tube.
            float[] earlier = climbing(stage, shell, Math.max(0, back), t);
            float[] q = at(stage, earlier[0], earlier[1], earlier[2]);
            float thin = 1 - j / 7f;
            stage.beam(prev, q, (shaped ? 0.3f : 0.18f) * thin, alpha(0xFFFFD090, 0.75f * thin));
            prev = q;
        }
    }

    /** The stars of one open shell, each with a short trail. */
    private void burst(ArsenalStage stage, int si, float t) {
        Fireworks.Shell shell = Fireworks.SHELLS[si];
        Fireworks.Kind kind = shell.kind();
        // At low quality every second star is drawn, halving the work.
        int step = ArsenalStage.quality() < 0.6f ? 2 : 1;
        int colour = WorldQuads.mix(opaque(shell.colour()), opaque(shell.fade()), Fireworks.turned(shell, t), 1);
        float tail = kind.tail();
        float point = kind == Fireworks.Kind.PALM ? 1.4f : kind == Fireworks.Kind.WILLOW ? 0.7f : 0.85f;
        int star = WorldQuads.mix(colour, WHITE, 0.3f, 1);
        for (int i = 0; i < kind.stars(); i += step) {
            float[] p = Fireworks.star(si, i, t);
            if (p == null || p[3] <= 0.01f) continue;
            float[] at = at(stage, shell.s() + p[0], shell.h() + p[1], shell.f() + p[2]);
            int live = WorldQuads.mix(WHITE, colour, 0.3f + 0.5f * Ease.seg(t, 0, 0.4f), p[3]);
            stage.light(at[0], at[1], at[2], point * 1.5f, alpha(colour, 0.5f * p[3]));
            stage.light(at[0], at[1], at[2], point * 0.55f, live);
            // Two trail segments, new to old.
            float[] prev = at;
            for (int k = 1; k <= 2; k++) {
                // Each trail point steps half the kind's tail time back; the time is clamped so it
                // never looks before the burst.
                float[] older = Fireworks.star(si, i, Math.max(0, t - tail * k / 2f));
                if (older == null) break;
                float[] q = at(stage, shell.s() + older[0], shell.h() + older[1], shell.f() + older[2]);
                // The two segments fade to 55% and 10% of the star's own fade.
                float fade = p[3] * (1 - 0.45f * k);
                stage.beam(prev, q, (kind == Fireworks.Kind.PALM ? 0.45f : 0.22f) * fade,
                        alpha(star, 0.85f * fade));
                prev = q;
            }
        }

        // The sky glows in this shell's colour right after the burst.
        float wash = (float) Math.exp(-t / 0.4f);
        if (wash > 0.02f) {
            float[] at = at(stage, shell.s(), shell.h(), shell.f());
            stage.skyGlow(ShowEffects.SOFT, at[0], at[1], at[2], shell.radius() * 1.6f, 0,
                    alpha(colour, 0.35f * wash), dome);
        }
    }

    /** The picture: formed from the shape shell, then falling pixel by pixel. */
    private void picture(ArsenalStage stage, float t) {
        // The picture is drawn from 20 on; pixelNow still hides pixels until they have formed.
        if (t < 20f || pixels.isEmpty()) return;
        float rained = Fireworks.rained(t);

        int s = 16;
        for (float[] px : pixels) {
            float[] p = pixelNow(px, t);
            if (p == null) continue;
            // Cell coordinates are stored as floats but are whole numbers, so the casts index the
            // sprite exactly; alpha is forced opaque because fading is done by alpha() below.
            int ready = sprite[(int) px[1] * s + (int) px[0]] | 0xFF000000;
            // Pixels are lightened toward white and turn golden as they fall.
            int lit = WorldQuads.mix(ready, WHITE, 0.45f, 1);
            int fading = WorldQuads.mix(lit, 0xFFFFD060, Ease.seg(p[4], 0, 0.6f), 1);
            float burn = 0.8f + 0.2f * Ease.sin(t * 11 + px[3]);
            float[] at = at(stage, p[0], p[1], p[2]);
            WorldQuads.billboard(stage.glowing(ShowEffects.FLAT), at[0], at[1], at[2],
                    0.34f, 0, stage.right, stage.up,
                    alpha(fading, p[3] * burn));
            stage.light(at[0], at[1], at[2], 1.0200001f, alpha(fading, 0.35f * p[3]));
            // Falling pixels streak: a tail back along their fall.
            if (p[4] > 0) {
                // The tail is the same pixel as it was up to 0.35 earlier in its fall: raising the
                // delay by that much moves it back along its path.
                float[] pq = pixelNow(new float[] {px[0], px[1], px[2] + Math.min(p[4], 0.35f), px[3]}, t);
                if (pq != null) {
                    float[] tail = at(stage, pq[0], pq[1], pq[2]);
                    stage.beam(at, tail, 0.16f, alpha(0xFFFFC050, 0.6f * p[3]));
                }
            }
        }

        // The sky glows around the fresh picture until it has rained away.
        float blush = (float) Math.exp(-(t - 20f) / 0.8f) * (1 - rained);
        if (blush > 0.02f) {
            float[] at = at(stage, Fireworks.SHAPE_AT[0], Fireworks.SHAPE_AT[1], Fireworks.SHAPE_AT[2]);
            stage.skyGlow(ShowEffects.SOFT, at[0], at[1], at[2], 14, 0, alpha(0xFFFFE8C0, 0.4f * blush),
                    dome);
        }
    }

    /** The tool coming down, with a parachute while it drifts. */
    private void toolDown(ArsenalStage stage, float t) {
        float shown = Fireworks.toolShown(t);
        // The tool is no longer drawn from 25 on, whatever toolShown returns.
        if (shown <= 0.01f || t >= 25f) return;
        float[] p = Fireworks.tool(t);
        float[] at = at(stage, p[0], p[1], p[2]);
        float s = p[3] * shown;
        stage.light(at[0], at[1], at[2], s * 0.65f, alpha(0xFFFFE8B0, 0.45f));
        // A bright flare that fades out early on.
        float flare = 1 - Ease.seg(t, 21.8f, 23.0f);
        if (flare > 0.01f) {
            stage.light(at[0], at[1], at[2], s * 1.3f, alpha(WHITE, 0.6f * flare));
        }
        // p[5] sways the tool's yaw and roll as it drifts.
        stage.item(41, stage.tool, at[0], at[1], at[2], s,
                stage.facing() + 180 + 12 * p[5], 22, -6 * p[5],
                ArsenalGlow.overlay(stage.material, 0.45f));
        // The parachute above the tool: canopy ribs, rim and lines.
        float drag = p[4];
        if (drag <= 0.01f) return;
        float size = p[3] * 0.5f;
        float reach = 1.5f * size * drag;
        float below = 1.8f * size;
        float[] anchor = at(stage, p[0], p[1] + below, p[2]);
        float[] prev = null;
        int line = alpha(0xFFFFF0C8, 0.55f * drag);
        for (int i = 0; i <= 8; i++) {
            // Nine points for eight ribs: the ninth closes the rim back on the first, and the 0.4
            // term slowly turns the canopy.
            double r = Math.PI * 2 * i / 8 + t * 0.4;
            float spread = (float) Math.cos(r) * reach;
            float stretch = (float) Math.sin(r) * reach;
            // The rim sits 0.45 of the reach below the canopy top, so it hangs down like a canopy
            // edge.
            float[] knot = at(stage, p[0] + spread, p[1] + below - 0.45f * reach, p[2] + stretch);
            float[] middle = at(stage, p[0] + spread * 0.7f, p[1] + below - 0.1f * reach, p[2] + stretch * 0.7f);
            stage.beam(anchor, middle, 0.08f * drag, line);
            stage.beam(middle, knot, 0.08f * drag, line);
            stage.beam(knot, at, 0.025f * drag, alpha(0xFFFFE8B0, 0.4f * drag));
            if (prev != null) stage.beam(prev, knot, 0.10f * drag, line);
            prev = knot;
        }
        // A soft glow under the canopy.
        stage.light(anchor[0], anchor[1] - 0.3f * reach, anchor[2], reach * 1.6f, alpha(0xFFFFE0A0, 0.3f * drag));
    }
}
