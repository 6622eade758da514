/*
 * Stages a timed desert scene around a rising sarcophagus, driven entirely by the strengths and
 * positions PharaohCurse gives for time t. events adds particles each frame (sandstorm grains,
 * quicksand pulled toward the coffin, dust, sparks and gold motes) at chances scaled by dt and
 * quality, while draw rebuilds all geometry every frame, from the dusk dome to the scarabs. setUp
 * must run first: it sizes the dome to the chunk range, prepares the stage's ground cells and
 * builds the two models once. Points are set in the viewer's right/ahead/up basis, and onGround
 * lifts them to the sand under each spot. The coffin mummy's hand position is the one state
 * carried between calls: drawing records it in grip and tool reads it.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.PharaohCurse;

import java.util.Random;

import net.minecraft.class_10042;
import net.minecraft.class_10086;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_604;
import net.minecraft.class_623;
import net.minecraft.class_765;
import net.minecraft.class_7833;

/**
 * The Pharaoh's Curse sequence: a dusk sky, a sandstorm,
 * quicksand, a sarcophagus with a mummy rising from it, stone
 * guardians, braziers, mummies and a wave of scarabs. Everything
 * is built per frame from the timings in {@link PharaohCurse}.
 */
final class PharaohScene implements Summoning {

    /* The sand's texture, used as the stage skin. */
    private static final class_2960 SAND_TEXTURE =
        class_2960.method_60656(
            "textures/block/sand.png");
    /** The husk texture worn by the mummies. */
    private static final class_2960 HUSK = class_2960.method_60656(
            "textures/entity/zombie/husk.png");
    /** The silverfish texture of the scarabs. */
    private static final class_2960 BUG = class_2960.method_60656(
            "textures/entity/silverfish.png");

    /**
     * Packed colours, each with a full 0xFF top byte so that alpha() has the whole range to fade
     * from.
     */
    private static final int SAND = 0xFFE2C27E;
    private static final int OCHRE = 0xFFD8A050;
    private static final int GOLD = 0xFFFFD060;
    private static final int GOLD_LIGHT = 0xFFFFF0C0;
    private static final int SOUL = 0xFF60D8FF;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Indexed by the fourth column of GUARDIAN and directly by the braziers (2 for the pedestal, 0
     * for the bowl); every stone value in that table must stay below six.
     */
    private static final class_2680[] STONES = {
        class_2246.field_10292.method_9564(),
        class_2246.field_10467.method_9564(),
        class_2246.field_10361.method_9564(),
        class_2246.field_10205.method_9564(),
        class_2246.field_23873.method_9564(),
        class_2246.field_10441.method_9564()};
    /**
     * Drawn on each lit brazier at full brightness rather than with the scene's light.
     */
    private static final class_2680 FIRE =
        class_2246.field_23860.method_9564();

    /** The guardian statue as blocks:
     * {right, height, depth, stone, scale}. */
    private static final float[][] GUARDIAN = {
        {-1, 0, -1, 0, 1}, {0, 0, -1, 0, 1}, {1, 0, -1, 0, 1},
        {-1, 0, 0, 0, 1}, {0, 0, 0, 2, 1}, {1, 0, 0, 0, 1},
        {-1, 0, 1, 0, 1}, {0, 0, 1, 0, 1}, {1, 0, 1, 0, 1},
        {-.5f, 1, 0, 1, 1}, {.5f, 1, 0, 1, 1},
        {-.5f, 2, 0, 3, 1}, {.5f, 2, 0, 3, 1},
        {-.5f, 3, 0, 1, 1}, {.5f, 3, 0, 1, 1},
        {-.5f, 4, 0, 1, 1}, {.5f, 4, 0, 1, 1},
        {-1.5f, 3.2f, 0, 1, .9f}, {1.5f, 3.2f, 0, 1, .9f},
        {-1.5f, 4.1f, 0, 1, .9f}, {1.5f, 4.1f, 0, 1, .9f},
        {-1.5f, 5, 0, 5, 1}, {-.5f, 5, 0, 3, 1},
        {.5f, 5, 0, 3, 1}, {1.5f, 5, 0, 5, 1},
        {-.5f, 6, 0, 4, 1}, {.5f, 6, 0, 4, 1},
        {-.5f, 7, 0, 4, 1}, {.5f, 7, 0, 4, 1},
        {0, 6.15f, .95f, 4, .7f}, {-.45f, 8.1f, -.1f, 4, .55f},
        {.45f, 8.1f, -.1f, 4, .55f}, {-.45f, 8.55f, -.1f, 4, .4f},
        {.45f, 8.55f, -.1f, 4, .4f}, {-1.05f, 6.2f, -.3f, 5, .6f},
        {1.05f, 6.2f, -.3f, 5, .6f}, {-1.05f, 5.6f, -.3f, 3, .6f},
        {1.05f, 5.6f, -.3f, 3, .6f}, {0, 6.5f, -.9f, 5, .9f},
        {2.25f, .8f, .3f, 3, .4f}, {2.25f, 1.6f, .3f, 3, .4f},
        {2.25f, 2.4f, .3f, 3, .4f}, {2.25f, 3.2f, .3f, 3, .4f},
        {2.25f, 4, .3f, 3, .4f}, {2.25f, 4.8f, .3f, 3, .4f},
        {2.25f, 5.6f, .3f, 3, .4f}, {2.25f, 6.4f, .3f, 5, .55f}};
    /** Scale of the guardian's blocks. */
    private static final float GUARD_SCALE = 0.95f;

    /** Dome radius, sized to the chunk range. */
    private float dome = 170;
    /** Light for the stone and the models: block 13, sky 15. */
    private final int light = class_765.method_23687(13, 15);

    /** The mummy model, drawn with the husk texture. */
    private class_623<class_10086> mummy;
    /** The scarab model. */
    private class_604 bug;
    /** World position of the coffin mummy's hand, captured while
     * drawing, where the tool is held. */
    private final double[] grip = new double[3];
    /**
     * Set when coffinMummy records a hand position into grip; cleared by setUp and whenever
     * coffin() skips the mummy, so tool() falls back to the resting spot above the coffin.
     */
    private boolean gripKnown;

    @Override
    public float ahead() {
        return 1;
    }

    @Override
    public float headroom() {
        return 4;
    }

    /**
     * Must run before events or draw: it sizes the dome, prepares the stage's ground cells and
     * creates the two models, which the draw methods then use without a null check.
     */
    @Override
    public void setUp(ArsenalStage stage) {
        BigTextures.make();
        ShowEffects.make();
        /* The dome reaches the fog, short of the far clip. */
        int chunks = class_310.method_1551().field_1690
            .method_38521();
        // Sixteen blocks per chunk scaled by 0.82, then clamped to 60..170: 8 chunks gives 104.96,
        // 4 chunks would give 52.48 and is raised to 60, and 16 chunks would give 209.92 and is
        // cut to 170.
        dome = Math.max(60,
            Math.min(170, chunks * 16 * 0.82f));
        // Runs on every setUp, ahead of the cellAt lookups that ground() makes each frame.
        stage.scanCells(30);
        // Models are built on the first setUp only and kept for later runs; bug is created in the
        // same branch, so it is non-null whenever mummy is.
        if (mummy == null) {
            mummy = new class_623<>(class_310.method_1551()
                .method_31974()
                .method_32072(class_5602.field_27604));
            bug = new class_604(class_310.method_1551()
                .method_31974()
                .method_32072(class_5602.field_27598));
        }
        // A grip from an earlier run would point at a stale spot, so the tool starts at rest until
        // the mummy's hand is drawn again.
        gripKnown = false;
    }

    /** A colour faded by a strength clamped to 0..1. */
    private static int alpha(int colour, float strength) {
        // Mixing a colour with itself leaves only the fourth argument, the clamped strength, to
        // change the result, so strengths above 1 act as 1 and negative ones as 0.
        return WorldQuads.mix(colour, colour,
            0, Ease.clamp(strength, 0, 1));
    }

    /** A point at right/up/depth along the viewer's basis, in
     * camera-relative space; up is measured from the feet. */
    private static float[] at(ArsenalStage stage,
            float right, float up, float depth) {
        // Only right and depth follow the viewer's basis; up is plain world height. Subtracting
        // the 1.62 eye height makes up = 1.62 land on the eye itself, which is how sky() and
        // haze() find their centre.
        return new float[] {
            (float) (stage.eyeX - stage.camX
                + stage.rightX * right + stage.aheadX * depth),
            (float) (stage.eyeY - stage.camY + up - 1.62),
            (float) (stage.eyeZ - stage.camZ
                + stage.rightZ * right + stage.aheadZ * depth)};
    }

    /** The ground's height at a point, relative to the feet. */
    private static float ground(ArsenalStage stage,
            float right, float depth) {
        // The same right/depth step as at(), but kept in world coordinates, because cellAt is
        // looked up by world x and z.
        double x = stage.eyeX + stage.rightX * right
            + stage.aheadX * depth;
        double z = stage.eyeZ + stage.rightZ * right
            + stage.aheadZ * depth;
        // Subtracting the feet height (eye minus 1.62) makes the result feet-relative, so sand
        // level with the feet gives 0 and a dip below them gives a negative number.
        return (float) (stage.cellAt(x, z)
            - (stage.eyeY - 1.62));
    }

    /** A point at a height above the ground. */
    private static float[] onGround(ArsenalStage stage,
            float right, float height, float depth) {
        // The height lookup uses the same right/depth, so height counts from the sand directly
        // under the point, not from the viewer's feet.
        return at(stage, right, ground(stage, right, depth)
            + height, depth);
    }

    /** The yaw of a heading given in degrees within the viewer's
     * right/ahead plane. */
    private static float yaw(ArsenalStage stage, float degrees) {
        // Heading 0 points along ahead and 90 along right, since the direction is right·sin +
        // ahead·cos; 180 points back at the viewer, which is why the models facing the viewer pass
        // 180.
        double r = Math.toRadians(degrees);
        return SpiritModels.yaw(
            stage.rightX * Math.sin(r) + stage.aheadX * Math.cos(r),
            stage.rightZ * Math.sin(r) + stage.aheadZ * Math.cos(r));
    }

    /** The tool: in the coffin mummy's hand while that is known,
     * otherwise resting above the coffin. */
    @Override
    public float[] tool(ArsenalStage stage, float t) {
        // grip is stored in world space and made camera-relative here, so the tool keeps its place
        // in the world even if the camera moves after the hand was recorded; t is not used.
        if (gripKnown)
            return new float[] {
                (float) (grip[0] - stage.camX),
                (float) (grip[1] - stage.camY),
                (float) (grip[2] - stage.camZ), 0.7f};
        // At rest the tool sits 1.5 above the sand, at the coffin's right offset and 1.5 nearer
        // than the coffin's depth.
        float[] rest = onGround(stage, PharaohCurse.COFFIN[0],
            1.5f, PharaohCurse.COFFIN[1] - 1.5f);
        return new float[] {rest[0], rest[1], rest[2], 0.7f};
    }

    @Override
    public void events(ArsenalStage stage, float t, float dt) {
        // q scales every spawn chance below, so a lower quality thins all the particle streams
        // together.
        float q = ArsenalStage.quality();
        /* The wind's direction, mostly along the viewer's right. */
        float[] depth = {
            (float) (stage.rightX * 0.9 - stage.aheadX * 0.3),
            (float) (stage.rightZ * 0.9 - stage.aheadZ * 0.3)};
        /* Sandstorm: grains riding the wind. */
        float storm = PharaohCurse.storm(t);
        // The chance is dt × 140 × q × storm, and each roll adds at most one grain: at dt 0.0167
        // with full storm and quality it is about 2.3, so a grain spawns every frame, while with
        // storm 0.2 it drops to about 0.47.
        if (storm > 0.02f
                && stage.random.nextFloat()
                    < dt * 140 * q * storm) {
            // r spans -9..9 across the view and d spans -2..9, so some grains start slightly
            // behind the viewer.
            float r = (stage.random.nextFloat() * 2 - 1) * 9;
            float d = -2 + stage.random.nextFloat() * 11;
            // Grains start 0.2..2.7 above the local sand.
            float[] p = onGround(stage, r,
                0.2f + stage.random.nextFloat() * 2.5f, d);
            // stage.add takes world coordinates, so the camera offset that onGround removed is
            // added back.
            ArsenalStage.Bit grain = stage.add(2,
                p[0] + stage.camX, p[1] + stage.camY,
                p[2] + stage.camZ);
            float speed = 5 + stage.random.nextFloat() * 5;
            // depth holds the wind direction, not a distance: about 0.9 along right and 0.3 back
            // toward the viewer, so at speeds of 5..10 the grains sweep across the view toward the
            // right.
            grain.vx = depth[0] * speed;
            grain.vz = depth[1] * speed;
            // A small random vertical drift, with light drag so the grains keep most of their
            // speed.
            grain.vy = stage.spread(0.4f);
            grain.drag = 0.1f;
            grain.look(1.2f + stage.random.nextFloat() * 0.6f,
                0.6f, 1.8f, 0xC0F0DCA8, 0x00E0C890);
        }
        // The coffin's base on the sand, camera-relative in coffin and in world coordinates in cx,
        // cy, cz for the world-space calls below.
        float[] coffin = onGround(stage, PharaohCurse.COFFIN[0],
            0, PharaohCurse.COFFIN[1]);
        double cx = coffin[0] + stage.camX, cy = coffin[1]
            + stage.camY, cz = coffin[2] + stage.camZ;
        /* Dust and sand at the coffin during two spans. */
        if (Ease.window(t, 4.4f, 4.7000003f, 7.7f, 8.0f)
                + Ease.window(t, 25.8f, 26.2f, 28.4f, 28.8f)
                > 0
                && stage.random.nextFloat() < dt * 30 * q) {
            // Both calls share one random roll, so dust and sand debris always appear together.
            stage.dust(cx, cy, cz, 2, 1.2f,
                0xFFE0C080, 0x00B89060);
            stage.debris(cx, cy, cz, 1,
                class_2246.field_10102.method_9564(),
                4, 0.5f, 1);
        }
        /* Quicksand: grains pulled in toward the coffin. */
        float sand = PharaohCurse.quicksand(t);
        // The same per-frame chance form as the storm, at rate 40 scaled by the quicksand
        // strength.
        if (sand > 0.05f
                && stage.random.nextFloat()
                    < dt * 40 * q * sand) {
            // A random angle on a circle of radius 3.5 around the coffin in the right/depth plane;
            // angle 0 lands 3.5 further ahead.
            double a = stage.random.nextDouble() * Math.PI * 2;
            float rr = 3.5f;
            float[] sw = onGround(stage,
                PharaohCurse.COFFIN[0]
                    + (float) Math.sin(a) * rr, 0.15f,
                PharaohCurse.COFFIN[1]
                    + (float) Math.cos(a) * rr);
            ArsenalStage.Bit sw2 = stage.add(2,
                sw[0] + stage.camX, sw[1] + stage.camY,
                sw[2] + stage.camZ);
            // pull and toX..toZ draw the grain toward the coffin's base at world cx, cy, cz, which
            // is why those were worked out in world space.
            sw2.pull = 2.5f;
            sw2.toX = cx;
            sw2.toY = cy;
            sw2.toZ = cz;
            sw2.look(1.3f, 0.5f, 0.2f, 0xFFE0C080, 0x40A88050);
        }
        /* Dust while the guardians rise from the sand. */
        for (int g = 0; g < 2; g++) {
            // Guardian 0 stands on the left (negative right) and guardian 1 on the right; dust
            // falls only while the rise is under way, not at either end.
            float rise = PharaohCurse.guard(g, t);
            if (rise > 0.02f && rise < 0.98f
                    && stage.random.nextFloat()
                        < dt * 25 * q) {
                float[] gp = onGround(stage,
                    (g == 0 ? -1 : 1) * PharaohCurse.GUARD[0],
                    0, PharaohCurse.GUARD[1]);
                stage.dust(gp[0] + stage.camX,
                    gp[1] + stage.camY, gp[2] + stage.camZ,
                    2, 2, 0xFFE0C080, 0x00B89060);
            }
        }
        /* Sparks as each brazier lights. */
        for (int b = 0; b < PharaohCurse.BRAZIER_AT.length;
                b++) {
            // Each brazier gets one spark burst when Summoning.passed reports its lighting time,
            // just above the 2.3 flame height used in braziers().
            float lit = PharaohCurse.lit(b);
            if (Summoning.passed(stage, t, lit)) {
                float[] at = PharaohCurse.BRAZIER_AT[b];
                float[] top = onGround(stage, at[0], 2.4f,
                    at[1]);
                stage.sparks(top[0] + stage.camX,
                    top[1] + stage.camY, top[2] + stage.camZ,
                    24, 4, 0xFFC8F8FF, SOUL, 0.08f, 0.8f);
            }
        }
        /* Mummies: dust as they climb out, sand as they crumble. */
        for (int m = 0; m < 6; m++) {
            // mm[0] and mm[2] place the mummy across and ahead; mp is taken at sand level, not at
            // the mummy's own height mm[1].
            float[] mm = PharaohCurse.mummy(m, t);
            float[] mp = onGround(stage, mm[0], 0, mm[2]);
            // Dust falls only while mm[1] lies between -2.05 and -0.05, that is while the mummy is
            // still partly under the sand.
            if (mm[1] < -0.05f && mm[1] > -2.05f
                    && stage.random.nextFloat()
                        < dt * 12 * q)
                stage.dust(mp[0] + stage.camX,
                    mp[1] + stage.camY, mp[2] + stage.camZ,
                    1, 0.8f, 0xFFE0C080, 0x00B89060);
            // Each mummy's crumble time gives one burst of sand debris and dust a little above its
            // base.
            float crumble = PharaohCurse.crumble(m);
            if (Summoning.passed(stage, t, crumble)) {
                stage.debris(mp[0] + stage.camX,
                    mp[1] + stage.camY + 0.6, mp[2] + stage.camZ,
                    6, class_2246.field_10102.method_9564(),
                    3, 0.5f, 0.6f);
                stage.dust(mp[0] + stage.camX,
                    mp[1] + stage.camY + 0.8,
                    mp[2] + stage.camZ, 6, 0.8f,
                    0xFFE8D090, 0x00C0A070);
            }
        }
        /* Mummy bursting from the coffin. */
        if (Summoning.passed(stage, t, 19.6f)) {
            // The burst is centred 1.7 up and 0.75 nearer than the coffin, at its open front, with
            // dust 1.5 lower near the sand; 19.6 is also the time after which draw keeps the
            // coffin mummy shown.
            float[] top = onGround(stage, PharaohCurse.COFFIN[0],
                1.7f, PharaohCurse.COFFIN[1] - 0.75f);
            stage.sparks(top[0] + stage.camX,
                top[1] + stage.camY, top[2] + stage.camZ,
                60, 5, GOLD_LIGHT, GOLD, 0.08f, 0.4f);
            stage.dust(top[0] + stage.camX,
                top[1] + stage.camY - 1.5,
                top[2] + stage.camZ, 6, 1.2f,
                0xFFE8D090, 0x00C0A070);
        }
        /* Gold motes drifting from the coffin. */
        float lit = PharaohCurse.light(t);
        // Motes spawn 0.4..3.2 above the sand at the coffin, then drift toward the viewer (minus
        // ahead) at 1.2 with a small random spread and a slow rise.
        if (lit > 0.05f
                && stage.random.nextFloat()
                    < dt * 25 * q * lit) {
            float[] mp = onGround(stage,
                PharaohCurse.COFFIN[0]
                    + stage.spread(0.6f),
                0.4f + stage.random.nextFloat() * 2.8f,
                PharaohCurse.COFFIN[1]);
            ArsenalStage.Bit mote = stage.add(9,
                mp[0] + stage.camX, mp[1] + stage.camY,
                mp[2] + stage.camZ);
            mote.vx = (float) -stage.aheadX * 1.2f
                + stage.spread(0.3f);
            mote.vz = (float) -stage.aheadZ * 1.2f
                + stage.spread(0.3f);
            mote.vy = 0.3f;
            mote.look(1.2f, 0.18f, 0.05f,
                GOLD_LIGHT, 0x00FFD060);
        }
    }

    /**
     * Draws in a fixed order: the sky dome first, then the sand skin and haze, the quicksand, and
     * then the solid pieces and models. coffin() has to run each frame for tool() to see a fresh
     * grip.
     */
    @Override
    public void draw(ArsenalStage stage, float t) {
        sky(stage, t);
        /* Sand skin over the stage while the sand is up. */
        float sand = PharaohCurse.sand(t);
        // The skin goes on only once the sand strength passes 0.3, and that strength is handed on
        // to skin.
        if (sand > 0.3f)
            stage.skin(SAND_TEXTURE, sand, 0xFFFFF2D8,
                0xFFE8D2A0);
        haze(stage, t);
        quicksand(stage, t);
        coffin(stage, t);
        guardians(stage, t);
        braziers(stage, t);
        mummies(stage, t);
        scarabs(stage, t);
    }

    // -----------------------------------------------------------
    // The dusk sky: a dome of colour bands with the setting sun.
    // -----------------------------------------------------------

    private void sky(ArsenalStage stage, float t) {
        // night gates the whole dome: at or below 0.01 nothing is drawn, the sun included.
        float night = PharaohCurse.dusk(t);
        if (night <= 0.01f) return;
        ViewQuads shell = stage.backdrop(ShowEffects.FLAT);
        float r = dome;
        float[] eye = at(stage, 0, 1.62f, 0);
        // 24 rings of 15 degrees around by 8 bands up, 192 quads in all.
        int rings = 24, bands = 8;
        for (int b = 0; b < bands; b++) {
            // The bands cover elevations -12..90 in steps of 12.75 degrees: band 0 runs -12..0.75
            // and band 7 runs 77.25..90, so the dome dips just below the horizon and closes at the
            // zenith.
            float lo = -12 + 102f * b / bands;
            float hi = -12 + 102f * (b + 1) / bands;
            // Colours are worked out at the band edges, so neighbouring bands share one colour
            // along their seam.
            int clo = skyColour(lo, night), chi = skyColour(hi,
                night);
            for (int k = 0; k < rings; k++) {
                float[] a = sky(stage, eye, k * 360f / rings, lo,
                    r);
                float[] bq = sky(stage, eye,
                    (k + 1) * 360f / rings, lo, r);
                float[] cq = sky(stage, eye,
                    (k + 1) * 360f / rings, hi, r);
                float[] dq = sky(stage, eye, k * 360f / rings, hi,
                    r);
                // Lower corners a and bq take clo and upper corners cq and dq take chi, grading
                // each band; the quads are full-bright so the world's light never darkens the sky.
                shell.corners(a[0], a[1], a[2], bq[0], bq[1],
                    bq[2], cq[0], cq[1], cq[2], dq[0], dq[1],
                    dq[2], clo, clo, chi, chi, 0xF000F0);
            }
        }
        /* The setting sun, low over the horizon. */
        float[] sun = sky(stage, eye, 28, 13, r * 0.8f);
        // The sun sits at azimuth 28, elevation 13 and 0.8 of the radius, inside the bands; a wide
        // soft halo of 0.45r at half strength goes first, then the disc at 0.1r, both scaled by
        // night.
        stage.skyGlow(ShowEffects.SOFT, sun[0], sun[1], sun[2],
            r * 0.45f, 0, alpha(0xFFFF9040, 0.5f * night), dome);
        stage.skyGlow(BigTextures.SUN, sun[0], sun[1], sun[2],
            r * 0.1f, 0, alpha(0xFFFFC080, 0.85f * night), dome);
    }

    /** A point on the sky dome at an azimuth and an elevation,
     * camera-relative, at a radius from the eye. */
    private static float[] sky(ArsenalStage stage, float[] eye,
            float azimuth, float elevation, float r) {
        // Azimuth 0 is straight ahead and 90 is to the right, and cos(e) shrinks the horizontal
        // reach as elevation rises: at azimuth 90, elevation 0 and r 100 the point lies 100 along
        // right from the eye, and at elevation 90 it lies 100 straight up.
        double a = Math.toRadians(azimuth), e = Math.toRadians(
            elevation);
        float rr = (float) (Math.sin(a) * Math.cos(e)) * r;
        float ff = (float) (Math.cos(a) * Math.cos(e)) * r;
        return new float[] {
            eye[0] + (float) (stage.rightX * rr + stage.aheadX
                * ff),
            eye[1] + (float) Math.sin(e) * r,
            eye[2] + (float) (stage.rightZ * rr + stage.aheadZ
                * ff)};
    }

    /** An elevation band's colour, shifting with height. */
    private static int skyColour(float elevation, float night) {
        // k runs from 0 at the horizon to 1 at 70 degrees and stays at 1 above, so the top bands
        // share one colour; at 35 degrees k is 0.5. Only the first component is scaled by night.
        float k = Ease.clamp(elevation / 70, 0, 1);
        return ShowEffects.color(
            Ease.mix(0.75f, 0.5f, k) * night,
            Ease.mix(0.92f, 0.62f, k),
            Ease.mix(0.66f, 0.45f, k), Ease.mix(0.34f, 0.3f, k));
    }

    // -----------------------------------------------------------
    // Haze: sandstorm veils high and along the ground.
    // -----------------------------------------------------------

    private void haze(ArsenalStage stage, float t) {
        float storm = PharaohCurse.storm(t);
        if (storm <= 0.01f) return;
        // The fixed seed gives the same puffs every frame, so they move only through t. The order
        // of rng calls decides which value lands where, so adding or reordering a call shifts
        // every puff after it.
        Random rng = new Random(41);
        float[] eye = at(stage, 0, 1.62f, 0);
        for (int i = 0; i < 30; i++) {
            // Each puff starts at a random azimuth and drifts by 4..7 degrees per unit of t.
            float a = rng.nextFloat() * 360
                + t * (4 + 3 * rng.nextFloat());
            // Elevations of 1..10 keep the puffs low over the horizon, at 0.9 of the dome radius,
            // inside the bands.
            float e = 1 + 9 * rng.nextFloat();
            float[] p = sky(stage, eye, a, e, dome * 0.9f);
            WorldQuads.billboard(stage.backdrop(
                    ShowEffects.SOFT), p[0], p[1], p[2],
                dome * (0.12f + 0.1f * rng.nextFloat()),
                0, stage.right, stage.up,
                alpha(0xFFE8C890, 0.35f * storm));
        }
        // Eight low banks on circles of radius 5..10 around the viewer.
        for (int i = 0; i < 8; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            float rad = 5 + 5 * rng.nextFloat();
            /* Low dust banks drifting along the right axis,
             * fading toward the ends of their run. */
            float ahead = (t * (3 + 2 * rng.nextFloat())
                + rng.nextFloat() * 16) % 16 - 8;
            float wx = (float) Math.sin(a) * rad + ahead;
            float wz = (float) Math.cos(a) * rad;
            float h = 4 + 3 * rng.nextFloat();
            float[] p = onGround(stage, wx, h * 0.3f, wz);
            // fade is 1 in the middle of the run and 0 at either end, so ahead 4 gives 0.5; this
            // hides the jump when a bank wraps from 8 back to -8.
            float fade = 1 - Math.abs(ahead) / 8;
            // h sets both the bank's size and, scaled by 0.3, how high its centre sits above the
            // sand.
            WorldQuads.billboard(stage.shaded(ShowEffects.SOFT),
                p[0], p[1], p[2], h, 0, stage.right, stage.up, alpha(
                    0xFFF0D8A8, 0.16f * storm * fade));
        }
    }

    // -----------------------------------------------------------
    // The quicksand: turning rings around the coffin.
    // -----------------------------------------------------------

    private void quicksand(ArsenalStage stage, float t) {
        float sink = PharaohCurse.quicksand(t);
        // Every ring's size scales with sink, so the rings grow outward from the coffin as the
        // strength rises.
        if (sink <= 0.01f) return;
        float[] centre = onGround(stage, PharaohCurse.COFFIN[0],
            0.06f, PharaohCurse.COFFIN[1]);
        /* Three turning rings, the smallest darkest. */
        for (int i = 0; i < 3; i++) {
            // At full strength the radii are 3.4, 2.7 and 2.0.
            float rr = (3.4f - i * 0.7f) * sink;
            // The rings turn backward at 1.2, 1.8 and 2.4 radians per unit of t, each offset by i
            // radians so they don't line up.
            double a = -t * (1.2 + 0.6 * i) + i;
            float ox = (float) Math.cos(a) * rr;
            float oz = (float) Math.sin(a) * rr;
            // The offset (ox, oz) is given in right/ahead terms and converted here into world x
            // and z.
            float dx = (float) (stage.rightX * ox + stage.aheadX
                * oz);
            float dz = (float) (stage.rightZ * ox + stage.aheadZ
                * oz);
            /* Second edge: the offset turned 90 degrees. */
            float tx = (float) (-stage.rightX * oz + stage.aheadX
                * ox);
            float tz = (float) (-stage.rightZ * oz + stage.aheadZ
                * ox);
            // Each ring is lifted 0.01 above the last so the stacked planes don't share a depth;
            // ring 2, the smallest, takes the darker colour.
            stage.shaded(ShowEffects.VORTEX).plane(
                centre[0], centre[1] + 0.01f * i, centre[2],
                dx, 0, dz, tx, 0, tz,
                alpha(i == 2 ? 0xFF6A4A24 : 0xFFB89058,
                    0.85f * sink), 0xF000F0);
        }
        // The dark centre sits at 0.04, above the top ring at 0.02, with radius 1.6 × sink.
        WorldQuads.ground(stage.shaded(ShowEffects.SOFT),
            centre[0], centre[1] + 0.04f, centre[2],
            1.6f * sink, alpha(0xFF2A1A0A, 0.85f * sink));
    }

    // -----------------------------------------------------------
    // The coffin: a sarcophagus rising from the sand, its lid
    // swinging open, with the mummy inside.
    // -----------------------------------------------------------

    private void coffin(ArsenalStage stage, float t) {
        // rise is the coffin's height against the sand; at or below -4.75 it counts as fully sunk.
        float rise = PharaohCurse.coffin(t);
        /* Sunk out of sight: nothing drawn, no grip either. */
        if (rise <= -4.75f) {
            gripKnown = false;
            return;
        }
        // w and depth are half sizes across and front to back, and lidLen is half the wall height:
        // rear sits lidLen above the base, the rim another lidLen up and the floor just above the
        // base.
        float w = 1.1f, lidLen = 2.2f, depth = 0.75f;
        /* A sideways shudder while it trembles. */
        float shake = 0.05f * PharaohCurse.tremble(t)
            * Ease.sin(t * 47);
        // The shake moves the whole coffin sideways along right, scaled by tremble.
        float[] base = onGround(stage,
            PharaohCurse.COFFIN[0] + shake, rise,
            PharaohCurse.COFFIN[1]);
        // right and fwd lie flat on the ground plane; fwd points back toward the viewer, so
        // positive steps along it come forward.
        float[] right = {
            (float) stage.rightX, 0, (float) stage.rightZ};
        float[] up = {0, 1, 0};
        float[] fwd = {(float) -stage.aheadX, 0,
            (float) -stage.aheadZ};
        // rear is the coffin's centre, halfway up its walls; every face is placed from it.
        float[] rear = add(base, up, lidLen);
        /* Rear wall: tinted toward gold and full-bright once the
         * coffin's light is on. */
        ViewQuads sarcInner = stage.solid(BigTextures.SARC_INNER);
        ViewQuads sarcSide = stage.solid(BigTextures.SARC_SIDE);
        // A local copy of the light field, so that glow can fall back to it.
        int light = this.light;
        float gold = PharaohCurse.light(t);
        // gold blends the rear and inner walls from a dull tan to pale gold; above 0.05 they also
        // switch to full-bright.
        int tint = WorldQuads.mix(0xFF9A8060, 0xFFFFE8A0, gold, 1);
        int glow = gold > 0.05f ? 0xF000F0 : light;
        // The rear wall stands depth behind the centre, reaching w to either side and lidLen up
        // and down.
        plane(sarcInner, add(rear, fwd, -depth), right, w, up,
            lidLen, tint, glow);
        /* Side walls: side texture outside, inner texture inside. */
        for (int side = -1; side <= 1; side += 2) {
            // Each side gets two planes: the outer skin at ±w, white with the scene light, and the
            // inner skin 0.04 further in with the gold tint and glow.
            plane(sarcSide, add(rear, right, side * w),
                fwd, depth, up, lidLen, WHITE, light);
            plane(sarcInner, add(rear, right,
                    side * (w - 0.04f)), fwd, depth, up, lidLen,
                tint, glow);
        }
        /* The top rim and the floor. */
        float[] rim = add(rear, up, lidLen);
        // The rim lies flat across the top, over the full width and depth.
        sarcSide.plane(rim[0], rim[1], rim[2], right[0] * w,
            0, right[2] * w, fwd[0] * depth, 0, fwd[2] * depth,
            0.4f, 0.02f, 0.6f, 0.08f, WHITE, light);
        // The floor sits 0.02 above the base, just above the bottom of the walls.
        float[] floor = add(rear, up, -lidLen + 0.02f);
        sarcInner.plane(floor[0], floor[1], floor[2],
            right[0] * w, 0, right[2] * w, fwd[0] * depth, 0,
            fwd[2] * depth, WHITE, light);
        /* Glowing glyphs over the side walls. */
        float glyph = PharaohCurse.glyphs(t);
        if (glyph > 0.01f)
            for (int side = -1; side <= 1; side += 2) {
                // Glyph planes sit 0.01 outside the side walls so they cover them without sharing
                // a depth, drawn at full brightness.
                plane(stage.glowing(BigTextures.SARC_SIDE_GLOW),
                    add(rear, right, side * (w + 0.01f)), fwd,
                    depth, up, lidLen,
                    alpha(GOLD, glyph), 0xF000F0);
            }
        /* The lid: a slab turning about its hinge corner. */
        float open = PharaohCurse.lid(t);
        // open is the lid's angle in degrees.
        double ang = Math.toRadians(open);
        /* The lid's turned basis; up stays up. */
        float[] lR = {
            (float) (right[0] * Math.cos(ang)
                + fwd[0] * Math.sin(ang)), 0,
            (float) (right[2] * Math.cos(ang)
                + fwd[2] * Math.sin(ang))};
        // lR turns right toward fwd and lD turns fwd away from right by the same angle: at 0
        // degrees lR = right and lD = fwd, the lid closed across the front; at 90 degrees lR = fwd
        // and lD = -right, the lid standing out toward the viewer from the left edge.
        float[] lD = {
            (float) (fwd[0] * Math.cos(ang)
                - right[0] * Math.sin(ang)), 0,
            (float) (fwd[2] * Math.cos(ang)
                - right[2] * Math.sin(ang))};
        // Half the lid's thickness.
        float lt = 0.09f;
        // The hinge corner is the front-left edge (rear + fwd·depth − right·w); stepping w along
        // lR and lt along lD from it reaches the lid's centre, so the lid turns about that corner.
        float[] hinge = add(add(add(add(rear, fwd, depth),
                right, -w), lR, w), lD, lt);
        /* Front face outside, inner texture on the back. */
        plane(stage.solid(BigTextures.SARC_FRONT),
            add(hinge, lD, lt), lR, w, up, lidLen, WHITE,
            light);
        // Front and back faces sit lt on either side of the centre, which makes the slab 2·lt
        // thick.
        plane(sarcInner, add(hinge, lD, -lt), lR, w, up, lidLen,
            WHITE, light);
        /* The lid's free edge. */
        sarcSide.plane(add(hinge, lR, w)[0],
            hinge[1], add(hinge, lR, w)[2], lD[0] * lt, 0,
            lD[2] * lt, 0, lidLen, 0, 0.45f, 0, 0.55f, 1,
            WHITE, light);
        /* Glowing glyphs over the lid's front. */
        if (glyph > 0.01f)
            plane(stage.glowing(BigTextures.SARC_FRONT_GLOW),
                add(hinge, lD, lt + 0.01f), lR, w, up, lidLen,
                alpha(GOLD, glyph), 0xF000F0);
        /* Gold light from the opening: two glows and a beam. */
        if (gold > 0.01f) {
            // mouth sits just inside the rear wall and core a little forward of the centre; the
            // beam runs 3.5 from core toward the viewer.
            float[] mouth = add(rear, fwd, -depth + 0.15f);
            stage.glow(ShowEffects.SOFT, mouth[0], mouth[1],
                mouth[2], 4.2f, 0, alpha(GOLD_LIGHT, 0.75f * gold));
            float[] core = add(rear, fwd, 0.1f);
            stage.glow(ShowEffects.SOFT, core[0], core[1],
                core[2], 5.5f, 0, alpha(GOLD, 0.45f * gold));
            stage.beam(core, add(core, fwd, 3.5f), 2.6f,
                alpha(GOLD_LIGHT, 0.25f * gold));
        }
        /* The mummy: rising inside the coffin. */
        if (PharaohCurse.lid(t) > 4 || t > 19.6f)
            coffinMummy(stage, t, add(add(base,
                fwd, PharaohCurse.step(t) - 0.05f), up, 0.02f));
        else
            gripKnown = false;
    }

    /**
     * Steps point by amount along axis and returns a new array, leaving point unchanged.
     */
    private static float[] add(float[] point, float[] axis,
            float amount) {
        return new float[] {point[0] + axis[0] * amount,
            point[1] + axis[1] * amount,
            point[2] + axis[2] * amount};
    }

    /**
     * Scales the unit axes by their lengths before handing them to ViewQuads.plane.
     */
    private static void plane(ViewQuads vq, float[] corner,
            float[] uAxis, float uLen, float[] vAxis, float vLen,
            int tint, int light) {
        vq.plane(corner[0], corner[1], corner[2],
            uAxis[0] * uLen, uAxis[1] * uLen, uAxis[2] * uLen,
            vAxis[0] * vLen, vAxis[1] * vLen, vAxis[2] * vLen,
            tint, light);
    }

    /**
     * Draws the mummy at a camera-relative point and, while it still holds the tool, records the
     * hand's world position into grip. Each push has a matching pop, so stage.pose is left as it
     * was found.
     */
    private void coffinMummy(ArsenalStage stage, float t,
            float[] at) {
        // A fresh state on each call, filled from t alone, so the pose depends only on time.
        class_10086 state = new class_10086();
        state.field_53328 = t * 20;
        state.field_53450 = 0;
        state.field_53451 = 0;
        state.field_53634 = t > 20.6f && t < 23.4f;
        state.field_53448 = -8;
        // Full-bright once the coffin's gold light passes 0.05, matching the inner walls; the same
        // value goes into the state and into the render call.
        int light = PharaohCurse.light(t) > 0.05f
            ? 0xF000F0 : this.light;
        state.field_61820 = light;
        state.field_61821 = 0;
        // The model is posed from this state before it is submitted and before the hand transform
        // is read from it.
        mummy.method_17791(state);
        class_4587 mat = stage.pose;
        mat.method_22903();
        mat.method_46416(at[0], at[1], at[2]);
        /* Turn to face the viewer. */
        mat.method_22907(class_7833.field_40716.rotationDegrees(
            180 - yaw(stage, 180)));
        float s = 1.45f;
        mat.method_22905(s, s, s);
        // The flip and the -1.501 drop follow the game's own living-entity rendering, which stands
        // the model's upside-down space on its feet.
        mat.method_22905(-1, -1, 1);
        mat.method_46416(0, -1.501f, 0);
        stage.collector.method_73490(mummy, state, mat,
            class_12249.method_75994(HUSK), light,
            class_4608.field_21444, -1, null, 0, null);
        /* The tool in the right hand, until she lets go. */
        if (t < 22.4f) {
            mat.method_22903();
            // Moves the pose to the right arm, then turns and shifts it into the held item's
            // frame.
            mummy.method_72852(state, class_1306.field_6183, mat);
            mat.method_22907(class_7833.field_40714.rotationDegrees(
                -90));
            mat.method_22907(class_7833.field_40716
                .rotationDegrees(180));
            mat.method_46416(0.0625f, 0.125f, -0.625f);
            stage.held(39, stage.tool, mat, true);
            /* Remember where the hand is so the tool follows it. */
            org.joml.Vector3f g = mat.method_23760()
                .method_23761().transformPosition(
                    new org.joml.Vector3f());
            grip[0] = g.x + stage.camX;
            grip[1] = g.y + stage.camY;
            grip[2] = g.z + stage.camZ;
            gripKnown = true;
            // Pops the arm frame before the outer pop.
            mat.method_22909();
        }
        mat.method_22909();
    }

    // -----------------------------------------------------------
    // Guardians: block statues rising from the sand.
    // -----------------------------------------------------------

    private void guardians(ArsenalStage stage, float t) {
        // burn is read once and shared by both guardians' eyes.
        float burn = PharaohCurse.eyes(t);
        for (int g = 0; g < 2; g++) {
            float rise = PharaohCurse.guard(g, t);
            if (rise <= 0.01f) continue;
            float side = g == 0 ? -1 : 1;
            float r = side * PharaohCurse.GUARD[0];
            float d = PharaohCurse.GUARD[1];
            /* Sunk into the sand until it has fully risen. */
            float sink = (1 - rise) * 9.5f * GUARD_SCALE;
            // Each statue is turned 18 degrees, in opposite senses for the two sides.
            double rot = Math.toRadians(-side * 18);
            float cs = (float) Math.cos(rot), sn = (float) Math
                .sin(rot);
            // The ground is sampled once at the statue's anchor and used for every block, so the
            // statue stays level on uneven sand.
            float groundY = ground(stage, r, d);
            for (float[] h : GUARDIAN) {
                float lr = h[0] * GUARD_SCALE,
                    ld = h[2] * GUARD_SCALE;
                // Each block's right/depth offset is rotated by rot and then subtracted from the
                // anchor, so positive table depth lands nearer the viewer, matching the yaw near
                // 180 given to each block.
                float right = r - (lr * cs - ld * sn);
                float depth = d - (lr * sn + ld * cs);
                // The +0.5 centres each block on its row, and subtracting sink buries the statue.
                float ry = groundY + (h[1] + 0.5f) * GUARD_SCALE
                    - sink;
                /* Skip blocks still wholly below the ground. */
                if (ry + h[4] * GUARD_SCALE / 2 < groundY - 0.1f)
                    continue;
                float[] at = at(stage, right, ry, depth);
                // The fourth column picks the stone and the fifth scales the block on top of
                // GUARD_SCALE.
                stage.block(STONES[(int) h[3]], at[0], at[1],
                    at[2], h[4] * GUARD_SCALE, yaw(stage,
                        180 - side * 18), 0, 0, light);
            }
            /* Glowing eyes once the guardian has fully risen. */
            if (burn > 0.01f && rise > 0.98f)
                for (int e = -1; e <= 1; e += 2) {
                    // Eye offsets go through the same rotation as the blocks; the eye height has
                    // no sink term, which is why the eyes wait for a rise above 0.98.
                    float er = r - (e * 0.28f * GUARD_SCALE * cs
                        - 0.494f * sn);
                    float edp = d - (e * 0.28f * GUARD_SCALE * sn
                        + 0.494f * cs);
                    float[] eye = at(stage, er, groundY + 6.4125f,
                        edp);
                    // A wide orange glow with a small pale core at each eye.
                    stage.glow(ShowEffects.SOFT, eye[0], eye[1],
                        eye[2], 0.9f, 0, alpha(0xFFFF9030, burn));
                    stage.glow(ShowEffects.SOFT, eye[0], eye[1],
                        eye[2], 0.35f, 0, alpha(0xFFFFF0B0, burn));
                }
        }
    }

    // -----------------------------------------------------------
    // Braziers: stone bowls that rise from the sand, then burn.
    // -----------------------------------------------------------

    private void braziers(ArsenalStage stage, float t) {
        for (int b = 0; b < PharaohCurse.BRAZIER_AT.length; b++) {
            // bz[0] is how far the brazier has risen and bz[1] is its flame strength.
            float[] bz = PharaohCurse.brazier(b, t);
            if (bz[0] <= 0.01f) continue;
            float[] at = PharaohCurse.BRAZIER_AT[b];
            // At rise 0 everything sits 2.6 lower, which puts the bowl under the sand; at rise 0.5
            // it is 1.3 lower.
            float buried = (1 - bz[0]) * 2.6f;
            float yaw = yaw(stage, 180);
            /* A pedestal with a bowl on top. */
            float[] base = onGround(stage, at[0], 0.5f - buried,
                at[1]);
            float[] bowl = onGround(stage, at[0], 1.45f - buried,
                at[1]);
            stage.block(STONES[2], base[0], base[1], base[2],
                1, yaw, 0, 0, light);
            stage.block(STONES[0], bowl[0], bowl[1], bowl[2],
                0.9f, yaw, 0, 0, light);
            // The flame shrinks while bz[1] is below 1 but never grows past 0.95.
            if (bz[1] > 0.01f) {
                float[] fp = onGround(stage, at[0],
                    2.3f - buried, at[1]);
                stage.block(FIRE, fp[0], fp[1], fp[2],
                    0.95f * Math.min(1, bz[1]), yaw, 0, 0, 0xF000F0);
                // Offset by b so neighbouring braziers flicker out of step.
                float flick = 0.85f + 0.15f * Ease.sin(
                    t * 13 + b);
                // The glow sits 0.4 above the flame and is sized by bz[1] and the flicker, while
                // its strength stays at 0.5.
                stage.glow(ShowEffects.SOFT, fp[0], fp[1] + 0.4f,
                    fp[2], 2.6f * bz[1] * flick, 0,
                    alpha(SOUL, 0.5f));
            }
        }
    }

    // -----------------------------------------------------------
    // Mummies: animated husks rising from the sand.
    // -----------------------------------------------------------

    private void mummies(ArsenalStage stage, float t) {
        // Start times step by 0.3 from 10.6, so mummy 0 appears from 10.6 and mummy 5 from 12.1;
        // mm[7] then says how far each has emerged.
        for (int m = 0; m < 6; m++) {
            float[] mm = PharaohCurse.mummy(m, t);
            /* Hidden until its start time. */
            if (t < 10.6f + 0.3f * m) continue;
            if (mm[7] <= 0.01f) continue;
            /* Emerge from the sand. */
            float buried = (1 - mm[7]) * 1.6f;
            float[] at = onGround(stage, mm[0],
                mm[1] - buried, mm[2]);
            class_10086 state = new class_10086();
            // The m × 13 offset keeps each mummy's animation out of step with the others.
            state.field_53328 = t * 20 + m * 13;
            state.field_53450 = mm[4];
            state.field_53451 = mm[5];
            state.field_53634 = false;
            state.field_53448 = 10;
            state.field_61820 = light;
            state.field_61821 = 0;
            class_4587 mat = stage.pose;
            mat.method_22903();
            mat.method_46416(at[0], at[1], at[2]);
            /* Turn to the mummy's heading. */
            mat.method_22907(class_7833.field_40716
                .rotationDegrees(180 - yaw(stage, mm[3])));
            /* Lean about the waist. */
            float sc = 1.1f;
            // Translate up, rotate, translate back: the lean of 38 × mm[6] degrees pivots 0.825
            // (0.75 × 1.1) above the base, before the scale is applied.
            mat.method_46416(0, 0.75f * sc, 0);
            mat.method_22907(class_7833.field_40714
                .rotationDegrees(38 * mm[6]));
            mat.method_46416(0, -0.75f * sc, 0);
            mat.method_22905(sc, sc, sc);
            mat.method_22905(-1, -1, 1);
            mat.method_46416(0, -1.501f, 0);
            stage.collector.method_73490(mummy, state, mat,
                class_12249.method_75994(HUSK), light,
                class_4608.field_21444, -1, null, 0, null);
            // The pop per mummy lets the next one start from the untouched pose.
            mat.method_22909();
        }
    }

    // -----------------------------------------------------------
    // Scarabs: a wave of glowing beetles.
    // -----------------------------------------------------------

    private void scarabs(ArsenalStage stage, float t) {
        // Twelve scarabs, each placed from bp: right bp[0], depth bp[1], heading bp[2] and fade
        // bp[3].
        for (int i = 0; i < 12; i++) {
            float[] bp = PharaohCurse.scarab(i, t);
            if (bp[3] <= 0.01f) continue;
            /* Sink into the sand as they fade. */
            float buried = -0.2f * (1 - bp[3]);
            float[] at = onGround(stage, bp[0], buried, bp[1]);
            class_10042 state = new class_10042();
            // The i × 7 offset keeps the scarabs' animations apart.
            state.field_53328 = t * 20 + i * 7;
            state.field_61820 = 0xF000F0;
            state.field_61821 = 0;
            class_4587 mat = stage.pose;
            mat.method_22903();
            mat.method_46416(at[0], at[1], at[2]);
            mat.method_22907(class_7833.field_40716
                .rotationDegrees(180 - yaw(stage, bp[2])));
            float sc = 0.9f;
            mat.method_22905(sc, sc, sc);
            mat.method_22905(-1, -1, 1);
            // Body and overlay reuse this one pose and state, so they overlap exactly; only the
            // overlay fades with bp[3].
            mat.method_46416(0, -1.501f, 0);
            /* Gold-tinted body. */
            stage.collector.method_73490(bug, state, mat,
                class_12249.method_75994(BUG), 0xF000F0,
                class_4608.field_21444, 0xFFFFC840, null, 0, null);
            /* Translucent gold overlay, fading with the wave. */
            stage.collector.method_73490(bug, state, mat,
                class_12249.method_76014(BUG), 0xF000F0,
                class_4608.field_21444,
                alpha(0xFFFFD870,
                    0.45f * bp[3]), null, 0, null);
            mat.method_22909();
        }
    }

}
