/*
 * Drives the world-space aura that goes with the current draw animation style. Each frame, submit
 * reads the active style and its progress from the addon's DrawAnimator and keeps one shared
 * ArsenalStage across frames. The style's Aura first spawns bits at progress marks crossed since
 * the previous frame, then the stage moves its bits, then the aura draws its rings, lights and
 * beams before the stage draws and flushes the bits. The stage, the playing style and the previous
 * progress are static state shared by all calls, so submit expects one call per rendered frame.
 * After the animation ends, the stage lingers until its last bit has gone.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.DrawAnimator;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.arsenal.Ease;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_11659;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.joml.Quaternionf;

/**
 * Welt-Auren je Zieh-Stil: Ereignisse erzeugen Bits auf einer {@link ArsenalStage}, die dann bewegt und
 * zusammen mit Bodenringen, Lichtern und Blitzen gezeichnet werden.
 */
public final class AuraWorld {

    /**
     * Styles without an entry get no aura: AURAS.get returns null, submit sets t to -1, and
     * nothing new is spawned or drawn.
     */
    private static final Map<DrawStyle, Aura> AURAS = new EnumMap<>(DrawStyle.class);
    private static final int WHITE = -1;

    /**
     * Shared across frames; null means no aura is running. It is replaced when an animation
     * starts, restarts or changes style, and dropped on a world change or once all bits are gone.
     */
    private static ArsenalStage stage;
    /**
     * The style the current stage was built for; events and draw only run while it equals the
     * animator's style.
     */
    private static DrawStyle playing;
    /**
     * Progress of the previous drawn frame, or -1, which lies below any real progress; marks are
     * tested against the step from this value to the new progress.
     */
    private static float lastT = -1f;
    /**
     * Timestamp of the previous submit in nanoseconds; 0 means no frame yet, which yields dt 0.
     */
    private static long lastNanos;

    static {
        // Nine styles have an aura; the map is filled once here and only read afterwards.
        AURAS.put(DrawStyle.DRAGON, new Fire());
        AURAS.put(DrawStyle.THUNDER, new Storm());
        AURAS.put(DrawStyle.PORTAL, new VoidSparks());
        AURAS.put(DrawStyle.FORGE, new Stars());
        AURAS.put(DrawStyle.REAPER, new Mist());
        AURAS.put(DrawStyle.COURIER, new Wind());
        AURAS.put(DrawStyle.CHRONO, new Clock());
        AURAS.put(DrawStyle.BLOSSOM, new Petals());
        AURAS.put(DrawStyle.SOULS, new SoulRing());
    }

    private AuraWorld() {
    }

    /** Pro Frame: Ereignisse (mit dt), Bewegung der Bits, Zeichnen. */
    public static void submit(class_4587 pose, class_11659 cam, class_243 anchor, Quaternionf rot) {
        long now = System.nanoTime();
        // Example: a 200 ms stall gives 0.2 s, capped to 0.05 s, so spawn rates and bit motion
        // never jump more than a twentieth of a second at once.
        float dt = lastNanos == 0 ? 0f : Math.min(0.05f, (now - lastNanos) / 1e9f); // Real-dt, gedeckelt
        lastNanos = now;

        // Weltwechsel verwirft die Buehne
        if (stage != null && stage.level != class_310.method_1551().field_1687) { stage = null; playing = null; }
        // Each lookup may fail, and every null collapses to t = -1, so aura is non-null whenever t
        // >= 0, which the later calls on aura rely on.
        PreiswaechterAddon mod = PreiswaechterAddon.get();
        DrawAnimator anim = mod == null ? null : mod.draws();
        DrawStyle style = anim == null ? null : anim.effectStyle();
        Aura aura = style == null ? null : AURAS.get(style);
        float t = aura == null ? -1f : anim.effectProgress(System.currentTimeMillis());

        // neue Buehne bei Start, Stilwechsel oder Neustart der Animation
        if (t >= 0 && (stage == null || style != playing || t < lastT)) {
            // A restart shows as progress running backwards (t below lastT). If at returns null,
            // any previous stage stays, style keeps differing from playing, and that stage only
            // winds down.
            ArsenalStage fresh = ArsenalStage.at(1f, 6f);
            // lastT goes back to -1 so the early marks of the new run are not skipped;
            // ShowEffects.make and BigTextures.make run each time a stage is built, before any
            // aura reads RUNES or NEBULA.
            if (fresh != null) { stage = fresh; playing = style; lastT = -1f; ShowEffects.make(); BigTextures.make(); }
        }
        // False after the animation ends, when no aura applies, or when a changed style found no
        // fresh stage; bits already alive still move and render then.
        boolean drawing = t >= 0 && stage != null && style == playing;
        if (stage == null) return;

        stage.frame(pose, cam, anchor, rot);
        // Events run before move, so bits spawned this frame already take one dt step before they
        // are drawn; they receive the old lastT so passed sees the step from lastT to t.
        if (drawing) aura.events(stage, t, lastT, dt);
        stage.move(dt);
        // lastT only advances on drawn frames, after both events and draw have used the old value.
        if (drawing) { aura.draw(stage, t); lastT = t; }
        stage.drawBits();
        // Cleanup below waits until the stage has no bits, so late sparks still finish after the
        // progress has stopped.
        stage.flush();
        // nach der Animation erst aufraeumen, wenn alle Bits verschwunden sind
        if (!drawing && stage.bits.isEmpty()) { stage = null; playing = null; lastT = -1f; }
    }

    // ---------------------------------------------------------------- Hilfsmittel, die die Auren teilen

    /** Liegt die Marke zwischen letztem und aktuellem Fortschritt? Grosse Spruenge zaehlen nicht. */
    private static boolean passed(float t, float lastT, float at) {
        // The arguments are handed on in the order lastT, t, at, with the previous progress first.
        return de.alvera.preiswaechter.draw.DragonFire.passed(lastT, t, at);
    }

    /** Farbe mit skalierter Deckkraft. */
    private static int alpha(int rgb, float a) {
        // The colour is given as both blend ends with weight 0, and a goes to mix as the opacity
        // factor.
        return WorldQuads.mix(rgb, rgb, 0f, a);
    }

    /** Punkt auf einem Kreis mit Radius m um die Stelle einen Block vor der Buehne, auf Hoehe midY. */
    private static double[] around(ArsenalStage s, double angle, float m) {
        // Example: angle 0 with m 3.4 gives local (0, 2.4); angle pi gives (0, -4.4). Both lie 3.4
        // from local (0, -1), the same centre the shockwaves use through s.x(0, -1) and s.z(0,
        // -1). sin feeds the first local axis and cos the second.
        float sx = (float) Math.sin(angle) * m, cz = (float) Math.cos(angle) * m - 1f;
        // Height is always midY; callers add their own vertical offset to p[1].
        return new double[]{s.x(sx, cz), s.midY, s.z(sx, cz)};
    }

    /** Fusspunkt in Blickkoordinaten, um den herum gezeichnet wird. */
    private static float[] feet(ArsenalStage s, float up) { return s.view(0, up, -1f); }

    /**
     * events receives the previous and current progress and the capped dt before bits move; draw
     * runs afterwards for shapes redrawn every frame instead of kept as bits.
     */
    private interface Aura {
        void events(ArsenalStage s, float t, float lastT, float dt);
        void draw(ArsenalStage s, float t);
    }

    private static final class Fire implements Aura {
        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            // 18 steps of 20 degrees at radius 3.4 to 4.4; age -0.03 per index staggers the
            // flames, down to -0.51 for the last one, so the fire runs round the circle.
            if (AuraWorld.passed(t, lastT, 0.22f)) for (int i = 0; i < 18; i++) { // 18 Flammen rundherum
                double[] p = around(s, i * Math.PI * 2 / 18, 3.4f + s.random.nextFloat());
                ArsenalStage.Bit b = s.add(8, p[0], p[1], p[2]);
                b.age = -0.03f * i;
                b.look(1.3f + s.random.nextFloat() * 0.4f, 1.2f + s.random.nextFloat(), 1.2f, WHITE, WHITE);
            }
            // Spawn chance is dt*60 per frame: at 60 fps dt is about 0.0167, giving roughly 1, and
            // at the 0.05 cap it is 3, so at most one spark appears per frame and the rate
            // saturates.
            if (t > 0.22f && t < 0.62f && s.random.nextFloat() < dt * 60) { // aufsteigende Funken
                double[] p = around(s, s.random.nextDouble() * Math.PI * 2, 3.6f);
                ArsenalStage.Bit b = s.add(9, p[0], p[1] + 0.5, p[2]);
                b.vy = 2f + s.random.nextFloat() * 2; b.vx = s.spread(0.8f); b.vz = s.spread(0.8f);
                b.look(1.2f, 0.2f, 0.06f, -16320, 16728064);
            }
            // At 0.675, after the sparks stop, twelve dust puffs mark the same 3.6 radius.
            if (AuraWorld.passed(t, lastT, 0.675f)) {
                for (int i = 0; i < 12; i++) {
                    double[] p = around(s, i * Math.PI * 2 / 12, 3.6f);
                    s.dust(p[0], p[1], p[2], 2, 0.6f, -1058475784, 1086376144);
                }
            }
        }
        @Override
        public void draw(ArsenalStage s, float t) {
            // Feuerkreis unter den Fuessen
            float ebb = Ease.window(t, 0.22f, 0.28f, 0.62f, 0.80f);
            // The window marks 0.22 to 0.80 bracket the spark period; a weight at or below 0.01
            // skips both ring and light.
            if (ebb > 0.01f) {
                float[] f = feet(s, 0.06f);
                int rr = alpha(-36832, 0.8f * ebb);
                s.groundRing(f[0], f[1], f[2], 4.6f, rr);
                s.light(f[0], f[1] + 0.8f, f[2], 7.0f, alpha(-40944, 0.18f * ebb));
            }
        }
    }

    /**
     * Bolt i lands at angle 0.6 + 2.4 i radians and radius 14 + 3 i, e.g. 0.6 rad at 14 for the
     * first and 10.2 rad at 26 for the last; events and draw compute the same points and must
     * change together.
     */
    private static final class Storm implements Aura {
        // Zeitpunkte der fuenf Blitzeinschlaege
        private static final float[] BOLTS = {0.08f, 0.17f, 0.27f, 0.36f, 0.46f};

        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            for (int i = 0; i < BOLTS.length; i++) if (passed(t, lastT, BOLTS[i])) {
                double[] p = around(s, 0.6 + i * 2.4, 14 + i * 3);
                s.blast(p[0], p[1] + 0.5, p[2], 0.45f, WHITE, -10444545);
                s.shockwave(p[0], p[1], p[2], 6f, 0.5f, -8339201);
                s.debris(p[0], p[1], p[2], 4, s.ground, 7f, 0.7f, 1.0f);
            }
            if (passed(t, lastT, 0.6f)) { // grosser Schlag nahe der Mitte
                // Same point as the core lightning in draw, around(s, 0.5, 3.0).
                double[] p = around(s, 0.5, 3.0f);
                s.sparks(p[0], p[1] + 0.3, p[2], 80, 9f, WHITE, -10444545, 0.15f, 0.5f);
                // Centred on the stage centre, local (0, -1), not on the strike point.
                s.shockwave(s.x(0, -1), s.midY, s.z(0, -1), 14f, 0.8f, -8339201);
                s.debris(p[0], p[1], p[2], 8, s.ground, 8f, 0.8f, 1.2f);
            }
        }

        @Override
        public void draw(ArsenalStage s, float t) {
            float rise = Ease.window(t, 0f, 0.12f, 0.76f, 1.0f);
            if (rise <= 0.01f) return;
            Random col = new Random(5L); // fester Seed: Wolken bleiben jeden Frame an derselben Stelle
            // Each cloud takes five values from col in a fixed order, so adding or reordering a
            // call moves every later cloud; distance 6 to 32, height 22 to 30.
            for (int i = 0; i < 14; i++) { // Sturmwolken ringsum hoch ueber der Buehne
                double a = col.nextDouble() * Math.PI * 2;
                float d = 6f + col.nextFloat() * 26f;
                float[] w = s.view((float) Math.sin(a) * d, 22f + col.nextFloat() * 8f, (float) Math.cos(a) * d);
                WorldQuads.billboard(s.shaded(BigTextures.NEBULA), w[0], w[1], w[2],
                        10f + col.nextFloat() * 8f, col.nextFloat() * 6f, s.right, s.up, alpha(-15197144, 0.75f * rise));
            }
            for (int i = 0; i < BOLTS.length; i++) { // kurz aufblitzende Blitze zu den Einschlaegen
                // Each bolt flashes over 0.06 of progress after its mark, so all five are over by
                // 0.52, before the big strike at 0.6.
                float w = Ease.window(t, BOLTS[i], BOLTS[i] + 0.005f, BOLTS[i] + 0.02f, BOLTS[i] + 0.06f);
                if (w > 0.01f) {
                    double[] b = around(s, 0.6 + i * 2.4, 14 + i * 3);
                    float[] to = s.view(b[0], b[1], b[2]), from = {to[0] + s.spread(3f), to[1] + 26f, to[2] + s.spread(3f)};
                    // The seed changes whenever t*200 crosses a whole number, i.e. every 0.005 of
                    // progress, so the bolt shape flickers while its ends stay put; i*31 keeps the
                    // bolts' seeds apart.
                    s.lightning(from, to, i * 31L + (long) (t * 200), 0.25f, alpha(WHITE, w), alpha(-10448641, 0.6f * w));
                    s.light(from[0], from[1], from[2], 14f, alpha(-8351552, 0.5f * w));
                }
            }
            float core = Ease.window(t, 0.59000003f, 0.6f, 0.63f, 0.70000005f);
            if (core > 0.01f) {
                double[] c = around(s, 0.5, 3.0f);
                float[] to = s.view(c[0], c[1], c[2]), from = {to[0], to[1] + 30f, to[2]};
                // The core bolt falls from 30 up onto the big strike point, reseeded every 1/300
                // of progress.
                s.lightning(from, to, 7777L + (long) (t * 300), 0.45f, alpha(WHITE, core), alpha(-10448641, 0.7f * core));
            }
            float burst = Ease.window(t, 0.6f, 0.64000005f, 0.76f, 1.0f);
            if (burst > 0.01f) {
                float[] f = feet(s, 0.05f);
                s.groundRing(f[0], f[1], f[2], 5f, alpha(-8337153, 0.7f * burst));
            }
        }
    }

    private static final class VoidSparks implements Aura {
        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            // Between 0.10 and 0.62, sparks at radius 7 to 10 and 0.5 to 3.5 up are sent toward a
            // point 1.2 above the stage centre at speed 18, with drag; the dt*90 rate saturates at
            // one per frame from dt 1/90 up.
            if (t > 0.10f && t < 0.62f && s.random.nextFloat() < dt * 90) { // Funken werden zur Mitte gezogen
                double[] p = around(s, s.random.nextDouble() * Math.PI * 2, 7f + s.random.nextFloat() * 3);
                ArsenalStage.Bit b = s.add(9, p[0], p[1] + 0.5 + s.random.nextFloat() * 3, p[2]);
                b.towards(s.x(0, -1), s.midY + 1.2, s.z(0, -1), 18f);
                b.drag = 1.2f;
                b.look(1.5f, 0.25f, 0.08f, -4169473, -12574560);
            }
            // At 0.76 the pull ends in a shockwave from the centre and 60 sparks at local (0, 1).
            if (AuraWorld.passed(t, lastT, 0.76f)) {
                s.shockwave(s.x(0, -1), s.midY, s.z(0, -1), 9f, 0.6f, -5218049);
                double[] p = around(s, 0.0, 2.0f);
                s.sparks(p[0], p[1] + 1, p[2], 60, 6f, WHITE, -8376065, 0.15f, 0.3f);
            }
        }
        @Override
        public void draw(ArsenalStage s, float t) {
            float mawW = Ease.window(t, 0.02f, 0.22f, 0.76f, 1.0f);
            if (mawW <= 0.01f) return;
            float[] f = feet(s, 0.05f);
            s.groundRing(f[0], f[1], f[2], 3.2f, alpha(-5218049, 0.85f * mawW));
            for (int i = 0; i < 12; i++) { // kreisende Zeichen am Rand
                // Twelve runes 30 degrees apart on radius 2.6 turn with 4t; index i*5 modulo the
                // length picks runes out of sequence while staying within RUNES.
                double a = i * Math.PI / 6 + t * 4f;
                WorldQuads.ground(s.glowing(ShowEffects.RUNES[(i * 5) % ShowEffects.RUNES.length]),
                        f[0] + (float) Math.cos(a) * 2.6f, f[1] + 0.02f, f[2] + (float) Math.sin(a) * 2.6f, 0.26f, alpha(-2051841, mawW));
            }
        }
    }

    private static final class Stars implements Aura {
        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            // Stars start 14 above the ring at radius 2 to 12 and fall at 16 to 22; the rate is
            // dt*50 between 0.12 and the impact at 0.42.
            if (t > 0.12f && t < 0.42f && s.random.nextFloat() < dt * 50) { // fallende Sterne ringsum hoch ueber der Buehne
                double[] p = around(s, s.random.nextDouble() * Math.PI * 2, 2f + s.random.nextFloat() * 10);
                ArsenalStage.Bit b = s.add(9, p[0], p[1] + 14.0, p[2]);
                b.vy = -16f - s.random.nextFloat() * 6;
                b.look(0.9f, 0.4f, 0.2f, -3920, -16320);
            }
            // Impact: one shockwave plus ten bursts of ten sparks, 36 degrees apart on radius 3.
            if (passed(t, lastT, 0.42f)) {
                s.shockwave(s.x(0, -1), s.midY, s.z(0, -1), 10f, 0.7f, -12192);
                for (int i = 0; i < 10; i++) {
                    double[] p = around(s, i * Math.PI / 5, 3f);
                    s.sparks(p[0], p[1] + 0.2, p[2], 10, 4f, WHITE, -16320, 0.12f, 1.2f);
                }
            }
        }
        @Override
        public void draw(ArsenalStage s, float t) {
            float armW = Ease.window(t, 0.06999999f, 0.17f, 0.78f, 1.0f);
            if (armW <= 0.01f) return;
            float[] f = feet(s, 0.05f);
            s.groundRing(f[0], f[1], f[2], 3.6f, alpha(-12192, 0.85f * armW));
            s.groundRing(f[0], f[1] + 0.01f, f[2], 2.4f, alpha(-3920, 0.6f * armW));
            // Fourteen runes on radius 3 turn with -3t, against the pentagram's +2t.
            for (int i = 0; i < 14; i++) {
                double a = i * Math.PI * 2 / 14 - t * 3f;
                WorldQuads.ground(s.glowing(ShowEffects.RUNES[(i * 3) % ShowEffects.RUNES.length]),
                        f[0] + (float) Math.cos(a) * 3f, f[1] + 0.02f, f[2] + (float) Math.sin(a) * 3f, 0.26f, alpha(-8064, armW));
            }
            for (int i = 0; i < 5; i++) { // Pentagramm aus Sternlinien
                double a = i * Math.PI * 2 / 5 + t * 2f;
                // 2.513... is 4pi/5, two vertices further on, so the five lines join every second
                // point and form a star, not a pentagon.
                double a2 = a + 2.5132741228718345;
                s.groundBeam(new float[]{f[0] + (float) Math.cos(a) * 2.9f, f[1] + 0.03f, f[2] + (float) Math.sin(a) * 2.9f},
                        new float[]{f[0] + (float) Math.cos(a2) * 2.9f, f[1] + 0.03f, f[2] + (float) Math.sin(a2) * 2.9f},
                        0.1f, alpha(-12192, 0.8f * armW));
            }
        }
    }

    private static final class Mist implements Aura {
        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            // Ten points 36 degrees apart at radius 1.5 to 3.5 each get dust and a rising bit.
            if (AuraWorld.passed(t, lastT, 0.22f)) for (int i = 0; i < 10; i++) { // Nebel in Bodennaehe
                double[] p = around(s, i * Math.PI / 5, 1.5f + s.random.nextFloat() * 2);
                s.dust(p[0], p[1], p[2], 1, 1.0f, 1881151528, 269486096);
                ArsenalStage.Bit b = s.add(12, p[0], p[1] + 0.3, p[2]);
                b.vy = 1.5f + s.random.nextFloat();
                b.look(1.2f, 0.4f, 0.15f, -5177360, 4235408);
            }
            // A single shockwave at 0.68, while the ring is still shown.
            if (AuraWorld.passed(t, lastT, 0.68f)) s.shockwave(s.x(0, -1), s.midY, s.z(0, -1), 6f, 0.4f, -10473360);
        }
        @Override
        public void draw(ArsenalStage s, float t) {
            float mistW = Ease.window(t, 0.12f, 0.32f, 0.80f, 1.0f);
            if (mistW > 0.01f) {
                float[] f = feet(s, 0.05f);
                s.groundRing(f[0], f[1], f[2], 2.8f, alpha(-8376160, 0.6f * mistW));
            }
        }
    }

    private static final class Wind implements Aura {
        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            // The rate is dt*40 over almost the whole run, 0.08 to 0.94; bits drift slowly up and
            // sideways.
            if (t > 0.08f && t < 0.94f && s.random.nextFloat() < dt * 40) { // treibende Windfunken ringsum
                double[] p = around(s, s.random.nextDouble() * Math.PI * 2, 1.5f + s.random.nextFloat() * 5);
                ArsenalStage.Bit b = s.add(9, p[0], p[1] + s.random.nextFloat() * 3, p[2]);
                b.vy = 0.4f;
                b.vx = s.spread(0.4f);
                b.vz = s.spread(0.4f);
                b.look(1.8f, 0.2f, 0.08f, -2068225, 7348368);
            }
            if (passed(t, lastT, 0.42f)) {
                s.shockwave(s.x(0, -1), s.midY, s.z(0, -1), 9f, 0.7f, -1862270977);
                for (int i = 0; i < 12; i++) { // Pfeile ringsum nach aussen (2 = Pfeil-Bit)
                    double[] p = around(s, i * Math.PI / 6, 2f);
                    ArsenalStage.Bit b = s.add(2, p[0], p[1] + 0.2, p[2]);
                    double a = i * Math.PI / 6;
                    // Velocity uses the same sin/cos split over the stage's right and ahead
                    // components as around uses for offsets, so each arrow moves along its offset
                    // from the centre at speed 5.
                    b.vx = (float) (Math.sin(a) * s.rightX + Math.cos(a) * s.aheadX) * 5f; b.vz = (float) (Math.sin(a) * s.rightZ + Math.cos(a) * s.aheadZ) * 5f;
                    b.drag = 1.4f;
                    b.look(1.0f, 0.6f, 1.8f, -1863784208, 15263984);
                }
            }
        }
        /**
         * Wind keeps no ground shapes; its bits are all it shows.
         */
        @Override
        public void draw(ArsenalStage s, float t) {
        }
    }

    private static final class Clock implements Aura {
        private static final int TIME = -11472672;

        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            // Three circles share one spot at the centre, 0.08 up, offset by age -0.12 each.
            if (passed(t, lastT, 0.56f)) for (int i = 0; i < 3; i++) { // drei Zeitkreise, zeitversetzt
                ArsenalStage.Bit b = s.add(6, s.x(0, -1), s.midY + 0.08, s.z(0, -1));
                b.age = -0.12f * i;
                b.look(0.9f, 1.0f, 13.0f, TIME, 5304544);
            }
        }
        @Override
        public void draw(ArsenalStage s, float t) {
            // Zifferblatt mit Markierungen und zwei Zeigern um die Fuesse
            float clkW = Ease.window(t, 0.06f, 0.12f, 0.82f, 1.0f);
            if (clkW <= 0.01f) return;
            float[] f = feet(s, 0.05f);
            // Dial radius: the rings lie at 6.05 and 5.225, the ticks end at r, and the hands
            // reach 4.675 and 3.025.
            float r = 5.5f;
            s.groundRing(f[0], f[1], f[2], r * 1.1f, alpha(TIME, 0.8f * clkW));
            s.groundRing(f[0], f[1] + 0.01f, f[2], r * 0.95f, alpha(TIME, 0.35f * clkW));
            // ax[0], ax[2] and ax[6], ax[8] weight sin and cos into x and z, so dial points follow
            // the stage's axes, not the fixed view axes.
            float[] ax = s.axes(0, 0, 0);
            for (int i = 0; i < 12; i++) { // Markierungen (laenger bei jeder dritten)
                double a = i * Math.PI / 6;
                float sx = (float) Math.sin(a), cz = (float) Math.cos(a);
                // Every third tick (0, 3, 6, 9) starts at 0.8 r instead of 0.88 r and is 0.22 wide
                // instead of 0.12.
                float inner = i % 3 == 0 ? 0.8f : 0.88f;
                s.groundBeam(new float[]{f[0] + (ax[0] * sx + ax[6] * cz) * r * inner, f[1] + 0.02f, f[2] + (ax[2] * sx + ax[8] * cz) * r * inner},
                        new float[]{f[0] + (ax[0] * sx + ax[6] * cz) * r, f[1] + 0.02f, f[2] + (ax[2] * sx + ax[8] * cz) * r},
                        (i % 3 == 0 ? 0.22f : 0.12f), alpha(TIME, 0.9f * clkW));
            }
            // zwei Zeiger, gegen den Uhrzeigersinn, ueber das Segment 0.12-0.56
            float seg = Ease.seg(t, 0.12f, 0.56f);
            // Example at seg 1: the long hand has turned -12pi, six full turns back to its start,
            // and the short hand -pi, pointing the opposite way. The hands stop at 0.56, where
            // events spawn the time circles.
            float[][] hands = {{-(float) (seg * Math.PI * 2 * 6f), r * 0.85f, 0.14f},
                    {-(float) (seg * Math.PI * 2 * 0.5f), r * 0.55f, 0.22f}};
            for (float[] h : hands) {
                float sx = (float) Math.sin(h[0]), cz = (float) Math.cos(h[0]);
                float[] tip = {f[0] + (ax[0] * sx + ax[6] * cz) * h[1], f[1] + 0.04f, f[2] + (ax[2] * sx + ax[8] * cz) * h[1]};
                s.groundBeam(new float[]{f[0], f[1] + 0.04f, f[2]}, tip, h[2], alpha(WHITE, 0.9f * clkW));
            }
        }
    }

    private static final class Petals implements Aura {
        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            // Petals spawn from the start until 0.52, when the fountain takes over; rate dt*70.
            if (t < 0.52f && s.random.nextFloat() < dt * 70) { // Blueten kreisen um die Buehne
                double a = s.random.nextDouble() * Math.PI * 2;
                double[] p = around(s, a, 3f + s.random.nextFloat() * 4);
                ArsenalStage.Bit b = s.add(10, p[0], p[1] + 0.2 + s.random.nextFloat() * 2, p[2]);
                // side is a plus 90 degrees, tangent to the circle at the spawn point, so with st
                // 2.5 the petals start circling the stage.
                double side = a + Math.PI / 2; float st = 2.5f;
                b.vx = (float) (Math.sin(side) * s.rightX + Math.cos(side) * s.aheadX) * st;
                b.vz = (float) (Math.sin(side) * s.rightZ + Math.cos(side) * s.aheadZ) * st;
                b.vy = 0.8f;
                b.drag = 0.3f; b.spin = s.spread(4f);
                b.look(2.0f, 0.2f, 0.18f, -12064, -24384);
            }
            if (passed(t, lastT, 0.52f)) { // Bluetenfontaene aus der Mitte
                // s.many(80) is evaluated again at each loop check.
                for (int i = 0; i < s.many(80); i++) {
                    float[] dd = s.direction();
                    ArsenalStage.Bit b = s.add(10, s.x(0, -1), s.midY + 1.4, s.z(0, -1));
                    float sp = 4f + s.random.nextFloat() * 4;
                    // The direction's y part is made positive, so vertical speed is at least 1 and
                    // never downward; sp is 4 to 8.
                    b.vx = dd[0] * sp; b.vy = Math.abs(dd[1]) * sp * 0.6f + 1f; b.vz = dd[2] * sp;
                    b.gravity = -1.2f; b.drag = 0.9f; b.spin = s.spread(5f);
                    b.look(2.6f + s.random.nextFloat(), 0.22f, 0.2f, -7956, -22328);
                }
            }
        }
        @Override
        public void draw(ArsenalStage s, float t) {
            // The grove ring's marks run from about 0.5 to 1.0, starting with the fountain.
            float grove = Ease.window(t, 0.49999997f, 0.56f, 0.66f, 1.0f);
            if (grove > 0.01f) {
                float[] f = feet(s, 0.05f);
                s.groundRing(f[0], f[1], f[2], 4.5f, alpha(-24376, 0.6f * grove));
            }
        }
    }

    private static final class SoulRing implements Aura {
        @Override
        public void events(ArsenalStage s, float t, float lastT, float dt) {
            // Sixteen soul flames 22.5 degrees apart at radius 4 to 4.6, staggered by -0.02 age
            // each, down to -0.3.
            if (passed(t, lastT, 0.08f)) for (int i = 0; i < 16; i++) { // Seelenflammen im Kreis
                double[] p = around(s, i * Math.PI / 8, 4f + s.random.nextFloat() * 0.6f);
                ArsenalStage.Bit b = s.add(8, p[0], p[1], p[2]);
                b.soul = true;
                b.age = -0.02f * i;
                b.look(2.6f, 0.9f + s.random.nextFloat() * 0.6f, 0.9f, WHITE, WHITE);
            }
            // Sparks rise between the flame ring at 0.08 and the closing shockwave at 0.84, rate
            // dt*25.
            if (t > 0.08f && t < 0.84f && s.random.nextFloat() < dt * 25) { // Seelenfunken steigen auf
                double[] p = around(s, s.random.nextDouble() * Math.PI * 2, 4.2f);
                ArsenalStage.Bit b = s.add(12, p[0], p[1] + 0.5, p[2]);
                b.vy = 1.2f + s.random.nextFloat();
                b.look(1.6f, 0.3f, 0.1f, -7278337, 2130112);
            }
            if (passed(t, lastT, 0.84f)) s.shockwave(s.x(0, -1), s.midY, s.z(0, -1), 8f, 0.6f, -10428161);
        }
        @Override
        public void draw(ArsenalStage s, float t) {
            // dt here is only the window weight, not a time step; its marks 0.08 to 1.0 start with
            // the flame ring.
            float dt = Ease.window(t, 0.08f, 0.14f, 0.84f, 1.0f);
            if (dt > 0.01f) {
                float[] f = feet(s, 0.05f);
                s.groundRing(f[0], f[1], f[2], 5f, alpha(-10428161, 0.7f * dt));
                s.light(f[0], f[1] + 1f, f[2], 8f, alpha(-12533505, 0.15f * dt));
            }
        }
    }
}
