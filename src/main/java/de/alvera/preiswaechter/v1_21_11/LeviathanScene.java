/*
 * Runs an underwater show as one Summoning. setUp loads the creature models and textures and looks
 * up the emerge time, events spawns particles, sparks and one-shot bursts keyed to the scene time
 * t, and draw renders floor, reef, fish, squids, whale, pearl, geyser, light rays, sea and haze in
 * a fixed order. Leviathan supplies every position in a horizontal local frame (lx right, ly up,
 * lz ahead of the eye); at turns such points into camera-relative coordinates, and ground supplies
 * the floor height beneath them. Calls that take absolute coordinates (add, sparks, dust, debris,
 * shockwave) get camX, camY and camZ added back. The models are built on the first setUp only, and
 * emerge is static, so it is shared by every instance.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.Leviathan;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10069;
import net.minecraft.class_10076;
import net.minecraft.class_12249;
import net.minecraft.class_2246;
import net.minecraft.class_2472;
import net.minecraft.class_2525;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5599;
import net.minecraft.class_5602;
import net.minecraft.class_561;
import net.minecraft.class_592;
import net.minecraft.class_594;
import net.minecraft.class_610;
import net.minecraft.class_612;
import net.minecraft.class_765;
import net.minecraft.class_7833;

/**
 * Unterwasserszene: Riff, Fischschwärme, Leuchtkalmare, ein singender Wal, eine Fontäne und eine Perle.
 */
final class LeviathanScene implements Summoning {
    // ---------- Paletten --------------------------------------------------------------------------------------------
    private static final class_2960 COD = class_2960.method_60656("textures/entity/fish/cod.png");
    private static final class_2960 TROPICAL = class_2960.method_60656("textures/entity/fish/tropical_a.png");
    private static final class_2960 PUFFER = class_2960.method_60656("textures/entity/fish/pufferfish.png");
    private static final class_2960 SQUID = class_2960.method_60656("textures/entity/squid/glow_squid.png");
    /**
     * Serves as the particle texture in bubble and also as the shaded billboard texture of the
     * pearl halo.
     */
    private static final class_2960 BUBBLE = class_2960.method_60656("textures/particle/bubble.png");

    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Used for the song rings, the head and pearl sparks, and the squid drops, often through alpha
     * for fading.
     */
    private static final int CYAN = 0xFF7FF4FF;
    private static final int FOAM = 0xFFE8FBFF;
    /** Farben der Korallenfische (0xAARRGGBB). */
    private static final int[] FISH_COLOURS = {0xFFFF9A3C, 0xFFFFE04A, 0xFF4AD8FF, 0xFFFF6AB0, 0xFFB4FF5A,
        0xFFFFFFFF};

    /** Blockformen des Meeresbodens. */
    private static final class_2680 KELP = class_2246.field_10463.method_9564();
    /**
     * Drawn instead of KELP for the last segment of a stalk: the stalk's final full segment, or
     * the partial one while it is still growing.
     */
    private static final class_2680 KELP_TOP = class_2246.field_9993.method_9564();
    private static final class_2680 GRASS = class_2246.field_10376.method_9564();
    /**
     * TALL_LOW and TALL_HIGH are the lower and upper halves of one plant, stacked by reef on every
     * third grass spot.
     */
    private static final class_2680 TALL_LOW =
        class_2246.field_10238.method_9564().method_11657(class_2525.field_11616, class_2756.field_12607);
    private static final class_2680 TALL_HIGH =
        class_2246.field_10238.method_9564().method_11657(class_2525.field_11616, class_2756.field_12609);
    /**
     * Indexed by the kind stored in f[2] of each Leviathan.CORAL entry, so that value must lie in
     * 0..4.
     */
    private static final class_2680[] CORAL_BLOCKS = {class_2246.field_10309.method_9564(),
        class_2246.field_10629.method_9564(), class_2246.field_10000.method_9564(),
        class_2246.field_10516.method_9564(), class_2246.field_10464.method_9564()};
    /**
     * Indexed by (kind + i) % 5, so two corals of the same kind next to each other in the list get
     * different fans.
     */
    private static final class_2680[] CORAL_FANS = {class_2246.field_10053.method_9564(),
        class_2246.field_10339.method_9564(), class_2246.field_10427.method_9564(),
        class_2246.field_10618.method_9564(), class_2246.field_10005.method_9564()};
    /**
     * The block state with its property at 3 is built once here and reused for every pickle drawn.
     */
    private static final class_2680 PICKLE = class_2246.field_10476.method_9564().method_11657(class_2472.field_11472, 3);

    /** Wellenringe: Radien in Blöcken (0 = Mittelpunkt). */
    private static final float[] RINGS = {0, 0.9f, 1.8f, 2.8f, 3.9f, 5.0f, 6.2f, 7.4f, 8.6f, 9.9f, 11.3f, 12.9f,
        14.7f, 16.8f, 19.4f, 22.6f, 26.5f, 31.5f, 38f, 46f, 56f, 70f, 88f, 110f, 140f};
    /**
     * Angular steps per sea ring; each ring stores AROUND + 1 vertices, so the last vertex repeats
     * the first angle and the band closes without wrapping the index.
     */
    private static final int AROUND = 40;

    /** Radien der Dunstkugeln. */
    private static final float[] HAZE = {7, 12, 19, 28, 40, 58};

    // ---------- Zustand ---------------------------------------------------------------------------------------------
    private float dome = 170f;
    /**
     * Null until the first setUp; it alone guards the creation of all six models, which are then
     * reused on later setUp calls.
     */
    private WhaleModel whale;
    private class_561 cod;
    private class_612 tropical;
    private class_594 pufferSmall;
    private class_592 pufferBig;
    private class_610 squid;

    /**
     * Static, with -1 meaning not yet searched. If no probe in setUp finds a crossing, it stays
     * -1, the search runs again on the next setUp, and the emerge splash in events never fires.
     */
    private static float emerge = -1f;

    @Override
    public float ahead() {
        return 1f;
    }

    @Override
    public float headroom() {
        return 4f;
    }

    @Override
    public void setUp(ArsenalStage stage) {
        ShowEffects.make();
        SeaTextures.make();
        // Takes the value of method_38521, times 16 and times 0.82, clamped to 60..170. A value of
        // 8 gives 104.96, 12 gives 157.44, and 16 gives 209.92, which is capped at 170. dome
        // bounds the sea disc in sea and the sky glow.
        dome = Math.max(60f, Math.min(170f, class_310.method_1551().field_1690.method_38521() * 16 * 0.82f));
        // Runs on every setUp, unlike the model creation below, which happens only once.
        stage.scanCells(30);
        if (whale == null) {
            class_5599 loader = class_310.method_1551().method_31974();
            whale = new WhaleModel(loader.method_32072(class_5602.field_27549));
            cod = new class_561(loader.method_32072(class_5602.field_27692));
            tropical = new class_612(loader.method_32072(class_5602.field_27671));
            pufferSmall = new class_594(loader.method_32072(class_5602.field_27589));
            pufferBig = new class_592(loader.method_32072(class_5602.field_27587));
            squid = new class_610(loader.method_32072(class_5602.field_28456));
        }
        // Probes about a hundred times in steps of 0.02. Repeated float addition means the stored
        // time is close to, but not exactly, a multiple of 0.02.
        if (emerge < 0) { // ersten Zeitpunkt suchen, an dem die Szene wieder auftaucht
            for (float t = 29f; t < 31f; t += 0.02f) {
                if (Leviathan.under(t) < 0.5f) {
                    emerge = t;
                    break;
                }
            }
        }
    }

    // ---------- Geometrie-Helfer ------------------------------------------------------------------------------------
    /** Farbe mit Deckkraftfaktor k (auf 0..1 begrenzt). */
    private static int alpha(int colour, float k) {
        // Passes the same colour as both ends with blend 0, so only the clamped k varies between
        // calls; a k of 1.3 acts as 1 and a k of -0.2 as 0.
        return WorldQuads.mix(colour, colour, 0f, Ease.clamp(k, 0f, 1f));
    }

    /** Weltpunkt um eine lokale Achse versetzen, Kamera-relativ. */
    private static float[] at(ArsenalStage stage, float lx, float ly, float lz) {
        // Only the X and Z parts of right and ahead are used, so the frame stays level. ly counts
        // from feet height (eye minus 1.62), not from the ground. The result is relative to the
        // camera, which is why callers add camX, camY and camZ before using absolute APIs.
        return new float[]{(float) (stage.eyeX - stage.camX + stage.rightX * lx + stage.aheadX * lz),
            (float) (stage.eyeY - stage.camY + ly - 1.62),
            (float) (stage.eyeZ - stage.camZ + stage.rightZ * lx + stage.aheadZ * lz)};
    }

    /** Bodenhöhe unter einem Achspunkt, relativ zur Fußhöhe. */
    private static float ground(ArsenalStage stage, float lx, float lz) {
        // cellAt gets absolute X and Z, and feet height is subtracted from the result. If the cell
        // reports 64 and eyeY is 65.62, the result is 0, and at(..., ground + h, ...) lands h
        // blocks above that cell.
        return (float) (stage.cellAt(stage.eyeX + stage.rightX * lx + stage.aheadX * lz,
            stage.eyeZ + stage.rightZ * lx + stage.aheadZ * lz)
            - (stage.eyeY - 1.62));
    }

    /** Bodenniveau plus Hub — alles, was auf dem Grund steht. */
    private static float[] onGround(ArsenalStage stage, float lx, float hub, float lz) {
        // A hub of 0 puts the point on the floor cell; bubbles use 0.1 or 0.2 and the dust ring
        // uses 1.
        return at(stage, lx, ground(stage, lx, lz) + hub, lz);
    }

    /** Gierwinkel für eine lokale Richtung in Grad. */
    private static float yaw(ArsenalStage stage, float forwardAngleDeg) {
        // An angle of 0 points along ahead and 90 along right, because the direction is
        // right·sin(a) + ahead·cos(a); SpiritModels.yaw then turns that horizontal vector into a
        // yaw value.
        double a = Math.toRadians(forwardAngleDeg);
        return SpiritModels.yaw(stage.rightX * Math.sin(a) + stage.aheadX * Math.cos(a),
            stage.rightZ * Math.sin(a) + stage.aheadZ * Math.cos(a));
    }

    /** Steht die Kamera unter der Wasseroberfläche? */
    private static boolean below(ArsenalStage stage, float t) {
        // The camera's horizontal distance from the eye is used as the radius into the same radial
        // surface profile that sea() uses for its rings, so "below" matches the water drawn at
        // that distance.
        double dx = stage.camX - stage.eyeX, dz = stage.camZ - stage.eyeZ;
        float camLx = (float) Math.sqrt(dx * dx + dz * dz);
        return stage.camY < (stage.eyeY - 1.62) + Leviathan.surface(camLx, t);
    }

    /** Lichtwert für Kreaturen: Himmelslicht folgt der Helligkeit unter Wasser. */
    private static int lit(float t) {
        // Maps Leviathan.light from 0..1 onto 6..15 and rounds it. A light of 0.5 gives 10.5,
        // which Math.round turns into 11, and that becomes the second argument of method_23687.
        return class_765.method_23687(0, Math.round(6f + 9f * Leviathan.light(t)));
    }

    // ---------- Requisit --------------------------------------------------------------------------------------------
    @Override
    public float[] tool(ArsenalStage stage, float t) {
        // Returns the pearl position with a fixed 0.6 as the fourth value, in place of the pearl's
        // own size.
        float[] w = pearlAt(stage, t);
        return new float[]{w[0], w[1], w[2], 0.6f};
    }

    /**
     * Returns x, y, z relative to the camera, then the pearl's size p[3] and visibility p[4];
     * pearl() skips drawing when either is at or below 0.01.
     */
    private float[] pearlAt(ArsenalStage stage, float t) {
        float[] p = Leviathan.pearl(t);
        // zwischen 29 und 30.6 allmählich an den Boden koppeln
        float seg = Ease.seg(t, 29f, 30.6f);
        // At seg 0 the pearl height stays relative to feet level; at seg 1 it rides on the floor
        // under it. In between, the floor offset is scaled by seg. The pearl is lifted by half its
        // size so it rests on its lower edge.
        float ground = ground(stage, p[0], p[2]) * seg;
        float[] v = at(stage, p[0], p[1] + ground + 0.5f * p[3], p[2]);
        return new float[]{v[0], v[1], v[2], p[3], p[4]};
    }

    // ---------- Ereignisse ------------------------------------------------------------------------------------------
    @Override
    public void events(ArsenalStage stage, float t, float dt) {
        // Every spawn test below has the form random < dt · rate · q, which approximates rate · q
        // spawns per second. The chance saturates at 1, so each test adds at most one particle per
        // step; with dt = 0.05, q = 1 and rate 70 the product is 3.5, and a bubble spawns on every
        // step.
        float q = ArsenalStage.quality();
        Leviathan.under(t);
        float level = Leviathan.level(t), seep = Leviathan.seep(t);

        // Blasen aus dem Grund, solange das Wasser einsickert
        if (t < 5.6f && seep > 1f && stage.random.nextFloat() < dt * 70f * q) {
            // Taking the square root of a uniform number spreads the bubbles evenly over the disc
            // of radius seep instead of crowding its centre.
            double ang = stage.random.nextDouble() * Math.PI * 2;
            float r = seep * (float) Math.sqrt(stage.random.nextDouble());
            float[] pos = onGround(stage, (float) Math.sin(ang) * r, 0.1f, (float) Math.cos(ang) * r);
            bubble(stage, pos, 0.12f + 0.12f * stage.random.nextFloat(), 1.2f);
        }
        // Blasen über dem ganzen Grund, solange das Wasser steht
        if (level > 2f && t < 32.6f && stage.random.nextFloat() < dt * 30f * q) {
            double ang = stage.random.nextDouble() * Math.PI * 2;
            // Here the radius itself is uniform over 2..18, so per unit of area the bubbles are
            // denser towards the inner edge.
            float r = 2f + 16f * stage.random.nextFloat();
            float[] pos = onGround(stage, (float) Math.sin(ang) * r, 0.2f, (float) Math.cos(ang) * r);
            bubble(stage, pos, 0.1f + 0.1f * stage.random.nextFloat(), 2.5f);
        }
        // Blasen über dem Kopf des Wals
        float[] w1 = Leviathan.whale(t);
        // w1[7] is the whale's visibility; the same value gates and fades the whale in whale().
        if (w1[7] > 0.3f && t < 32.6f && stage.random.nextFloat() < dt * 35f * q) {
            float[] blow = Leviathan.head(t);
            // Placed 2.4 above the head point that Leviathan.head returns.
            bubble(stage, at(stage, blow[0], blow[1] + 2.4f, blow[2]), 0.3f + 0.35f * stage.random.nextFloat(), 3f);
        }
        // Funken am Kopf zu jedem Gesang
        for (float ct : Leviathan.SONGS) {
            // Fires for each song time ct that Summoning.passed reports for this step, spawning 26
            // sparks at the current head position.
            if (Summoning.passed(stage, t, ct)) {
                float[] hd = Leviathan.head(t);
                float[] h = at(stage, hd[0], hd[1], hd[2]);
                stage.sparks(h[0] + stage.camX, h[1] + stage.camY, h[2] + stage.camZ, 26, 5f, FOAM, CYAN, 0.12f, 0f);
            }
        }
        // Funken an der Perle
        if (Summoning.passed(stage, t, 27.8f)) {
            float[] pw = pearlAt(stage, t);
            stage.sparks(pw[0] + stage.camX, pw[1] + stage.camY, pw[2] + stage.camZ, 40, 3f, WHITE, CYAN, 0.10f, 0f);
        }
        // Der Strudel: Teilchen kreisen im Drehsinn
        float funnel = Leviathan.funnel(t);
        // Spawning is scaled by funnel, so a half-formed whirl spawns half as often, and only
        // while the water is above 1.
        if (funnel > 0.2f && level > 1f && stage.random.nextFloat() < dt * 110f * q * funnel) {
            double ang = stage.random.nextDouble() * Math.PI * 2;
            // The radius lies in 6.75..12.15, and the height follows the surface at that radius
            // but is never below 0.2.
            float r = 9f * (0.75f + 0.6f * stage.random.nextFloat());
            float slope = Math.max(0.2f, Leviathan.surface(r, t));
            float[] spot = at(stage, (float) Math.sin(ang) * r, slope, (float) Math.cos(ang) * r);
            ArsenalStage.Bit b = stage.add(2, spot[0] + stage.camX, spot[1] + stage.camY, spot[2] + stage.camZ);
            float tang = 7f + 4f * stage.random.nextFloat();
            // The position direction is (sin, cos) in right/ahead, and the velocity direction
            // (cos, -sin) is perpendicular to it. At ang = 0 the particle sits straight ahead and
            // moves along right, so every particle circles in the same sense.
            float c = (float) Math.cos(ang), sn = (float) -Math.sin(ang);
            b.vx = (float) (stage.rightX * c + stage.aheadX * sn) * tang;
            b.vz = (float) (stage.rightZ * c + stage.aheadZ * sn) * tang;
            b.vy = 1f + stage.random.nextFloat() * 2f;
            b.drag = 0.6f;
            b.look(0.9f + 0.6f * stage.random.nextFloat(), 0.8f, 2.2f, 0xC8F0FAFF, 0xC8E8FF);
        }
        // Auftauchen: Spritzer rings um den Betrachter, ein einziges Mal
        if (emerge > 0 && Summoning.passed(stage, t, emerge)) {
            // The centre is 1.4 above feet level and the splash drops land on a ring of radius
            // 1.5..3.5 around it; the emerge > 0 test keeps the unset -1 from ever matching.
            float[] den = at(stage, 0f, 1.4f, 0f);
            for (int i = 0; i < stage.many(40); i++) {
                double ang = stage.random.nextDouble() * Math.PI * 2;
                float r = 1.5f + 2f * stage.random.nextFloat();
                ArsenalStage.Bit b = stage.add(9, den[0] + stage.camX + Math.sin(ang) * r, den[1] + stage.camY,
                    den[2] + stage.camZ + Math.cos(ang) * r);
                b.vy = 3f + 4f * stage.random.nextFloat();
                b.vx = stage.spread(2f);
                b.vz = stage.spread(2f);
                b.gravity = -14f;
                b.look(0.9f, 0.12f, 0.06f, FOAM, 0x40B0E8FF);
            }
        }

        // ---------- Die Fontäne -----------------------------------------------------------------------------------
        float[] spring = onGround(stage, Leviathan.SPRING[0], 0f, Leviathan.SPRING[1]);
        double fx = spring[0] + stage.camX, fy = spring[1] + stage.camY, fz = spring[2] + stage.camZ;
        if (Summoning.passed(stage, t, 31f)) {
            // The one-shot eruption at t = 31 combines debris, sparks lifted by 1, a shockwave and
            // dust, all at the spring.
            stage.debris(fx, fy, fz, 10, stage.ground, 6f, 0.6f, 0.6f);
            stage.sparks(fx, fy + 1, fz, 60, 7f, FOAM, 0xFF60C8FF, 0.12f, 0.8f);
            stage.shockwave(fx, fy, fz, 7f, 0.9f, 0xC0B8F0FF);
            stage.dust(fx, fy, fz, 6, 1.2f, 0xE0E8F8FF, 0xB0D8F0);
        }
        // Wasserstrahl der Fontäne
        float jet = Leviathan.geyser(t);
        if (jet > 0.5f && stage.random.nextFloat() < dt * 120f * q) {
            // Drops start at the jet tip fy + jet. Their horizontal push is stage.direction()
            // scaled by 3.5, and the strong negative gravity pulls them back quickly.
            ArsenalStage.Bit b = stage.add(9, fx + stage.spread(0.5f), fy + jet, fz + stage.spread(0.5f));
            float[] d = stage.direction();
            b.vx = d[0] * 3.5f;
            b.vz = d[2] * 3.5f;
            b.vy = 2f + 3f * stage.random.nextFloat();
            b.gravity = -16f;
            b.look(1.1f, 0.14f, 0.06f, FOAM, 0x6080D0FF);
            // About one drop in three also leaves a slow mist puff somewhere along the jet height.
            if (stage.random.nextFloat() < 0.35f) {
                ArsenalStage.Bit m = stage.add(2, fx + stage.spread(0.8f), fy + jet * stage.random.nextFloat(),
                    fz + stage.spread(0.8f));
                m.vy = 0.5f;
                m.vx = stage.spread(1.5f);
                m.vz = stage.spread(1.5f);
                m.look(1.2f, 0.6f, 1.7f, 0x70F0FAFF, 0xD0EEFF);
            }
        }
        // Funken an der Perle
        if (Summoning.passed(stage, t, 32.1f)) {
            // Samples the pearl 0.02 before t rather than at t.
            float[] pw = pearlAt(stage, t - 0.02f);
            stage.sparks(pw[0] + stage.camX, pw[1] + stage.camY, pw[2] + stage.camZ, 50, 4f, WHITE, CYAN, 0.10f, 0.2f);
        }
        // Staubring um die Mitte
        if (Summoning.passed(stage, t, 32.6f)) {
            for (int i = 0; i < stage.many(30); i++) {
                double ang = stage.random.nextDouble() * Math.PI * 2;
                // Dust rises one block above the floor on a ring of radius 9..15 around the eye.
                float r = 9f + 6f * stage.random.nextFloat();
                float[] d = onGround(stage, (float) Math.sin(ang) * r, 1f, (float) Math.cos(ang) * r);
                stage.dust(d[0] + stage.camX, d[1] + stage.camY, d[2] + stage.camZ, 1, 1.5f, 0xD0F0FAFF, 0xC0E0F0);
            }
        }

        // ---------- Gischt und Tropfen um den Wal ---------------------------------------------------------------
        if (w1[7] > 0.05f && t > 33f) {
            float lvl = Leviathan.level(t);
            // Gischt, wo der Wal die Oberfläche streift
            if (Math.abs(w1[1] - lvl) < 2.5f && lvl > 0.5f && stage.random.nextFloat() < dt * 60f * q) {
                float[] spot = at(stage, w1[0] + stage.spread(4f), lvl, w1[2] + stage.spread(4f));
                stage.sparks(spot[0] + stage.camX, spot[1] + stage.camY, spot[2] + stage.camZ, 4, 4f, FOAM, 0x40B0E8FF,
                    0.12f, 0.8f);
            }
            // Tropfen entlang des Walkörpers
            if (Ease.seg(t, 35f, 37.6f) > 0f && stage.random.nextFloat() < dt * 160f * q) {
                // Drops are placed up to 14 blocks forward or backward along the body axis that
                // Leviathan.direction derives from the whale's w1[3] and w1[4], plus some random
                // spread.
                float[] d = Leviathan.direction(w1[3], w1[4]);
                float fwd = (stage.random.nextFloat() - 0.5f) * 28f;
                float[] spot = at(stage, w1[0] + d[0] * fwd + stage.spread(2.5f),
                    w1[1] + d[1] * fwd + stage.spread(2f), w1[2] + d[2] * fwd + stage.spread(2.5f));
                ArsenalStage.Bit b = stage.add(12, spot[0] + stage.camX, spot[1] + stage.camY, spot[2] + stage.camZ);
                b.vy = 1f + stage.random.nextFloat() * 2f;
                b.vx = stage.spread(0.6f);
                b.vz = stage.spread(0.6f);
                b.look(1.6f, 0.5f, 0.15f, stage.random.nextBoolean() ? CYAN : 0xFFC8A0FF, 0xFFFFFF);
            }
        }
        // ---------- Spritzer am nassen Grund --------------------------------------------------------------------
        float wet = Leviathan.wet(t);
        // The spawn rate scales with wet itself, so as the floor dries the splashes thin out and
        // stop below 0.05.
        if (wet > 0.05f && stage.random.nextFloat() < dt * 40f * q * wet) {
            double ang = stage.random.nextDouble() * Math.PI * 2;
            float r = 1.5f + 14f * (float) Math.sqrt(stage.random.nextDouble());
            float[] pos = onGround(stage, (float) Math.sin(ang) * r, 0.05f, (float) Math.cos(ang) * r);
            stage.add(9, pos[0] + stage.camX, pos[1] + stage.camY, pos[2] + stage.camZ)
                .look(0.6f, 0.14f, 0.04f, WHITE, 0x00B0E0FF);
        }
    }

    private void bubble(ArsenalStage stage, float[] pos, float size, float rise) {
        // Each bubble gets spin and roll of 0, a rise speed between 0.7 and 1.3 times rise, and a
        // slight horizontal drift.
        ArsenalStage.Bit b = stage.add(10, pos[0] + stage.camX, pos[1] + stage.camY, pos[2] + stage.camZ);
        b.texture = BUBBLE;
        b.vy = rise * (0.7f + 0.6f * stage.random.nextFloat());
        b.vx = stage.spread(0.3f);
        b.vz = stage.spread(0.3f);
        b.spin = 0;
        b.roll = 0;
        b.look(1.2f + 1.4f * stage.random.nextFloat(), size, size * 1.3f, 0xE8FFFFFF, 0x80E8FFFF);
    }

    // ---------- Bild ------------------------------------------------------------------------------------------------
    @Override
    public void draw(ArsenalStage stage, float t) {
        // Computed once per frame and shared by floor, rays and sea so they all agree on the view;
        // the haze shells are added only when the camera is under water.
        boolean under = below(stage, t);
        floor(stage, t, under);
        reef(stage, t);
        fish(stage, t);
        squids(stage, t);
        whale(stage, t);
        pearl(stage, t);
        geyser(stage, t);
        rays(stage, t, under);
        sea(stage, t, under);
        if (under) {
            haze(stage, t);
        }
    }

    // ---------- Grund: Nässe und Lichtmuster ------------------------------------------------------------------------
    private void floor(ArsenalStage stage, float t, boolean under) {
        float seep = Leviathan.seep(t), wet = Leviathan.wet(t);
        // Before t = 5.6 the wet patch fades in over the first 0.6 and its radius follows seep.
        // From then on the radius is fixed at 16 and its strength follows wet.
        float belowW = t < 5.6f ? Ease.seg(t, 0f, 0.6f) : wet;
        float floorR = t < 5.6f ? seep : 16f;
        if (belowW > 0.01f && floorR > 0.5f) {
            ViewQuads shaded = stage.shaded(ShowEffects.FLAT);
            ViewQuads lit = stage.glowing(SeaTextures.WATER);
            float drift = t * 0.04f;
            stage.cells(floorR, (i, j, cx, cy, cz, r) -> {
                // Fades over the outer two blocks: a cell at radius floorR - 1 gets half of
                // belowW.
                float fade = belowW * Ease.clamp((floorR - r) / 2f, 0f, 1f);
                // dunkler, nasser Untergrund
                shaded.plane(cx, cy + 0.012f, cz, 0.5f, 0, 0, 0, 0, -0.5f, alpha(0xFF1A3048, 0.45f * fade), 0xF000F0);
                // Wasserschimmer am Grund
                float u = i / 6f + drift, v = j / 6f;
                lit.plane(cx, cy + 0.016f, cz, 0.5f, 0, 0, 0, 0, -0.5f, u, v, u + 0.16666667f, v + 0.16666667f,
                    alpha(0xFF9FD8FF, 0.30f * fade), 0xF000F0);
            });
        }
        // Lichtmuster am Grund
        float sunk = Leviathan.under(t);
        // Above water the caustics follow how far the scene has sunk. They are also scaled by the
        // light and by level/3: at level 1.5 the pattern is at half strength, and from level 3 it
        // is at full.
        float glint = (under ? 1f : sunk) * Leviathan.light(t) * Ease.clamp(Leviathan.level(t) / 3f, 0f, 1f);
        if (glint > 0.02f) {
            float[] whale = Leviathan.whale(t);
            ViewQuads f = stage.glowing(SeaTextures.CAUSTIC);
            // Two caustic layers with different tile sizes, directions and speeds overlap into a
            // moving pattern. Each is lifted slightly more than the wet layers at 0.012 and 0.016
            // so it sits above them.
            stage.cells(24f, (i, j, cx, cy, cz, r) -> {
                float fade = glint * Ease.clamp((24f - r) / 5f, 0f, 1f);
                float u = i / 4f + t * 0.05f, v = j / 4f + t * 0.03f;
                f.plane(cx, cy + 0.02f, cz, 0.5f, 0, 0, 0, 0, -0.5f, u, v, u + 0.25f, v + 0.25f,
                    alpha(0xFFB8F4FF, 0.26f * fade), 0xF000F0);
                float u2 = -i / 5.3f - t * 0.04f, v2 = j / 5.3f + t * 0.045f;
                f.plane(cx, cy + 0.022f, cz, 0.5f, 0, 0, 0, 0, -0.5f, u2, v2, u2 + 0.19f, v2 + 0.19f,
                    alpha(0xFF90E8FF, 0.18f * fade), 0xF000F0);
            });
            // Walschatten über dem Grund
            if (whale[7] > 0.05f) {
                // The shadow is a soft disc of size 13 on the floor right under the whale,
                // darkening with both the whale's visibility and the glint.
                float wg = ground(stage, whale[0], whale[2]);
                float[] sh = at(stage, whale[0], wg + 0.05f, whale[2]);
                WorldQuads.ground(stage.shaded(ShowEffects.SOFT), sh[0], sh[1], sh[2], 13f,
                    alpha(0xFF02060E, 0.5f * whale[7] * glint));
            }
        }
    }

    // ---------- Das Riff -------------------------------------------------------------------------------------------
    private void reef(ArsenalStage stage, float t) {
        // Most reef pieces use this underwater light value; the pickles below use 0xF000F0
        // instead.
        int pack = lit(t);

        // Tang und Seegras wiegen sich in der Strömung
        for (int i = 0; i < Leviathan.KELP.length; i++) {
            float[] f = Leviathan.KELP[i];
            float from = (float) Math.hypot(f[0], f[1]);
            float growth = Leviathan.grown(i, from, t);
            if (growth <= 0.01f) {
                continue;
            }
            // f[2] holds the full segment count. Growth sets how many are drawn: with total 5 and
            // growth 0.5, segs is 2.5, so three segments are drawn and the last is half height.
            int total = (int) f[2];
            float segs = total * Math.min(1f, growth);
            float base = ground(stage, f[0], f[1]);
            float px = f[0], pz = f[1], py = base;
            for (int s = 0; s < Math.ceil(segs); s++) {
                float part = Math.min(1f, segs - s);
                // Sway is sampled at each segment's mid-height, normalised by the full total, so a
                // half-grown stalk bends like the lower part of a grown one.
                float sway = Leviathan.sway(f[0], f[1], (s + 0.5f) / total, t);
                // The lean points along atan2(x, z) plus 90°, at right angles to the line from the
                // eye to the stalk.
                double lean = Math.atan2(f[0], f[1]) + Math.PI / 2;
                float[] v = at(stage, px, py + 0.5f * part, pz);
                boolean top = s == total - 1 || s + 1 >= Math.ceil(segs);
                stage.meshBlock(top ? KELP_TOP : KELP, v[0], v[1], v[2], part, yaw(stage, (float) Math.toDegrees(lean)),
                    (float) Math.toDegrees(sway) * 0.6f, 0, 0xFFFFFF, 1f, pack);
                // Chains the segments: the next base moves sideways by sin(sway) and up by
                // cos(sway), each times that segment's height, so the bends add up towards the
                // tip.
                px += (float) Math.sin(lean) * (float) Math.sin(sway) * part;
                pz += (float) Math.cos(lean) * (float) Math.sin(sway) * part;
                py += part * (float) Math.cos(sway);
            }
        }
        for (int i = 0; i < Leviathan.GRASS.length; i++) {
            float[] f = Leviathan.GRASS[i];
            // The first argument to grown is offset per kind (grass +3, coral +5, pickles +2),
            // while kelp passes i unchanged.
            float growth = Leviathan.grown(i + 3, (float) Math.hypot(f[0], f[1]), t);
            if (growth <= 0.01f) {
                continue;
            }
            float ground = ground(stage, f[0], f[1]);
            float sway = (float) Math.toDegrees(Leviathan.sway(f[0], f[1], 0.6f, t)) * 0.5f;
            // Indices 0, 3, 6 and so on get two stacked halves, with the upper one bending 1.6
            // times as far; the others are single grass blocks.
            if (i % 3 == 0) { // hohes Seegras
                float[] low = at(stage, f[0], ground + 0.5f * growth, f[1]);
                stage.meshBlock(TALL_LOW, low[0], low[1], low[2], growth,
                    yaw(stage, (float) Math.toDegrees(Math.atan2(f[0], f[1])) + 90), sway, 0, 0xFFFFFF, 1f, pack);
                float[] high = at(stage, f[0], ground + 1.5f * growth, f[1]);
                stage.meshBlock(TALL_HIGH, high[0], high[1], high[2], growth,
                    yaw(stage, (float) Math.toDegrees(Math.atan2(f[0], f[1])) + 90), sway * 1.6f, 0, 0xFFFFFF, 1f,
                    pack);
            } else {
                float[] v = at(stage, f[0], ground + 0.5f * growth, f[1]);
                stage.meshBlock(GRASS, v[0], v[1], v[2], growth,
                    yaw(stage, (float) Math.toDegrees(Math.atan2(f[0], f[1])) + 90), sway, 0, 0xFFFFFF, 1f, pack);
            }
        }
        // Korallen: Block + Fächer
        for (int i = 0; i < Leviathan.CORAL.length; i++) {
            float[] f = Leviathan.CORAL[i];
            float growth = Leviathan.grown(i + 5, (float) Math.hypot(f[0], f[1]), t);
            if (growth <= 0.01f) {
                continue;
            }
            int kind = (int) f[2];
            float ground = ground(stage, f[0], f[1]);
            float scale = 0.85f * growth;
            // Each coral keeps a fixed heading of i · 37 degrees, turned by yaw into the local
            // frame.
            float angle = yaw(stage, i * 37);
            // The block is sunk 0.35 into the floor. Its top is at ground + scale - 0.35, and the
            // fan is centred half a scale above that, so it sits on the block.
            float[] block = at(stage, f[0], ground + 0.5f * scale - 0.35f, f[1]);
            stage.meshBlock(CORAL_BLOCKS[kind], block[0], block[1], block[2], scale, angle, 0, 0, 0xFFFFFF, 1f, pack);
            float[] fan = at(stage, f[0], ground + scale - 0.35f + 0.5f * scale, f[1]);
            stage.meshBlock(CORAL_FANS[(kind + i) % CORAL_FANS.length], fan[0], fan[1], fan[2], scale, angle, 0, 0,
                0xFFFFFF, 1f, pack);
        }

        float glow = Leviathan.glow(t);
        // Meeresgurken leuchten
        for (int i = 0; i < Leviathan.PICKLES.length; i++) {
            float[] f = Leviathan.PICKLES[i];
            float growth = Leviathan.grown(i + 2, (float) Math.hypot(f[0], f[1]), t);
            if (growth <= 0.01f) {
                continue;
            }
            float ground = ground(stage, f[0], f[1]);
            float[] v = at(stage, f[0], ground + 0.5f * growth, f[1]);
            // Pickles use the packed value 0xF000F0 instead of pack, and each one adds a pulsing
            // light of radius 1.4 times its growth that follows glow.
            stage.meshBlock(PICKLE, v[0], v[1], v[2], growth, yaw(stage, i * 53), 0, 0, 0xFFFFFF, 1f, 0xF000F0);
            float twinkle = 0.85f + 0.15f * Ease.sin(t * 3f + i);
            stage.light(v[0], v[1] + 0.1f, v[2], 1.4f * growth, alpha(0xFFB8FF8A, 0.35f * glow * twinkle));
        }
    }

    // ---------- Schwärme -------------------------------------------------------------------------------------------
    private void fish(ArsenalStage stage, float t) {
        // All creatures share stage.pose. Every creature call must be matched by
        // pose.method_22909() later in the same loop step, so no continue may come between the
        // two.
        int pack = lit(t);
        class_4587 pose = stage.pose;

        // Kabeljaue
        for (int i = 0; i < 36; i++) {
            // f[0..2] is the position, f[3] the heading in degrees and f[4] the visibility, which
            // also scales the fish size.
            float[] f = Leviathan.cod(i, t);
            if (f[4] <= 0.01f) {
                continue;
            }
            class_10042 state = new class_10042();
            // The offsets i·7, i·11 and i·13 here and below give each fish a different field_53328
            // value at the same t.
            state.field_53328 = t * 20f + i * 7;
            state.field_53458 = true;
            state.field_61820 = pack;
            state.field_61821 = 0;
            creature(pose, at(stage, f[0], f[1], f[2]), yaw(stage, f[3]), 0.95f * f[4]);
            stage.collector.method_73490(cod, state, pose, class_12249.method_75994(COD), pack,
                class_4608.field_21444, WHITE, null, 0, null);
            pose.method_22909();
        }
        // Korallenfische
        for (int i = 0; i < 12; i++) {
            float[] f = Leviathan.tropical(i, t);
            if (f[4] <= 0.01f) {
                continue;
            }
            // The height f[1] is taken above the floor at SPOTS[i % SPOTS.length], not at the
            // fish's own x and z.
            float ground = ground(stage, Leviathan.SPOTS[i % Leviathan.SPOTS.length][0],
                Leviathan.SPOTS[i % Leviathan.SPOTS.length][1]);
            class_10076 state = new class_10076();
            state.field_53328 = t * 20f + i * 11;
            state.field_53458 = true;
            state.field_61820 = pack;
            state.field_61821 = 0;
            creature(pose, at(stage, f[0], ground + f[1], f[2]), yaw(stage, f[3]), 1.1f * f[4]);
            // Colours repeat every six fish, so fish 6 uses the same colour as fish 0.
            stage.collector.method_73490(tropical, state, pose, class_12249.method_75994(TROPICAL), pack,
                class_4608.field_21444, FISH_COLOURS[i % FISH_COLOURS.length], null, 0, null);
            pose.method_22909();
        }
        // Kugelfische
        for (int i = 0; i < 2; i++) {
            float[] f = Leviathan.puffer(i, t);
            if (f[5] <= 0.01f) {
                continue;
            }
            class_10017 state = new class_10017();
            state.field_53328 = t * 20f + i * 13;
            state.field_61820 = pack;
            state.field_61821 = 0;
            float[] v = at(stage, f[0], f[1], f[2]);
            // When f[4] > 0.5 the big model is used at 0.7 + 0.3·f[4] (0.85..1.0); otherwise the
            // small one at 1 + 0.4·f[4] (1.0..1.2). Both are multiplied by the visibility f[5].
            boolean big = f[4] > 0.5f;
            float scale = (big ? 0.7f + 0.3f * f[4] : 1f + 0.4f * f[4]) * f[5];
            creature(pose, v, yaw(stage, f[3]), scale);
            class_3879 model = big ? pufferBig : pufferSmall;
            stage.collector.method_73490(model, state, pose, class_12249.method_75994(PUFFER), pack,
                class_4608.field_21444, WHITE, null, 0, null);
            pose.method_22909();
        }
    }

    /** Pose für ein Tiermodell: verschieben, drehen, skalieren und wie im Entity-Renderer spiegeln. */
    private void creature(class_4587 pose, float[] at, float yaw, float scale) {
        // Order matters: move to the point, rotate by 180 - yaw, scale, mirror X and Y, then shift
        // by -1.501 in the scaled, mirrored space. The caller closes the entry with method_22909
        // after submitting the model.
        pose.method_22903();
        pose.method_46416(at[0], at[1], at[2]);
        pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw));
        pose.method_22905(scale, scale, scale);
        pose.method_22905(-1f, -1f, 1f);
        pose.method_46416(0f, -1.501f, 0f);
    }

    // ---------- Leuchtkalmare --------------------------------------------------------------------------------------
    private void squids(ArsenalStage stage, float t) {
        // Squids use 0xF000F0 for their light. f[3] drives field_53582 and the glow strength, and
        // f[4] is the opacity.
        float glow = Leviathan.glow(t);
        class_4587 pose = stage.pose;
        for (int i = 0; i < 5; i++) {
            float[] f = Leviathan.squid(i, t);
            if (f[4] <= 0.01f) {
                continue;
            }
            class_10069 state = new class_10069();
            state.field_53328 = t * 20f + i * 17;
            state.field_53582 = 0.15f + 0.9f * f[3];
            state.field_53458 = true;
            state.field_61820 = 0xF000F0;
            state.field_61821 = 0;
            float ground = ground(stage, f[0], f[2]);
            float[] v = at(stage, f[0], ground + f[1], f[2]);
            // The heading spins with t · 20 degrees, offset by 60 degrees per squid.
            creature(pose, v, yaw(stage, t * 20f + i * 60), 1.15f);
            int colour = alpha(WHITE, f[4]);
            // Only at an opacity above 0.98 is method_75994 used; fainter squids go through
            // method_76000. whale() chooses the same way for its body.
            stage.collector.method_73490(squid, state, pose,
                f[4] > 0.98f ? class_12249.method_75994(SQUID) : class_12249.method_76000(SQUID),
                0xF000F0, class_4608.field_21444, colour, null, 0, null);
            pose.method_22909();
            stage.light(v[0], v[1] + 0.9f, v[2], 2.6f,
                alpha(0xFF5AFFD0, 0.28f * glow * f[4] * (0.7f + 0.3f * f[3])));
        }
    }

    // ---------- Der Wal --------------------------------------------------------------------------------------------
    private void whale(ArsenalStage stage, float t) {
        // w[0..2] is the position; w[3], w[4] and w[5] are the angles for the three rotations;
        // w[6] is the beat, w[7] the visibility and w[8] feeds look.
        float[] w = Leviathan.whale(t);
        if (w[7] <= 0.01f) {
            return;
        }
        float glow = Leviathan.glow(t);
        float[] v = at(stage, w[0], w[1], w[2]);
        WhaleModel.State state = new WhaleModel.State();
        state.field_53328 = t * 20f;
        state.field_53309 = false;
        state.beat = w[6];
        state.phase = t * 2.1f;
        // w[5] / 60 is clamped to ±0.5: a value of 45 gives 0.75, which becomes 0.5.
        state.turn = Ease.clamp(w[5] / 60f, -0.5f, 0.5f);
        state.look = -0.35f * w[8];
        state.field_61820 = lit(t);
        state.field_61821 = 0;

        class_4587 pose = stage.pose;
        pose.method_22903();
        pose.method_46416(v[0], v[1], v[2]);
        // Rotates about three axes, then scales by 14, shifts by a model-space offset, mirrors and
        // shifts by -1.501 like creature. The translations after the scale are therefore in model
        // units, not blocks.
        pose.method_22907(class_7833.field_40716.rotationDegrees(180f - yaw(stage, w[3])));
        pose.method_22907(class_7833.field_40714.rotationDegrees(w[4]));
        pose.method_22907(class_7833.field_40718.rotationDegrees(w[5]));
        float scale = 14f;
        pose.method_22905(scale, scale, scale);
        pose.method_46416(0f, -0.3450f, -0.3125f);
        pose.method_22905(-1f, -1f, 1f);
        pose.method_46416(0f, -1.501f, 0f);
        // Takes the larger of lit(t) and a fixed packed value, so the body never gets darker than
        // that floor.
        int light = Math.max(lit(t), class_765.method_23687(4, 10));
        boolean clear = w[7] > 0.98f;
        // Two passes with the same pose: the body fades with w[7], then the glow texture at
        // 0xF000F0 pulses with glow, w[7] and 0.8 + 0.2·Ease.sin.
        stage.collector.method_73490(whale, state, pose,
            clear ? class_12249.method_75994(SeaTextures.WHALE)
                : class_12249.method_76000(SeaTextures.WHALE),
            light, class_4608.field_21444, alpha(WHITE, w[7]), null, 0, null);
        stage.collector.method_73490(whale, state, pose,
            class_12249.method_76014(SeaTextures.WHALE_GLOW), 0xF000F0, class_4608.field_21444,
            alpha(WHITE, glow * w[7] * (0.8f + 0.2f * Ease.sin(t * 2.4f))), null, 0, null);
        pose.method_22909();

        // Gesang: Ringe um den Kopf
        float[][] rings = Leviathan.songs(t);
        float[] head = Leviathan.head(t);
        float[] hv = at(stage, head[0], head[1], head[2]);
        for (float[] r : rings) {
            if (r[1] <= 0.01f) {
                continue;
            }
            stage.glow(ShowEffects.CIRCLE, hv[0], hv[1], hv[2], r[0], 0f, alpha(CYAN, r[1]));
            stage.glow(ShowEffects.CIRCLE, hv[0], hv[1], hv[2], r[0] * 1.02f, 0f, alpha(WHITE, 0.6f * r[1]));
            stage.glow(ShowEffects.CIRCLE, hv[0], hv[1], hv[2], r[0] * 0.8f, 0f, alpha(0xFFC8A0FF, 0.7f * r[1]));
            stage.light(hv[0], hv[1], hv[2], 5f, alpha(CYAN, 0.35f * r[1]));
        }
        // Schimmer um den Wal
        stage.light(v[0], v[1], v[2], 16f, alpha(0xFF3AB8FF, 0.08f * glow * w[7]));
    }

    // ---------- Die Perle ------------------------------------------------------------------------------------------
    private void pearl(ArsenalStage stage, float t) {
        // Uses the same ground-coupled position as tool and the pearl sparks, so all three stay
        // together.
        float[] p = pearlAt(stage, t);
        if (p[4] <= 0.01f || p[3] <= 0.01f) {
            return;
        }
        float size = p[3];
        // Only the outer light pulses; the two inner lights and the halo keep a size fixed to the
        // pearl size.
        float pulse = 0.85f + 0.15f * Ease.sin(t * 6f);
        stage.light(p[0], p[1], p[2], 4.5f * size * pulse, alpha(CYAN, 0.8f));
        stage.light(p[0], p[1], p[2], 2.4f * size, alpha(0xFFC8FFFF, 0.9f));
        stage.light(p[0], p[1], p[2], 1.1f * size, alpha(WHITE, 1f));
        stage.glow(ShowEffects.CIRCLE, p[0], p[1], p[2], 1.5f * size, t * 1.5f, alpha(0xFFC8A0FF, 0.8f));
        WorldQuads.billboard(stage.shaded(BUBBLE), p[0], p[1], p[2], 0.9f * size, 0, stage.right, stage.up,
            alpha(0xFFE8FFFF, 0.8f));
        stage.item(40, stage.tool, p[0], p[1], p[2], 0.75f * size, t * 70f, 0f, 0f, class_4608.field_21444);
    }

    // ---------- Die Fontäne ----------------------------------------------------------------------------------------
    private void geyser(ArsenalStage stage, float t) {
        // A tube of 14 sides and 6 stacked bands, each a slice of the jet height.
        float jet = Leviathan.geyser(t);
        if (jet <= 0.05f) {
            return;
        }
        float[] base = onGround(stage, Leviathan.SPRING[0], 0f, Leviathan.SPRING[1]);
        ViewQuads f = stage.shaded(SeaTextures.WATER);
        int tube = 14, rings = 6;
        for (int r = 0; r < rings; r++) {
            float y0 = jet * r / rings, y1 = jet * (r + 1) / rings;
            // The radius grows with the square of the band fraction from 0.55 at the base to 1.0
            // at the top, plus a 0.06 wobble; band 3 gives 0.55 + 0.45·0.25 = 0.6625.
            float rad0 = 0.55f + 0.45f * (float) Math.pow(r / (float) rings, 2.0)
                + 0.06f * Ease.sin(t * 9f + r);
            float rad1 = 0.55f + 0.45f * (float) Math.pow((r + 1) / (float) rings, 2.0)
                + 0.06f * Ease.sin(t * 9f + r + 1);
            for (int k = 0; k < tube; k++) {
                double a0 = Math.PI * 2 * k / tube, a1 = Math.PI * 2 * (k + 1) / tube;
                // u wraps the texture twice around the tube. v moves by t·3 every frame, so the
                // texture scrolls along the jet.
                float u0 = (float) k / tube * 2f, u1 = (float) (k + 1) / tube * 2f;
                float v0 = y0 / 2f - t * 3f, v1 = y1 / 2f - t * 3f;
                f.corners(
                    base[0] + (float) Math.cos(a0) * rad0, base[1] + y0, base[2] + (float) Math.sin(a0) * rad0,
                    base[0] + (float) Math.cos(a1) * rad0, base[1] + y0, base[2] + (float) Math.sin(a1) * rad0,
                    base[0] + (float) Math.cos(a1) * rad1, base[1] + y1, base[2] + (float) Math.sin(a1) * rad1,
                    base[0] + (float) Math.cos(a0) * rad1, base[1] + y1, base[2] + (float) Math.sin(a0) * rad1,
                    u0, v0, u1, v0, u1, v1, u0, v1, alpha(0xFF7CCFFF, 0.72f), 0xF000F0);
            }
        }
        stage.light(base[0], base[1] + jet, base[2], 2.6f, alpha(FOAM, 0.6f));
        stage.light(base[0], base[1] + jet * 0.5f, base[2], 3.2f, alpha(0xFF60C8FF, 0.25f));
        // A foam disc around the base; its radius breathes between values set by 1.6 +
        // 0.3·Ease.sin(t·7).
        WorldQuads.ground(stage.glowing(ShowEffects.CIRCLE), base[0], base[1] + 0.05f, base[2],
            1.6f + 0.3f * Ease.sin(t * 7f), alpha(FOAM, 0.6f));
    }

    // ---------- Lichtstrahlen --------------------------------------------------------------------------------------
    private void rays(ArsenalStage stage, float t, boolean under) {
        float level = Leviathan.level(t);
        // Rays appear only when the camera is under water and fade in as the level rises from 3 to
        // 6: at level 4.5 they are at half strength.
        float strength = (under ? 1f : 0f) * Leviathan.light(t) * Ease.clamp((level - 3f) / 3f, 0f, 1f);
        if (strength <= 0.02f) {
            return;
        }
        for (int i = 0; i < 11; i++) {
            // Each ray steps the angle by 2.39 radians and the radius by 1.5, which spreads the
            // eleven rays over a spiral rather than along one line.
            double a = i * 2.39 + 0.15 * Math.sin(t * 0.3 + i);
            float r = 2.5f + 1.5f * i;
            float lx = (float) Math.sin(a) * r, lz = (float) Math.cos(a) * r;
            float wander = 0.8f * Ease.sin(t * 0.5f + i * 1.7f);
            float[] top = at(stage, lx, level, lz);
            // The foot of each ray is shifted 4 plus wander to the right and 1.5 ahead of its top
            // and rests 0.3 above the floor there, so all rays slant the same way.
            float[] bot = at(stage, lx + 4f + wander, ground(stage, lx + 4f + wander, lz + 1.5f) + 0.3f, lz + 1.5f);
            float fade = 0.6f + 0.4f * Ease.sin(t * 0.9f + i * 2.1f);
            // Widths cycle through 0.6, 0.95 and 1.3 using i % 3.
            stage.beam(top, bot, 0.6f + 0.35f * (i % 3), alpha(0xFFD8F8FF, 0.11f * strength * fade));
        }
    }

    // ---------- Die See: Spiegeldecke / Wirbeldecke / Unterwasser-Fläche --------------------------------------------
    private void sea(ArsenalStage stage, float t, boolean under) {
        float level = Leviathan.level(t), funnel = Leviathan.funnel(t);
        if (level < 0.05f) {
            return;
        }
        float swirl = Leviathan.swirl(t);
        at(stage, 0f, 0f, 0f);
        ViewQuads surface = stage.shaded(SeaTextures.WATER);
        // A second, glowing layer exists only under water; each quad of the surface is then also
        // drawn into it.
        ViewQuads under2 = under ? stage.glowing(SeaTextures.WATER) : null;
        // The ring count is the largest index whose radius is at most dome1. For dome 104.96,
        // dome1 is 94.46, RINGS[22] = 88 fits and 110 does not, so 22 rings are used. For dome 170
        // the cap is 140, index 24.
        float dome1 = Math.min(dome * 0.9f, RINGS[RINGS.length - 1]);
        int rings = 0;
        while (rings < RINGS.length - 1 && RINGS[rings + 1] <= dome1) {
            rings++;
        }

        float[][] prev = null;
        // Ring 0 has radius 0, so all its vertices meet at the centre and the first band is a fan
        // of quads with one collapsed edge.
        for (int r = 0; r <= rings; r++) {
            float radius = RINGS[r];
            float[][] vertices = new float[AROUND + 1][];
            float slope = Leviathan.surface(radius, t);
            // The inner rings rotate their texture more: up to radius 5 the factor is capped at
            // 1.8, at radius 9 it is 1, and at 88 it is about 0.1.
            float spin = swirl * Math.min(1.8f, 9f / Math.max(4f, radius));
            for (int a = 0; a <= AROUND; a++) {
                double phi = Math.PI * 2 * a / (double) AROUND;
                // A small ripple plus a three-armed wave whose height scales with funnel; without
                // a funnel only the 0.07 ripple remains.
                float bump = 0.07f * Ease.sin(radius * 0.9f - t * 2.2f + (float) phi * 3f)
                    + 0.30f * funnel * Ease.sin((float) phi * 3f + radius * 0.45f - t * 4f); // 3 Arme
                float[] p = at(stage, (float) Math.sin(phi) * radius, slope + bump, (float) Math.cos(phi) * radius);
                // Texture coordinates come from the position rotated by spin, one texture tile per
                // 7 blocks, plus a slow drift.
                float u = (float) (Math.sin(phi + spin) * radius) / 7f + t * 0.03f;
                float v = (float) (Math.cos(phi + spin) * radius) / 7f + t * 0.02f;
                vertices[a] = new float[]{p[0], p[1], p[2], u, v};
            }
            if (prev != null) {
                // The outer quarter of dome1 fades out: with dome1 94.46, full strength lasts to
                // 70.85, the ring at 88 gets about 0.27, and the edge reaches 0.
                float fade = Ease.clamp(1f - (radius - dome1 * 0.75f) / (dome1 * 0.25f), 0f, 1f);
                // Under water the surface is a pale tint; above it, the colour comes from
                // WorldQuads.mix of two blues with funnel as the blend, and the opacity rises with
                // the funnel.
                int col = under ? alpha(0xFF9FE6FF, 0.5f * fade)
                    : alpha(WorldQuads.mix(0xFF2E6CC8, 0xFF16488E, funnel, 1f), (0.72f + 0.2f * funnel) * fade);
                for (int a = 0; a < AROUND; a++) {
                    float[] p0 = prev[a], p1 = prev[a + 1], p2 = vertices[a + 1], p3 = vertices[a];
                    // Seen from below, the corners go in reversed order so the face points towards
                    // the camera.
                    if (under) {
                        quadUvFlip(surface, p0, p1, p2, p3, col);
                    } else {
                        quadUv(surface, p0, p1, p2, p3, col);
                    }
                    if (under2 != null) { // von unten gesehen zusätzlich leuchtend
                        quadUvFlip(under2, p0, p1, p2, p3, alpha(0xFFB8F4FF, 0.22f * fade * Leviathan.light(t)));
                    }
                }
            }
            prev = vertices;
        }

        // Neun Spiralarme des Wirbels: ziehende Streifen mit dem Drehsinn
        if (funnel > 0.05f) {
            float near = 0f;
            // Finds the first radius, in steps of 0.5 up to 20, where the surface is at least 0.3;
            // the spiral arms start there.
            while (near < 20f && Leviathan.surface(near, t) < 0.3f) {
                near += 0.5f;
            }
            for (int arm = 0; arm < 9; arm++) {
                float[] prevP = null;
                for (float r = near; r < near + 14f; r += 1.2f) {
                    // The angle grows by 0.22 per block of radius, bending each of the nine arms
                    // into a spiral that turns with swirl. The foam fades linearly to zero over
                    // the 14 blocks.
                    double a = Math.PI * 2 * arm / 9.0 + swirl * 1.2f + r * 0.22f;
                    float lx = (float) Math.sin(a) * r, lz = (float) Math.cos(a) * r;
                    float[] p = at(stage, lx, Leviathan.surface(r, t) + 0.08f, lz);
                    if (prevP != null) {
                        stage.beam(prevP, p, 0.18f + 0.1f * (arm % 3),
                            alpha(FOAM, 0.45f * funnel * (1f - (r - near) / 14f)));
                    }
                    prevP = p;
                }
            }
        }
        // Lichtschein über der Wasseroberfläche
        if (under) {
            // The glow is placed at a fixed local point 30 above the water level and drawn with
            // dome as the last argument.
            float[] star = at(stage, 18f, level + 30f, 22f);
            stage.skyGlow(ShowEffects.SOFT, star[0], star[1], star[2], 26f, 0f, alpha(0xFFE8FFFF, 0.3f * Leviathan.light(t)),
                dome);
        }
    }

    /**
     * Passes the corners in order a, b, c, d, with the texture coordinates of each taken from its
     * elements 3 and 4.
     */
    private static void quadUv(ViewQuads f, float[] a, float[] b, float[] c, float[] d, int col) {
        f.corners(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2],
            a[3], a[4], b[3], b[4], c[3], c[4], d[3], d[4], col, 0xF000F0);
    }

    /**
     * Same quad with b and d swapped, so it has the opposite winding and its face points the other
     * way.
     */
    private static void quadUvFlip(ViewQuads f, float[] a, float[] b, float[] c, float[] d, int col) {
        f.corners(a[0], a[1], a[2], d[0], d[1], d[2], c[0], c[1], c[2], b[0], b[1], b[2],
            a[3], a[4], d[3], d[4], c[3], c[4], b[3], b[4], col, 0xF000F0);
    }

    // ---------- Dunst unter Wasser ----------------------------------------------------------------------------------
    private void haze(ArsenalStage stage, float t) {
        // Blends toward the darker blue as the light drops. A light of 1 gives 0, 0.69 gives 0.5
        // and 0.38 gives 1; the same factor also raises the opacity from 0.13.
        float warm = (1f - Leviathan.light(t)) / 0.62f;
        int near = WorldQuads.mix(0xFF0E5C8A, 0xFF041836, warm, 1f);
        ViewQuads f = stage.glowing(ShowEffects.FLAT);
        // Six shells of 16 × 8 quads, 768 in total, drawn into the same glowing layer.
        int segs = 16, stacks = 8;
        for (float r : HAZE) {
            int col = alpha(near, 0.13f + 0.05f * warm);
            for (int i = 0; i < stacks; i++) {
                // The latitudes run from -90° to +90° in eight steps.
                double t0 = Math.PI * (i / (double) stacks - 0.5), t1 = Math.PI * ((i + 1) / (double) stacks - 0.5);
                for (int j = 0; j < segs; j++) {
                    double a0 = Math.PI * 2 * j / segs, a1 = Math.PI * 2 * (j + 1) / segs;
                    facing(f, sphere(a0, t0, r), sphere(a1, t0, r), sphere(a1, t1, r), sphere(a0, t1, r), col);
                }
            }
        }
    }

    /**
     * Azimuth runs around the vertical axis, altitude measures from the horizontal plane, and y is
     * up.
     */
    private static float[] sphere(double az, double alt, float r) {
        return new float[]{(float) (Math.cos(alt) * Math.cos(az)) * r, (float) (Math.sin(alt)) * r,
            (float) (Math.cos(alt) * Math.sin(az)) * r};
    }

    private static void facing(ViewQuads f, float[] a, float[] b, float[] c, float[] d, int col) {
        // Wickelordnung so, dass die Vorderseite zur Mitte zeigt
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        // The normal comes from the cross product of (b - a) and (c - a), and the test point is
        // the middle of the diagonal a–c. The shell points are used without at(), so they sit
        // around the origin of the same camera-relative space, and a positive dot product means
        // the face points away from that origin.
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float cx = (a[0] + c[0]) / 2, cy = (a[1] + c[1]) / 2, cz = (a[2] + c[2]) / 2;
        if (nx * cx + ny * cy + nz * cz > 0) {
            f.corners(a[0], a[1], a[2], d[0], d[1], d[2], c[0], c[1], c[2], b[0], b[1], b[2], col, col, col, col, 0xF000F0);
        } else {
            f.corners(a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2], col, col, col, col, 0xF000F0);
        }
    }
}
