package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.ScarabCourier;

import net.minecraft.class_10042;
import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_604;
import net.minecraft.class_765;
import net.minecraft.class_7833;

/**
 * The scarab summoning: a ball of sand rolled over the ground, a scarab drawn with the
 * silverfish model following it, and a golden track along the ball's path.
 */
final class ScarabScene implements Summoning {

    private static final class_2960 BUG = class_2960.method_60656("textures/entity/silverfish.png");
    private static final class_2680 SAND = class_2246.field_10102.method_9564();
    private static final int GOLD = 0xFFFFD060;
    private static final int GOLD_LIGHT = 0xFFFFF0C0;
    private static final int WHITE = 0xFFFFFFFF;
    private static final float SCALE = 1.9f;

    private class_604 bug;

    @Override
    public float ahead() { return 1f; }
    @Override
    public float headroom() { return 2f; }

    @Override
    public void setUp(ArsenalStage stage) {
        BigTextures.make();
        ShowEffects.make();
        stage.scanCells(10);
        // The silverfish model is baked once and reused by later setups.
        if (bug == null) bug = new class_604(class_310.method_1551().method_31974().method_32072(class_5602.field_27598));
    }

    private static int alpha(int color, float alpha) {
        // Mixes the colour with itself, so only the alpha, clamped to 0..1, changes.
        return WorldQuads.mix(color, color, 0, Ease.clamp(alpha, 0, 1));
    }

    /** A point sideways and ahead of the player, set onto the ground there plus {@code lift}, camera-relative. */
    private static float[] onGround(ArsenalStage stage, float sideways, float lift, float ahead) {
        double x = stage.eyeX + stage.rightX * sideways + stage.aheadX * ahead;
        double z = stage.eyeZ + stage.rightZ * sideways + stage.aheadZ * ahead;
        // The y comes from the scanned ground cell at that spot, so the point follows uneven
        // terrain.
        float baseY = (float) (stage.cellAt(x, z) + lift - stage.camY);
        return new float[]{(float) (x - stage.camX), baseY, (float) (z - stage.camZ)};
    }

    /** World yaw of a heading given in degrees relative to the player's view. */
    private static float yaw(ArsenalStage stage, float ahead) {
        double r = Math.toRadians(ahead);
        double fx = stage.rightX * Math.sin(r) + stage.aheadX * Math.cos(r);
        double fz = stage.rightZ * Math.sin(r) + stage.aheadZ * Math.cos(r);
        return SpiritModels.yaw(fx, fz);
    }

    /** The ball's grounded position at time t, lift included — shared by effects and the 3D draw. */
    private static float[] ballAt(ArsenalStage stage, float t) {
        float[] b = ScarabCourier.ball(t);
        float[] lifted = ScarabCourier.lifted(t);
        // 0.32 raises the ball by its radius so it sits on the ground; the lift adds on top.
        return onGround(stage, b[0], 0.32f + lifted[0], b[1]);
    }

    /** The tool point: the ball's grounded position, raised a little. */
    @Override
    public float[] tool(ArsenalStage stage, float t) {
        float[] at = ballAt(stage, t);
        return new float[]{at[0], at[1] + 0.25f, at[2], 0.6f};
    }

    @Override
    public void events(ArsenalStage stage, float t, float dt) {
        float quality = ArsenalStage.quality();
        float[] at = ballAt(stage, t);

        // Trail of sand kicked up by the ball while it rolls.
        if (t > 0.30f && t < 2.8f && stage.random.nextFloat() < dt * 12 * quality) {
            // Drops back by the ball's 0.32 lift to just above the ground, so the puff starts at
            // the ball's contact point.
            puff(stage, at[0], at[1] - 0.32f + 0.05f, at[2], 0.25f);
        }
        // Golden sparks while the ball is lifted.
        float[] lifted = ScarabCourier.lifted(t);
        if (lifted[1] > 0 && ScarabCourier.whole(t) && stage.random.nextFloat() < dt * 30 * quality) {
            ArsenalStage.Bit s = stage.add(9, at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ);
            float[] dir = stage.direction();
            s.vx = dir[0] * 1.2f; s.vy = dir[1] * 1.2f; s.vz = dir[2] * 1.2f;
            s.look(0.8f, 0.14f, 0.04f, GOLD_LIGHT, 0xFFD060);
        }

        // The burst at the ball.
        if (Summoning.passed(stage, t, 3.9f)) {
            for (int i = 0; i < stage.many(10); i++) puff(stage, at[0], at[1], at[2], 0.5f);
            stage.debris(at[0] + stage.camX, at[1] + stage.camY - 0.2, at[2] + stage.camZ, 7, SAND, 3.0f, 0.35f, 0.2f);
            stage.sparks(at[0] + stage.camX, at[1] + stage.camY, at[2] + stage.camZ, 40, 3.0f, GOLD_LIGHT, GOLD, 0.06f, 0.4f);
        }

        // Dust while the scarab is partly sunk in the ground.
        float[] sc = ScarabCourier.scarab(t);
        if (sc[4] > 0 && sc[4] < 1 && stage.random.nextFloat() < dt * 20 * quality) {
            float[] e = onGround(stage, sc[0], 0.05f, sc[1]);
            puff(stage, e[0], e[1], e[2], 0.25f);
            stage.debris(e[0] + stage.camX, e[1] + stage.camY, e[2] + stage.camZ, 1, SAND, 2.0f, 0.2f, 0.1f);
        }
    }

    private void puff(ArsenalStage stage, float x, float y, float z, float size) {
        ArsenalStage.Bit s = stage.add(2, x + stage.camX + stage.spread(0.1f), y + stage.camY, z + stage.camZ + stage.spread(0.1f));
        s.vx = stage.spread(0.6f);
        s.vy = 0.3f + stage.random.nextFloat() * 0.4f;
        s.vz = stage.spread(0.6f);
        s.drag = 0.5f;
        s.look(0.7f + stage.random.nextFloat() * 0.4f, size, size * 2.2f, 0xD0F4E2B4, 0x00E8D0A0);
    }

    @Override
    public void draw(ArsenalStage stage, float t) {
        track(stage, t);
        ball(stage, t);
        scarab(stage, t);
    }

    /** A bright bar along the ball's path so far, fading out late in the scene. */
    private void track(ArsenalStage stage, float t) {
        float gone = 1 - Ease.seg(t, 5.7f, 6.8f);
        // Before 0.3 the ball has not started rolling; once faded below 0.01 nothing is drawn.
        if (t < 0.3f || gone <= 0.01f) return;
        int segments = 24;
        // The track stops growing at 2.8, the same window as the sand trail.
        float end = Math.min(t, 2.8f);
        float[] prev = null;
        for (int i = 0; i <= segments; i++) {
            float bt = 0.3f + (end - 0.3f) * i / segments;
            float[] p = ScarabCourier.ball(bt);
            float[] at = onGround(stage, p[0], 0.03f, p[1]);
            if (prev != null) {
                stage.groundBeam(prev, at, 0.28f, alpha(0xFFB89860, 0.55f * gone));
                stage.groundBeam(prev, at, 0.10f, alpha(GOLD, 0.35f * gone));
            }
            prev = at;
        }
    }

    private void ball(ArsenalStage stage, float t) {
        // 0.10000001 starts just after 0.1, so the scale from Ease.seg begins at no more than
        // zero.
        if (t < 0.10000001f || !ScarabCourier.whole(t)) return;
        float grow = Ease.seg(t, 0.10000001f, 0.4f);
        float[] at = ballAt(stage, t);
        float[] b = ScarabCourier.ball(t);
        float[] lifted = ScarabCourier.lifted(t);
        // Rolled distance over the 0.32 radius gives the rolling angle in radians; the lift adds
        // an extra spin.
        float angle = (float) Math.toDegrees(b[2] / 0.32f) + 200f * lifted[0];
        float yaw = yaw(stage, ScarabCourier.scarab(t)[2]);
        float size = 0.5248f * grow;
        // Full-bright while clearly lifted, otherwise ordinary packed light.
        int light = lifted[1] > 0.2f ? 0xF000F0 : class_765.method_23687(14, 15);
        // Three tilted passes so the tumble reads from any viewing angle.
        stage.block(SAND, at[0], at[1], at[2], size, yaw, angle, 0, light);
        stage.block(SAND, at[0], at[1], at[2], size, yaw + 45, angle + 45, 0, light);
        stage.block(SAND, at[0], at[1], at[2], size, yaw, angle + 45, 45, light);
        if (lifted[1] > 0) {
            float pulse = 0.85f + 0.15f * Ease.sin(t * 20);
            stage.glow(ShowEffects.SOFT, at[0], at[1], at[2], (0.8f + 1.2f * lifted[1]) * pulse, 0, alpha(GOLD, 0.7f * lifted[1]));
            for (int j = 0; j < 5; j++) {
                double a = j * Math.PI * 2 / 5 + t * 2;
                stage.beam(at, new float[]{at[0] + (float) Math.cos(a) * 0.32f * 1.15f, at[1] + (float) Math.sin(a * 1.3) * 0.32f,
                        at[2] + (float) Math.sin(a) * 0.32f * 1.15f}, 0.03f * lifted[1], alpha(GOLD_LIGHT, lifted[1]));
            }
        }
    }

    private void scarab(ArsenalStage stage, float t) {
        float[] sc = ScarabCourier.scarab(t);
        float live = Ease.seg(t, 0.10000001f, 0.5f);
        // Nothing is drawn while still growing in from zero, or once the scarab is almost fully
        // sunk.
        if (live <= 0.01f || sc[4] >= 0.99f) return;
        // Sunk into the ground by sc[4].
        float[] at = onGround(stage, sc[0], -0.35f * sc[4], sc[1]);
        // Leg animation: driven by t, slowed down between 2.8 and 4.6.
        class_10042 state = new class_10042();
        // 56 equals 2.8 × 20, so the slowed legs carry on from where the normal pace left off,
        // without a jump.
        state.field_53328 = (t < 2.8f || t > 4.6f) ? t * 20f : 56f + (t - 2.8f) * 5.0f;
        state.field_61820 = 0xF000F0;
        state.field_61821 = 0;

        class_4587 pose = stage.pose;
        pose.method_22903();
        pose.method_46416(at[0], at[1], at[2]);
        // Nose into the heading.
        pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw(stage, sc[2])));
        float scale = SCALE * live;
        pose.method_22905(scale, scale, scale);
        // Flip the model the right way up and lift it onto its feet.
        pose.method_22905(-1, -1, 1);
        pose.method_46416(0, -1.501f, 0);
        stage.collector.method_73490((class_3879) bug, state, pose, class_12249.method_75994(BUG), 0xF000F0, class_4608.field_21444, 0xFFFFC840, null, 0, null);
        // A second translucent pass over the same pose gives the gold sheen.
        stage.collector.method_73490((class_3879) bug, state, pose, class_12249.method_76014(BUG), 0xF000F0, class_4608.field_21444, alpha(0xFFFFE090, 0.4f), null, 0, null);
        pose.method_22909();
        stage.glow(ShowEffects.SOFT, at[0], at[1] + 0.2f, at[2], 0.9f, 0, alpha(GOLD, 0.3f * live));
    }

}
