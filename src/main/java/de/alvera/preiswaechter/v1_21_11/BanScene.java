/*
 * Stages a timed ban effect around a ground point ahead of the player, with every effect's
 * strength read from BanStrike curves of the scene time t. setUp must run first: it builds the
 * textures, models and skins, and measures where the titan's fist sits in its strike pose. events
 * spawns particles at fixed times and at random on each call. draw paints the sky, the checker
 * overlay, the matrix, the rune, the figure, the titan, the wave and the rising tool, in that
 * order. Positions are camera-relative floats, and adding stage.camX/Y/Z gives world coordinates.
 * titan() records the fist's world position during draw, and events() reads it only behind
 * fistKnown.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.BanStrike;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import net.minecraft.class_10055;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_765;
import net.minecraft.class_7833;

/**
 * The ban: the sky darkens, the error checker spreads around the target, an error figure glitches
 * beside it, and a giant titan strikes down on it, all timed by {@link BanStrike}.
 */
final class BanScene implements Summoning {

    private static final int MAGENTA = 0xFFF8_00F8;
    private static final int GOLD    = 0xFFFF_D27A;
    private static final int GOLD_LIGHT = 0xFFFF_F2C8;
    private static final int PURPLE  = 0xFFB0_70FF;
    private static final int WHITE   = 0xFFFF_FFFF;

    /**
     * Radius used for the sky dome and its glows; setUp recomputes it within 60..170.
     */
    private float dome = 170;
    private class_591 figure;
    private class_591 figureSlim;
    private class_591 titanWide;
    private class_591 titanSlim;
    /**
     * Model state objects reused for every frame; setUp sets their six boolean flags from the
     * chosen skins.
     */
    private final class_10055 figureState = new class_10055();
    private final class_10055 titanState = new class_10055();
    private ShowSkin.Look errorLook;
    private ShowSkin.Look titanLook;
    /** Fist position relative to the titan's origin in the strike pose, so the fist lands on the target. */
    private float[] fistReach = {0, 0, 0};
    /**
     * Fist position in world coordinates, written by titan() on each drawn frame and read by
     * events() for the rising motes.
     */
    private final double[] fist = new double[3];
    /**
     * False until titan() has placed the titan on a drawn frame, and reset whenever the titan
     * fades out, so events() never uses a stale fist.
     */
    private boolean fistKnown;

    @Override public float ahead() { return 1.0F; }
    @Override public float headroom() { return 5.0F; }

    @Override
    public void setUp(ArsenalStage stage) {
        BigTextures.make();
        ShowEffects.make();
        // A value read through class_310, times 16 times 0.82, clamped to 60..170: 12 gives
        // 157.44, 16 gives 209.92 capped to 170, and 4 gives 52.48 raised to 60.
        this.dome = Math.max(60, Math.min(170,
                class_310.method_1551().field_1690.method_38521() * 16 * 0.82F));
        stage.scanCells(42);
        // The four models are built once and kept across later setUp calls; slim and wide variants
        // exist so the skin's slim flag can choose between them at draw time.
        if (figure == null) {
            figure = new class_591(class_310.method_1551().method_31974()
                    .method_32072(class_5602.field_27577), false);
            figureSlim = new class_591(class_310.method_1551().method_31974()
                    .method_32072(class_5602.field_27581), true);
            titanWide = new class_591(class_310.method_1551().method_31974()
                    .method_32072(class_5602.field_27577), false);
            titanSlim = new class_591(class_310.method_1551().method_31974()
                    .method_32072(class_5602.field_27581), true);
        }
        ShowSkin.Look errorFallback = ShowSkin.file(
                "error", new ShowSkin.Look(BigTextures.ERROR_SKIN, false));
        String body = "";
        errorLook = body.isEmpty() ? errorFallback : ShowSkin.player(body, errorFallback);
        ShowSkin.Look titanFallback = ShowSkin.file("titan",
                body.isEmpty() ? new ShowSkin.Look(BigTextures.TITAN, false) : ShowSkin.own());
        titanLook = body.isEmpty() ? titanFallback : ShowSkin.player(body, titanFallback);
        // True whenever the error look resolved to any texture other than the built-in error skin;
        // the same value goes to all six flags below.
        boolean errorBody = !errorLook.texture().equals(BigTextures.ERROR_SKIN);
        this.figureState.field_53543 = errorBody;
        this.figureState.field_53544 = errorBody;
        this.figureState.field_53545 = errorBody;
        this.figureState.field_53546 = errorBody;
        this.figureState.field_53530 = errorBody;
        this.figureState.field_53531 = errorBody;
        // Same rule for the titan, compared against the built-in titan texture.
        boolean titanBody = !titanLook.texture().equals(BigTextures.TITAN);
        this.titanState.field_53543 = titanBody;
        this.titanState.field_53544 = titanBody;
        this.titanState.field_53545 = titanBody;
        this.titanState.field_53546 = titanBody;
        this.titanState.field_53530 = titanBody;
        this.titanState.field_53531 = titanBody;
        // A fresh run must not reuse the fist from an earlier run until titan() sets it again.
        this.fistKnown = false;
        // Where the punching fist sits relative to the titan's origin, measured from the strike
        // pose, so the titan can be placed with its fist on the target.
        float[] strike = BanStrike.punched();
        // Passing a null burst makes titanPose only pose and measure, without drawing. With the
        // origin at 0,0,0, the returned point is the fist's offset from the titan's origin, which
        // titan() subtracts from the target.
        org.joml.Vector3f rest = titanPose(stage, new class_4587(),
                new float[]{0, 0, 0}, strike, null);
        this.fistReach = new float[]{rest.x, rest.y, rest.z};
    }

    /** The colour at the given opacity. */
    private static int out(int colour, float fade) {
        // Passes the fade, clamped to 0..1, to WorldQuads.mix with the same colour on both sides,
        // so a fade of 1.5 behaves like 1 and a negative fade like 0.
        return WorldQuads.mix(colour, colour, 0, Ease.clamp(fade, 0, 1));
    }

    /** Camera-relative point beside the player: right, height above the player's feet, ahead. */
    private static float[] at(ArsenalStage stage, float right, float up, float ahead) {
        // Subtracting 1.62 takes the eye height back down to the feet, so up=0 is foot level and
        // up=1.62 is the eye itself.
        return new float[]{
                (float) (stage.eyeX - stage.camX + stage.rightX * right + stage.aheadX * ahead),
                (float) (stage.eyeY - stage.camY + up - 1.62),
                (float) (stage.eyeZ - stage.camZ + stage.rightZ * right + stage.aheadZ * ahead)
        };
    }

    /** Same, but up is measured from the ground under that point. */
    private static float[] onGround(ArsenalStage stage, float right, float up, float ahead) {
        // Works in world coordinates first, because cellAt needs a world x and z to look up the
        // ground height; the camera offset is removed only in the result.
        double wx = stage.eyeX + stage.rightX * right + stage.aheadX * ahead;
        double wz = stage.eyeZ + stage.rightZ * right + stage.aheadZ * ahead;
        return new float[]{(float) (wx - stage.camX),
                (float) (stage.cellAt(wx, wz) + up - stage.camY),
                (float) (wz - stage.camZ)};
    }

    private static float[] target(ArsenalStage stage) {
        // The strike point sits BanStrike.TARGET[0] to the right and TARGET[1] ahead of the
        // player, at ground level under that spot; most effects in this class centre on it.
        return onGround(stage, BanStrike.TARGET[0], 0, BanStrike.TARGET[1]);
    }

    /** Faces the player: the opposite of the view direction. */
    private static float facingYou(ArsenalStage stage) {
        // Negating the view direction turns the figure and the titan toward the camera.
        return SpiritModels.yaw(-stage.aheadX, -stage.aheadZ);
    }

    @Override
    public float[] tool(ArsenalStage stage, float t) {
        float[] at = target(stage);
        // The fourth value, 0.7, travels with the position; risingTool reuses this same point for
        // its glow and item.
        return new float[]{at[0], at[1] + 0.5F + BanStrike.toolRise(t), at[2], 0.7F};
    }

    @Override
    public void events(ArsenalStage stage, float t, float boost) {
        // Random spawn chances scale with the quality setting s and the caller's boost, so lower
        // quality or a smaller boost thins out the continuous effects.
        float s = ArsenalStage.quality();
        float[] tgt = target(stage);
        // Converts the camera-relative target back to world coordinates, which the stage's add,
        // sparks, debris and dust calls take.
        double x = tgt[0] + stage.camX, y = tgt[1] + stage.camY, z = tgt[2] + stage.camZ;

        // One-off bursts keyed to times 0.2, 2.0, 6.8 and 11.6, each gated by Summoning.passed.
        if (Summoning.passed(stage, t, 0.2F)) {
            shards(stage, x, y + 1, z, 30, 3);
        }
        if (Summoning.passed(stage, t, 2.0F)) {
            stage.add(5, x, y + 0.2, z).look(0.7F, 1, 8, 0xFFFF_80FF, 0x00F8_00F8);
        }
        if (Summoning.passed(stage, t, 6.8F)) {
            stage.add(4, x, y + 18, z).look(
                    1.2F, 8, 26, GOLD_LIGHT, 0x00FF_D27A);
        }
        if (Summoning.passed(stage, t, 11.6F)) {
            // The impact: flashes, sparks, debris, shards and a ring of dust.
            stage.add(4, x, y + 1, z).look(0.9F, 6, 22, WHITE, 0x00FF_D27A);
            stage.add(5, x, y + 0.5, z).look(1.0F, 2, 30, GOLD_LIGHT, 0x00FF_D27A);
            stage.add(5, x, y + 0.5, z).look(0.8F, 1, 20, 0xFFFF_80FF, 0x00F8_00F8);
            stage.sparks(x, y + 0.8, z, 200, 16, GOLD_LIGHT, GOLD, 0.25F, 0.4F);
            stage.debris(x, y, z, 26, stage.cellStateAt(x, z), 14, 1.1F, 2);
            shards(stage, x, y + 1, z, 80, 9);
            // Sixteen dust puffs at 22.5-degree steps on a circle of radius 2 around the target.
            for (int i = 0; i < 16; i++) {
                double ang = i * Math.PI * 2 / 16;
                stage.dust(x + Math.cos(ang) * 2, y, z + Math.sin(ang) * 2,
                        3, 1.5F, 0xFFC8_B8A0, 0x0080_7060);
            }
        }
        // Dust kicked up along the spreading wave.
        float[] wake = BanStrike.wave(t);
        // Only while the wave is strong enough (wake[1] above 0.1); each call has a chance of
        // boost*70*s, and the puff goes on the wave's current radius wake[0] at a random angle.
        if (wake[1] > 0.1F && stage.random.nextFloat() < boost * 70 * s) {
            double ang = stage.random.nextDouble() * Math.PI * 2;
            double rr = wake[0];
            double wx = x + Math.cos(ang) * rr, wz = z + Math.sin(ang) * rr;
            // The y comes from cellAt so the puff sits on the ground under that point, not at the
            // target's height.
            stage.dust(wx, stage.cellAt(wx, wz), wz, 1, 1.2F, 0xFFC8_B8A0, 0x0080_7060);
        }
        // Checker shards spring up inside the spreading matrix before the impact.
        float spread = BanStrike.matrix(t);
        // Shards spawn only while the matrix radius exceeds 1 and before the 11.6 impact, at a
        // random point inside that radius.
        if (spread > 1 && t < 11.6F && stage.random.nextFloat() < boost * 12 * s) {
            double ang = stage.random.nextDouble() * Math.PI * 2;
            double rr = stage.random.nextDouble() * spread;
            double wx = x + Math.cos(ang) * rr, wz = z + Math.sin(ang) * rr;
            shards(stage, wx, stage.cellAt(wx, wz) + 0.2, wz, 2, 1.5F);
        }
        // While the titan stands, gold motes rise around its fist.
        float surge = BanStrike.titan(t);
        // Needs all three: past 15.6, the titan still visible, and a fist recorded by a drawn
        // frame; motes start up to 14 blocks above the fist and get an upward speed of 1.5 to 2.5.
        if (t > 15.6F && surge > 0.05F && fistKnown
                && stage.random.nextFloat() < boost * 60 * s) {
            ArsenalStage.Bit m = stage.add(9, fist[0] + stage.spread(6),
                    fist[1] + stage.random.nextFloat() * 14, fist[2] + stage.spread(6));
            m.vy = 1.5F + stage.random.nextFloat();
            m.look(2.0F, 0.5F, 0.1F, GOLD_LIGHT, 0x00FF_D27A);
        }
    }

    private void shards(ArsenalStage stage, double x, double y, double z, int n, float speed) {
        // stage.many(n) decides the real count from n, so callers give a nominal number.
        for (int i = 0; i < stage.many(n); i++) {
            float[] dir = stage.direction();
            ArsenalStage.Bit bit = stage.add(10, x, y, z);
            // Speed is scaled into 40% to 100% of the given value.
            float v = speed * (0.4F + 0.6F * stage.random.nextFloat());
            bit.vx = dir[0] * v;
            // Taking the absolute value plus 1 gives every shard an upward speed of at least 1,
            // whatever the random direction.
            bit.vy = Math.abs(dir[1]) * v + 1.0F;
            bit.vz = dir[2] * v;
            bit.drag = 0.6F;
            bit.spin = stage.spread(6);
            bit.texture = BigTextures.ERROR_CHECKER;
            // Start size runs from 0.15 to 0.45, and the end size is 60% of the start.
            float sz = 0.15F + 0.3F * stage.random.nextFloat();
            bit.look(1.2F + stage.random.nextFloat(), sz, sz * 0.6F, WHITE, WHITE);
        }
    }

    @Override
    public void draw(ArsenalStage stage, float t) {
        // Order matters: the sky backdrop goes first, and the titan is drawn before the wave and
        // the tool.
        sky(stage, t);

        // Overlay the view with the error checker while the matrix is up.
        float hit = BanStrike.matrix(t);
        // The full-view checker overlay appears only once the matrix value passes 0.3, with that
        // value handed to stage.skin.
        if (hit > 0.3F) {
            stage.skin(BigTextures.ERROR_CHECKER, hit, WHITE, 0xFF40_0040);
        }

        data(stage, t);
        circle(stage, t);
        figure(stage, t);
        titan(stage, t);
        wave(stage, t);
        risingTool(stage, t);
    }

    // ---------------------------------------------------------------- the sky

    private void sky(ArsenalStage stage, float t) {
        float dk = BanStrike.dark(t);
        // Below a darkness of 0.01 the sky, the rift glow and the rays are all skipped.
        if (dk <= 0.01F) {
            return;
        }
        ViewQuads q = stage.backdrop(ShowEffects.FLAT);
        float far = this.dome;
        // With up = 1.62, at() returns the eye position itself, so the dome is centred on the eye.
        float[] sky = at(stage, 0, 1.62F, 0);
        // Eight elevation bands from -12 to 90 degrees, each 12.75 degrees tall, by 24 slices of
        // 15 degrees around; each band's bottom and top colours are shaded separately, giving a
        // vertical gradient.
        int steps = 24, bands = 8;
        for (int b = 0; b < bands; b++) {
            float e0 = -12 + 102.0F * b / bands;
            float e1 = -12 + 102.0F * (b + 1) / bands;
            int c0 = skyColour(e0, dk);
            int c1 = skyColour(e1, dk);
            for (int i = 0; i < steps; i++) {
                float[] v0 = sky(stage, sky, 360.0F * i / steps, e0, far);
                float[] v1 = sky(stage, sky, 360.0F * (i + 1) / steps, e0, far);
                float[] v2 = sky(stage, sky, 360.0F * (i + 1) / steps, e1, far);
                float[] v3 = sky(stage, sky, 360.0F * i / steps, e1, far);
                q.corners(v0[0], v0[1], v0[2], v1[0], v1[1], v1[2], v2[0], v2[1], v2[2],
                        v3[0], v3[1], v3[2],
                        c0, c0, c1, c1, 0xF000F0);
            }
        }
        // A gold glow in the sky ahead while the rift is open.
        float rift = BanStrike.rift(t);
        if (rift > 0.01F) {
            // Yaw 0 means straight ahead, so the glow sits ahead of the view, 58 degrees up, at
            // 80% of the dome radius.
            float[] eye = sky(stage, sky, 0, 58, far * 0.8F);
            stage.skyGlow(ShowEffects.SOFT, eye[0], eye[1], eye[2], far * 0.6F * rift, 0,
                    out(GOLD, 0.6F * rift), this.dome);
            stage.skyGlow(ShowEffects.SOFT, eye[0], eye[1], eye[2], far * 0.25F * rift, 0,
                    out(GOLD_LIGHT, 0.9F * rift), this.dome);
            // Gold rays from high above down onto the target.
            float[] land = target(stage);
            // A fixed seed gives the same seven rays on every frame; only their brightness
            // changes, through the Ease.sin term.
            java.util.Random r = new java.util.Random(12);
            for (int i = 0; i < 7; i++) {
                // Ray tops sit 40 blocks above the target, spread over ±5 sideways and pushed 8
                // along z; the feet land within ±3 of the target.
                float[] hi = {land[0] + (r.nextFloat() - 0.5F) * 10,
                        land[1] + 40, land[2] + (r.nextFloat() - 0.5F) * 10 + 8};
                float[] lo = {land[0] + (r.nextFloat() - 0.5F) * 6, land[1],
                        land[2] + (r.nextFloat() - 0.5F) * 6};
                stage.beam(hi, lo, 2 + 2 * r.nextFloat(),
                        out(GOLD_LIGHT, 0.12F * rift
                                * (0.7F + 0.3F * Ease.sin(t * 2 + i))));
            }
        }
    }

    private static float[] sky(ArsenalStage stage, float[] origin, float yaw, float pitch, float dist) {
        // Turns yaw and pitch in degrees into a point dist away from the origin, with yaw measured
        // in the camera's right/ahead frame rather than world axes. For example, yaw 90 at pitch 0
        // lies dist to the camera's right.
        double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch);
        float sx = (float) (Math.sin(ry) * Math.cos(rp)) * dist;
        float sz = (float) (Math.cos(ry) * Math.cos(rp)) * dist;
        return new float[]{
                origin[0] + (float) (stage.rightX * sx + stage.aheadX * sz),
                origin[1] + (float) (Math.sin(rp)) * dist,
                origin[2] + (float) (stage.rightZ * sx + stage.aheadZ * sz)
        };
    }

    private static int skyColour(float elevation, float dark) {
        // Elevation is normalised over 0..40 degrees, so every band from 40 degrees up shares one
        // colour, and the low bands stay brighter. The first argument scales with the darkness.
        float t = Ease.clamp(elevation / 40, 0, 1);
        return ShowEffects.color(0.9F * dark, Ease.mix(0.30F, 0.02F, t),
                0.0F, Ease.mix(0.30F, 0.04F, t));
    }

    // --------------------------------------------------------- error matrices

    /**
     * Checker squares rise around the target, and streaks fall around it like rain.
     */
    private void data(ArsenalStage stage, float t) {
        float hit = BanStrike.matrix(t);
        // Nothing is drawn until the matrix radius reaches 1, and fade reaches full strength at a
        // radius of 10. For example, a radius of 5 gives half opacity.
        if (hit < 1) {
            return;
        }
        float fade = Math.min(1, hit / 10);
        float[] at = target(stage);
        // A fixed seed keeps each square's angle, radius band, speed and size the same across
        // frames, so squares move smoothly instead of reshuffling. Every random draw happens
        // before the visibility test, so the sequence, and the streaks drawn from it later, stays
        // aligned.
        java.util.Random r = new java.util.Random(77);
        for (int i = 0; i < 46; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // The radius is a random share of hit-2 added to 2, so the squares fill the ring out
            // to the current matrix radius.
            float rr = 2 + r.nextFloat() * (hit - 2);
            float speed = 0.4F + 0.5F * r.nextFloat();
            // Rise loops from 0 up to 7 blocks. Opacity falls linearly with rise, so a square
            // vanishes at the top just before it wraps back to the ground.
            float rise = (t * speed + r.nextFloat() * 7) % 7;
            float size = 0.2F + 0.6F * r.nextFloat();
            // Each square blinks off while its own sine, with its own frequency 9+i, drops to -0.6
            // or below.
            if (Ease.sin(t * (9 + i) + i) > -0.6F) {
                float px = at[0] + (float) Math.cos(ang) * rr;
                float pz = at[2] + (float) Math.sin(ang) * rr;
                // The roll angle steps in 0.4 increments six times a second rather than turning
                // smoothly.
                WorldQuads.billboard(stage.shaded(BigTextures.ERROR_CHECKER), px, at[1] + 0.3F + rise,
                        pz, size, (float) (Math.floor(t * 6 + i) * 0.4), stage.right, stage.up,
                        out(WHITE, fade * (1 - rise / 7)));
            }
        }
        // And the falling streaks.
        for (int i = 0; i < 18; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            float rr = 3 + r.nextFloat() * (hit - 3);
            // Each streak falls 6 to 10 blocks per second and loops every 16 blocks, always
            // spanning a 3-block stretch from 16-fall down to 13-fall above the ground.
            float fall = (t * (6 + 4 * r.nextFloat()) + r.nextFloat() * 16) % 16;
            float px = at[0] + (float) Math.cos(ang) * rr;
            float pz = at[2] + (float) Math.sin(ang) * rr;
            float[] hi = {px, at[1] + 16 - fall, pz}, lo = {px, at[1] + 13 - fall, pz};
            // A wide magenta beam with a thin white beam over the same line gives a streak with a
            // bright core.
            stage.beam(hi, lo, 0.18F, out(MAGENTA, 0.6F * fade));
            stage.beam(hi, lo, 0.06F, out(WHITE, 0.7F * fade));
        }
    }

    // --------------------------------------------------------------- the rune

    private void circle(ArsenalStage stage, float t) {
        float c = BanStrike.circle(t);
        if (c <= 0.01F) {
            return;
        }
        float[] at = target(stage);
        // The rotation advances in steps of 1/8 second. For example, at t = 1.3, floor(10.4) is
        // 10, giving 1.25 × 0.9 = 1.125 radians.
        float turn = (float) (Math.floor(t * 8) / 8 * 0.9);
        float corrupt = Ease.sin(t * 23) > 0.85F ? 0.6F : 0; // the seal jumps now and then
        ViewQuads arcane = stage.glowing(BigTextures.ARCANE);
        // The three layers sit at slightly different heights, 0.05, 0.06 and 0.07, so they stack
        // in a fixed order without fighting.
        flat(arcane, stage, at[0], at[1] + 0.05F, at[2], 4.6F * c, turn + corrupt, out(MAGENTA, 0.9F));
        flat(stage.glowing(BigTextures.ARCANE_STAR), stage, at[0], at[1] + 0.07F, at[2], 2.3F * c,
                -turn * 1.6F, out(0xFFFF_80FF, 0.9F));
        flat(stage.glowing(BigTextures.ARCANE_RING), stage, at[0], at[1] + 0.06F, at[2], 6.2F * c,
                turn * 0.5F, out(0xFFC0_00C0, 0.7F));
        // Checker flecks scattered over the circle.
        java.util.Random r = new java.util.Random((long) (t * 10));
        for (int i = 0; i < 10; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // Flecks lie between half and all of the rune's current radius.
            float rr = 4.6F * c * (0.5F + 0.5F * r.nextFloat());
            ViewQuads rune = stage.shaded(BigTextures.ERROR_CHECKER);
            flat(rune, stage, at[0] + (float) Math.cos(ang) * rr, at[1] + 0.09F,
                    at[2] + (float) Math.sin(ang) * rr, 0.25F + 0.4F * r.nextFloat(), 0,
                    out(WHITE, 0.95F));
        }
    }

    /**
     * A texture laid flat at the given point, turned by spin; drawn from both sides.
     */
    private static void flat(ViewQuads quads, ArsenalStage stage, float x, float y, float z,
                             float radius, float spin, int colour) {
        // The two axes are perpendicular in the ground plane. The second plane flips the second
        // axis, reversing the winding, so one of the two faces the viewer from above or below.
        float ax = (float) Math.cos(spin) * radius, az = (float) Math.sin(spin) * radius;
        quads.plane(x, y, z, ax, 0, az, -az, 0, ax, colour, 0xF000F0);
        quads.plane(x, y, z, ax, 0, az, az, 0, -ax, colour, 0xF000F0);
    }

    // ------------------------------------------------------------ the figure

    /** The error figure: stands at the target with an arm raised, splitting into ghosts as it
     * glitches. */
    private void figure(ArsenalStage stage, float t) {
        // The figure is drawn only while its BanStrike visibility is at least 0.5.
        if (BanStrike.figure(t) < 0.5F) {
            return;
        }
        float glitch = BanStrike.glitch(t);
        float[] at = target(stage);

        // Jitter it as a whole, reseeded every 0.12 s; it stands at the target, facing the player.
        long jitter = (long) (t / 0.12F) * 31L;
        java.util.Random r = new java.util.Random(jitter);
        float rx = glitch * (r.nextFloat() - 0.5F) * 0.7F;
        float rz = glitch * (r.nextFloat() - 0.5F) * 0.5F;
        float[] pos = {at[0] + (float) stage.rightX * rx + (float) stage.aheadX * rz, at[1],
                at[2] + (float) stage.rightZ * rx + (float) stage.aheadZ * rz};
        float yaw = facingYou(stage);
        class_591 model = errorLook.slim() ? figureSlim : figure;
        class_10055 state = figureState;
        // Age is t in twentieths of a second; the two zeroed fields are cleared on each frame
        // before the model reads the state.
        state.field_53328 = t * 20;
        state.field_53450 = 0;
        state.field_53451 = 0;
        // method_62110 is called before the manual angles below, so these overrides are the angles
        // used for drawing.
        model.method_62110(state);
        // Right arm raised and swaying, left arm across, head lifting as the titan appears.
        model.field_3401.field_3654 = -2.7F + 0.15F * Ease.sin(t * 5);
        model.field_3401.field_3674 = 0.2F;
        model.field_27433.field_3654 = -1.2F;
        model.field_27433.field_3674 = -0.5F;
        // The head angle goes from -0.2 with no titan to -1.0 at full titan strength.
        model.field_3398.field_3654 = -0.8F * BanStrike.titan(t) - 0.2F;

        class_4587 pose = stage.pose;
        // The body, plus a tinted ghost to each side while the glitch is strong enough.
        for (int i = -1; i <= 1; i++) {
            // Ghosts appear only once glitch reaches 0.15, and they move apart by 0.12 times
            // glitch on each side.
            if (i != 0 && glitch < 0.15F) {
                continue;
            }
            float shift = i * 0.12F * glitch;
            float[] spot = {pos[0] + (float) stage.rightX * shift, pos[1],
                    pos[2] + (float) stage.rightZ * shift};
            // Each pass pushes its own pose and pops it at the end, so one copy's transform never
            // carries into the next copy or into later draws.
            pose.method_22903();
            entityPose(pose, spot, yaw, 0, 0, 1);
            // The body gets its own layer, the ghosts a translucent one.
            class_1921 layer = i == 0 ? class_12249.method_75994(errorLook.texture())
                    : class_12249.method_76000(errorLook.texture());
            // The central body is drawn opaque white; the left ghost is tinted red and the right
            // one cyan, each with 0x80 in the top byte.
            int alpha = i == 0 ? WHITE : (i < 0 ? 0x80FF_3040 : 0x8030_E0FF);
            stage.collector.method_73483(pose, layer,
                    (entry, buffer) -> model.method_62100(stack(entry), buffer, 0xF000F0,
                            class_4608.field_21444, alpha));
            if (i == 0) {
                // The tool rides its right hand.
                pose.method_22903();
                model.method_72859(state, class_1306.field_6183, pose);
                pose.method_22907(class_7833.field_40714.rotationDegrees(-90));
                pose.method_22907(class_7833.field_40716.rotationDegrees(180));
                pose.method_46416(0.0625F, 0.125F, -0.625F);
                stage.held(40, stage.tool, pose, true);
                pose.method_22909();
            }
            pose.method_22909();
        }
        // A magenta glow around it.
        stage.glow(ShowEffects.SOFT, pos[0], pos[1] + 1, pos[2], 2.4F, 0, out(MAGENTA, 0.30F));
    }

    private void entityPose(class_4587 pose, float[] at, float yaw, float lurch, float endover,
                            float scale) {
        // Lurch tilts the body about a point 0.75×scale above its feet, by moving up, rotating and
        // moving back. Endover then rotates about the feet. The last two steps flip x and y and
        // shift by 1.501 so the model stands on the given point.
        pose.method_46416(at[0], at[1], at[2]);
        pose.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw));
        float waist = 0.75F * scale;
        pose.method_46416(0, waist, 0);
        pose.method_22907(class_7833.field_40714.rotationDegrees(-lurch));
        pose.method_46416(0, -waist, 0);
        pose.method_22907(class_7833.field_40716.rotationDegrees(-endover));
        pose.method_22905(scale, scale, scale);
        pose.method_22905(-1, -1, 1);
        pose.method_46416(0, -1.501F, 0);
    }

    /**
     * The titan's body in the given stance, wearing its skin; drawn only when burst is given.
     * Returns where its fist is.
     */
    private org.joml.Vector3f titanPose(ArsenalStage stage, class_4587 pose, float[] at,
                                        float[] fist, float[] burst) {
        // The stance array holds the lurch, right-arm pitch, an extra angle added to the
        // -12-degree endover and scaled by 0.6 into the head's turn, and the left-arm pitch, in
        // that order.
        float lurch = fist[0], arm = fist[1];
        // The null check lets this run even if titanLook has not been chosen, in which case the
        // wide model is used.
        class_591 model = titanLook != null && titanLook.slim() ? titanSlim : titanWide;
        class_10055 state = titanState;
        model.method_62110(state);
        model.field_3401.field_3654 = arm;
        // The arm's outward swing grows once the arm is raised past 1.6. For example, an arm of
        // -2.5 gives 0.9 and a swing of 0.375; -1.0 gives 0 and 0.15.
        float cock = Ease.clamp(-arm - 1.6F, 0, 1.2F);
        model.field_3401.field_3674 = 0.15F + 0.25F * cock;
        model.field_27433.field_3654 = fist[3];
        model.field_27433.field_3674 = -0.35F;
        model.field_3398.field_3654 = 0.35F;
        model.field_3398.field_3675 = (float) Math.toRadians(-fist[2] * 0.6F);

        pose.method_22903();
        // The titan is drawn at 22 times normal size.
        entityPose(pose, at, facingYou(stage), lurch, -12 + fist[2], 22);
        if (burst != null) {
            // Two tinted, see-through passes of the titan's skin.
            float flare = burst[0];
            int hot = out(0xFFFF_F0FF, 0.6F * flare);
            int tint = out(0xFFC8_A0FF, 0.45F * flare);
            stage.collector.method_73483(pose, class_12249.method_76000(titanLook.texture()),
                    (entry, buffer) -> model.method_62100(stack(entry), buffer, 0xF000F0,
                            class_4608.field_21444, hot));
            stage.collector.method_73483(pose, class_12249.method_76014(titanLook.texture()),
                    (entry, buffer) -> model.method_62100(stack(entry), buffer, 0xF000F0,
                            class_4608.field_21444, tint));
        }
        model.method_72859(state, class_1306.field_6183, pose);
        // From the right hand's pivot down to the fist.
        pose.method_46416(-0.0625F, 0.62F, 0);
        org.joml.Vector3f fistAt = pose.method_23760().method_23761().transformPosition(new org.joml.Vector3f());
        // The pose is popped before returning, so the caller's pose stack is left as it was.
        pose.method_22909();
        return fistAt;
    }

    private void titan(ArsenalStage stage, float t) {
        float strength = BanStrike.titan(t);
        if (strength <= 0.01F) {
            // Clears the flag so events() stops spawning motes at a fist that is no longer drawn.
            this.fistKnown = false;
            return;
        }
        float[] at = target(stage);
        // Subtracting fistReach puts the strike-pose fist 1.4 above the target, plus the hover and
        // breathe offsets. With both at 0 and fistReach at (3, 30, -2), the origin is target.x-3,
        // target.y-28.6, target.z+2.
        float[] origin = {at[0] - this.fistReach[0],
                at[1] + 1.4F - this.fistReach[1] + BanStrike.hover(t) + BanStrike.breathe(t),
                at[2] - this.fistReach[2]};
        org.joml.Vector3f punch = titanPose(stage, stage.pose,
                origin, BanStrike.stance(t), new float[]{strength});
        // Stored in world coordinates because events() spawns particles there and may run with a
        // different camera offset.
        this.fist[0] = punch.x + stage.camX;
        this.fist[1] = punch.y + stage.camY;
        this.fist[2] = punch.z + stage.camZ;
        this.fistKnown = true;

        // A purple and gold glow about the titan's head.
        float[] core = {origin[0], origin[1] + 1.0F * 22 * 1.2F, origin[2]};
        stage.glow(ShowEffects.SOFT, core[0], core[1], core[2], 14, 0, out(PURPLE, 0.25F * strength));
        stage.glow(ShowEffects.SOFT, core[0], core[1] + 4, core[2], 8, 0, out(GOLD, 0.2F * strength));

        // Gold energy gathering at the fist.
        float charge = BanStrike.charge(t);
        if (charge > 0.01F) {
            float flicker = 0.85F + 0.15F * Ease.sin(t * 25);
            // Roughly 1.47; it scales the fist effects up to the titan's size.
            float s = 22 / 15.0f;
            stage.glow(ShowEffects.SOFT, punch.x, punch.y, punch.z, 9 * s * charge * flicker, 0,
                    out(GOLD, 0.6F * charge));
            stage.glow(ShowEffects.SOFT, punch.x, punch.y, punch.z, 5 * s * charge * flicker, 0,
                    out(GOLD, 0.9F * charge));
            stage.glow(ShowEffects.SOFT, punch.x, punch.y, punch.z, 2.4F * s * charge, 0,
                    out(WHITE, 1 * charge));
            // The three rings alternate spin direction: ring 0 at 3t, ring 1 at -4t+1, ring 2 at
            // 3t+2. The middle ring is purple, the other two pale gold.
            for (int ring = 0; ring < 3; ring++) {
                stage.glow(ShowEffects.CIRCLE, punch.x, punch.y, punch.z,
                        (3.2F + 1.4F * ring) * s * charge,
                        t * (ring % 2 == 0 ? 3 : -4) + ring,
                        out(ring == 1 ? PURPLE : GOLD_LIGHT, 0.8F * charge));
            }
            // Lightning arcing off the fist while it charges.
            long arc = (long) (t * 18);
            java.util.Random sparks = new java.util.Random(arc);
            for (int i = 0; i < 5; i++) {
                double a = sparks.nextDouble() * Math.PI * 2;
                double b = a + 1 + sparks.nextDouble() * 2;
                float rr = 1.6F * s;
                float reach = (3 + 3 * sparks.nextFloat()) * s * charge;
                // Bolt ends sit in the vertical plane through the fist along the camera's right
                // direction: sideways offsets scale the right vector, and height uses the sine.
                float[] aa = {punch.x + (float) Math.cos(a) * rr * stage.right.x,
                        punch.y + (float) Math.sin(a) * rr,
                        punch.z + (float) Math.cos(a) * rr * stage.right.z};
                float[] bb = {punch.x + (float) Math.cos(b) * reach * stage.right.x,
                        punch.y + (float) Math.sin(b) * reach,
                        punch.z + (float) Math.cos(b) * reach * stage.right.z};
                stage.lightning(aa, bb, arc * 7 + i, 0.08F * s, out(WHITE, charge), out(GOLD, 0.6F * charge));
            }
            // Around the moment of impact, a gold shaft pours down into the fist.
            if (t > 11.2F && t < 11.8F) {
                float[] shaft = {punch.x, punch.y, punch.z};
                stage.beam(new float[]{punch.x, punch.y + 7, punch.z}, shaft, 2.4F, out(GOLD_LIGHT, 0.5F));
            }
        }
    }

    // --------------------------------------------------------------- the wake

    private void wave(ArsenalStage stage, float t) {
        float[] wake = BanStrike.wave(t);
        // The wave, the lifted blocks and the gold ring all skip while wake[1] is at 0.05 or
        // below.
        if (wake[1] <= 0.05F) {
            return;
        }
        float[] at = target(stage);
        // Ground blocks are lifted as the wave reaches them, less so right around the player.
        stage.cells(42, (cx, cz, x, y, z, light) -> {
            float d = (float) Math.hypot(x - at[0], z - at[2]);
            // Horizontal distance from the camera. The lift is scaled by 0.15 within 1.5 blocks,
            // grows linearly, and reaches full at 5.5; at 3.5 the factor is 0.5.
            float build = (float) Math.hypot(x, z);
            float lift = BanStrike.lift(d, t)
                    * Ease.clamp((build - 1.5F) / 4.0F, 0.15F, 1.0F);
            // Cells lifted by less than 0.12 are left undrawn.
            if (lift < 0.12F) {
                return;
            }
            stage.block(stage.cellStateAt(x + stage.camX, z + stage.camZ),
                    x, y - 0.5F + lift, z, 1.0F, 0, 0, 0, class_765.method_23687(10, 15));
        });
        float[] prev = null;
        // The loop runs 65 points over 64 segments, so the last point repeats the first and closes
        // the ring.
        for (int i = 0; i <= 64; i++) {
            double ang = i * Math.PI * 2 / 64;
            double wx = at[0] + Math.cos(ang) * wake[0] + stage.camX;
            double wz = at[2] + Math.sin(ang) * wake[0] + stage.camZ;
            float[] p = {(float) (wx - stage.camX),
                    (float) (stage.cellAt(wx, wz) - stage.camY + 0.1),
                    (float) (wz - stage.camZ)};
            if (prev != null) {
                // Opacity is 0.5 × wake[1] / 2.4, so a strength of 2.4 gives 0.5 and a strength of
                // 1.2 gives 0.25.
                stage.groundBeam(prev, p, 0.9F, out(GOLD, 0.5F * wake[1] / 2.4F));
            }
            prev = p;
        }
    }

    /**
     * After the impact the tool rises out of the target, spinning and glowing gold.
     */
    private void risingTool(ArsenalStage stage, float t) {
        // The tool is shown only from 12.6 up to, but not including, 15.2.
        if (t < 12.6F || t >= 15.2F) {
            return;
        }
        float[] tgt = tool(stage, t);
        // Grows over the 0.6 seconds after 12.6 with an overshoot easing (factor 1.6), then holds.
        float appear = Ease.outBack(Ease.seg(t, 12.6F, 13.200001F), 1.6F);
        stage.glow(ShowEffects.SOFT, tgt[0], tgt[1], tgt[2], 2.2F * appear, 0, out(GOLD, 0.7F));
        // Spins 60 degrees per second on top of the stage's facing angle.
        stage.item(41, stage.tool, tgt[0], tgt[1], tgt[2], 0.7F * appear,
                stage.facing() + t * 60, 0, -45, HeatOverlay.gold(0.6F));
    }

    private static class_4587 stack(class_4587.class_4665 entry) {
        // Copies both matrices of the entry into a fresh pose so the model's draw call gets its
        // own stack, separate from the stage pose that keeps changing.
        class_4587 pose = new class_4587();
        pose.method_23760().method_23761().set(entry.method_23761());
        pose.method_23760().method_23762().set(entry.method_23762());
        return pose;
    }
}
