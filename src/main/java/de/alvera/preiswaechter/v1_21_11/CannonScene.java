package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.OrbitalCannon;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * The orbital cannon scene: a night sky, the hull arriving above the
 * village, its batteries firing on the ground, a fighter pass, the tractor
 * beam lowering your item and the departure. The vessel lives in view
 * space, the sky and the craters are world layers.
 */
final class CannonScene implements Summoning {

    // Palette.
    private static final int GREEN = 0xFF40FF60;
    private static final int BOLT  = 0xFFE8FFE4;
    private static final int ENGINE = 0xFF5CB0FF;
    private static final int TRACTOR = 0xFF9CD8FF;
    private static final int WINDOW = 0xFFFFF2CC;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int FIRE = 0xFFFF6A20;

    // Hull geometry in model space, +x to nose, z is width, y height.
    private static final float HALF = 55f;         // half length
    private static final float WIDE = 32f;         // half width at the tail
    private static final float BAND = 1.5f;        // y of the waist band
    private static final float RIDGE = 10.5f;      // top height at the tail
    private static final float KEEL = 8.5f;        // belly depth at the tail

    // Model-to-view scale.
    private static final float SCALE = 1.35f;

    /** The hangar doors in the belly. */
    private static final float[] HANGAR = { -8f, -6.4f, 0f };

    /** Ion engine glows across the tail: centre y, centre z and half size. */
    private static final float[][] ENGINES = {
        { 1.2f, 0.0f, 3.4f },
        { 1.4f, 9.5f, 3.0f }, { 1.4f, -9.5f, 3.0f },
        { -2.4f, 4.6f, 1.7f }, { -2.4f, -4.6f, 1.7f },
        { -1.2f, 16.0f, 1.5f }, { -1.2f, -16.0f, 1.5f }
    };

    private final Mesh hull = new Mesh();
    private final Mesh windows = new Mesh();
    private final Mesh fighter = new Mesh();

    private final float[][] muzzles = new float[16][];
    private double[][] targets = new double[0][];

    private float far = 1f;
    private float dome = 170f;

    // Position and yawed heading of the vessel this frame, filled by
    // {@link #place(ArsenalStage, float)}.
    private final float[] centre = new float[3];
    private float forwardX, forwardZ;
    private float starboardX, starboardZ;

    // Stretch along the length this frame and which end stays fixed:
    // anchor below 0.5 keeps the nose in place, otherwise the tail.
    private float stretch = 1f;
    private float anchor;

    // The fighter this frame: model (along, up, right) is mapped to the
    // view by an orthonormal frame around its centre.
    private final float[] fc = new float[3];
    private final float[] fw = new float[3];
    private final float[] fu = new float[3];
    private final float[] fr = new float[3];

    // Stretch of the fighter along its flight line, tail fixed.
    private float fStretch = 1f;

    // Corner scratch for the per-quad placement on the way to the view.
    private final float[] corner0 = new float[3];
    private final float[] corner1 = new float[3];
    private final float[] corner2 = new float[3];
    private final float[] corner3 = new float[3];

    CannonScene() {
        build();
        buildFighter();
    }

    @Override public float ahead() { return 1.0f; }

    @Override public float headroom() { return 6f; }

    @Override public void setUp(ArsenalStage stage) {
        BigTextures.make();
        ShowEffects.make();
        stage.scanCells(52);
        // The sky dome stays inside the render distance.
        dome = Math.max(60f, Math.min(170f,
                class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        // far is the dome as a fraction of 192, held between 0.35 and 1, and scales both the
        // vessel's path and its size.
        far = Math.max(0.35f, Math.min(1.0f, dome / 192f));
        // Impact points, stored absolute as { x, ground y, z }.
        targets = new double[OrbitalCannon.SHOTS.size()][];
        for (int i = 0; i < targets.length; i++) {
            OrbitalCannon.Shot shot = OrbitalCannon.SHOTS.get(i);
            double tx = stage.x(shot.s(), shot.f());
            double tz = stage.z(shot.s(), shot.f());
            // The middle entry is the ground height from cellAt, so impacts and craters sit on the
            // surface rather than at the stage's height.
            targets[i] = new double[] { tx, stage.cellAt(tx, tz), tz };
        }
    }

    private static int alpha(int color, float factor) {
        return WorldQuads.mix(color, color, 0f, factor);
    }

    @Override public float[] tool(ArsenalStage stage, float seconds) {
        place(stage, seconds);
        float[] foot = held(stage);
        // The fourth value is a constant 1.5 beside the held point's x, y and z.
        return new float[] { foot[0], foot[1], foot[2], 1.5f };
    }

    // --------------------------------------------------------------------
    // orientation this frame

    /**
     * Pose the vessel for this frame: its centre, its yawed heading in the
     * stage's horizontal frame, and the stretch with its anchor.
     */
    private void place(ArsenalStage stage, float seconds) {
        float[] pose = new float[6];
        OrbitalCannon.ship(seconds, pose);
        // Positions shrink with the dome.
        System.arraycopy(stage.view(pose[0] * far, pose[1] * far, pose[2] * far),
                0, centre, 0, 3);
        double yaw = Math.toRadians(pose[3]);
        float s = (float) Math.sin(yaw);
        float c = (float) Math.cos(yaw);
        // Yaw 0 points the nose along the stage's ahead direction and yaw 90 along its right;
        // starboard is forward turned a quarter turn the other way.
        forwardX = (float) (stage.rightX * s + stage.aheadX * c);
        forwardZ = (float) (stage.rightZ * s + stage.aheadZ * c);
        starboardX = (float) (stage.rightX * c - stage.aheadX * s);
        starboardZ = (float) (stage.rightZ * c - stage.aheadZ * s);
        stretch = pose[4];
        anchor = pose[5];
    }

    private float size() { return far * SCALE; }

    /**
     * Place a model-space point of the hull in view space: the length is
     * stretched about the anchored end, then the yawed frame turns the
     * vector along the vessel's heading.
     */
    private void toView(float mx, float my, float mz, float[] out) {
        // With the nose anchored, x = HALF stays put and the tail slides out by the stretch; with
        // the tail anchored, x = -HALF stays put. Example: stretch 2, nose anchored, the tail at
        // -55 lands at 55 - 110 * 2 = -165.
        float ax = anchor < 0.5f ? HALF - (HALF - mx) * stretch
                : -HALF + (mx + HALF) * stretch;
        float size = size();
        // Model z runs along starboard and the stretched x along forward; the heading is a pure
        // yaw, so model y maps straight to view y.
        out[0] = centre[0] + (forwardX * ax + starboardX * mz) * size;
        out[1] = centre[1] + my * size;
        out[2] = centre[2] + (forwardZ * ax + starboardZ * mz) * size;
    }

    private float[] toView(float[] p) {
        float[] out = new float[3];
        toView(p[0], p[1], p[2], out);
        return out;
    }

    // --------------------------------------------------------------------
    // one-shot effects

    @Override public void events(ArsenalStage stage, float seconds, float mul) {
        place(stage, seconds);
        float q = ArsenalStage.quality();
        if (Summoning.passed(stage, seconds, 3.20f)) {
            float[] bow = new float[3];
            toView(HALF, 0, 0, bow);
            burst(stage, bow, 1f);
        }
        if (Summoning.passed(stage, seconds, 32.575f)) {
            float[] stern = new float[3];
            toView(-HALF, 0, 0, stern);
            burst(stage, stern, 0.8f);
        }

        // A burst where the fighter arrives.
        if (Summoning.passed(stage, seconds, 18.10f)) {
            // Uses the frame at 18 s, where the fighter's track starts being held, so the burst
            // marks the arrival point whatever the current time.
            fighterFrame(stage, 18.0f);
            double ox = fc[0] + stage.camX, oy = fc[1] + stage.camY, oz = fc[2] + stage.camZ;
            stage.add(4, ox, oy, oz).look(0.4f, 4.0f, 12f, WHITE, 0x9CD8FF);
            stage.add(5, ox, oy, oz).look(0.6f, 1.0f, 14f, 0xFFD8F0FF, 0x9CD8FF);
        }
        for (int i = 0; i < OrbitalCannon.FIGHTER_FIRE.length; i++) {
            // The hull flash follows each fighter shot by half a second, roughly the bolt's time
            // in flight.
            if (Summoning.passed(stage, seconds, OrbitalCannon.FIGHTER_FIRE[i] + 0.5f)) {
                // Hits cycle through STRUCK, so a fifth shot would strike the first point again;
                // fighter() uses the same index so bolt and flash meet.
                float[] p = toView(STRUCK[i % STRUCK.length]);
                stage.add(4, p[0] + stage.camX, p[1] + stage.camY, p[2] + stage.camZ)
                    .look(0.35f, 2f * size(), 6f * size(), 0xFFFFD0A0, 0xFF6A20);
            }
        }

        // Every shot: muzzle flash, impact and dust off the glowing crater.
        for (int i = 0; i < targets.length; i++) {
            OrbitalCannon.Shot shot = OrbitalCannon.SHOTS.get(i);
            if (Summoning.passed(stage, seconds, shot.at())) {
                float[] gun = muzzle(stage, i);
                stage.add(4, gun[0] + stage.camX, gun[1] + stage.camY, gun[2] + stage.camZ)
                    .look(0.22f, 3f * size(), 6f * size(), 0xFFC0FFC0, 0x40FF60);
            }
            if (Summoning.passed(stage, seconds, shot.hits())) impact(stage, shot, targets[i]);
            // Dust rising off the lit crater, cheap sprites only.
            float hot = OrbitalCannon.glow(shot, seconds);
            // The chance of a dust sprite per call scales with the frame multiplier, the crater's
            // glow and the quality setting; below 0.15 glow no dust is made.
            if (hot > 0.15f && stage.random.nextFloat() < mul * 3.0f * hot * q) {
                double[] t = targets[i];
                stage.dust(t[0], t[1], t[2], 1, 0.6f * shot.size(),
                        0x90302824, 0x20201814);
            }
        }

        // Particles streaming down the tractor beam.
        if (OrbitalCannon.beamLight(seconds) > 0.3f && OrbitalCannon.beam(seconds) > 0.9f
                && stage.random.nextFloat() < mul * 40f * q) {
            float[] top = toView(HANGAR);
            float[] foot = foot(stage);
            float u = stage.random.nextFloat();
            ArsenalStage.Bit bit = stage.add(9,
                    top[0] + (foot[0] - top[0]) * u + stage.spread(1.2f) + stage.camX,
                    top[1] + (foot[1] - top[1]) * u + stage.camY,
                    top[2] + (foot[2] - top[2]) * u + stage.spread(1.2f) + stage.camZ);
            // Particles move at 6 blocks per second along the beam; the length is floored at 1 so
            // a very short beam gives no runaway speed.
            float speed = 6.0f / Math.max(1.0f, (float) Math.sqrt(
                    (foot[0] - top[0]) * (foot[0] - top[0])
                  + (foot[1] - top[1]) * (foot[1] - top[1])
                  + (foot[2] - top[2]) * (foot[2] - top[2])));
            bit.vx = (foot[0] - top[0]) * speed;
            bit.vy = (foot[1] - top[1]) * speed;
            bit.vz = (foot[2] - top[2]) * speed;
            bit.look(1.6f, 0.25f, 0.1f, 0xFFE8F8FF, 0x9CD8FF);
        }
    }

    /** Arrival or departure flash at a view-space point. */
    private void burst(ArsenalStage stage, float[] at, float scale) {
        double x = at[0] + stage.camX, y = at[1] + stage.camY, z = at[2] + stage.camZ;
        stage.add(4, x, y, z).look(0.6f, 30f * size() * scale, 70f * size() * scale,
                WHITE, 0x9CD8FF);
        stage.add(5, x, y, z).look(0.9f, 6f * size(), 90f * size() * scale,
                0xFFD8F0FF, 0x9CD8FF);
    }

    /** Everything an impact puts on the ground, from the shot's record. */
    private void impact(ArsenalStage stage, OrbitalCannon.Shot shot, double[] t) {
        double x = t[0], gy = t[1], z = t[2];
        float size = shot.size();
        // The flash sits above the ground.
        stage.blast(x, gy + 0.4, z, 0.55f + 0.3f * size,
                0xFFC8FFB0, FIRE);
        stage.debris(x, gy, z, 3 + (int) (3f * size),
                groundBlock(stage, x, gy, z), 8f + 2f * size, 0.75f, 0.5f);
        stage.dust(x, gy, z, 5, 1.2f + 0.5f * size, 0xC0484038, 0x30302820);
        stage.shockwave(x, gy, z, 3f + 2.2f * size, 0.45f, 0xFFA0FFA0);
        stage.sparks(x, gy + 0.3, z, 16, 6f + 2f * size,
                0xFFE8FFC0, FIRE, 0.16f, 0.6f);
        // Only the largest shots, with size above 1.9, leave a flame.
        if (size > 1.9f) stage.flame(x, gy, z, 1.2f + 0.4f * size, 3.5f);
    }

    /** The block under a hit, the ground fill as the fallback. */
    private class_2680 groundBlock(ArsenalStage stage, double x, double gy, double z) {
        class_638 level = class_310.method_1551().field_1687;
        // With no world loaded the ground fill is used.
        if (level == null) return stage.ground;
        // Sampled half a block below the ground height, so the block beneath the surface is read.
        class_2338 pos = class_2338.method_49637(x, gy - 0.5, z);
        class_2680 state = level.method_8320(pos);
        // Air gives no usable debris, so the stage's ground fill is used instead.
        return state.method_26215() ? stage.ground : state;
    }

    /** The battery muzzle a shot leaves from, in view space. */
    private float[] muzzle(ArsenalStage stage, int shot) {
        OrbitalCannon.Shot id = OrbitalCannon.SHOTS.get(shot);
        double[] tgt = targets[shot];
        // Battery side by the target's side of the hull.
        float dx = (float) (tgt[0] - stage.camX) - centre[0];
        float dz = (float) (tgt[2] - stage.camZ) - centre[2];
        // A positive dot product with the starboard axis means the target lies on the starboard
        // side of the hull.
        boolean starboard = dx * starboardX + dz * starboardZ > 0;
        int perSide = 8;
        // Muzzles 0 to 7 are the starboard turrets and 8 to 15 the port ones, as filled in build;
        // the battery number is wrapped into one side's eight.
        return toView(muzzles[id.battery() % perSide + (starboard ? 0 : perSide)]);
    }

    // --------------------------------------------------------------------
    // world layers

    @Override public void draw(ArsenalStage stage, float seconds) {
        place(stage, seconds);
        sky(stage, seconds);
        craters(stage, seconds);
        // The sky, craters, streak, beam and item still draw while the hull is absent; each checks
        // its own timing.
        if (OrbitalCannon.present(seconds)) ship(stage, seconds);
        streak(stage, seconds);
        fighter(stage, seconds);
        bolts(stage, seconds);
        beam(stage, seconds);
        yours(stage, seconds);
    }

    // -------------------------------------------------------------- sky
    //
    // A dome of flat colour with nebula billows and twinkling stars, sized
    // by the render distance.

    private void sky(ArsenalStage stage, float seconds) {
        float life = Ease.window(seconds, 0, 2.60f, 33.0f, 35.40f);
        // The whole sky fades in over 0 to 2.6 s and out over 33 to 35.4 s; a near-invisible sky
        // is skipped.
        if (life <= 0.01f) return;
        ViewQuads quads = stage.backdrop(ShowEffects.FLAT);
        float radius = dome;

        // Rings of constant elevation (radians), from a little below the
        // horizon up to the zenith.
        int around = 20, rings = 8;
        float deep = 0.95f * life;
        for (int ring = 0; ring < rings; ring++) {
            // Elevations run from -0.25 rad below the horizon to 1.6 rad, just past the zenith at
            // about 1.571, in 8 equal rings of 0.231 rad.
            float latA = -0.25f + ring * 1.85f / rings;
            float latB = -0.25f + (ring + 1) * 1.85f / rings;
            int c0 = skyColor(latA, deep), c1 = skyColor(latB, deep);
            for (int i = 0; i < around; i++) {
                // 20 segments of 18 degrees each close the ring.
                double a0 = i * Math.PI * 2.0 / around, a1 = (i + 1) * Math.PI * 2.0 / around;
                quads.corners(point(a0, latA, radius, 0), point(a0, latA, radius, 1), point(a0, latA, radius, 2),
                        point(a1, latA, radius, 0), point(a1, latA, radius, 1), point(a1, latA, radius, 2),
                        point(a1, latB, radius, 0), point(a1, latB, radius, 1), point(a1, latB, radius, 2),
                        point(a0, latB, radius, 0), point(a0, latB, radius, 1), point(a0, latB, radius, 2),
                        c0, c0, c1, c1, 0x00F000F0);
            }
        }

        // Nebula billows, matte.
        Random rnd = new Random(1138L);
        ViewQuads nebula = stage.backdrop(BigTextures.NEBULA);
        for (int i = 0; i < 14; i++) {
            double az = -1.2 + i * 0.32 + rnd.nextFloat() * 0.1;
            float el = 0.25f + 0.9f * (float) Math.sin(i * 0.22) + rnd.nextFloat() * 0.1f;
            float r = radius * 0.9f;
            float px = (float) (Math.sin(az) * Math.cos(el)) * r;
            float py = (float) Math.sin(el) * r;
            float pz = (float) (Math.cos(az) * Math.cos(el)) * r;
            int tint = (i % 2 == 0) ? 0xFF7088FF : 0xFFB080FF;
            WorldQuads.billboard(nebula, px, py, pz,
                    (26f + rnd.nextFloat() * 18f) * dome / 170f, rnd.nextFloat() * 6f,
                    stage.right, stage.up, alpha(tint, 0.22f * life));
        }

        // Stars, twinkling.
        for (int i = 0; i < 150; i++) {
            double az = rnd.nextDouble() * Math.PI * 2;
            float el = 0.05f + rnd.nextFloat() * 1.45f;
            float r = radius * 0.95f;
            float px = (float) (Math.sin(az) * Math.cos(el)) * r;
            float py = (float) Math.sin(el) * r;
            float pz = (float) (Math.cos(az) * Math.cos(el)) * r;
            // Four twinkle rates of 1.5 to 4.5, with the index as a phase offset so neighbouring
            // stars don't blink together.
            float twinkle = 0.55f + 0.45f * Ease.sin(seconds * (1.5f + i % 4) + i);
            float size = (0.5f + rnd.nextFloat() * 0.8f) * dome / 170f;
            WorldQuads.billboard(stage.backdropGlow(ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]),
                    px, py, pz, size, 0f, stage.right, stage.up,
                    alpha(WHITE, 0.85f * life * twinkle));
        }
    }

    /** Dome point: azimuth, elevation and axis (0 x, 1 y, 2 z). */
    private static float point(double azimuth, float elevation, float r, int axis) {
        float h = (float) Math.cos(elevation);
        float v;
        if (axis == 0) v = h * (float) Math.sin(azimuth) * r;
        else if (axis == 1) v = (float) Math.sin(elevation) * r;
        else v = h * (float) Math.cos(azimuth) * r;
        return v;
    }

    /**
     * Sky colour by elevation: dark blue at and below the horizon, fading
     * to near black overhead.
     */
    private static int skyColor(float latitude, float factor) {
        // Elevation is clamped at 0 to 1.2 rad, so everything below the horizon gets the horizon
        // colour and everything above 1.2 the overhead colour.
        float t = Math.max(0f, Math.min(1f, latitude / 1.2f));
        return ShowEffects.color(factor, 0.05f - 0.045f * t, 0.07f - 0.06f * t, 0.17f - 0.13f * t);
    }

    // ------------------------------------------------------------ vessel

    private void ship(ArsenalStage stage, float seconds) {
        ViewQuads solid = stage.solid(BigTextures.HULL);
        draw(hull, solid, 1f);

        // Windows fade as the hull stretches out.
        draw(windows, stage.glowing(ShowEffects.FLAT), 1f / stretch);

        // Engine glows on the tail and their light pools.
        float engines = OrbitalCannon.engines(seconds);
        ViewQuads glow = stage.glowing(ShowEffects.SOFT);
        for (float[] e : ENGINES) {
            float r = e[2];
            // Engine glows sit 0.3 behind the tail plate so they are not hidden in it.
            float x = -HALF - 0.3f;
            toView(x, e[0] - r, e[1] - r, corner0);
            toView(x, e[0] - r, e[1] + r, corner1);
            toView(x, e[0] + r, e[1] + r, corner2);
            toView(x, e[0] + r, e[1] - r, corner3);
            piece(glow, alpha(ENGINE, Math.min(1f, 0.8f * engines)), 0, 0, 1, 1);

            float[] mouth = new float[3];
            toView(x - 0.5f, e[0], e[1], mouth);
            stage.light(mouth[0], mouth[1], mouth[2],
                    r * 2.2f * size() * engines, alpha(ENGINE, 0.5f));
            stage.light(mouth[0], mouth[1], mouth[2], r * 0.9f * size(),
                    alpha(WHITE, 0.6f * Math.min(1f, engines)));
        }

        // Battery glow while the cannon charges.
        float charge = OrbitalCannon.charge(seconds);
        // All 16 muzzles glow while charging, pulsing at their own phase from their x.
        if (charge > 0.01f) for (float[] m : muzzles) {
            float[] at = toView(m);
            float pulse = 0.7f + 0.3f * Ease.sin(seconds * 9f + m[0]);
            stage.light(at[0], at[1], at[2], 2.2f * size(),
                    alpha(GREEN, 0.55f * charge * pulse));
        }
        float bl = OrbitalCannon.beamLight(seconds);
        if (bl > 0.01f) {
            float[] at = toView(HANGAR);
            stage.light(at[0], at[1], at[2], 9f * size(),
                    alpha(TRACTOR, 0.6f * bl));
        }
    }

    private void draw(Mesh mesh, ViewQuads into, float window) {
        draw(mesh, into, window, this::toView);
    }

    /**
     * Walk a mesh through a placement, fading its colours by
     * {@code window} when that is below 1.
     */
    private void draw(Mesh mesh, ViewQuads into, float window, Place place) {
        for (int q = 0; q < mesh.count; q++) {
            int ci = q * 12;
            float[] pts = mesh.corners;
            place.at(pts[ci], pts[ci + 1], pts[ci + 2], corner0);
            place.at(pts[ci + 3], pts[ci + 4], pts[ci + 5], corner1);
            place.at(pts[ci + 6], pts[ci + 7], pts[ci + 8], corner2);
            place.at(pts[ci + 9], pts[ci + 10], pts[ci + 11], corner3);
            // Colours are only faded when the window is below 1, so the full-strength path skips
            // the mix.
            int color = window >= 1f ? mesh.colors[q]
                    : alpha(mesh.colors[q], window);
            int c = q * 4;
            piece(into, color, mesh.uvs[c], mesh.uvs[c + 1], mesh.uvs[c + 2], mesh.uvs[c + 3]);
        }
    }

    private void piece(ViewQuads into, int color, float u0, float v0, float u1, float v1) {
        into.corners(corner0[0], corner0[1], corner0[2], corner1[0], corner1[1], corner1[2], corner2[0],
                corner2[1], corner2[2], corner3[0], corner3[1], corner3[2], u0, v0, u1, v1, color, 0x00F000F0);
    }

    /** Place a model point in view space. */
    private interface Place { void at(float mx, float my, float mz, float[] out); }

    // ------------------------------------------------------- the streak

    /**
     * Light streak of the arrival and the departure, in white and tractor
     * colour, laid against the unstretched hull.
     */
    private void streak(ArsenalStage stage, float seconds) {
        float show = OrbitalCannon.streak(seconds);
        if (show <= 0.01f) return;
        float span = 110f * size();
        float[] a = new float[3];
        float[] b = new float[3];
        // The cut-over from the arrival to the departure streak is fixed at 32.4 s, just before
        // the stern burst at 32.575 s.
        if (seconds < 32.40f) {
            // Arrival: a streak ending at the nose.
            float save = stretch;
            stretch = 1f;
            toView(HALF, 0, 0, b);
            stretch = save;
            // The streak reaches 45 times the 110-unit span behind the nose; the departure one
            // runs 70 times ahead of the tail.
            a[0] = b[0] - forwardX * span * 45f;
            a[1] = b[1];
            a[2] = b[2] - forwardZ * span * 45f;
        } else {
            // Departure: a longer streak running on from the tail.
            float save = stretch;
            stretch = 1f;
            toView(-HALF, 0, 0, a);
            stretch = save;
            b[0] = a[0] + forwardX * span * 70f;
            b[1] = a[1];
            b[2] = a[2] + forwardZ * span * 70f;
        }
        stage.beam(a, b, 9f * size() * show, alpha(TRACTOR, 0.5f * show));
        stage.beam(a, b, 2.4f * size() * show, alpha(WHITE, show));
        float[] nose = seconds < 32.40f ? b : a;
        stage.light(nose[0], nose[1], nose[2],
                45f * size() * show, alpha(WHITE, 0.7f * show));
    }

    /**
     * The fighter's placement this frame: its centre, its flight direction
     * and the orthonormal basis the mesh maps through.
     */
    private void fighterFrame(ArsenalStage stage, float seconds) {
        // The track is followed up to 18 s and held there.
        float f = Math.min(seconds, 18.0f);
        float[] t0 = OrbitalCannon.fighterAt(f);
        float[] t1 = OrbitalCannon.fighterAt(f + 0.05f);
        float[] tm = OrbitalCannon.fighterAt(f - 0.05f);
        float[] at = stage.view(t0[0], t0[1], t0[2]);
        float[] ahead = stage.view(t1[0], t1[1], t1[2]);
        float[] behind = stage.view(tm[0], tm[1], tm[2]);
        System.arraycopy(at, 0, fc, 0, 3);

        // Flight direction from a central difference along the track.
        float dx = ahead[0] - behind[0];
        float dy = ahead[1] - behind[1];
        float dz = ahead[2] - behind[2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        fw[0] = dx / len; fw[1] = dy / len; fw[2] = dz / len;

        // Side axis = normalize(w x up), up axis = side x w.
        float fx = -fw[2];
        float fz = fw[0];
        float flen = (float) Math.sqrt(fx * fx + fz * fz);
        fx /= flen; fz /= flen;
        float ux = -fz * fw[1];
        float uy = fz * fw[0] - fx * fw[2];
        float uz = fx * fw[1];

        // Roll about the flight line.
        float[] att = OrbitalCannon.fighterAttitude(seconds);
        double roll = Math.toRadians(att[0]);
        float cr = (float) Math.cos(roll);
        float sr = (float) Math.sin(roll);
        // Rotates side and up by the roll angle about the flight line; both stay perpendicular to
        // w.
        float nfx = fx * cr + ux * sr;
        float nfy = uy * sr;       // the side axis has no y part
        float nfz = fz * cr + uz * sr;
        float nux = ux * cr - fx * sr;
        float nuy = uy * cr;
        float nuz = uz * cr - fz * sr;
        fr[0] = nfx; fr[1] = nfy; fr[2] = nfz;
        fu[0] = nux; fu[1] = nuy; fu[2] = nuz;
        fStretch = att[1];
    }

    /** Place a fighter model point: along the path, up, right. */
    private void fighterToView(float along, float up, float right, float[] out) {
        // The length is stretched about the tail at -3.3, so the tail stays fixed and the nose
        // moves out.
        float ax = -3.3f + (along - -3.3f) * fStretch;
        for (int i = 0; i < 3; i++) {
            out[i] = fc[i] + fw[i] * ax + fu[i] * up + fr[i] * right;
        }
    }

    // ------------------------------------------------- the fighter pass

    /**
     * The fighter pass: its bolts at the hull, a speed streak as it
     * arrives, and the craft itself with its thruster glow.
     */
    private void fighter(ArsenalStage stage, float seconds) {
        // Bolts at the hull.
        for (int k = 0; k < OrbitalCannon.FIGHTER_FIRE.length; k++) {
            float fire = OrbitalCannon.FIGHTER_FIRE[k];
            float t = OrbitalCannon.fighterBolt(fire, seconds);
            if (t < 0f) continue;
            // The bolt starts from the fighter's pose at its fire time, not its current one, so a
            // bolt already in flight keeps its origin.
            fighterFrame(stage, fire);
            // Wing muzzles at fire time, alternating sides.
            float side = k % 2 == 0 ? 4.5f : -4.5f;
            float[] a = new float[3];
            fighterToView(3.6f, 0f, side, a);
            float[] to = toView(STRUCK[k % STRUCK.length]);
            float[] tip = new float[] { a[0] + (to[0] - a[0]) * t,
                    a[1] + (to[1] - a[1]) * t, a[2] + (to[2] - a[2]) * t };
            // The bolt's tail trails the head by 0.08 of the route.
            float tail = Math.max(0f, t - 0.08f);
            float[] tl = new float[] { a[0] + (to[0] - a[0]) * tail,
                    a[1] + (to[1] - a[1]) * tail, a[2] + (to[2] - a[2]) * tail };
            stage.beam(tl, tip, 0.7f, alpha(0xFFFF3020, 0.6f));
            stage.beam(tl, tip, 0.22f, 0xFFFFE0D0);
        }

        // Speed beam out the rear as the fighter arrives.
        float bornAt = 18.0f;
        if (seconds >= bornAt && seconds < bornAt + 0.9f) {
            fighterFrame(stage, bornAt);
            // The speed streak holds full for 0.15 s after arrival, then fades out by 0.9 s.
            float fade = 1f - Ease.seg(seconds, bornAt + 0.15f, bornAt + 0.9f);
            float[] a = new float[3];
            fighterToView(-3.3f, 0f, 0f, a);
            float[] b = new float[] { a[0] + fw[0] * 260f, a[1] + fw[1] * 260f,
                    a[2] + fw[2] * 260f };
            stage.beam(a, b, 2.2f * fade, alpha(TRACTOR, 0.5f * fade));
            stage.beam(a, b, 0.6f * fade, alpha(WHITE, fade));
        }

        // Bolts and the arrival streak are drawn even when the fighter itself is absent.
        if (!OrbitalCannon.fighterPresent(seconds)) return;
        fighterFrame(stage, seconds);
        draw(fighter, stage.solid(BigTextures.HULL), 1f, this::fighterToView);

        // Aft glow at the four thrusters.
        ViewQuads glow = stage.glowing(ShowEffects.SOFT);
        for (float[] t : THRUSTERS) {
            float r = 0.34f;
            fighterToView(-3.35f, t[0] - r, t[1] - r, corner0);
            fighterToView(-3.35f, t[0] - r, t[1] + r, corner1);
            fighterToView(-3.35f, t[0] + r, t[1] + r, corner2);
            fighterToView(-3.35f, t[0] + r, t[1] - r, corner3);
            piece(glow, 0xFFFF7A50, 0, 0, 1, 1);
            float[] mouth = new float[3];
            fighterToView(-3.6f, t[0], t[1], mouth);
            stage.light(mouth[0], mouth[1], mouth[2], 1.3f,
                    alpha(0xFFFF6A40, 0.6f));
        }
    }

    /** Rear thruster positions, model space (up, right). */
    private static final float[][] THRUSTERS = {
        { 0.42f, 0.95f }, { 0.42f, -0.95f }, { -0.42f, 0.95f }, { -0.42f, -0.95f }
    };

    /**
     * TAIL and NOSE match the -3.3 and 5.6 used as literals in fighterToView, the nose tips and
     * the nacelles.
     */
    private static final float TAIL = -3.3f;

    private static final float NOSE = 5.6f;

    /** Hull points the fighter's bolts strike, model space. */
    private static final float[][] STRUCK = {
        { 8.0f, -5.2f, 6.0f }, { -14.0f, -5.8f, -9.0f }, { 2.0f, -5.4f, -4.0f },
        { -22.0f, -6.2f, 11.0f }
    };

    /**
     * The fighter mesh: fuselage, tapering nose, canopy, fin, and four
     * swept wings with their engine nacelles and tip strips.
     */
    private void buildFighter() {
        Mesh m = fighter;
        // Fuselage slab: x = along, y = up, z = right.
        int hull = 0xFFE8E8E4;
        box(m, -3.0f, 1.5f, -0.5f, 0.5f, -0.55f, 0.55f, hull, 301);
        // Nose: four sides tapering from the fuselage front to the tip, and its cap.
        float[] noseRef = { 2.0f, 0f, 0f };
        float[][] root = { { 1.5f, 0.5f, -0.55f }, { 1.5f, 0.5f, 0.55f },
                { 1.5f, -0.5f, 0.55f }, { 1.5f, -0.5f, -0.55f } };
        float[][] tip = { { 5.6f, 0.13f, -0.17f }, { 5.6f, 0.13f, 0.17f },
                { 5.6f, -0.13f, 0.17f }, { 5.6f, -0.13f, -0.17f } };
        for (int k = 0; k < 4; k++) {
            int n = (k + 1) % 4;
            surface(m, root[k], root[n], tip[n], tip[k], 1, 1, noseRef, hull, 303 + k);
        }
        surface(m, tip[0], tip[1], tip[2], tip[3], 1, 1, noseRef, hull, 308);
        // Canopy.
        box(m, -0.4f, 1.3f, 0.5f, 0.86f, -0.32f, 0.32f, 0xFF2C3440, 309);
        // Dorsal fin.
        box(m, -1.5f, -0.9f, 0.5f, 0.78f, -0.2f, 0.2f, 0xFF7090D0, 310);
        // Wings + engine nacelles, one per quadrant.
        for (int b = -1; b <= 1; b += 2) {
            for (int c = -1; c <= 1; c += 2) {
                // Gives each quadrant its own base seed: 319, 321, 325, 327; the +20, +40 and +60
                // offsets keep wing panels, nacelles and strips apart.
                int br = 320 + (b + 1) * 3 + c;
                fighterWing(m, 0.5f, 4.7f, 0.12f, b, c, hull, br);
                fighterWing(m, 1.7f, 2.5f, 0.16f, b, c, 0xFFB83030, br + 20);
                // Nacelle at the wing root, aft.
                float ny = b * 0.42f, nz = c * 0.95f;
                box(m, -3.3f, -0.3f, ny - 0.32f, ny + 0.32f, nz - 0.32f, nz + 0.32f,
                        0xFFC8C8C4, br + 40);
                // Strip along the wing tip.
                double rad = Math.toRadians(13.0);
                // The strip follows the wing's 13-degree tilt at a span of 4.75, just past the 4.7
                // outer wing.
                float ty = (float) b * (float) Math.sin(rad) * 4.75f;
                float tz = (float) c * (float) Math.cos(rad) * 4.75f;
                box(m, -2.0f, 3.4f, ty - 0.09f, ty + 0.09f, tz - 0.09f, tz + 0.09f, 0xFFB0B0AC, br + 60);
            }
        }
    }

    /**
     * A swept wing slab between two spans, tilted 13 degrees out of the
     * horizontal; {@code b} and {@code c} pick the quadrant.
     */
    private static void fighterWing(Mesh m, float y0, float y1, float chord,
            int b, int c, int color, int seed) {
        double rad = Math.toRadians(13);
        // b sets the up side and c the right side of the wing, so the four (b, c) pairs give the
        // four quadrants.
        float sinD = b * (float) Math.sin(rad), cosD = c * (float) Math.cos(rad);
        float ny = c * (float) Math.cos(rad) * chord / 2f;
        float nz = -b * (float) Math.sin(rad) * chord / 2f;
        // Two stations along the span; both chord ends sweep with the span.
        float[][] P = new float[8][];
        for (int st = 0; st < 2; st++) {
            float rad2 = st == 0 ? y0 : y1;
            // por is 0 at the root span 0.5 and 1 at 4.7, so the leading edge sweeps back from
            // -0.5 to -1.4 and the trailing edge from -2.9 to -2.6.
            float por = (rad2 - 0.5f) / 4.2f;
            float xa = -2.9f + 0.3f * por;
            float xb = -0.5f - 0.9f * por;
            for (int xs = 0; xs < 2; xs++) {
                float x = xs == 0 ? xa : xb;
                for (int ws = 0; ws < 2; ws++) {
                    float sPort = ws == 0 ? 1f : -1f;
                    P[st * 4 + xs * 2 + ws] = new float[] {
                        x,
                        rad2 * sinD + sPort * ny,
                        rad2 * cosD + sPort * nz };
                }
            }
        }
        float[] ref = new float[3];
        // The average of the eight corners lies inside the slab and orients every face outward.
        for (float[] p : P) for (int d = 0; d < 3; d++) ref[d] += p[d] / 8f;
        m.piece(P[0], P[2], P[6], P[4], ref, color, seed + 0);
        m.piece(P[1], P[3], P[7], P[5], ref, color, seed + 1);
        m.piece(P[2], P[3], P[7], P[6], ref, color, seed + 2);
        m.piece(P[0], P[1], P[5], P[4], ref, color, seed + 3);
        m.piece(P[0], P[1], P[3], P[2], ref, color, seed + 4);
        m.piece(P[4], P[5], P[7], P[6], ref, color, seed + 5);
    }

    // ---------------------------------------------- the bolts downrange

    /** Bolts from the batteries to their targets. */
    private void bolts(ArsenalStage stage, float seconds) {
        for (int i = 0; i < targets.length; i++) {
            OrbitalCannon.Shot shot = OrbitalCannon.SHOTS.get(i);
            float t = OrbitalCannon.flight(shot, seconds);
            if (t < 0f) continue;
            float[] gun = muzzle(stage, i);
            double[] tgt = targets[i];
            float tx = (float) (tgt[0] - stage.camX);
            // The bolt ends 0.2 above the ground so it is not cut by the surface.
            float ty = (float) (tgt[1] - stage.camY) + 0.2f;
            float tz = (float) (tgt[2] - stage.camZ);
            // The head of the bolt and a tail about ten blocks long.
            float dx = tx - gun[0], dy = ty - gun[1], dz = tz - gun[2];
            // The length is floored at 10, so short shots still get a tail no longer than the
            // whole path.
            float length = Math.max(10f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            // span turns ten blocks into a fraction of the route; at 100 blocks it is 0.1.
            float span = 10f / length;
            float tail = Math.max(0f, t - span);
            float[] head = { gun[0] + dx * t, gun[1] + dy * t, gun[2] + dz * t };
            float[] back = { gun[0] + dx * tail, gun[1] + dy * tail, gun[2] + dz * tail };
            stage.beam(back, head, 1.1f, alpha(GREEN, 0.55f));
            stage.beam(back, head, 0.32f, BOLT);
            stage.light(head[0], head[1], head[2], 2.4f, alpha(GREEN, 0.55f));
        }
    }

    // --------------------------------------------------- the craters

    /**
     * Scorch and glowing lava, flat on the ground at each impact point,
     * placed in world space because the craters belong to the ground.
     */
    private void craters(ArsenalStage stage, float seconds) {
        ViewQuads dark = stage.shaded(ShowEffects.SOFT);
        ViewQuads hot = stage.glowing(ShowEffects.SOFT);
        ViewQuads seam = stage.glowing(ShowEffects.CIRCLE);
        for (int i = 0; i < targets.length; i++) {
            OrbitalCannon.Shot shot = OrbitalCannon.SHOTS.get(i);
            float scar = OrbitalCannon.scorch(shot, seconds);
            if (scar <= 0.01f) continue;
            double[] tgt = targets[i];
            float x = (float) (tgt[0] - stage.camX);
            float y = (float) (tgt[1] - stage.camY);
            float z = (float) (tgt[2] - stage.camZ);
            float size = shot.size();
            // Each crater lifts a further 0.0004, so overlapping scorch marks don't fight for
            // depth.
            WorldQuads.ground(dark, x, y + 0.03f + i * 0.0004f, z,
                    1.7f * size, alpha(0xFF0C0806, 0.8f * scar));
            float hotness = OrbitalCannon.glow(shot, seconds) * scar;
            if (hotness > 0.02f) {
                WorldQuads.ground(hot, x, y + 0.05f, z, 1.1f * size,
                        alpha(FIRE, 0.9f * hotness));
                WorldQuads.ground(seam, x, y + 0.06f, z, 1.4f * size,
                        alpha(0xFFFFB050, 0.7f * hotness));
                stage.light(x, y + 0.5f, z, 2.6f * size,
                        alpha(0xFFFF8030, 0.45f * hotness));
            }
        }
    }

    // ----------------------------------------------- tractor and beam

    /** The tractor beam from the hangar down to the foot point. */
    private void beam(ArsenalStage stage, float seconds) {
        float tractor = OrbitalCannon.beamLight(seconds);
        float beam = OrbitalCannon.beam(seconds);
        if (tractor <= 0.01f || beam <= 0.01f) return;
        float[] top = toView(HANGAR);
        float[] foot = foot(stage);

        // The column grows downward from the hangar, narrowing as it goes.
        float[] end = new float[] { top[0] + (foot[0] - top[0]) * beam,
                top[1] + (foot[1] - top[1]) * beam,
                top[2] + (foot[2] - top[2]) * beam };
        float near = 5.5f * size();
        // This local far is the beam width at the ground, not the dome field; the beam narrows
        // from 5.5 * size at the hangar to 2.2.
        float far = 2.2f;
        float w0 = near + (far - near) * beam;
        ViewQuads beams = stage.glowing(ShowEffects.BEAM);
        // Outer glow and a brighter core.
        taper(beams, top, end, near * 1.5f, w0 * 1.5f, alpha(TRACTOR, 0.3f * tractor));
        taper(beams, top, end, near * 0.7f, w0 * 0.7f, alpha(0xFFE4F6FF, 0.45f * tractor));

        // Rings travelling down the beam, fading at both ends.
        float dx = foot[0] - top[0], dy = foot[1] - top[1], dz = foot[2] - top[2];
        float tl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float ux = dx / tl, uy = dy / tl, uz = dz / tl;
        // A horizontal axis across the beam; a vertical beam gives (uz, -ux) = (0, 0) and pl of 0,
        // so the rings rely on the beam not being perfectly vertical.
        float px = uz, pz = -ux;
        float pl = (float) Math.sqrt(px * px + pz * pz);
        px /= pl; pz /= pl;
        // The second ring axis is u crossed with the first, so both lie across the beam.
        float ox = uy * pz, oy = uz * px - ux * pz, oz = -uy * px;
        ViewQuads soft = stage.glowing(ShowEffects.CIRCLE);
        for (int i = 0; i < 4; i++) {
            // Four rings spaced a quarter apart, each taking about 3.3 s to travel the beam.
            float t = (seconds * 0.30f + i / 4f) % 1f;
            if (t > beam) continue;
            float r = (near + (far - near) * t) * 1.1f;
            soft.plane(top[0] + dx * t, top[1] + dy * t, top[2] + dz * t,
                    px * r, 0, pz * r, ox * r, oy * r, oz * r,
                    alpha(TRACTOR, 0.22f * tractor * Math.min(1f, Math.min(t * 6f, (beam - t) * 6f))),
                    0x00F000F0);
        }

        if (beam > 0.97f) {
            // Ring and light where the beam meets the ground.
            stage.groundRing(foot[0], foot[1] + 0.06f, foot[2],
                    1.6f, alpha(TRACTOR, 0.35f * tractor));
            stage.light(foot[0], foot[1] + 0.5f, foot[2],
                    5.0f, alpha(TRACTOR, 0.4f * tractor));
        }
    }

    /** Your item, lowered down the beam from the hangar. */
    private void yours(ArsenalStage stage, float seconds) {
        // The item only shows between 22.3 and 28 s.
        if (seconds < 22.30f || seconds >= 28.00f) return;
        float[] top = toView(HANGAR);
        float[] foot = held(stage);
        float drop = OrbitalCannon.lowered(seconds);
        // Sinks from the hangar to the held point with a slight bob.
        float x = top[0] + (foot[0] - top[0]) * drop;
        float y = top[1] + (foot[1] - top[1]) * drop + 0.15f * Ease.sin(seconds * 2.4f) * drop;
        float z = top[2] + (foot[2] - top[2]) * drop;
        // The item grows to full size over the first 0.8 s with an ease-out.
        float settle = Ease.outCubic(Ease.seg(seconds, 22.30f, 22.30f + 0.80f));
        stage.item(11, stage.tool, x, y, z, 1.6f * settle,
                stage.facing() + 30f * Ease.sin(seconds * 1.3f), 0f, -45f,
                ArsenalGlow.overlay(stage.material, 0.5f));
        stage.light(x, y, z, 4.2f * settle, alpha(TRACTOR, 0.5f));
        stage.light(x, y, z, 1.6f * settle, alpha(WHITE, 0.45f));
    }

    /** The ground point the beam reaches, in view space. */
    private float[] foot(ArsenalStage stage) {
        double x = stage.x(0f, 2.5f);
        double z = stage.z(0f, 2.5f);
        return stage.view(x, stage.cellAt(x, z), z);
    }

    /**
     * Where the item is held: the point on the beam 2.3 above the foot's
     * height.
     */
    private float[] held(ArsenalStage stage) {
        float[] top = toView(HANGAR);
        float[] foot = foot(stage);
        float deckY = foot[1] + 2.3f;
        // s is the fraction of the way from the hangar down to the foot that sits 2.3 above the
        // foot; the divisor is at least 1 so a hangar at or below the foot doesn't divide by zero.
        float s = (top[1] - deckY) / Math.max(1f, top[1] - foot[1]);
        return new float[] { top[0] + (foot[0] - top[0]) * s,
                deckY,
                top[2] + (foot[2] - top[2]) * s };
    }

    // --------------------------------------------------- ribbon helpers

    /** Two-sided camera-facing ribbon from {@code a} to {@code b}. */
    private static void taper(ViewQuads quads, float[] a, float[] b,
                              float aWidth, float bWidth, int color) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float cx = (a[0] + b[0]) / 2f, cy = (a[1] + b[1]) / 2f;
        float cz = (a[2] + b[2]) / 2f;
        // The ribbon's width axis is the segment's direction crossed with its midpoint, so it lies
        // across both the beam and the line of sight from the camera at the origin.
        float px = dy * cz - dz * cy, py = dz * cx - dx * cz, pz = dx * cy - dy * cx;
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        // A segment pointing straight at the camera, or of zero length, has no width axis and
        // draws nothing.
        if (pl < 1e-6f) return;
        px /= pl; py /= pl; pz /= pl;
        quads.corners(a[0] - px * aWidth, a[1] - py * aWidth, a[2] - pz * aWidth,
                b[0] - px * bWidth, b[1] - py * bWidth, b[2] - pz * bWidth,
                b[0] + px * bWidth, b[1] + py * bWidth, b[2] + pz * bWidth,
                a[0] + px * aWidth, a[1] + py * aWidth, a[2] + pz * aWidth,
                color, color, color, color, 0x00F000F0);
    }

    // ------------------------------------------------- quad build-time

    // Profile: half-width and the top height as functions of x.

    private static float halfWidth(float x) {
        // Zero at the nose, widening linearly to the tail.
        return WIDE * (HALF - x) / (2f * HALF) * 1f;
    }

    private static float back(float x, float z) {
        // Top height: rising from the band toward the tail along the centre line.
        float run = Math.max(0f, (HALF - x) / (2f * HALF)
                - Math.abs(z) / WIDE);
        return BAND + (RIDGE - BAND) * run;
    }

    private void build() {
        Mesh m = hull;
        float[] nt = { HALF, BAND, 0 };
        float[] nb = { HALF, -BAND, 0 };
        float[] tt = { -HALF, RIDGE, 0 };
        float[] tb = { -HALF, -KEEL, 0 };
        float[] zero = { 0, 0, 0 };

        // Top and bottom flanks from the nose to the tail corners, and the
        // band between them.
        for (int side = -1; side <= 1; side += 2) {
            float[] st = { -HALF, BAND, side * WIDE };
            float[] sb = { -HALF, -BAND, side * WIDE };
            surface(m, nt, st, tt, nt, 18, 5, zero, WHITE, 11 + side * 3);
            surface(m, nb, sb, tb, nb, 18, 5, zero, 0xFFE2E6EE, 23 + side * 5);
            surface(m, nt, st, sb, nb, 18, 1, zero, 0xFFC8CCD4, 41 + side);
        }
        // Tail plates closing the hull at x = -HALF.
        float[] st = { -HALF, BAND, WIDE };
        float[] sb = { -HALF, -BAND, WIDE };
        float[] ts = { -HALF, BAND, -WIDE };
        float[] bs = { -HALF, -BAND, -WIDE };
        float[] rim = { 10f, 0, 0 };
        surface(m, sb, st, tt, tb, 3, 3, rim, 0xFF9CA0A8, 51);
        surface(m, tb, tt, ts, bs, 3, 3, rim, 0xFF9CA0A8, 53);

        // Stepped superstructure at the tail.
        box(m, -54f, -6f, 6.5f, 12.5f, -15f, 15f, 0xFFF0F0F4, 61);
        box(m, -52f, -20f, 12.5f, 15.5f, -11f, 11f, 0xFFF4F4F8, 63);
        box(m, -50f, -30f, 15.5f, 18f, -7.5f, 7.5f, 0xFFF8F8FC, 65);
        // Blocks along the spine.
        box(m, -8f, 14f, back(14f, 0) - 0.5f, back(-8f, 0) + 2.6f, -6f, 6f, 0xFFE8E8EE, 67);
        box(m, 14f, 30f, back(30f, 0) - 0.5f, back(14f, 0) + 1.6f, -3.5f, 3.5f, 0xFFE8E8EE, 69);
        // Tower and the bridge on top of it.
        box(m, -48.5f, -43.5f, 18f, 26.5f, -2.6f, 2.6f, 0xFFF0F0F4, 71);
        box(m, -50f, -44f, 26.5f, 29.8f, -12.5f, 12.5f, WHITE, 73);
        box(m, -49.5f, -44.5f, 29.8f, 30.8f, -3f, 3f, 0xFFE8E8EE, 75);

        // Posts and domes on the bridge roof.
        for (int s = -1; s <= 1; s += 2) {
            box(m, -47.4f, -46.6f, 29.8f, 31.2f, s * 8.9f, s * 8.1f,
                    0xFFD8D8E0, 77 + s);
            sphere(m, -47f, 33.4f, s * 8.5f, 2.6f, 0xFFF4F4F8);
        }

        // Scattered blocks on the top surface.
        Random rand = new Random(1980L);
        for (int i = 0; i < 46; i++) {
            float x = -44f + rand.nextFloat() * 86f;
            // Blocks stay within 0.8 of the half width at their x, so none hang off the narrowing
            // nose.
            float z = (rand.nextFloat() * 2f - 1f) * WIDE * ((HALF - x) / (2f * HALF)) * 0.8f;
            float w = 0.8f + rand.nextFloat() * 2.2f;
            float h = 0.8f + rand.nextFloat() * 2.6f;
            float he = 0.5f + rand.nextFloat() * 1.8f;
            float y0 = back(x, z) - 0.4f;
            box(m, x - h / 2f, x + h / 2f, y0, y0 + he, z - w / 2f, z + w / 2f,
                    0xFFE0E0E6, 100 + i);
        }

        // Turrets along both sides of the top surface, two barrels each;
        // the muzzle points are kept for the bolts.
        int turrets = 8;
        for (int t = 0; t < turrets; t++) {
            // Eight turrets from x = 36 back to x = -41 in steps of 11.
            float x = 36f - t * 11f;
            for (int s = -1; s <= 1; s += 2) {
                // Inset 3.5 from the flank edge so the turret sits on the top surface;
                // halfWidth(36) is about 5.5, so the front pair lies about 2 off the centre line.
                float z = s * (halfWidth(x) - 3.5f);
                float base = back(x, z);
                box(m, x - 1.2f, x + 1.2f, base - 0.2f, base + 1.2f,
                        z - 1.2f, z + 1.2f, 0xFFC0C4CC, 200 + t);
                box(m, x - 0.6f, x - 0.25f, base + 0.5f, base + 0.85f,
                        z, z + s * 2.4f, 0xFF9098A0, 220 + t);
                box(m, x + 0.25f, x + 0.6f, base + 0.5f, base + 0.85f,
                        z, z + s * 2.4f, 0xFF9098A0, 240 + t);
                // Starboard turrets fill slots 0 to 7 and port turrets slots 8 to 15, the layout
                // muzzle() reads back; the point sits just past the barrel ends at 2.4.
                muzzles[t + (s > 0 ? 0 : turrets)] =
                        new float[] { x, base + 0.7f, z + s * 2.6f };
            }
        }

        lights();
    }

    /**
     * Lit windows and lines: one flat emitter quad per light, placed just
     * off the surfaces they sit on.
     */
    private void lights() {
        Mesh m = windows;
        // Length of the flank edge from the nose to a tail corner.
        float edge = (float) Math.sqrt(13124.0);
        // Flank window rows along the band, both sides, with the deck windows.
        for (int side = -1; side <= 1; side += 2) {
            // Axis along the flank edge and a small outward offset.
            float ax = -110f / edge;
            float az = side * 32f / edge;
            float offX = 32f / edge * 0.08f;
            float offZ = side * 110f / edge * 0.08f;
            for (int row = 0; row < 70; row++) {
                float x = 49f - row * 1.45f;
                // About four rows in ten are left dark, chosen by a hash so the pattern is the
                // same every build.
                if (BigTextures.hashInt(row, side + 5) % 10 < 4) continue;
                float cz = halfWidth(x) * side;
                for (int r2 = 0; r2 < 2; r2++) {
                    float ry = r2 == 0 ? 0.45f : -0.45f;
                    if (BigTextures.hashInt(row + 97, r2 * 7 + side) % 10 < 3)
                        continue;
                    m.flat(x + offX, ry, cz + offZ, ax * 0.5f, 0, az * 0.5f,
                            0, 0.22f, 0, WINDOW);
                }
            }
            deckWindows(m, -54f, -6f, side * 15.05f,
                    new float[] { 7.8f, 9.6f, 11.4f }, side);
            deckWindows(m, -52f, -20f, side * 11.05f,
                    new float[] { 13.6f, 14.8f }, side);
            deckWindows(m, -50f, -30f, side * 7.55f,
                    new float[] { 16.6f }, side);
        }
        // Belly lights in three rows.
        for (int i = 0; i < 34; i++) {
            float x = 47f - i * 2.9f;
            float run = (HALF - x) / (2f * HALF);
            for (int s = -1; s <= 1; s++) {
                float z = s * 0.45f * WIDE * run;
                // The centre row skips about two in ten, the side rows about half.
                if (BigTextures.hashInt(i * 3 + 7, s + 11) % 10 < (s == 0 ? 2 : 5)) continue;
                // The belly light sits just under the keel depth there, which is -BAND less up to
                // 7 along the centre line.
                m.flat(x, -BAND - 7f * Math.max(0f, run - Math.abs(z) / WIDE) - 0.1f, z,
                        0.55f, 0, 0, 0, 0, 0.55f,
                        s == 0 ? 0xFFC8E4FF : WINDOW);
            }
        }
        // Ring of lights around the hangar doors.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6.0;
            m.flat(HANGAR[0] + (float) Math.cos(a) * 4f,
                    HANGAR[1] - 0.05f, (float) Math.sin(a) * 3f,
                    0.35f, 0, 0, 0, 0, 0.35f, 0xFFC8E4FF);
        }
        // Bridge window band.
        m.flat(-43.9f, 28.4f, 0, 0, 0, 11.5f, 0, 0.5f, 0, 0xFFE8F4FF);
    }

    /** Deck window panel along x at the given heights in plane z. */
    private static void deckWindows(Mesh m, float x0, float x1, float z,
            float[] heights, int salt) {
        for (float y : heights) {
            for (float x = x0 + 1.5f; x < x1 - 1f; x += 1.4f) {
                if (BigTextures.hashInt((int) (x * 10), (int) (y * 10) + salt) % 10 < 4) continue;
                m.flat(x, y, z, 0.5f, 0, 0, 0, 0.22f, 0, WINDOW);
            }
        }
    }

    /**
     * Surface patch between four points: bilinear blends, subdivided into
     * u by v facets. {@code seed} seeds the per-cell texture quarter.
     */
    private static void surface(Mesh m, float[] p00, float[] p10, float[] p11,
            float[] p01, int u, int v, float[] ref, int color, int seed) {
        for (int i = 0; i < u; i++) {
            for (int j = 0; j < v; j++) {
                // Each of the u by v cells is a facet with its own texture quarter from the hash
                // of its indices.
                float u0 = (float) i / u, u1 = (float) (i + 1) / u;
                float v0 = (float) j / v, v1 = (float) (j + 1) / v;
                m.piece(at(p00, p10, p11, p01, u0, v0),
                        at(p00, p10, p11, p01, u1, v0),
                        at(p00, p10, p11, p01, u1, v1),
                        at(p00, p10, p11, p01, u0, v1),
                        ref, color, BigTextures.hashInt(i + seed * 31, j));
            }
        }
    }

    /** Facet corners are just the bilinear points of their cell. */
    private static float[] at(float[] p00, float[] p10, float[] p11, float[] p01,
                              float u, float v) {
        float[] r = new float[3];
        for (int i = 0; i < 3; i++) {
            float a = p00[i] + (p10[i] - p00[i]) * u;
            float b = p01[i] + (p11[i] - p01[i]) * u;
            r[i] = a + (b - a) * v;
        }
        return r;
    }

    /** Faceted box without a bottom: five gridded faces with consecutive seeds. */
    private static void box(Mesh m, float x0, float x1, float y0, float y1,
            float z0, float z1, int color, int seed) {
        float[] ref = { (x0 + x1) / 2f, (y0 + y1) / 2f, (z0 + z1) / 2f };
        // Roughly one facet per 6 units along each side, at least one.
        int uu = Math.max(1, Math.round(Math.abs(x1 - x0) / 6f));
        int uv = Math.max(1, Math.round(Math.abs(y1 - y0) / 6f));
        int uw = Math.max(1, Math.round(Math.abs(z1 - z0) / 6f));
        surface(m, new float[] { x0, y1, z0 }, new float[] { x1, y1, z0 }, new float[] { x1, y1, z1 }, new float[] { x0, y1, z1 }, uu, uw, ref, color, seed);
        surface(m, new float[] { x0, y0, z0 }, new float[] { x1, y0, z0 }, new float[] { x1, y1, z0 }, new float[] { x0, y1, z0 }, uu, uv, ref, color, seed + 1);
        surface(m, new float[] { x0, y0, z1 }, new float[] { x1, y0, z1 }, new float[] { x1, y1, z1 }, new float[] { x0, y1, z1 }, uu, uv, ref, color, seed + 2);
        surface(m, new float[] { x0, y0, z0 }, new float[] { x0, y0, z1 }, new float[] { x0, y1, z1 }, new float[] { x0, y1, z0 }, uw, uv, ref, color, seed + 3);
        surface(m, new float[] { x1, y0, z0 }, new float[] { x1, y0, z1 }, new float[] { x1, y1, z1 }, new float[] { x1, y1, z0 }, uw, uv, ref, color, seed + 4);
    }

    /** Faceted UV sphere. */
    private static void sphere(Mesh m, float cx, float cy, float cz, float r, int color) {
        int au = 12, av = 6;
        float[] ref = { cx, cy, cz };
        for (int i = 0; i < au; i++) {
            for (int j = 0; j < av; j++) {
                m.piece(ball(cx, cy, cz, r, i, j, au, av),
                        ball(cx, cy, cz, r, i + 1, j, au, av),
                        ball(cx, cy, cz, r, i + 1, j + 1, au, av),
                        ball(cx, cy, cz, r, i, j + 1, au, av),
                        ref, color, i * 7 + j);
            }
        }
    }

    private static float[] ball(float cx, float cy, float cz, float r,
                                int i, int j, int au, int av) {
        double lon = i * 2 * Math.PI / au;
        // Latitude runs from the south pole at -pi/2 in av steps; the pole facets collapse to
        // triangles or are dropped by piece's zero-length check.
        double lat = -Math.PI / 2 + j * Math.PI / av;
        float c = (float) Math.cos(lat);
        return new float[] { cx + c * (float) Math.cos(lon) * r,
                cy + (float) Math.sin(lat) * r,
                cz + c * (float) Math.sin(lon) * r };
    }

    /** Render data: model-space quads with baked shade and texture quarter. */
    private static final class Mesh {
        /**
         * Starts at 512 quads and doubles as add() needs.
         */
        float[] corners = new float[512 * 12];
        int[] colors = new int[512];
        float[] uvs = new float[512 * 4];
        int count;

        /**
         * One planar facet: the four given points, the shared reference
         * point inside the volume (for normal orientation) and one shade
         * seed.
         */
        void piece(float[] a, float[] b, float[] c, float[] d, float[] ref,
                   int color, int seed) {
            // Normal from the two diagonals, turned away from the reference point.
            float ux = c[0] - a[0], uy = c[1] - a[1], uz = c[2] - a[2];
            float vx = d[0] - b[0], vy = d[1] - b[1], vz = d[2] - b[2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate facet (coincident or collinear corners) is dropped rather than divided
            // by a zero length, so the mesh can end up with fewer quads than pieces requested.
            if (len < 1e-6f) return;
            nx /= len; ny /= len; nz /= len;
            float cx = (a[0] + c[0]) / 2, cy = (a[1] + c[1]) / 2, cz = (a[2] + c[2]) / 2;
            // The normal is flipped to point away from the reference point inside the volume, so
            // the same winding rule works whatever order the caller passes the corners in.
            if (nx * (cx - ref[0]) + ny * (cy - ref[1]) + nz * (cz - ref[2]) < 0) {
                nx = -nx; ny = -ny; nz = -nz;
            }
            // Upward faces range from 0.78 to 1.0, downward faces from 0.78 down to 0.62, and
            // small z and x terms keep opposite sides distinguishable; a face pointing straight up
            // gets 1.0, straight down 0.62.
            float shade = (ny >= 0 ? 0.78f + 0.22f * ny : 0.78f + 0.16f * ny)
                    + (0.06f * nz + 0.03f * nx);
            int faceted = ShowEffects.color(1f,
                    WorldQuads.channel(color, 16) * shade,
                    WorldQuads.channel(color, 8) * shade,
                    WorldQuads.channel(color, 0) * shade);
            // The two low bits of the seed pick one of four texture quarters: seed 0 gives (0, 0),
            // 1 gives (0.5, 0), 2 gives (0, 0.5), 3 gives (0.5, 0.5).
            float ou = (seed & 1) * 0.5f, ov = ((seed >> 1) & 1) * 0.5f;
            add(a, b, c, d, faceted, ou, ov, ou + 0.5f, ov + 0.5f);
        }

        void flat(float x, float y, float z, float ux, float uy, float uz,
                  float vx, float vy, float vz, int color) {
            // Corners run around the centre as -u-v, +u-v, +u+v, -u+v, so u and v are half
            // extents, not full sizes.
            add(new float[] { x - ux - vx, y - uy - vy, z - uz - vz },
                    new float[] { x + ux - vx, y + uy - vy, z + uz - vz },
                    new float[] { x + ux + vx, y + uy + vy, z + uz + vz },
                    new float[] { x - ux + vx, y - uy + vy, z - uz + vz },
                    color, 0f, 0f, 1f, 1f);
        }

        void add(float[] a, float[] b, float[] c, float[] d, int color,
                 float u0, float v0, float u1, float v1) {
            // Grows all three arrays together by doubling once count reaches capacity, so corners,
            // colors and uvs always hold room for the same number of quads (12 floats, 1 colour
            // and 4 uvs per quad).
            if (count == colors.length) {
                corners = Arrays.copyOf(corners, corners.length * 2);
                colors = Arrays.copyOf(colors, colors.length * 2);
                uvs = Arrays.copyOf(uvs, uvs.length * 2);
            }
            int ci = count * 12;
            System.arraycopy(a, 0, corners, ci, 3);
            System.arraycopy(b, 0, corners, ci + 3, 3);
            System.arraycopy(c, 0, corners, ci + 6, 3);
            System.arraycopy(d, 0, corners, ci + 9, 3);
            colors[count] = color;
            int ui = count * 4;
            uvs[ui] = u0; uvs[ui + 1] = v0; uvs[ui + 2] = u1; uvs[ui + 3] = v1;
            count++;
        }
    }
}
