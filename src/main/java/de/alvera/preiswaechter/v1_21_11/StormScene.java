/*
 * Stages a timed storm effect around the player: a dark sky dome, a rotating cloud wall with a
 * lid, blocks torn out of the ground, lightning, rain, a ball of lightning, a barrage of strikes
 * on a target point, sunlight and a rainbow. setUp measures a scale and samples ground blocks.
 * events spawns one-off particles, shockwaves and debris as timeline marks pass. draw rebuilds
 * each visual layer every frame from the scene time, mostly through StormEye curves such as wall,
 * burst, spin and lightning. Draw code works in camera-relative floats, while events adds
 * camX/camY/camZ back for world coordinates. setUp must run before events or draw, because both
 * index the arrays it fills.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.StormEye;

import java.util.Random;

import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_765;

import static de.alvera.preiswaechter.draw.arsenal.Ease.mix;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

/**
 * Sturmszene: ein Orkan mit Auge um den Spieler, herausgerissene Blöcke,
 * Blitze, ein Kugelblitz, eine Einschlagsalve auf den Zielpunkt und zum
 * Schluss Sonnenlicht und ein Regenbogen.
 */
final class StormScene implements Summoning {
    // ------------------------------------------------------ Palette
    private static final int CLOUD = 0xFF5A6474;       // Wolkenmauer
    private static final int SUN = 0xFFFFE8B0;
    private static final int BOLT_HALO = 0xFF8CB4FF;   // Blitzschein
    private static final int BOLT_CORE = 0xFFF4F8FF;   // Blitzkern
    private static final int WHITE = 0xFFFFFFFF;

    // ------------------------------------------------------ Gemessenes
    private float dome = 170F;   // Renderweite, Bezugsgröße für Himmel und Ferne
    private float fit = 1F;      // Maßstab des Sturms, passend zur Renderweite
    /**
     * Block state sampled under each StormEye.TORN entry in setUp, index-aligned with TORN and
     * tornGround; it stays empty until setUp runs, so indexing it earlier fails.
     */
    private class_2680[] torn = new class_2680[0];
    /**
     * Ground height under each torn piece minus stage.midY, stored once in setUp and passed as the
     * y of view(), so shadows, dust and the flight start sit on that ground.
     */
    private float[] tornGround = new float[0]; // y relativ zur Mitte

    @Override public float ahead() {
        return 1F;
    }

    @Override public float headroom() {
        return 4F;
    }

    // -------------------------------------------------------------------- Setup

    @Override public void setUp(ArsenalStage stage) {
        // Runs both make() calls before any drawing, since draw reads BigTextures.STORM and
        // ShowEffects.SOFT and FLAT.
        BigTextures.make();
        ShowEffects.make();
        stage.scanCells(12);

        // The measured value is multiplied by 16 and by 0.82, then clamped to 60..170. For
        // example, 12 gives 12 × 16 × 0.82 = 157.44, which stays as it is, while 4 gives 52.48 and
        // is raised to 60.
        dome = max(60F, min(170F, class_310.method_1551().field_1690.method_38521() * 16 * 0.82F));
        // Maßstab, mit dem Mauer und Höhe des Sturms in die Kuppel passen.
        double usable = hypot(62.0, 105.0);
        // usable is the distance from the feet to the top rim of a full-size wall (radius 62,
        // height 105), about 121.94. fit shrinks the storm so that rim lands at 85 % of the dome.
        // Dome 100 gives 85 / 121.94 ≈ 0.70, dome 170 gives 1.19 and is capped at 1, and dome 60
        // gives 0.42 and is raised to 0.5.
        fit = max(0.5F, min(1F, dome * 0.85F / (float) usable));

        // Both arrays are reallocated to TORN's size, so the index i in draw and events points at
        // the same piece in all three.
        torn = new class_2680[StormEye.TORN.size()];
        tornGround = new float[StormEye.TORN.size()];
        for (int i = 0; i < torn.length; i++) {
            StormEye.Torn t = StormEye.TORN.get(i);
            double g = stage.groundAt(t.s(), t.f());
            // lastScanned is read immediately after groundAt for the same (s, f) cell, so these
            // two lines belong together in this order.
            torn[i] = stage.lastScanned();
            tornGround[i] = (float) (g - stage.midY);
        }
    }

    // ----------------------------------------------------------- Helfer

    private static int alpha(int rgb, float a) {
        // Applies the fade factor a to a colour through WorldQuads.mix, blending the colour with
        // itself at weight 0. Every fade in this class goes through here.
        return WorldQuads.mix(rgb, rgb, 0, a);
    }

    private static float[] eye(ArsenalStage s) {
        // Eye position relative to the camera; draw code builds all its geometry from such
        // camera-relative points.
        return new float[]{(float) (s.eyeX - s.camX), (float) (s.eyeY - s.camY), (float) (s.eyeZ - s.camZ)};
    }

    private static float[] feet(ArsenalStage s) {
        float[] e = eye(s);
        // 1.62 below the eye gives the foot level on which round, sunlight and the final shockwave
        // are centred.
        e[1] -= 1.62F;
        return e;
    }

    /** Punkt auf einem Kreis um die Füße, in Blickrichtung ausgerichtet. */
    private static float[] round(ArsenalStage s, float degrees, float radius, float up) {
        // Angle 0 points along the view direction (aheadX/aheadZ) and 90 points to the right, on
        // the ground plane. Degrees 90 with radius 10 yields feet + 10 × right; up is added to y
        // only.
        double rad = toRadians(degrees);
        float side = (float) sin(rad) * radius;
        float ahead = (float) cos(rad) * radius;
        float[] f = feet(s);
        return new float[]{
                f[0] + (float) (s.rightX * side + s.aheadX * ahead),
                f[1] + up,
                f[2] + (float) (s.rightZ * side + s.aheadZ * ahead)};
    }

    /**
     * Radius der Wand in Höhe {@code up}: nach oben weiter, beim Losbruch
     * aufgebläht. Skaliert mit {@link #fit}.
     */
    private float wallRadius(float up, float time) {
        // k is 0 at the ground and 1 at the full wall height of 105 × fit, so before scaling the
        // radius goes from 46 to 62. Burst adds up to 70 %: burst 1 at the top with fit 1 gives 62
        // × 1.7 = 105.4.
        float k = up / (105F * fit);
        return mix(46F, 62F, k) * fit * (1F + 0.7F * StormEye.burst(time));
    }

    /** Ruhepunkt in Bühnenkoordinaten. */
    private float[] stagePlace(ArsenalStage s, float[] rest) {
        // Returns what stage.view makes of the stored point. Callers treat the result as
        // camera-relative and add camX/camY/camZ where they need world coordinates.
        return s.view(rest[0], rest[1], rest[2]);
    }

    /** Das Werkzeug schwebt über dem Zielpunkt. */
    @Override public float[] tool(ArsenalStage stage, float time) {
        float[] v = toolAt(stage, time);
        // The fourth value 1.2 matches the base scale at which strike draws the tool, before its
        // pop-in factor.
        return new float[]{v[0], v[1], v[2], 1.2F};
    }

    private float[] toolAt(ArsenalStage stage, float time) {
        float[] v = stagePlace(stage, StormEye.STRUCK);
        // Hovers 1.1 above STRUCK and bobs by 0.1 with Ease.sin(time × 2). strike uses the same
        // point for the item and its crackle bolts.
        v[1] += 1.1F + 0.1F * Ease.sin(time * 2F);
        return v;
    }

    // ------------------------------------------------------------- Ereignisse

    @Override public void events(ArsenalStage s, float time, float dt) {
        float q = ArsenalStage.quality();
        // Wind gates the gust particles below. With dt = 1/60, q = 1 and wind 0.5, the chance per
        // call is 0.5. At most one particle spawns per call, even when dt × 60 × q × wind exceeds
        // 1.
        float wind = StormEye.wind(time);

        // Vom Wind aufgewirbelte Teilchen, tangential um den Spieler.
        if (wind > 0.05F && s.random.nextFloat() < dt * 60F * q * wind) {
            float at = s.random.nextFloat() * 360F;
            // Spawns 6 to 34 out from the feet at a random angle and 0.3 to 3.3 above them. The
            // point is camera-relative, which is why add receives it with camX etc. added.
            float[] p = round(s, at, 6F + s.random.nextFloat() * 28F,
                    0.3F + s.random.nextFloat() * 3F);
            // Adding 90° to the spawn angle gives the tangent, so particles circle the player
            // instead of flying outwards. The speed 6 + 10 × wind (11 at wind 0.5) is split into
            // right and ahead components the same way round splits a radius.
            double rad = toRadians(at + 90F);
            boolean foam = s.random.nextBoolean();
            ArsenalStage.Bit bit = s.add(foam ? 10 : 12,
                    p[0] + s.camX, p[1] + s.camY, p[2] + s.camZ);
            float sp = 6F + 10F * wind;
            float lx = (float) sin(rad) * sp;
            float lz = (float) cos(rad) * sp;
            bit.vx = (float) (s.rightX * lx + s.aheadX * lz);
            bit.vz = (float) (s.rightZ * lx + s.aheadZ * lz);
            // Upward speed 1 + 3 × wind lifts the gusts more as the wind grows.
            bit.vy = 1F + 3F * wind;
            if (foam) {
                bit.spin = s.spread(8F);
                bit.look(2.5F, 0.18F, 0.16F, -9795014, -10850256);
            } else {
                bit.look(2F, 0.2F, 0.5F, -2136958840, 8419432);
            }
        }

        // Erst staubt es am Boden der Erdstücke, später sprühen Funken.
        for (int i = 0; i < StormEye.TORN.size(); i++) {
            StormEye.Torn t = StormEye.TORN.get(i);
            // Uses the same view point as the shadow spot in blocks, so dust and sparks appear
            // where the piece left the ground.
            float[] g = s.view(t.s(), tornGround[i], t.f());
            // Dust marks the moment the piece tears out (t.at()); sparks follow 1.3 after
            // t.back().
            if (Summoning.passed(s, time, t.at())) {
                s.dust(g[0] + s.camX, g[1] + s.camY, g[2] + s.camZ, 2, 0.5F, -6252408, -9410472);
            }
            if (Summoning.passed(s, time, t.back() + 1.3F)) {
                s.sparks(g[0] + s.camX, g[1] + s.camY + 0.3, g[2] + s.camZ,
                        6, 2F, -4147032, -8357784, 0.1F, 0.3F);
            }
        }

        // Erdblitze: Funken und Druckwelle am Einschlag.
        for (StormEye.Bolt b : StormEye.BOLTS) {
            // Only ground bolts whose moment has passed produce impact effects; cloud bolts appear
            // only in lightning.
            if (!b.ground() || !Summoning.passed(s, time, b.at())) continue;
            // boltGround uses the spin at the bolt's own moment, so these effects land on the same
            // spot as the drawn bolt and its scorch mark.
            float[] g = boltGround(s, b, time);
            double gx = g[0] + s.camX;
            double gy = g[1] + s.camY;
            double gz = g[2] + s.camZ;
            s.sparks(gx, gy + 0.3, gz, 40, 9F, BOLT_CORE, BOLT_HALO, 0.18F, 0.6F);
            s.add(4, gx, gy + 1, gz).look(0.4F, 3F, 8F, BOLT_CORE, 9221375);
            s.shockwave(gx, gy, gz, 6F, 0.5F, BOLT_HALO);
        }

        // Salve der Einschläge rund um den Zielpunkt.
        float[] struck = stagePlace(s, StormEye.STRUCK);
        for (int i = 0; i < StormEye.STRIKES.size(); i++) {
            StormEye.Strike st = StormEye.STRIKES.get(i);
            if (!Summoning.passed(s, time, st.at())) continue;
            // Offsets ds and df are applied along the right and ahead axes from STRUCK, the same
            // offsets strike uses for the bolt ends. Cam coordinates are added for world space.
            double gx = struck[0] + st.ds() * s.rightX + st.df() * s.aheadX + s.camX;
            double gy = struck[1] + s.camY;
            double gz = struck[2] + st.ds() * s.rightZ + st.df() * s.aheadZ + s.camZ;
            s.sparks(gx, gy + 0.3, gz,
                    22, 9F, BOLT_CORE, BOLT_HALO, 0.16F, 0.7F);
            // Every third strike also gets a shockwave and every sixth a debris burst. Indices 0
            // and 6 get both; indices 3 and 9 get only the shockwave.
            if (i % 3 == 0) s.shockwave(gx, gy, gz, 9F, 0.5F, BOLT_HALO);
            if (i % 6 == 0) s.debris(gx, gy, gz, 3, s.ground, 7F, 0.6F, 1F);
        }

        // Erster Einschlag am Zielpunkt.
        if (Summoning.passed(s, time, 30F)) {
            // The first hit at 30 lines up with strike, which returns early before 30.
            double cx = struck[0] + s.camX;
            double gy = struck[1] + s.camY;
            double cz = struck[2] + s.camZ;
            s.add(5, cx, gy + 1, cz).look(0.7F, 1F, 18F, BOLT_CORE, 9221375);
            s.shockwave(cx, gy, cz, 22F, 1F, BOLT_HALO);
        }

        // Der große Einschlag.
        if (Summoning.passed(s, time, 32.6F)) {
            // The big hit at 32.6 marks the end of the scorch growth in strike. It comes just
            // after the tool pops in, at about 32.2.
            double cx = struck[0] + s.camX;
            double gy = struck[1] + s.camY;
            double cz = struck[2] + s.camZ;
            s.sparks(cx, gy + 0.3, cz, 160, 15F, BOLT_CORE, BOLT_HALO, 0.25F, 0.8F);
            s.add(4, cx, gy + 1.5, cz).look(0.9F, 5F, 18F, WHITE, 9221375);
            s.add(5, cx, gy + 1, cz).look(0.9F, 1F, 26F, BOLT_CORE, 9221375);
            s.shockwave(cx, gy, cz, 30F, 1.2F, BOLT_HALO);
            s.debris(cx, gy, cz, 12, s.ground, 9F, 0.8F, 1.4F);
        }
        if (Summoning.passed(s, time, 33.2F)) {
            float[] e = feet(s);
            // At 33.2 a wide shockwave of radius 50 spreads from the player's feet rather than
            // from the target.
            s.shockwave(e[0] + s.camX, e[1] + s.camY, e[2] + s.camZ, 50F, 1.6F, -2562832);
        }
    }

    // ==================================================================== Zeichnen

    @Override public void draw(ArsenalStage s, float time) {
        // Layers are drawn in this fixed order every frame, and most return early when their
        // StormEye factor is 0.01 or below. None of the draw methods change the fields, so no
        // state carries between frames.
        sky(s, time);
        wall(s, time);
        lid(s, time);
        blocks(s, time);
        lightning(s, time);
        rain(s, time);
        sunlight(s, time);
        ball(s, time);
        strike(s, time);
        rainbow(s, time);
    }

    /** Verdunkelter Himmel und Regenbogenhimmel — Kugel um das Auge. */
    private void sky(ArsenalStage s, float time) {
        float dark = StormEye.dark(time);
        float bow = StormEye.rainbow(time);
        // The dome shows while the storm darkens, or at 60 % strength while the rainbow shows:
        // dark 0 with bow 1 still gives strength 0.6.
        float strength = max(dark, 0.6F * bow);
        if (strength <= 0.01F) return;

        // open and burst steer only the colour, not the shape.
        float open = StormEye.eye(time);
        float burst = StormEye.burst(time);
        // The local dome is the quad batch; the radius comes from the field of the same name via
        // this.dome.
        ViewQuads dome = s.backdrop(ShowEffects.FLAT);
        float r = this.dome;
        // Kuppelschale von -12° bis 90°.
        float lift = -12F;
        float[] a = eye(s);
        int segs = 24;
        int rings = 8;
        for (int ring = 0; ring < rings; ring++) {
            // Eight rings split the 102° from -12° to 90° into 12.75° steps; ring 0 spans -12° to
            // 0.75°. Colour is computed per ring edge, so each quad fades from c0 at its lower
            // edge to c1 at its upper edge.
            float p0 = lift + (90F - lift) * ring / rings;
            float p1 = lift + (90F - lift) * (ring + 1) / rings;
            int c0 = skyColour(p0, open, burst, strength);
            int c1 = skyColour(p1, open, burst, strength);
            for (int seg = 0; seg < segs; seg++) {
                // 24 segments of 15° close the full circle; the last one ends at 360°, meeting the
                // first.
                float y0 = seg * 360F / segs;
                float y1 = (seg + 1) * 360F / segs;
                float[] p00 = sky(s, a, y0, p0, r);
                float[] p01 = sky(s, a, y1, p0, r);
                float[] p11 = sky(s, a, y1, p1, r);
                float[] p10 = sky(s, a, y0, p1, r);
                dome.corners(p00[0], p00[1], p00[2], p01[0], p01[1], p01[2],
                        p11[0], p11[1], p11[2], p10[0], p10[1], p10[2], c0, c0, c1, c1, 15728880);
            }
        }
    }

    /**
     * Point on a sphere of radius r around a. Yaw 0 is straight ahead, yaw 90 is to the right and
     * pitch 90 is straight up, with the same right/ahead mapping as round.
     */
    private static float[] sky(ArsenalStage s, float[] a, float yaw, float pitch, float r) {
        double ya = toRadians(yaw);
        double pi = toRadians(pitch);
        float lx = (float) (sin(ya) * cos(pi)) * r;
        float ly = (float) sin(pi) * r;
        float lz = (float) (cos(ya) * cos(pi)) * r;
        return new float[]{
                a[0] + (float) (s.rightX * lx + s.aheadX * lz),
                a[1] + ly,
                a[2] + (float) (s.rightZ * lx + s.aheadZ * lz)};
    }

    /**
     * Himmelsfarbe nach Höhenwinkel: grau und dunkel, beim Losbruch und
     * im offenen Auge zum Zenit hin hell und blau.
     */
    private static int skyColour(float pitch, float open, float burst, float strength) {
        // t runs from 0 at the horizon to 1 at 80° and shifts both the grey and the blue mix
        // toward their zenith values. The open eye only counts above 45° and counts fully from
        // 65°: pitch 55 with open 1 gives day 0.5, unless burst is higher.
        float t = Ease.clamp(pitch / 80F, 0, 1);
        float day = max(burst, open * Ease.clamp((pitch - 45F) / 20F, 0, 1));
        float r = mix(mix(0.24F, 0.16F, t), mix(0.62F, 0.32F, t), day);
        float g = mix(mix(0.27F, 0.18F, t), mix(0.78F, 0.52F, t), day);
        float b = mix(mix(0.32F, 0.23F, t), mix(0.98F, 0.92F, t), day);
        return ShowEffects.color(0.96F * strength, r, g, b);
    }

    // ----------------------------------------------- Die Wolkenwalze

    /** Die Wolkenmauer: zwei gegeneinander gedrehte Schichten, die mit dem Sturm in die Höhe wachsen. */
    private void wall(ArsenalStage s, float time) {
        float curtain = StormEye.wall(time);
        // The wall is fully opaque once curtain reaches 1/3, and it vanishes as burst goes to 1.
        // Curtain 0.2 with burst 0.5 gives 0.5 × 0.6 = 0.3.
        float visible = (1F - StormEye.burst(time)) * min(1F, 3F * curtain);
        if (visible <= 0.01F) return;

        float lightning = StormEye.lightning(time);
        // Height grows with curtain up to 105 × fit, the same full height that wallRadius and fit
        // are based on.
        float top = 105F * fit * curtain;
        ViewQuads walls = s.shaded(BigTextures.STORM);
        // 40 segments of 9° and 7 rows; the texture wraps four times around the circle.
        int segs = 40;
        int rows = 7;
        float[] layerTone = new float[]{0.75F, 0.25F};
        for (int layer = 0; layer < 2; layer++) {
            // The second layer sits 7 % further in, turns 1.35 times as fast and is drawn at 0.6
            // instead of 0.95 opacity, so the two layers slide against each other.
            float squeeze = layer == 0 ? 1F : 0.93F;
            float turn = StormEye.spin(time) * (layer == 0 ? 1F : 1.35F);
            // Flashes pull the grey toward a light colour by up to 55 %.
            int grey = WorldQuads.mix(layer == 0 ? CLOUD : -9800572, -4667160, 0.55F * lightning, 1F);
            for (int ring = 0; ring < rows; ring++) {
                float up0 = top * ring / rows;
                float up1 = top * (ring + 1) / rows;
                float r0 = wallRadius(up0, time) * squeeze;
                float r1 = wallRadius(up1, time) * squeeze;
                // Brightness rises from 0.75 at the base to 1.0 at the top edge. The lower edge of
                // row 3 gets 0.75 + 0.25 × 3/7 ≈ 0.857.
                int c0 = alpha(shade(grey, layerTone[0] + layerTone[1] * ring / rows), visible * (layer == 0 ? 0.95F : 0.6F));
                int c1 = alpha(shade(grey, layerTone[0] + layerTone[1] * (ring + 1) / rows), visible * (layer == 0 ? 0.95F : 0.6F));
                for (int seg = 0; seg < segs; seg++) {
                    float h0 = seg * 360F / segs;
                    float h1 = (seg + 1) * 360F / segs;
                    // turn / 90 shifts u with the spin, so the texture scrolls along with the
                    // rotating geometry.
                    float cx0 = seg * 4F / segs + turn / 90F;
                    float cx1 = (seg + 1) * 4F / segs + turn / 90F;
                    // v runs from 1 at the bottom of the wall to 0 at its top.
                    float v0 = 1F - (float) ring / rows;
                    float v1 = 1F - (float) (ring + 1) / rows;
                    float[] b00 = round(s, h0, r0, up0) /* innen unten */;
                    float[] b10 = round(s, h1, r0, up0);
                    float[] b11 = round(s, h1, r1, up1);
                    float[] b01 = round(s, h0, r1, up1) /* außen oben */;
                    //   b01 --- b11
                    //     |       |
                    //   b00 --- b10
                    quad(walls, b00, b10, b11, b01, new float[]{
                            cx0, v0, cx1, v0, cx1, v1, cx0, v1}, c0, c1);
                }
            }
        }
        // Billows use the same top and fade, so they grow and vanish with the wall.
        billows(s, time, top, visible, lightning);
    }

    /**
     * Wolkenballen an der Mauer; sie drehen mit, die oberen schneller als
     * die unteren.
     */
    private void billows(ArsenalStage s, float time, float top, float fade, float lightning) {
        // Seeded with a constant on every call, so the 96 puffs keep the same place, size and tone
        // each frame and move only with spin and wall size. Changing the order or number of
        // nextFloat calls reshuffles all of them.
        java.util.Random rng = new java.util.Random(4242);
        ViewQuads puffs = s.shaded(ShowEffects.SOFT);
        float spin = StormEye.spin(time);
        for (int i = 0; i < 96; i++) {
            float h = rng.nextFloat() * 360F;
            float up = rng.nextFloat();
            float inset = 0.8F + 0.14F * rng.nextFloat();
            float size = (9F + 15F * rng.nextFloat()) * fit;
            float roll = rng.nextFloat();
            float tone = rng.nextFloat() * 6.28F;
            // Rotation goes from 0.85 × spin at the bottom to 1.35 × spin at the top. The inset of
            // 0.8 to 0.94 keeps puffs just inside the wall radius at their height.
            float[] p = round(s, h + spin * (0.85F + 0.5F * up),
                    wallRadius(up * top, time) * inset, up * top);
            // Each puff's base is a random blend of two greys, brightened toward a light tone by
            // flashes.
            int col = WorldQuads.mix(WorldQuads.mix(-14275530, -7563610, roll, 1F),
                    -3615504, 0.5F * lightning, 1F);
            WorldQuads.billboard(puffs, p[0], p[1], p[2], size, tone, s.right, s.up,
                    alpha(col, 0.85F * fade));
        }
    }

    private static void quad(ViewQuads q, float[] b00, float[] b10, float[] b11, float[] b01,
                             float[] uv, int c0, int c1) {
        // The front face gets c0. The back face lists the corners in reverse order, with the uv
        // pairs reversed to match, and gets c1.
        q.corners(b00, b10, b11, b01, uv, c0, 15728880);
        // Rückseite, damit die Fläche von beiden Seiten sichtbar ist.
        q.corners(b01, b11, b10, b00, new float[]{uv[6], uv[7], uv[4], uv[5], uv[2], uv[3], uv[0], uv[1]},
                c1, 15728880);
    }

    private static int shade(int rgb, float k) {
        // Keeps the channel at shift 24 and scales the values at shifts 16, 8 and 0 by k; k below
        // 1 darkens the colour.
        float a = WorldQuads.channel(rgb, 24);
        return ShowEffects.color(a, WorldQuads.channel(rgb, 16) * k,
                WorldQuads.channel(rgb, 8) * k, WorldQuads.channel(rgb, 0) * k);
    }

    /**
     * Der dunkle Deckel auf der Mauer, mit dem offenen Auge in der Mitte.
     */
    private void lid(ArsenalStage s, float time) {
        float curtain = StormEye.wall(time);
        // Squaring curtain makes the lid lag the wall: at curtain 0.5 the wall is fully visible
        // but the lid only at 0.25.
        float visible = (1F - StormEye.burst(time)) * curtain * curtain;
        if (visible <= 0.01F) return;

        float lightning = StormEye.lightning(time);
        float top = 105F * fit * curtain;
        float bigR = wallRadius(top, time);
        // The lid spans from the eye hole to the wall's top radius. The + 0.5 keeps a small hole
        // even with the eye shut; eye 1 and fit 1 give a hole of 30.5 inside 62 at burst 0.
        float smallR = 30F * fit * StormEye.eye(time) + 0.5F;
        int ink = alpha(WorldQuads.mix(-13749184, -6640952, 0.45F * lightning, 1F), 0.97F * visible);
        ViewQuads dome = s.shaded(BigTextures.STORM);
        float spin = StormEye.spin(time);
        int segs = 40;
        int rings = 5;
        for (int ring = 0; ring < rings; ring++) {
            // Five rings split that span evenly; only ring 0, on the eye's rim, is lightened.
            float r0 = Ease.mix(smallR, bigR, (float) ring / rings);
            float r1 = Ease.mix(smallR, bigR, (float) (ring + 1) / rings);
            // Der innerste Ring hellt sich auf, je weiter das Auge offen ist.
            int col0 = ring == 0
                    ? WorldQuads.mix(ink, alpha(-3616548, 0.97F * visible), StormEye.eye(time) * 0.6F, 1F)
                    : ink;
            int col1 = ink;
            for (int seg = 0; seg < segs; seg++) {
                // The lid turns at 0.8 of the spin, slower than the wall's first layer.
                float h0 = seg * 360F / segs + spin * 0.8F;
                float h1 = (seg + 1) * 360F / segs + spin * 0.8F;
                float[] b00 = round(s, h0, r0, top);
                float[] b10 = round(s, h1, r0, top);
                float[] b11 = round(s, h1, r1, top);
                float[] b01 = round(s, h0, r1, top);
                float cx0 = seg * 4F / segs;
                float cx1 = (seg + 1) * 4F / segs;
                quad(dome, b00, b10, b11, b01, new float[]{
                        cx0, (float) ring / rings, cx1, (float) ring / rings,
                        cx1, (float) (ring + 1) / rings, cx0, (float) (ring + 1) / rings}, col0, col1);
            }
        }
    }

    // -------------------------------------------------- Die Trümmer fliegen

    /**
     * Ort eines fliegenden Erdstücks: vom Boden hinauf an die Mauer,
     * mit dem Wirbel kreisend.
     */
    private float[] tornAt(ArsenalStage s, int i, float time) {
        StormEye.Torn t = StormEye.TORN.get(i);
        // f is the flight progress. At f = 0 the piece sits 0.5 above its ground cell; at f = 1 it
        // sits on the wall at its reach height.
        float f = StormEye.flight(t, time);
        // atan2(s, f) matches round, where sin feeds the right axis and cos the ahead axis, so at
        // f = 0 the angle and start radius reproduce the cell. s 3 and f 4 give about 36.87° and
        // radius 5.
        double at = toDegrees(atan2(t.s(), t.f()));
        float reach = t.height() * fit;
        float start = (float) hypot(t.s(), t.f());
        // The piece ends at 90 % of the wall radius at its reach height. The swirl angle adds spin
        // × f × 1.1, so pieces only start circling as they rise.
        float end = Ease.mix(start, wallRadius(reach, time) * 0.9F, f);
        return round(s, (float) at + StormEye.spin(time) * f * 1.1F, end,
                Ease.mix(tornGround[i] + 0.5F, reach, f));
    }

    private void blocks(ArsenalStage s, float time) {
        float lightning = StormEye.lightning(time);
        // Both arguments are 8 plus up to 7 from lightning, capped at 15: lightning 0.5 gives 8 +
        // 3 = 11, and lightning 1 gives 15.
        int light = class_765.method_23687(min(15, 8 + (int) (7F * lightning)),
                min(15, 8 + (int) (7F * lightning)));
        for (int i = 0; i < StormEye.TORN.size(); i++) {
            StormEye.Torn t = StormEye.TORN.get(i);
            // Pieces not yet out are skipped, so the shadow spot and the block appear together.
            if (!StormEye.out(t, time)) continue;
            float[] g = s.view(t.s(), tornGround[i], t.f());
            WorldQuads.ground(s.shaded(ShowEffects.SOFT), g[0], g[1] + 0.03F, g[2],
                    1.3F, alpha(-15462388, 0.8F));
            float f = StormEye.flight(t, time);
            float[] v = tornAt(s, i, time);
            // The tumble angle grows with time since tear-out and with f, so a piece only spins
            // once airborne. The three axes turn at 1, 0.7 and 0.4 of it, and the block grows from
            // scale 1 to 2.6.
            float s2 = t.tumble() * (time - t.at()) * f;
            s.block(torn[i], v[0], v[1], v[2], 1F + 1.6F * f,
                    s2, s2 * 0.7F, s2 * 0.4F, light);
        }
    }

    // -------------------------------------------------- Die Blitze

    /** Einschlagpunkt eines Erdblitzes, mit der Mauer gedreht. */
    private float[] boltGround(ArsenalStage s, StormEye.Bolt b, float time) {
        // Radius is 16 plus around modulo 18; around 50 gives 16 + 14 = 30. The angle uses spin at
        // the bolt's own moment, so the point depends on the bolt and the camera frame but not on
        // the current time.
        float r = 16F + b.around() % 18F;
        return round(s, b.around() + StormEye.spin(b.at()), r, 0F);
    }

    /** Wolken- und Erdblitze, dazu die Brandflecken der Erdeinschläge. */
    private void lightning(ArsenalStage s, float time) {
        for (StormEye.Bolt b : StormEye.BOLTS) {
            // Each bolt shows for 0.28 after its moment and fades linearly: 0.14 in, fade is 0.5.
            if (time < b.at() || time >= b.at() + 0.28F) continue;
            float fade = 1F - (time - b.at()) / 0.28F;
            // The start angle is frozen at the bolt's moment, as in boltGround, so a bolt does not
            // turn with the wall while it shows.
            float around = b.around() + StormEye.spin(b.at());
            // from() and to() are heights scaled by fit. The same value serves as the height and
            // as the wallRadius input, and the start sits at 88 % of that radius, inside the wall.
            float r0 = b.from() * fit;
            float[] from = round(s, around, wallRadius(r0, time) * 0.88F, r0);
            float[] to;
            if (b.ground()) {
                to = boltGround(s, b, time);
            } else {
                float r1 = b.to() * fit;
                // Cloud bolts end 28° further round the wall.
                to = round(s, around + 28F, wallRadius(r1, time) * 0.88F, r1);
            }
            // The seed adds time × 25, so the shape changes about 25 times a second while the bolt
            // shows. The at × 1000 term makes it differ between bolts.
            s.lightning(from, to, (long) (b.at() * 1000F) + (long) (time * 25F),
                    b.ground() ? 0.8F : 0.6F, alpha(BOLT_CORE, fade), alpha(BOLT_HALO, 0.45F * fade));
            s.glow(ShowEffects.SOFT, from[0], from[1], from[2], 30F * fit, 0F, alpha(BOLT_HALO, 0.35F * fade));
            if (b.ground()) s.light(to[0], to[1] + 1, to[2], 6F * fade, alpha(BOLT_HALO, 0.6F * fade));
        }
        // Brandflecken der Erdeinschläge, die gegen Ende verblassen.
        for (StormEye.Bolt b : StormEye.BOLTS) {
            if (!b.ground() || time < b.at()) continue;
            // Scorch marks stay from their bolt's moment and fade out between 37.5 and 42.5,
            // together with the target's scorch in strike.
            float fade = 1F - Ease.seg(time, 37.5F, 42.5F);
            float[] g = boltGround(s, b, time);
            WorldQuads.ground(s.shaded(ShowEffects.SOFT), g[0], g[1] + 0.03F, g[2],
                    2.2F, alpha(-15988216, 0.75F * fade));
        }
    }

    // -------------------------------------------------- Der feine Regen

    /**
     * Regenfäden, die innerhalb der Mauer fallen und mit dem Wirbel
     * kreisen.
     */
    private void rain(ArsenalStage s, float time) {
        float rain = StormEye.rain(time);
        if (rain <= 0.01F) return;
        int color = alpha(-4668204, 0.4F * rain);
        // Constant seed: each of the 220 streaks keeps its angle, radius and phase from frame to
        // frame, and only time moves them.
        java.util.Random rng = new java.util.Random(606);
        float spin = StormEye.spin(time);
        float top = 40F * fit;
        float fall = 35F;
        for (int i = 0; i < 220; i++) {
            float h = rng.nextFloat() * 360F;
            // A radius of 22 to 44 × fit stays inside the wall, whose ground radius is 46 × fit
            // before burst.
            float r = (22F + 22F * rng.nextFloat()) * fit;
            // dip falls at 35 per second from top down to 0, then wraps back up. With fit 1, top
            // is 40; at time 1 with phase 10, (35 + 10) mod 40 = 5, which gives dip 35.
            float dip = top - ((time * fall + rng.nextFloat() * top) % top);
            // The upper end sits 3° further back and 3 higher, which slants each streak.
            s.beam(round(s, h + spin * 0.9F, r, dip),
                    round(s, h + spin * 0.9F - 3F, r, dip + 3F), 0.05F, color);
        }
    }

    // -------------------------------------------------- Die Sonne dahinter

    /** Sonnenstrahl von oben, der vor dem Spieler auf den Boden fällt. */
    private void sunlight(ArsenalStage s, float time) {
        float sun = StormEye.sunlight(time);
        if (sun <= 0.01F) return;
        float[] at = feet(s);
        // The beam runs from 105 × fit above the feet down to a point 1.5 ahead at foot level,
        // where the ring is drawn.
        float[] d0 = {at[0], at[1] + 105F * fit, at[2]};
        float[] d1 = {at[0] + (float) s.aheadX * 1.5F, at[1], at[2] + (float) s.aheadZ * 1.5F};
        // Two beams, of width 5 and 2, layer a wide faint shaft and a brighter core.
        s.beam(d0, d1, 5F, alpha(SUN, 0.16F * sun));
        s.beam(d0, d1, 2F, alpha(-2336, 0.18F * sun));
        s.groundRing(d1[0], d1[1] + 0.05F, d1[2], 3.5F, alpha(SUN, 0.5F * sun));
        s.light(at[0], at[1] + 1, at[2], 4F * sun, alpha(SUN, 0.35F * sun));
    }

    // ---------------------------------------------------------- Der Ball

    /**
     * Der Kugelblitz im Auge, von Blitzen aus der Mauer gespeist.
     */
    private void ball(ArsenalStage s, float time) {
        float w = StormEye.ball(time);
        if (w <= 0.01F) return;
        float[] c = stagePlace(s, StormEye.BALL);

        // Blitze von der Mauer in den Ball.
        long seed = (long) (time * 20F);
        java.util.Random rng = new java.util.Random(seed);
        // The count is 3 plus the integer part of 5 × w: w 1 gives 8, and w 0.5 gives 5.
        int bolts = 3 + (int) (5F * w);
        for (int k = 0; k < bolts; k++) {
            float h = rng.nextFloat() * 360F;
            float r = (30F + 50F * rng.nextFloat()) * fit;
            // The height equals the random radius of 30 to 80 × fit, and the bolt starts at 88 %
            // of the wall radius at that height.
            float up = r;
            s.lightning(round(s, h, wallRadius(r, time) * 0.88F, up),
                    c, seed * 31 + k, 0.5F, alpha(BOLT_CORE, 0.95F), alpha(BOLT_HALO, 0.5F));
        }
        // Kurze Zweige aus dem Ball heraus.
        for (int k = 0; k < 4; k++) {
            // Branch ends lie in a cube of half-width 4 × w around the ball.
            float[] o = {c[0] + (rng.nextFloat() * 2 - 1) * 4F * w,
                    c[1] + (rng.nextFloat() * 2 - 1) * 4F * w,
                    c[2] + (rng.nextFloat() * 2 - 1) * 4F * w};
            s.lightning(c, o, seed * 17 + k, 0.08F, alpha(BOLT_CORE, 0.9F), alpha(BOLT_HALO, 0.4F));
        }
        // The glow radius is 1.2 + 5 × w, which is 6.2 at w 1. The outer halo is 4 times that and
        // flickers, the middle one 1.8 times, and the white core uses the radius itself.
        float r = 1.2F + 5F * w;
        float flick = 0.85F + 0.15F * Ease.sin(time * 23F);
        // Leuchthof in drei Schichten, innen weiß.
        s.glow(ShowEffects.SOFT, c[0], c[1], c[2], r * 4F * flick, 0F, alpha(BOLT_HALO, 0.8F));
        s.glow(ShowEffects.SOFT, c[0], c[1], c[2], r * 1.8F, 0F, alpha(-2561793, 0.9F));
        s.glow(ShowEffects.SOFT, c[0], c[1], c[2], r, 0F, alpha(WHITE, 1F));
        s.light(c[0], c[1], c[2], 10F * w, alpha(BOLT_HALO, 0.5F));
    }

    // ------------------------------------------- Die Salve neben dem Strahl

    /** Blitzsalve auf den Zielpunkt, Brandfleck und das aufgeladene Werkzeug. */
    private void strike(ArsenalStage s, float time) {
        // Nothing shows before 30, the time of the first hit in events.
        if (time < 30F) return;
        float[] t = stagePlace(s, StormEye.STRUCK);
        float barrage = StormEye.barrage(time);
        if (barrage > 0.01F) {
            // The seed changes 30 times a second and is added to each strike's own at × 1000, so
            // shapes differ per strike and flicker over time.
            long seed = (long) (time * 30F);
            float[] birth = stagePlace(s, StormEye.BALL);
            for (StormEye.Strike k : StormEye.STRIKES) {
                // Each strike shows for 0.22 after its moment and fades linearly.
                if (time < k.at() || time >= k.at() + 0.22F) continue;
                float fade = 1F - (time - k.at()) / 0.22F;
                // Uses the same ds/df offsets along right and ahead as the sparks in events.
                float[] to = {t[0] + (float) (k.ds() * s.rightX + k.df() * s.aheadX),
                        t[1], t[2] + (float) (k.ds() * s.rightZ + k.df() * s.aheadZ)};
                float[] from;
                if (k.fromBall()) {  // aus dem Kugelblitz …
                    from = birth;
                } else {  // … oder aus der Mauer
                    // Wall bolts start at 80 % of the full wall height, 84 × fit, and at 70 % of
                    // the wall radius there. They use the strike's own around angle, without spin.
                    float r = 105F * fit * 0.8F;
                    from = round(s, k.around(), wallRadius(r, time) * 0.7F, r);
                }
                long bolt = (long) (k.at() * 1000F) + seed;
                float width = k.fromBall() ? 0.6F : 0.9F;
                // Width shrinks to 60 % as fade reaches 0; ball bolts are thinner than wall bolts.
                s.lightning(from, to, bolt, width * (0.6F + 0.4F * fade),
                        alpha(WHITE, fade), alpha(BOLT_HALO, 0.55F * fade));
                // The fork branches off three quarters of the way from source to target. It ends
                // 2.5 from the target, in a direction taken from sin and cos of the bolt seed used
                // as radians.
                float[] fork = {to[0] + (float) sin(bolt) * 2.5F, to[1], to[2] + (float) cos(bolt) * 2.5F};
                s.lightning(new float[]{(from[0] + to[0] * 3) / 4, (from[1] + to[1] * 3) / 4,
                        (from[2] + to[2] * 3) / 4}, fork, bolt * 7, 0.2F * fade,
                        alpha(BOLT_CORE, fade), alpha(BOLT_HALO, 0.4F * fade));
            }
            // While the barrage lasts, a pillar 16 high, a glow, a ring and a light mark the
            // target.
            float flick = 0.8F + 0.2F * Ease.sin(time * 37F);
            float[] apex = {t[0], t[1] + 16F, t[2]};
            s.beam(t, apex, 3.2F * flick, alpha(BOLT_HALO, 0.22F * barrage));
            s.beam(t, apex, 1.1F * flick, alpha(-1511169, 0.3F * barrage));
            WorldQuads.ground(s.glowing(ShowEffects.SOFT), t[0], t[1] + 0.08F, t[2],
                    3.5F + 1.5F * flick, alpha(-1511169, 0.8F * barrage));
            s.groundRing(t[0], t[1] + 0.07F, t[2], 2.5F + 2F * flick, alpha(BOLT_HALO, 0.8F * barrage));
            s.light(t[0], t[1] + 2, t[2], 12F * barrage * flick, alpha(BOLT_HALO, 0.6F));
        }

        // Brandfleck am Zielpunkt: wächst mit dem Einschlag, verblasst später.
        float grow = Ease.seg(time, 30F, 32.6F);
        // The scorch grows from radius 2 to 6 between 30 and 32.6, and it fades out between 37.5
        // and 42.5.
        float fade = 1F - Ease.seg(time, 37.5F, 42.5F);
        WorldQuads.ground(s.shaded(ShowEffects.SOFT), t[0], t[1] + 0.03F, t[2],
                2F + 4F * grow, alpha(-16119802, 0.88F * fade));
        // Knistern am Zielpunkt.
        float charge = StormEye.crackle(time);
        if (charge > 0.01F) {
            s.groundRing(t[0], t[1] + 0.06F, t[2], 2.2F, alpha(BOLT_HALO, 0.6F * charge));
        }
        // Das Werkzeug erscheint über dem Zielpunkt und knistert.
        if (time >= 32.199997F && time < 38.0F) {
            float[] v = toolAt(s, time);
            // The tool shows from about 32.2 to 38 and pops in over 0.6 with Ease.outBack at 1.6.
            // It turns 30° per second on top of the facing.
            float pop = Ease.outBack(Ease.seg(time, 32.199997F, 32.8F), 1.6F);
            s.item(33, s.tool, v[0], v[1], v[2], 1.2F * pop,
                    s.facing() + 30F * time, 0F, -45F, HeatOverlay.charge(0.3F + 0.6F * charge));
            // The seed changes 14 times a second. Each of the three sparks shows only when a
            // uniform draw is at most charge, so at charge 0.5 about half of them appear.
            long seed = (long) (time * 14F);
            java.util.Random rng = new java.util.Random(seed);
            for (int k = 0; k < 3; k++) {
                if (rng.nextFloat() > charge) continue;
                float[] o = {v[0] + (rng.nextFloat() * 2 - 1) * 1.4F,
                        v[1] + (rng.nextFloat() * 2 - 1) * 1.2F,
                        v[2] + (rng.nextFloat() * 2 - 1) * 1.4F};
                s.lightning(v, o, seed * 13 + k, 0.04F, alpha(BOLT_CORE, charge), alpha(BOLT_HALO, 0.5F * charge));
            }
            s.light(v[0], v[1], v[2], 2.5F * charge, alpha(BOLT_HALO, 0.5F));
        }
    }

    // -------------------------------------------------- Der Regenbogen

    /** Regenbogen aus sieben Bändern vor dem Himmel. */
    private void rainbow(ArsenalStage s, float time) {
        float bow = StormEye.rainbow(time);
        if (bow <= 0.01F) return;
        int[] bands = {-49088, -26064, -6080, -11476896,
                -12541697, -11513632, -6663968};
        // The bow lies on a sphere at 85 % of the dome, the same radius basis as the sky.
        float arcRadius = dome * 0.85F;
        float[] a = eye(s);
        for (int b = 0; b < bands.length; b++) {
            // Seven bands, each 1.1° wide, counting down from 40°: band 0 spans 38.9° to 40° and
            // band 6 spans 32.3° to 33.4°, so adjacent bands touch.
            float off = 40F - b * 1.1F;
            // 36 segments of 5° cover half a circle, from 0° to 180°.
            for (int seg = 0; seg < 36; seg++) {
                float y0 = seg * 5;
                float y1 = (seg + 1) * 5;
                float[] b00 = bow(s, a, off, y0, arcRadius);
                float[] b10 = bow(s, a, off, y1, arcRadius);
                float[] b11 = bow(s, a, off - 1.1F, y1, arcRadius);
                float[] b01 = bow(s, a, off - 1.1F, y0, arcRadius);
                int c = alpha(bands[b], 0.32F * bow);
                ViewQuads ribbon = s.glowing(ShowEffects.FLAT);
                // The second call repeats the quad with the corner order reversed, so the bow
                // shows from either side.
                ribbon.corners(b00, b10, b11, b01, new float[]{0, 0, 1, 0, 1, 1, 0, 1}, c, 15728880);
                ribbon.corners(b01, b11, b10, b00, new float[]{0, 0, 1, 0, 1, 1, 0, 1}, c, 15728880);
            }
        }
    }

    private float[] bow(ArsenalStage s, float[] a, float off, float dy, float r) {
        // The bow's axis points straight ahead, tilted 8° down; aim is perpendicular to it and
        // points mostly up.
        double pitch = toRadians(-8);
        float[] up = {0, (float) sin(pitch), (float) cos(pitch)};
        float[] right = {1, 0, 0};
        float[] aim = {0, (float) cos(pitch), (float) -sin(pitch)};
        double ya = toRadians(dy);
        double off2 = toRadians(off);
        // Places a point off degrees away from the axis, at dy around it: dy 0 lies to the right,
        // 90 at the top and 180 to the left. For off 40 the top has y ≈ 0.53, about 32° above the
        // horizon, which is 40° less the 8° tilt.
        float lx = (float) (up[0] * cos(off2) + (right[0] * cos(ya) + aim[0] * sin(ya)) * sin(off2));
        float ly = (float) (up[1] * cos(off2) + (right[1] * cos(ya) + aim[1] * sin(ya)) * sin(off2));
        float lz = (float) (up[2] * cos(off2) + (right[2] * cos(ya) + aim[2] * sin(ya)) * sin(off2));
        // Local x and z are turned into the view's right and ahead axes, as in round and sky, and
        // scaled by r from the eye.
        return new float[]{
                a[0] + (float) (s.rightX * lx + s.aheadX * lz) * r,
                a[1] + ly * r,
                a[2] + (float) (s.rightZ * lx + s.aheadZ * lz) * r};
    }
}
