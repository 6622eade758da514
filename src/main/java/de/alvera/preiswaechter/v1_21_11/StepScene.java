/*
 * Runs a timed effect around the eye position: each frame, events fires one-shot sparks,
 * shockwaves, flashes and embers once their moments are reached, while draw renders the ground
 * pools, warriors, trails, strike arcs, ghost copies, ash and speed lines. Every world position
 * starts from ground(), which offsets the eye position along the stage's right and ahead axes and
 * takes y from the cell height; the timing curves come from ShadowStep. The burstAt array is the
 * state shared between the two paths: setUp clears it, events fills it at the burst moment, and
 * pools and ash read it. The single warrior and ghost models are shared by every copy drawn in a
 * frame, so each draw reposes them before submitting.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.ShadowStep;

import java.util.Random;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_12249;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * "Schattenschritt": acht dunkle Krieger steigen rings um den Spieler aus dem Boden,
 * ein Geist mit dem eigenen Skin springt von Krieger zu Krieger und trifft jeden,
 * danach zerfallen alle in Funken, Glut und Asche.
 */
final class StepScene implements Summoning {

    /**
     * ARGB colours with a fully opaque top byte; alpha() fades them for each use.
     */
    private static final int BLUE = 0xFF7FD8FF;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFFFF3020;
    private static final int EMBER = 0xFFFF6A28;

    // Modell der Krieger und beide Spielermodelle (breit/schmal) für den Geist
    private class_572<class_10034> warrior;
    /**
     * Render state reused for every warrior; only its age field is rewritten per draw, from the
     * scene time.
     */
    private final class_10034 warriorState = new class_10034();
    /**
     * Both ghost models are built once; ghostCopy picks one per frame from look.slim().
     */
    private class_591 wide, slim;
    /**
     * Shared render state for all ghost copies; setUp sets its boolean flags, and ghostCopy
     * rewrites its age each draw.
     */
    private final class_10055 ghostState = new class_10055();
    private ShowSkin.Look look;
    /**
     * Starts as the empty-stack constant and is replaced in setUp, so the warrior's held item
     * never starts out null.
     */
    private class_1799 blade = class_1799.field_8037;
    // Position je Krieger beim Zerfall (für Krater und Asche)
    private final double[][] burstAt = new double[8][];

    @Override public float ahead() { return 1.0f; }
    @Override public float headroom() { return 4.0f; }

    /**
     * Models are created only on the first call and reused afterwards; the ghost flags, look,
     * blade and burstAt are reset on every call.
     */
    @Override
    public void setUp(ArsenalStage a) {
        BigTextures.make();
        ShowEffects.make();
        a.scanCells(10);
        class_310 c = class_310.method_1551();
        if (warrior == null) {
            warrior = new class_572<>(c.method_31974().method_32072(class_5602.field_27638));
            wide = new class_591(c.method_31974().method_32072(class_5602.field_27577), false);
            slim = new class_591(c.method_31974().method_32072(class_5602.field_27581), true);
        }
        ghostState.field_53543 = true;
        ghostState.field_53544 = true;
        ghostState.field_53545 = true;
        ghostState.field_53546 = true;
        ghostState.field_53530 = true;
        ghostState.field_53531 = true;
        look = ShowSkin.own();
        blade = ArsenalStage.item("minecraft:netherite_sword");
        // Clearing burstAt keeps craters, embers and ash from an earlier run hidden until events
        // records new burst points.
        for (int i = 0; i < burstAt.length; i++) burstAt[i] = null;
    }

    /**
     * Callers pass a fade factor as k, such as 0.85f * seal, to scale a colour's opacity.
     */
    private static int alpha(int c, float k) { return WorldQuads.mix(c, c, 0, k); }

    /** Bodenpunkt im Winkel angle und Abstand radius um den Standpunkt; y aus der Zellhöhe. */
    private static double[] ground(ArsenalStage a, float angle, float radius) {
        // Angle 0 points straight ahead and angle 90 points to the right: at 90 degrees h = radius
        // and d = 0, so radius 6.5 gives x = eyeX + rightX * 6.5.
        double r = Math.toRadians(angle);
        float h = (float) Math.sin(r) * radius, d = (float) Math.cos(r) * radius;
        double x = a.eyeX + a.rightX * h + a.aheadX * d, z = a.eyeZ + a.rightZ * h + a.aheadZ * d;
        // Each call returns a new array, so callers may change p[1] without affecting other
        // points.
        return new double[] {x, a.cellAt(x, z), z};
    }

    /**
     * The radius follows ShadowStep.radius(t), and the lift above the ground follows height(i, t),
     * so the warrior's position changes over time.
     */
    private static double[] warriorAt(ArsenalStage a, int i, float t) {
        ShadowStep.Warrior w = ShadowStep.WARRIORS.get(i);
        double[] p = ground(a, w.angle(), ShadowStep.radius(t));
        p[1] += ShadowStep.height(i, t);
        return p;
    }

    /**
     * Each ghost stands at a fixed radius of 3.9 on its target warrior's angle, raised by that
     * strike's height.
     */
    private static double[] ghostAt(ArsenalStage a, int i) {
        ShadowStep.Strike s = ShadowStep.STRIKES.get(i);
        double[] p = ground(a, ShadowStep.WARRIORS.get(s.warrior()).angle(), 3.9f);
        p[1] += s.height();
        return p;
    }

    /** Startpunkt der Spur von Geist i: für den ersten vor dem Spieler, sonst der Platz des vorigen Geists. */
    private static double[] trailFrom(ArsenalStage a, int i) {
        // The first ghost starts 1.2 ahead of the eye and 1.0 above the ground, so its trail
        // begins in front of the viewer.
        if (i == 0) {
            double[] c = ground(a, 0.0f, 1.2f); c[1] += 1.0; return c;
        }
        // The later trails chain together: trail i starts where ghost i - 1 stood, lifted by 1.0
        // to body height.
        double[] p = ghostAt(a, i - 1); p[1] += 1.0; return p;
    }

    /** →cam-relativ für Lichter/Bänder. */
    private static float[] rel(ArsenalStage a, double[] p) {
        // Subtracting the camera position gives the camera-relative floats that beam, light and
        // ground quads expect.
        return new float[] {(float) (p[0] - a.camX), (float) (p[1] - a.camY), (float) (p[2] - a.camZ)};
    }

    @Override
    public float[] tool(ArsenalStage a, float t) {
        Vector3f h = a.hand();
        // The fourth component is fixed at 1.0 and the first three copy the stage's hand position.
        return new float[] {h.x, h.y, h.z, 1.0f};
    }

    @Override
    public void events(ArsenalStage a, float t, float dt) {
        // Funken und Druckwelle, wo die Krieger aufsteigen
        for (int i = 0; i < 8; i++) {
            // The rise spots are fixed at radius 6.5, while warriorAt uses the time-dependent
            // radius, so pools and rise effects stay put as the warriors move.
            float rise = ShadowStep.WARRIORS.get(i).rise();
            double[] b = ground(a, ShadowStep.WARRIORS.get(i).angle(), 6.5f);
            if (Summoning.passed(a, t, rise)) {
                a.sparks(b[0], b[1] + 0.2, b[2], 16, 3.0f, 0xFFFF6040, 0xFF400810, 0.1f, 0.8f);
                a.shockwave(b[0], b[1], b[2], 2.5f, 0.6f, 0xFF801020);
            }
        }
        double[] cc = ground(a, 0.0f, 0.0f);
        // At 7.75 a wide blue shockwave of size 10 spreads from the ground point directly under
        // the eye.
        if (Summoning.passed(a, t, 7.75f)) {
            a.shockwave(cc[0], cc[1], cc[2], 10.0f, 0.7f, BLUE);
        }

        // Treffer: weiße und blaue Funken am Krieger, Blitz beim Geist
        for (int i = 0; i < 8; i++) {
            ShadowStep.Strike s = ShadowStep.STRIKES.get(i);
            if (!Summoning.passed(a, t, s.at())) {
                continue;
            }
            // Sparks go to the struck warrior's current position, raised by 1.265 to about chest
            // height, and the flash goes to the ghost's position raised by 1.0.
            double[] hw = warriorAt(a, s.warrior(), t);
            hw[1] += 1.265f;
            a.sparks(hw[0], hw[1], hw[2], 26, 5.0f, WHITE, BLUE, 0.07f, 0.2f);
            double[] gp = ghostAt(a, i);
            a.add(4, gp[0], gp[1] + 1.0, gp[2]).look(0.35f, 0.6f, 2.2f, WHITE, 0x7FD8FF);
        }

        // Zerfall: Funken, Blitz und Druckwelle an jedem Krieger
        if (Summoning.passed(a, t, 14.45f)) {
            for (int i = 0; i < 8; i++) {
                double[] b = warriorAt(a, i, t);
                burstAt[i] = b;
                a.sparks(b[0], b[1] + 1.1, b[2], 50, 6.0f, 0xFFFFB070, RED, 0.12f, 0.5f);
                a.add(4, b[0], b[1] + 1.1, b[2]).look(0.5f, 1.0f, 3.5f, 0xFFFF9060, 0x400010);
                a.shockwave(b[0], cc[1], b[2], 4.0f, 0.7f, 0xFFA01020);
            }
            a.shockwave(cc[0], cc[1], cc[2], 40.0f, 1.6f, 0xFFE8F4FF);
        }

        // Glut steigt von den Zerfallsstellen auf
        float ramp = Ease.window(t, 14.45f, 14.65f, 15.95f, 17.45f);
        // At most one ember is spawned per call. The chance scales with the frame time, so at dt =
        // 0.016, quality 1 and ramp 1 it is about 1.12 and an ember is always spawned.
        if (ramp > 0.01f && a.random.nextFloat() < dt * 70.0f * ArsenalStage.quality() * ramp) {
            int w = a.random.nextInt(8);
            double[] b = burstAt[w];
            // A slot is still null only if events has not yet recorded that warrior's burst; the
            // ember is then skipped for this frame.
            if (b != null) {
                ArsenalStage.Bit bit = a.add(9,
                    b[0] + a.spread(0.5f), b[1] + 0.5 + a.random.nextFloat() * 1.5, b[2] + a.spread(0.5f));
                bit.vy = 1.0f + a.random.nextFloat() * 1.5f;
                bit.look(1.6f, 0.1f, 0.03f, 0xFFFFC080, 0xFF3010);
            }
        }
    }

    @Override
    public void draw(ArsenalStage a, float t) {
        // Pools go first and speed lines last; ghosts are drawn after the warriors, trails and
        // arcs.
        pools(a, t);
        for (int i = 0; i < 8; i++) {
            warrior(a, i, t);
        }
        trails(a, t);
        arcs(a, t);
        for (int i = 0; i < 8; i++) {
            ghost(a, i, t);
        }
        ash(a, t);
        speedLines(a, t);
    }

    /** Geschwindigkeitsstriche rund um die Blickrichtung. */
    private void speedLines(ArsenalStage a, float t) {
        float sp = ShadowStep.speed(t);
        if (sp <= 0.01f) {
            return;
        }
        Vector3f f = a.orientation.transform(new Vector3f(0, 0, -1));   // Blickrichtung
        // The fixed seed replays the same 30 random draws on every call, so each line keeps its
        // direction and angle from frame to frame; only t moves it.
        Random r = new Random(909L);
        for (int i = 0; i < 30; i++) {
            double a1 = r.nextFloat() * Math.PI * 2.0;
            // The cone half-angle lies between 32 and 48 degrees, and tn is its tangent, used as
            // the sideways spread per unit of depth.
            float tn = (float) Math.tan(Math.toRadians(32.0f + 16.0f * r.nextFloat()));
            // The depth cycles from 12 down towards 2 as t grows. For t = 0.1 and a draw of 0.5:
            // 3.4 + 5 = 8.4, so n = 3.6 and the far end is at 6.4.
            float n = 12.0f - (t * 34.0f + r.nextFloat() * 10.0f) % 10.0f;
            float f1 = n + 2.8f;
            float cx = (float) Math.cos(a1), cy = (float) Math.sin(a1);
            float[] p1 = {f.x * n + (a.right.x * cx + a.up.x * cy) * n * tn,
                f.y * n + (a.right.y * cx + a.up.y * cy) * n * tn,
                f.z * n + (a.right.z * cx + a.up.z * cy) * n * tn};
            float[] p2 = {f.x * f1 + (a.right.x * cx + a.up.x * cy) * f1 * tn,
                f.y * f1 + (a.right.y * cx + a.up.y * cy) * f1 * tn,
                f.z * f1 + (a.right.z * cx + a.up.z * cy) * f1 * tn};
            // The width grows with the depth (0.03 at n = 6), so nearer and farther lines look
            // about equally thick.
            a.beam(p1, p2, 0.03f * n / 6.0f, alpha(0xFFD8F4FF, 0.45f * sp));
        }
    }

    // -- Pfützen & Krater -------------------------------------------------

    /** Dunkle Pfützen mit rotem Ring und Rissen, wo die Krieger aufsteigen; danach die Krater. */
    private void pools(ArsenalStage a, float t) {
        for (int i = 0; i < 8; i++) {
            ShadowStep.Warrior w = ShadowStep.WARRIORS.get(i);
            // The seal fades in over the 0.3 s before rise, holds for 2.2 s, and fades out by rise
            // + 3.6.
            float seal = Ease.window(t, w.rise() - 0.3f, w.rise(), w.rise() + 1.6f + 0.6f, w.rise() + 1.6f + 2.0f);
            float[] o = rel(a, ground(a, w.angle(), 6.5f));
            if (seal > 0.01f) {
                WorldQuads.ground(a.shaded(ShowEffects.SOFT), o[0], o[1] + 0.03f, o[2], 1.7f,
                    alpha(0xFF0C0410, 0.85f * seal));
                a.groundRing(o[0], o[1] + 0.05f, o[2], 0.9f + 0.2f * seal, alpha(RED, 0.6f * seal));
                // Risse strahlenförmig vom Mittelpunkt
                for (int k = 0; k < 5; k++) {
                    // Adding i turns each warrior's five cracks by i radians, so the pools do not
                    // line up.
                    double ang = k * Math.PI * 2.0 / 5.0 + i;
                    // (k * 7 + i) % 3 picks one of three lengths, 1.2, 2.0 or 2.8, times seal; for
                    // k = 1 and i = 0 this gives 7 % 3 = 1, so 2.0 * seal.
                    float reach = (1.2f + 0.8f * ((k * 7 + i) % 3)) * seal;
                    float[] e = {o[0] + (float) Math.sin(ang) * reach, o[1] + 0.06f,
                        o[2] + (float) Math.cos(ang) * reach};
                    a.groundBeam(o, e, 0.06f, alpha(RED, 0.7f * seal));
                }
            }
            if (burstAt[i] != null) {   // Krater nach dem Zerfall
                // The crater darkness fades from full at 17.0 to nothing at 25.0.
                float cool = 1.0f - Ease.seg(t, 17.0f, 25.0f);
                double[] b = burstAt[i];
                // The y value is looked up again from the cell height, because the stored burst
                // point may be raised above the ground.
                float[] o2 = rel(a, new double[] {b[0], a.cellAt(b[0], b[2]), b[2]});
                WorldQuads.ground(a.shaded(ShowEffects.SOFT), o2[0], o2[1] + 0.03f, o2[2], 1.6f,
                    alpha(0xFF100608, 0.7f * cool));
            }
        }
    }

    // -- Der Krieger ------------------------------------------------------

    private void warrior(ArsenalStage a, int i, float t) {
        // A warrior is skipped before it has risen or once ShadowStep.standing reports false.
        if (!ShadowStep.standing(t) || ShadowStep.risen(i, t) <= 0.0f) {
            return;
        }
        double[] p = warriorAt(a, i, t);
        float[] o = rel(a, p);

        class_572<class_10034> m = warrior;
        // The age is 20 ticks per unit of t, so the model animation stays in step with the scene
        // clock.
        warriorState.field_53328 = t * 20.0f;   // Alter in Ticks für die Animation
        m.method_17087(warriorState);

        // k[0..8] are the part rotations, written over the model's own animation after
        // method_17087, and k[9] is the hip tilt used below.
        float[] k = ShadowStep.warriorPose(i, t);
        m.field_3401.field_3654 = k[0];
        m.field_3401.field_3675 = k[1];
        m.field_3401.field_3674 = k[2];
        m.field_27433.field_3654 = k[3];
        m.field_27433.field_3675 = k[4];
        m.field_27433.field_3674 = k[5];
        m.field_3392.field_3654 = k[6];
        m.field_3397.field_3654 = k[7];
        m.field_3398.field_3654 = k[8];

        // The atan2 of the eye minus the warrior gives a yaw pointing towards the viewer; the
        // extra 180 below is added to that yaw.
        float yaw = (float) Math.toDegrees(Math.atan2(a.eyeX - p[0], a.eyeZ - p[2]));
        float s = 1.15f;
        float split = ShadowStep.split(t);
        // side is +1 for a tilt of zero or more and -1 otherwise; it mirrors both the split offset
        // and the blade streak.
        float side = ShadowStep.strikeOf(i).tilt() >= 0 ? 1.0f : -1.0f;

        class_4587 ms = a.pose;
        ms.method_22903();
        ms.method_46416(o[0], o[1], o[2]);
        ms.method_22907(class_7833.field_40716.rotationDegrees(yaw + 180.0f));
        // Moving up by hip, rotating and moving back tilts the figure about a pivot 0.9 * 1.15 =
        // 1.035 above its feet.
        float hip = 0.9f * s;
        ms.method_46416(0, hip, 0);
        ms.method_22907(class_7833.field_40714.rotationDegrees(k[9]));   // Neigung um die Hüfte
        ms.method_46416(0, -hip, 0);
        ms.method_22905(s, s, s);
        // The model is flipped on x and y, then moved down by 1.501.
        ms.method_22905(-1, -1, 1);
        ms.method_46416(0, -1.501f, 0);

        float mirror = Ease.window(ShadowStep.clock(t), 6.0f, 6.3f, 7.75f, 7.85f);   // lässt die Glut anschwellen
        // With no split, one draw shows every part. Otherwise the arms-flag parts stay in place,
        // and the body-flag parts with blade and glow are drawn shifted by 0.55 * side * split and
        // rotated about height 0.75; at split 1 and side 1 that is 0.55 sideways, 0.12 up and -28
        // degrees.
        if (split <= 0.0f) {
            drawWarrior(a, ms, m, true, true, mirror, t);
        } else {
            drawWarrior(a, ms, m, false, true, mirror, t);
            ms.method_22903();
            ms.method_46416(0.55f * side * split, 0.12f * split, 0);
            ms.method_46416(0, 0.75f, 0);
            ms.method_22907(class_7833.field_40718.rotationDegrees(-28.0f * side * split));
            ms.method_46416(0, -0.75f, 0);
            drawWarrior(a, ms, m, true, false, mirror, t);
            ms.method_22909();
        }

        // Klingenstrich: blauer Schein mit weißem Kern
        float cut = ShadowStep.cut(i, t);
        if (cut > 0.01f) {
            // These endpoints use the matrix after the split offset has been popped, so the streak
            // follows the unsplit figure.
            org.joml.Vector3f b1 = ms.method_23760().method_23761()
                .transformPosition(new Vector3f(-0.36f * side, 0.62f, -0.2f));
            org.joml.Vector3f b2 = ms.method_23760().method_23761()
                .transformPosition(new Vector3f(0.36f * side, 0.82f, -0.2f));
            float[] e1 = {b1.x, b1.y, b1.z};
            float[] e2 = {b2.x, b2.y, b2.z};
            float flick = 0.85f + 0.15f * Ease.sin(t * 20.0f + i);
            // While split is above 0, the width swells by 1 + 1.5 * sin(pi * split), which peaks
            // at 2.5 when split is 0.5.
            float burst = split > 0.0f ? 1.0f + 1.5f * Ease.sin((float) Math.PI * split) : 1.0f;
            a.beam(e1, e2, 0.22f * cut * burst, alpha(BLUE, 0.5f * cut * flick));
            a.beam(e1, e2, 0.06f * cut * burst, alpha(WHITE, cut));
        }
        // This closes the pose level opened for this warrior, after the streak endpoints have been
        // read from it.
        ms.method_22909();
    }

    /** Zeichnet den Krieger; body und arms schalten Teile des Modells ein, mit body auch Klinge und Glut. */
    private void drawWarrior(ArsenalStage a, class_4587 poseStack, class_572<class_10034> m,
                             boolean body, boolean arms, float flash, float t) {
        m.field_3398.field_3665 = body;
        m.field_3391.field_3665 = body;
        m.field_3401.field_3665 = body;
        m.field_27433.field_3665 = body;
        m.field_3392.field_3665 = arms;
        m.field_3397.field_3665 = arms;
        class_630[] parts = {m.field_3398, m.field_3391, m.field_3401, m.field_27433, m.field_3392, m.field_3397};
        // The model is shared, so its rotations and visibility are snapped now, and each callback
        // restores them before method_62100. If a callback runs later, it still renders this pose
        // and not one set for another warrior or half.
        float[] held = snap(parts);
        a.collector.method_73483(poseStack, class_12249.method_75994(BigTextures.SHADOW),
            (entry, vc) -> {
                restore(parts, held);
                // stack(entry) builds the pose from the entry passed to the callback.
                m.method_62100(stack(entry), vc, 15728880, class_4608.field_21444, WHITE);
            });
        a.collector.method_73483(poseStack, class_12249.method_76014(BigTextures.SHADOW_GLOW),
            (entry, vc) -> {
                restore(parts, held);
                m.method_62100(stack(entry), vc, 15728880, class_4608.field_21444, WHITE);
            });

        if (body) {
            poseStack.method_22903();
            // The blade transform is built inside its own push and pop, so the glow points below
            // use the model-level pose and not the item pose.
            m.method_72852(warriorState, class_1306.field_6183, poseStack);
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
            poseStack.method_46416(1 / 16.0f, 2 / 16.0f, -10 / 16.0f);
            // Every warrior and both halves use held id 60; ghostCopy uses 40 + i.
            a.held(60, blade, poseStack, true);
            poseStack.method_22909();

            // rote Glut, paarweise links und rechts
            float s = 1.15f;
            // side takes only -1 and 1, placing two glow points mirrored on x.
            for (int side = -1; side <= 1; side += 2) {
                org.joml.Vector3f e = poseStack.method_23760().method_23761()
                    .transformPosition(new Vector3f(side * 2 / 16.0f, -4.5f / 16.0f, -4.3f / 16.0f));
                // flash is the mirror window passed in from warrior, so the outer glow grows from
                // 0.11 to 0.19 times scale during that window.
                a.light(e.x, e.y, e.z, (0.11f + 0.08f * flash) * s, alpha(RED, 0.95f));
                a.light(e.x, e.y, e.z, 0.05f * s, alpha(0xFFFFD0C0, 0.9f));   // weißliche Glutmitte
            }
        }
        // Every part is made visible again, so the next call starts from the full model.
        m.field_3398.field_3665 = true;
        m.field_3391.field_3665 = true;
        m.field_3401.field_3665 = true;
        m.field_27433.field_3665 = true;
        m.field_3392.field_3665 = true;
        m.field_3397.field_3665 = true;
    }

    /** Hält Drehung und Sichtbarkeit der Teile zum Zeitpunkt des Aufrufs fest. */
    private static float[] snap(class_630[] parts) {
        // Four floats are stored per part: three rotations, then visibility as 1 or 0. The six
        // warrior parts use 24 floats.
        float[] v = new float[parts.length * 4];
        for (int i = 0; i < parts.length; i++) {
            v[i * 4] = parts[i].field_3654;
            v[i * 4 + 1] = parts[i].field_3675;
            v[i * 4 + 2] = parts[i].field_3674;
            v[i * 4 + 3] = parts[i].field_3665 ? 1.0f : 0.0f;
        }
        return v;
    }

    /** Setzt die mit snap festgehaltenen Werte wieder auf die Teile. */
    private static void restore(class_630[] parts, float[] v) {
        for (int i = 0; i < parts.length; i++) {
            parts[i].field_3654 = v[i * 4];
            parts[i].field_3675 = v[i * 4 + 1];
            parts[i].field_3674 = v[i * 4 + 2];
            // Visibility was stored as 1.0 or 0.0, so the 0.5 threshold turns it back into the
            // original boolean.
            parts[i].field_3665 = v[i * 4 + 3] > 0.5f;
        }
    }

    // -- Bewegungsblitze --------------------------------------------------

    private void trails(ArsenalStage a, float t) {
        for (int i = 0; i < 8; i++) {
            float tr = ShadowStep.trail(i, t);
            if (tr <= 0.01f) {
                continue;
            }
            // The trail runs from trailFrom to the ghost's spot, both at body height (plus 1.0).
            double[] to = ghostAt(a, i);
            to[1] += 1.0;
            double[] from = trailFrom(a, i);
            float[] c1 = rel(a, from), c2 = rel(a, to);
            a.beam(c1, c2, 0.8f * tr, alpha(BLUE, 0.45f * tr));
            a.beam(c1, c2, 0.22f, alpha(WHITE, tr));
            for (int j = -1; j <= 1; j += 2) {
                a.beam(new float[] {c1[0], c1[1] + 0.3f * j, c1[2]},
                    new float[] {c2[0], c2[1] + 0.3f * j, c2[2]}, 0.03f, alpha(BLUE, 0.5f * tr));
            }
        }
        // letzter Flug zurück vor den Spieler
        float chase = (float) Math.exp(-Math.max(0.0f, t - 11.25f) * 2.5f)
            * (t >= 11.2f ? 1.0f : 0.0f);
        // chase is 0 before 11.2, stays 1 until 11.25, then decays with rate 2.5: 0.37 at 11.65,
        // and below 0.01 after about 13.09.
        if (chase > 0.01f) {
            double[] from = ghostAt(a, 7);
            from[1] += 1.0;
            double[] to = ground(a, 0.0f, 1.4f);
            to[1] += 1.0;
            float[] c1 = rel(a, from), c2 = rel(a, to);
            a.beam(c1, c2, 0.5f * chase, alpha(BLUE, 0.35f * chase));
            a.beam(c1, c2, 0.12f, alpha(WHITE, 0.9f * chase));
        }
    }

    /** Hiebbögen am Krieger im Treffermoment. */
    private void arcs(ArsenalStage a, float t) {
        for (int i = 0; i < 8; i++) {
            float f = ShadowStep.arc(i, t);
            if (f <= 0.01f) {
                continue;
            }
            ShadowStep.Strike s = ShadowStep.STRIKES.get(i);
            double[] hw = warriorAt(a, s.warrior(), t);
            // The arc centre is 1.15 above the struck warrior's current ground position.
            strikeArc(a, t, hw[0], hw[1] + 1.15f, hw[2], s, f, i);
        }
    }

    private void strikeArc(ArsenalStage a, float time, double x, double y, double z, ShadowStep.Strike s,
                           float f, int i) {
        float[] hit = rel(a, new double[] {x, y, z});
        double[] from0 = trailFrom(a, i);
        double[] to0 = ghostAt(a, i);
        // cut is the horizontal unit direction of the incoming trail; the 0.001 floor avoids
        // dividing by zero when start and end coincide.
        float cx = (float) (to0[0] - from0[0]), cz = (float) (to0[2] - from0[2]);
        float cl = (float) Math.max(0.001, Math.sqrt(cx * cx + cz * cz));
        float[] cut = {cx / cl, 0.0f, cz / cl};
        // Normale des Schnittkreises, zur Seite gekippt
        double t = Math.toRadians(s.tilt());
        // right is cut turned 90 degrees in the horizontal plane; lift tilts straight up towards
        // right by the strike's tilt, so tilt 0 gives (0, 1, 0).
        float[] right = {-cut[2], 0, cut[0]};
        float[] lift = {right[0] * (float) Math.sin(t), (float) Math.cos(t), right[2] * (float) Math.sin(t)};

        // vier sich kreuzende Striche
        float R = 1.6f * f;
        for (int k = 0; k < 4; k++) {
            // Four strokes span angles from 0 to 3pi/4, shifted by i, each 2R long through the hit
            // point; the even ones are drawn twice as thick.
            double arc = Math.PI * k / 4.0 + i;
            float o1 = (float) Math.cos(arc) * R, o2 = (float) Math.sin(arc) * R;
            float[] e1 = {hit[0] - right[0] * o1, hit[1] - o2, hit[2] - right[2] * o1};
            float[] e2 = {hit[0] + right[0] * o1, hit[1] + o2, hit[2] + right[2] * o1};
            a.beam(e1, e2, (k % 2 == 0 ? 0.08f : 0.04f) * f, alpha(WHITE, f));
        }
        a.light(hit[0], hit[1], hit[2], 1.2f * f, alpha(BLUE, 0.7f * f));

        // sichtbarer Schlagbogen, wächst mit dem Hieb
        float way = Ease.outCubic(Ease.seg(time, s.at() - 0.02f, s.at() + 0.08f));
        float rr = 1.35f;
        float[] last = null;
        int n = 14;
        for (int seg = 0; seg <= n; seg++) {
            float u = (float) seg / n;
            // Only points up to the eased progress are drawn: at way = 0.5, points 0 to 7 pass
            // (7/14 = 0.5) and seven segments are drawn.
            if (u > way) {
                break;
            }
            // The arc covers -75 to +75 degrees with radius 1.35, in the plane spanned by cut and
            // lift.
            double ang = Math.toRadians(-75.0f + 150.0f * u);
            float sx = (float) Math.cos(ang) * rr, sy = (float) Math.sin(ang) * rr;
            float[] pt = {hit[0] + cut[0] * sx + lift[0] * sy, hit[1] + cut[1] * sx + lift[1] * sy,
                hit[2] + cut[2] * sx + lift[2] * sy};
            if (last != null) {
                // At u = 0.5 the core width is 0.22, falling to 0.02 at both ends.
                float bt = 0.02f + 0.2f * Ease.sin((float) Math.PI * u);   // dicker in der Mitte, scharfe Enden
                a.beam(last, pt, bt * 2.4f, alpha(BLUE, 0.45f * f));
                a.beam(last, pt, bt, alpha(WHITE, f));
            }
            last = pt;
        }
    }

    /** Geist mit zwei blasseren Nachbildern entlang seiner Spur. */
    private void ghost(ArsenalStage a, int i, float t) {
        float g = ShadowStep.ghost(i, t);
        if (g <= 0.01f) {
            return;
        }
        double[] to = ghostAt(a, i);
        double[] from = trailFrom(a, i);
        // This removes the 1.0 lift that trailFrom adds, so after-images trail back at the ghost's
        // own ground level.
        from[1] -= 1.0;
        for (int d = 2; d >= 0; d--) {   // Nachbilder zuerst, der Geist selbst zuletzt
            // The copies sit 26 and 13 percent of the way back towards the trail start, with
            // opacity 0.18 and 0.4 of g; the d = 0 copy is the ghost itself.
            float lag = d * 0.13f;
            double[] p = {to[0] + (from[0] - to[0]) * lag, to[1] + (from[1] - to[1]) * lag,
                to[2] + (from[2] - to[2]) * lag};
            float alpha1 = g * (d == 0 ? 1.0f : d == 1 ? 0.4f : 0.18f);
            ghostCopy(a, i, t, p, from, alpha1, d == 0);
        }
    }

    private void ghostCopy(ArsenalStage a, int i, float t, double[] p, double[] face,
                           float g, boolean full) {
        ShadowStep.Strike s = ShadowStep.STRIKES.get(i);
        // Ausrichtung entlang der Spur
        float yaw = (float) Math.toDegrees(Math.atan2(p[0] - face[0], p[2] - face[2]));
        float[] k = ShadowStep.ghostPose(s.pose());

        // ghostState is shared by all copies; its age and the k[0..8] rotations are set again
        // before each copy is submitted.
        class_591 m = look.slim() ? slim : wide;
        ghostState.field_53328 = t * 20.0f;   // Alter in Ticks für die Animation
        m.method_62110(ghostState);
        m.field_3401.field_3654 = k[0];
        m.field_3401.field_3675 = k[1];
        m.field_3401.field_3674 = k[2];
        m.field_27433.field_3654 = k[3];
        m.field_27433.field_3675 = k[4];
        m.field_27433.field_3674 = k[5];
        m.field_3392.field_3654 = k[6];
        m.field_3397.field_3654 = k[7];
        m.field_3398.field_3654 = k[8];

        float[] oo = rel(a, p);
        class_4587 ms = a.pose;
        ms.method_22903();
        // k[10] raises the whole copy, and k[9] tilts it about a pivot 0.75 up.
        ms.method_46416(oo[0], oo[1] + k[10], oo[2]);
        ms.method_22907(class_7833.field_40716.rotationDegrees(yaw + 180.0f));
        float hip = 1.5f * 0.5f;
        ms.method_46416(0, hip, 0);
        ms.method_22907(class_7833.field_40714.rotationDegrees(k[9]));
        ms.method_46416(0, -hip, 0);
        ms.method_22905(15.0f / 16.0f, 15.0f / 16.0f, 15.0f / 16.0f);
        ms.method_22905(-1f, -1f, 1);
        ms.method_46416(0, -1.501f, 0);

        // Haut, Schein und Hülle in Blautönen
        int skinTint = ShowEffects.color(0.8f * g, 0.72f, 0.95f, 1.0f);
        int shadowTint = ShowEffects.color(0.85f * g, 0.45f, 0.85f, 1.0f);
        int cloakTint = ShowEffects.color(0.55f * g, 0.35f, 0.75f, 1.0f);
        // These three callbacks do not restore parts, unlike drawWarrior; each renders the shared
        // model with its own captured tint.
        a.collector.method_73483(ms, class_12249.method_76000(look.texture()),
            (entry, vc) -> m.method_62100(stack(entry), vc, 15728880, class_4608.field_21444, skinTint));
        a.collector.method_73483(ms, class_12249.method_76014(look.texture()),
            (entry, vc) -> m.method_62100(stack(entry), vc, 15728880, class_4608.field_21444, shadowTint));

        // etwas größere leuchtende Hülle um den Körper
        ms.method_22903();
        ms.method_46416(0, 0.75f, 0);
        ms.method_22905(1.1f, 1.05f, 1.1f);
        ms.method_46416(0, -0.75f, 0);
        a.collector.method_73483(ms, class_12249.method_76014(look.texture()),
            (entry, vc) -> m.method_62100(stack(entry), vc, 15728880, class_4608.field_21444, cloakTint));
        ms.method_22909();

        ms.method_22903();
        // Only the front copy holds the stage's tool, and only while g is above 0.35; the held id
        // 40 + i keeps each ghost separate.
        if (full && g > 0.35f) {
            m.method_72859(ghostState, class_1306.field_6183, ms);
            ms.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
            ms.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
            ms.method_46416(1 / 16.0f, 2 / 16.0f, -10 / 16.0f);
            a.held(40 + i, a.tool, ms, true);
        }
        ms.method_22909();
        // The two pops close the tool level and the copy's own level, leaving a.pose as it was on
        // entry.
        ms.method_22909();

        if (full) {
            a.light(oo[0], oo[1] + 1.0f, oo[2], 2.2f * g, alpha(BLUE, 0.55f * g));
        }
    }

    // -- Asche ------------------------------------------------------------

    private void ash(ArsenalStage a, float t) {
        // Ash exists only after the burst at 14.45, when burstAt can first be filled.
        if (t < 14.45f) {
            return;
        }
        ViewQuads quads = a.shaded(ShowEffects.SOFT);
        ViewQuads lit = a.glowing(ShowEffects.SOFT);
        for (ShadowStep.Flake f : ShadowStep.FLAKES) {
            double[] o = burstAt[f.warrior()];
            float[] bit = ShadowStep.flake(f, t);
            // A flake is skipped while its warrior has no burst point, when ShadowStep.flake
            // returns null, or when its opacity bit[3] is 0.01 or less.
            if (o == null || bit == null || bit[3] <= 0.01f) {
                continue;
            }
            // Flockenversatz relativ zur Richtung vom Auge zum Krieger
            double dx = o[0] - a.eyeX, dz = o[2] - a.eyeZ;
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            double fx = dx / len, fz = dz / len;
            // bit[0] moves along the horizontal eye-to-warrior direction, bit[2] along its
            // perpendicular, and bit[1] vertically, so the scatter is laid out in the same way
            // from any viewpoint.
            float rx = (float) (o[0] + fx * bit[0] - fz * bit[2] - a.camX);
            float ry = (float) (o[1] + bit[1] - a.camY);
            float rz = (float) (o[2] + fz * bit[0] + fx * bit[2] - a.camZ);
            // The threshold is a squared distance, so flakes closer than about 2.55 to the camera
            // are dropped.
            if (rx * rx + ry * ry + rz * rz < 6.5f) {
                continue;   // zu nah an der Kamera
            }
            float spin = f.spin() * (t - 14.45f);
            if (f.ember()) {
                WorldQuads.billboard(lit, rx, ry, rz, f.size() * 2.2f, spin, a.right, a.up,
                    alpha(EMBER, 0.9f * bit[3]));
            } else {
                // The parity picks one of two dark shades: warrior 3 with size 0.05 gives 3 + 5 =
                // 8, which is even, so it takes the first shade.
                int ash = (f.warrior() + (int) (f.size() * 100)) % 2 == 0 ? 0xFF1C1018 : 0xFF2C1A22;
                WorldQuads.billboard(quads, rx, ry, rz, f.size() * 1.8f, spin, a.right, a.up,
                    alpha(ash, 0.9f * bit[3]));
            }
        }
    }

    /**
     * A fresh stack is built from the callback's entry by copying both of its matrices, so a.pose
     * is not used inside the callback.
     */
    private static class_4587 stack(class_4587.class_4665 entry) {
        class_4587 ms = new class_4587();
        ms.method_23760().method_23761().set(entry.method_23761());
        ms.method_23760().method_23762().set(entry.method_23762());
        return ms;
    }
}
