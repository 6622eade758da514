package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.draw.arsenal.Ease;
import de.alvera.preiswaechter.draw.arsenal.TimeBreak;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_310;

/**
 * The time-break scene: the world freezes under a sky dome, a clock forms in the sky,
 * the air, the sky and the ground crack, shards rise and turn, the seasons run over the
 * ground, and a beam from the clock forges the tool.
 */
final class TimeScene implements Summoning {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int GOLD = 0xFFFFC85A;
    private static final int PALE = 0xFFFFF0C8;
    private static final int TIME_LIGHT = 0xFFA8E0FF;

    /**
     * Sky dome radius, taken from the render distance and clamped to 60..170 in
     * {@link #setUp}, and the scale that keeps the clock inside that dome.
     */
    private float far = 1.0F;
    private float dome = 170.0F;

    /** The ground's block look, used on the back of the shards. */
    private Blocks3D.Ground look;

    /** Per-shard ground height in view space (−midY), resolved once per stage. */
    private float[] shardGround = new float[0];

    /** One segment of the sky rift: unit directions at both ends, its span along the rift and its width. */
    private record Rift(float[] start, float[] end, float from, float to, float width) {}

    /**
     * RIFTS must be declared before RIFT_LENGTH, because longest() reads RIFTS during static
     * initialisation and would otherwise see null.
     */
    private static final List<Rift> RIFTS = rifts();
    private static final float RIFT_LENGTH = longest();

    /** Speed at which the season wave travels outward over the ground. */
    private static final float WAVE = 45F;
    /** Radius of the ground the season wave covers. */
    private static final float LAND = 58F;

    private static List<Rift> rifts() {
        // The fixed seed draws the same rift on every run. Changing the seed or the order of the
        // random calls reshapes the whole rift.
        Random r = new Random(1907L);
        List<Rift> out = new ArrayList<>();
        // Fourteen leaders fan out from a point just above the horizon, then wander and fork.
        float d = 0.06F;
        // The rift grows from "down", a unit direction tilted 0.06 above the horizon. The leaders
        // fan out in the plane spanned by ex and ey, and ey is built perpendicular to "down" in
        // the y/z plane.
        float[] down = TimeScene.unit(0F, d, 1F), ex = {1F, 0F, 0F}, ey = TimeScene.unit(0F, 1F, -d);
        for (int i = 0; i < 14; i++) {
            // Fourteen steps of π/7 cover the full circle, and each angle is jittered by up to
            // 0.30 rad.
            double a = i * Math.PI / 7 + r.nextFloat() * 0.30;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            float[] dir = {ex[0] * ca + ey[0] * sa, ex[1] * ca + ey[1] * sa, ex[2] * ca + ey[2] * sa};
            // Each leader runs 150..220 units. Leader 3 is drawn wider (3.0 instead of 1.7) so
            // that one main crack stands out.
            run(out, r, down, dir, 0F, 150F + r.nextFloat() * 70F, i == 3 ? 3.0F : 1.7F, 0);
        }
        return List.copyOf(out);
    }

    /**
     * Walks one crack line over the unit sphere. "pos" is the current point and "dir" the tangent
     * along which the line travels. Every step adds one Rift whose from/to continue from startS.
     */
    private static void run(List<Rift> out, Random r, float[] pos, float[] dir, float startS, float length, float width, int depth) {
        float travelled = 0F;
        // "aim" and "side" stay orthonormal because each step rotates them together in their own
        // plane.
        float[] aim = pos, side = dir;
        while (travelled < length) {
            float step = 5F + 5F * r.nextFloat();
            // The step size is also used as the turn angle in degrees, so rift spans are measured
            // in degrees of arc. A step of 7 moves 7° and adds 7 to the span.
            double turn = Math.toRadians(step);
            float ct = (float) Math.cos(turn), st = (float) Math.sin(turn);
            float[] next = unit(aim[0] * ct + side[0] * st, aim[1] * ct + side[1] * st, aim[2] * ct + side[2] * st);
            // The new tangent is the old one rotated by the same angle, so it stays perpendicular
            // to "next".
            float[] floor = unit(side[0] * ct - aim[0] * st, side[1] * ct - aim[1] * st, side[2] * ct - aim[2] * st);
            // Mostly small wobbles, with an occasional sharp swing.
            float amp = r.nextFloat() < 0.12F ? 50F : 12F;
            // The tangent is wobbled about the new position by ±6° normally, and by ±25° in about
            // 12% of steps.
            float[] arm = turned(floor, next, Math.toRadians((r.nextFloat() - 0.5F) * amp));
            // The width tapers linearly to 35% at the end of the run. At half the length it is 1 −
            // 0.65·0.5 = 67.5% of the start width.
            float segWidth = width * (1F - 0.65F * travelled / length);
            out.add(new Rift(aim, next, startS + travelled, startS + travelled + step, segWidth));
            travelled += step;
            aim = next;
            side = arm;
            // This check runs after the segment is added, so the last segment may dip slightly
            // below the horizon.
            if (aim[1] < -0.02F) return; // went below the horizon
            // Forks happen at depth 0 and 1 only, which keeps the recursion at most three levels
            // deep.
            float pForks = depth == 0 ? 0.24F : depth == 1 ? 0.12F : 0F;
            if (r.nextFloat() < pForks) {
                // The fork's tangent is the parent's tangent turned 28..60° left or right around
                // the current point.
                float[] child = turned(arm, aim, (r.nextBoolean() ? 1 : -1) * Math.toRadians(28 + 32 * r.nextFloat()));
                // The child starts its span where the parent stands, so it only grows once the
                // parent's tip has passed the fork. Forks are 18..63 long at depth 0 and 8..26 at
                // depth 1, and start at 55% of the parent's width.
                run(out, r, aim, child, startS + travelled,
                        (depth == 0 ? 18F : 8F) + (depth == 0 ? 45F : 18F) * r.nextFloat(),
                        segWidth * 0.55F, depth + 1);
            }
        }
    }

    private static float longest() {
        float m = 0F;
        for (Rift e : RIFTS) m = Math.max(m, e.to());
        return m;
    }

    /**
     * A zero vector gives NaN components, so callers must pass a non-zero direction.
     */
    private static float[] unit(float x, float y, float z) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[]{x / l, y / l, z / l};
    }

    /** Rotates {@code v} around the unit {@code axis}. */
    private static float[] turned(float[] v, float[] axis, double a) {
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        // The cross product axis × v. With a unit axis perpendicular to v, this is Rodrigues'
        // rotation without the parallel term.
        float cx = axis[1] * v[2] - axis[2] * v[1];
        float cy = axis[2] * v[0] - axis[0] * v[2];
        float cz = axis[0] * v[1] - axis[1] * v[0];
        return unit(v[0] * ca + cx * sa, v[1] * ca + cy * sa, v[2] * ca + cz * sa);
    }

    /**
     * Holds 16 spokes × 3 segments = 48 entries. Changing either loop count requires changing this
     * size.
     */
    private final float[][] cracks = new float[48][];

    private final float[][] block = new float[4][3];
    private final float[] blockUv = new float[8];
    private final float[] pictureUv = new float[8];

    TimeScene() {
        // The fixed seed keeps the ground crack pattern identical for every scene.
        Random r = new Random(2400L);
        int i = 0;
        for (int spoke = 0; spoke < 16; spoke++) {
            double a = spoke * Math.PI / 8 + r.nextFloat() * 0.3;
            float x = 0, y = 0;
            for (int seg = 0; seg < 3; seg++) {
                float len = 4F + 6F * r.nextFloat();
                a += (r.nextFloat() * 0.6) - 0.3;
                float nx = x + (float) Math.sin(a) * len, ny = y + (float) Math.cos(a) * len;
                // The fifth value is the segment index (0..2). groundCracks uses it to grow inner
                // segments before outer ones.
                cracks[i++] = new float[]{x, y, nx, ny, seg};
                x = nx;
                y = ny;
            }
        }
    }

    @Override public float ahead() { return 1.0F; }
    @Override public float headroom() { return 4.0F; }

    @Override public void setUp(ArsenalStage s) {
        BigTextures.make();
        ShowEffects.make();
        s.scanCells(60);
        // The sky dome follows the render distance; the clock is scaled to fit inside it.
        dome = Math.max(60F, Math.min(170F, class_310.method_1551().field_1690.method_38521() * 16 * 0.82F));
        float clockR = (float) Math.hypot(TimeBreak.CLOCK_AT[1], TimeBreak.CLOCK_AT[2]);
        // This scales the clock so its distance from the view sits at 66% of the dome, kept
        // between 0.4 and 1.0. A dome of 60 therefore pulls the clock in unless clockR is small.
        far = Math.max(0.4F, Math.min(1.0F, dome * 0.66F / clockR));
        look = Blocks3D.ground(s.ground);
        shardGround = new float[TimeBreak.SHARDS.size()];
        for (int i = 0; i < shardGround.length; i++) {
            TimeBreak.Shard sh = TimeBreak.SHARDS.get(i);
            double x = s.x(sh.s(), sh.f()), z = s.z(sh.s(), sh.f());
            // Heights are sampled once here, so shards do not follow terrain changes made after
            // setUp.
            shardGround[i] = (float) (s.cellAt(x, z) - s.midY);
        }
    }

    /** Same colour, alpha scaled. */
    private static int alpha(int rgb, float a) { return WorldQuads.mix(rgb, rgb, 0F, a); }

    @Override public float[] tool(ArsenalStage s, float time) {
        float[] m = forming(s);
        // The fourth component is fixed at 1 while the scene runs.
        return new float[]{m[0], m[1], m[2], 1F};
    }

    private static float[] forming(ArsenalStage s) {
        return new float[]{(float) (s.eyeX - s.camX + s.aheadX * 2.6), (float) (s.eyeY - s.camY - 0.5), (float) (s.eyeZ - s.camZ + s.aheadZ * 2.6)};
    }

    /** The clock's place in the sky — scaled to the dome, not fixed in the world. */
    private float[] clockAt(ArsenalStage s) {
        float[] at = TimeBreak.CLOCK_AT;
        return s.view(at[0] * far, at[1] * far, at[2] * far);
    }

    /**
     * Right, up and facing axes of the clock, turned towards the eye. Up is kept
     * pointing upwards.
     */
    private float[][] clockAxes(ArsenalStage s) {
        float[] c = clockAt(s);
        float[] f = {(float) (s.eyeX - s.camX) - c[0], (float) (s.eyeY - s.camY) - c[1], (float) (s.eyeZ - s.camZ) - c[2]};
        float fl = (float) Math.sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2]);
        f = new float[]{f[0] / fl, f[1] / fl, f[2] / fl};
        // Screen right is world-horizontal; up comes from it and the facing, flipped if it points down.
        float[] rx = {(float) s.rightX, 0F, (float) s.rightZ};
        float[] uy = {f[1] * rx[2] - f[2] * rx[1], f[2] * rx[0] - f[0] * rx[2], f[0] * rx[1] - f[1] * rx[0]};
        // Flipping keeps the clock's up axis pointing skywards whichever side of the clock the eye
        // is on.
        if (uy[1] < 0) { uy[0] = -uy[0]; uy[1] = -uy[1]; uy[2] = -uy[2]; }
        return new float[][]{rx, uy, f};
    }

    @Override public void events(ArsenalStage s, float time, float a) {
        float q = ArsenalStage.quality();

        // --- The burst at the eye ---
        float[] eye = s.view(0, 1.6F, 7F);
        if (Summoning.passed(s, time, 5.0F)) {
            double px = eye[0] + s.camX, py = eye[1] + s.camY, pz = eye[2] + s.camZ;
            s.sparks(px, py, pz, 60, 10, 0xFFF0FCFF, TIME_LIGHT, 0.18F, 0.10F);
            s.add(5, px, py, pz).look(0.6F, 1.0F, 14.0F, 0xFFE8F8FF, 0xA8E0FF);
            s.add(4, px, py, pz).look(0.4F, 4.0F, 10.0F, WHITE, 0xA8E0FF);
        }

        // --- Gears arriving at the clock ---
        float[] clk = clockAt(s);
        float[][] face = clockAxes(s);
        // The same 66·far radius is used in clock(). Both must stay equal or the effects drift off
        // the gears.
        float r = 66F * far;
        for (TimeBreak.Gear g : TimeBreak.GEARS) {
            if (Summoning.passed(s, time, g.arrives() + 0.7F)) {
                float[] at = gearAt(g, clk, face, r, 1F);
                double px = at[0] + s.camX, py = at[1] + s.camY, pz = at[2] + s.camZ;
                s.sparks(px, py, pz, 30, 9F * far, 0xFFFFF0C0, GOLD, 0.5F * far, 0.10F);
                s.add(5, px, py, pz).look(0.5F, 1.0F, g.radius() * r * 2.4F, PALE, 0xFFC85A);
            }
        }

        // --- Crumbling gears: a dust cloud each ---
        for (int i = 0; i < TimeBreak.GEARS.size(); i++) {
            // The times 37.6 + 0.30·i follow the crumble stagger per gear, and the dust appears
            // 0.55 s after each step.
            if (Summoning.passed(s, time, 37.6F + 0.30F * i + 0.55F)) {
                TimeBreak.Gear g = TimeBreak.GEARS.get(i);
                float[] at = gearAt(g, clk, face, r, 1F);
                double px = at[0] + s.camX, py = at[1] + s.camY, pz = at[2] + s.camZ;
                s.sparks(px, py, pz, 90, 7F * far, PALE, GOLD, 1.8F * far, -0.30F);
                s.add(4, px, py, pz).look(0.6F, g.radius() * r, g.radius() * r * 1.8F, PALE, 0xFFC85A);
            }
        }

        // --- One big burst at the clock ---
        if (Summoning.passed(s, time, 24.5F)) {
            double px = clk[0] + s.camX, py = clk[1] + s.camY, pz = clk[2] + s.camZ;
            s.add(5, px, py, pz).look(1.2F, r, r * 3.5F, PALE, 0xFFC85A);
            s.add(4, px, py, pz).look(0.8F, r * 0.6F, r * 1.4F, WHITE, 0xFFC85A);
        }

        // --- While the seasons race: particles of the current season around the camera ---
        if (TimeBreak.racing(time) && s.random.nextFloat() < a * 70F * q) {
            double ang = s.random.nextDouble() * Math.PI * 2, dist = 4 + s.random.nextFloat() * 18F;
            double px = s.camX + Math.sin(ang) * dist, pz = s.camZ + Math.cos(ang) * dist;
            int season = TimeBreak.season(time);
            if (season == 0) {
                ArsenalStage.Bit p = s.add(9, px, s.midY + 0.5 + s.random.nextFloat() * 3F, pz);
                p.vy = 0.3F;
                p.look(1.2F, 0.12F, 0.05F, 0xFFFFF080, 0xC0FF60);
            } else if (season == 2) {
                // Drifting flakes.
                ArsenalStage.Bit p = s.add(12, px, s.midY + 6.0 + s.random.nextFloat() * 6F, pz);
                p.vy = -4.0F;
                p.vx = 1.5F;
                p.look(2.0F, 0.12F, 0.10F, WHITE, 0x80F0F8FF);
            } else {
                // Falling, spinning leaves: red in season 1, pink otherwise.
                ArsenalStage.Bit p = s.add(10, px, s.midY + 5.0 + s.random.nextFloat() * 5F, pz);
                p.vy = -2.2F;
                p.vx = 1.2F;
                p.spin = s.spread(4.0F);
                int col = season == 1 ? 0xFFE07A28 : 0xFFFFB8D0;
                p.look(2.4F, 0.16F, 0.14F, col, col);
            }
        }

        // --- The forging: a spark burst at the tool for each arriving piece ---
        for (int i = 0; i < 10; i++) {
            // These times match the arrival times in assembly() (32.0 + 0.45·i). Change both
            // together.
            if (Summoning.passed(s, time, 32.0F + 0.45F * i)) {
                float[] at = forming(s);
                s.sparks(at[0] + s.camX, at[1] + s.camY, at[2] + s.camZ, 8, 2F, 0xFFFFF0C0, GOLD, 0.05F, 0.20F);
            }
        }

        // --- Falling golden dust in front of the view ---
        float dust = TimeBreak.dust(time);
        if (dust > 0.01F && s.random.nextFloat() < a * 160F * q * dust) {
            float x = (s.random.nextFloat() * 2 - 1) * 60F * far;
            float dd = 10 + s.random.nextFloat() * 90F * far;
            float[] start = s.view(x, (30 + s.random.nextFloat() * 50F) * far, dd);
            ArsenalStage.Bit p = s.add(9, start[0] + s.camX, start[1] + s.camY, start[2] + s.camZ);
            p.vy = -6.0F - s.random.nextFloat() * 4F;
            p.look(5.0F, 1.2F * far + 0.2F, 0.3F, PALE, 0xFFC85A);
        }
    }

    @Override public void draw(ArsenalStage s, float time) {
        sky(s, time);
        seasonGround(s, time);
        groundCracks(s, time);
        specks(s, time);
        airCrack(s, time);
        skyRift(s, time);
        shards(s, time);
        clock(s, time);
        beam(s, time);
        assembly(s, time);
    }

    /**
     * The frozen sky: a dome on the backdrop layer, fixed to the camera. While the
     * seasons race it follows the daylight and shows stars, the sun and the moon.
     */
    private void sky(ArsenalStage s, float time) {
        float f = TimeBreak.frozen(time);
        if (f <= 0.01F) return;
        boolean racing = TimeBreak.racing(time);
        float day = racing ? TimeBreak.daylight(time) : 1F;
        ViewQuads q = s.backdrop(ShowEffects.FLAT);
        float rad = dome, aMul = 0.92F * f;
        // The dome has 20 longitude steps and 8 latitude bands. The bands run from −0.25 rad,
        // below the horizon, to 1.6 rad, just past the zenith at about 1.571, so the top closes
        // without a gap.
        int az = 20, alt = 8;
        for (int j = 0; j < alt; j++) {
            float lat0 = -0.25F + 1.85F * j / alt;
            float lat1 = -0.25F + 1.85F * (j + 1) / alt;
            int c0 = skyColour(lat0, day, racing, aMul), c1 = skyColour(lat1, day, racing, aMul);
            for (int i = 0; i < az; i++) {
                double a0 = i * 2 * Math.PI / az, a1 = (i + 1) * 2 * Math.PI / az;
                q.corners(point(a0, lat0, rad, 0), point(a0, lat0, rad, 1), point(a0, lat0, rad, 2),
                        point(a1, lat0, rad, 0), point(a1, lat0, rad, 1), point(a1, lat0, rad, 2),
                        point(a1, lat1, rad, 0), point(a1, lat1, rad, 1), point(a1, lat1, rad, 2),
                        point(a0, lat1, rad, 0), point(a0, lat1, rad, 1), point(a0, lat1, rad, 2),
                        c0, c0, c1, c1, 15728880);
            }
        }
        if (!racing) return;

        // Stars, fading in as the daylight goes.
        Random r = new Random(77);
        for (int i = 0; i < 90; i++) {
            double ang = r.nextDouble() * Math.PI * 2;
            float lat = 0.1F + r.nextFloat() * 1.4F;
            float sx = (float) (Math.sin(ang) * Math.cos(lat)) * rad * 0.95F;
            float sy = (float) Math.sin(lat) * rad * 0.95F;
            float sz = (float) (Math.cos(ang) * Math.cos(lat)) * rad * 0.95F;
            // Star size scales with the dome, for example 0.8 at a dome of 170. Stars fade out
            // fully at daylight 1.
            WorldQuads.billboard(s.backdropGlow(ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]), sx, sy, sz, 0.8F * rad / 170F, 0F, s.right, s.up, alpha(WHITE, 0.8F * (1F - day) * f));
        }

        // Sun and moon on opposite sides of one orbit per day.
        double circ = Math.PI * 2;
        double sunAng = circ * TimeBreak.days(time);
        for (int body = 0; body < 2; body++) {
            double a = sunAng + body * Math.PI;
            float s2 = (float) Math.cos(a);
            // A body more than slightly below the horizon is skipped. cos(a) < −0.1 means it sits
            // under the dome's floor.
            if (s2 < -0.1F) continue;
            float[] at = s.view((float) Math.sin(a) * rad * 0.85F, s2 * rad * 0.8F, rad * 0.3F);
            if (body == 0) {
                s.backdropGlow(BigTextures.SUN);
                WorldQuads.billboard(s.backdropGlow(BigTextures.SUN), at[0], at[1], at[2], rad * 0.07F, 0F, s.right, s.up, alpha(WHITE, f));
                WorldQuads.billboard(s.backdropGlow(ShowEffects.SOFT), at[0], at[1], at[2], rad * 0.20F, 0F, s.right, s.up, alpha(0xFFFFE0A0, 0.5F * f));
            } else {
                WorldQuads.billboard(s.backdropGlow(BigTextures.DISC), at[0], at[1], at[2], rad * 0.05F, 0F, s.right, s.up, alpha(0xFFE8ECF4, f));
            }
        }
    }

    /** One coordinate of a point on a dome of radius {@code rad}. */
    private static float point(double lon, float lat, float rad, int comp) {
        float cl = (float) Math.cos(lat);
        return switch (comp) {
            case 0 -> cl * (float) Math.sin(lon) * rad;
            case 1 -> (float) Math.sin(lat) * rad;
            default -> cl * (float) Math.cos(lon) * rad;
        };
    }

    /** Colour of one dome band by latitude; while racing, blended between night and day. */
    private static int skyColour(float lat, float day, boolean racing, float a) {
        // h runs from 0 at the horizon to 1 at 1.2 rad. Bands higher up keep the zenith colour,
        // and bands below the horizon keep the horizon colour.
        float h = Math.max(0F, Math.min(1F, lat / 1.2F));
        if (!racing) return ShowEffects.color(a, 0.50F - 0.15F * h, 0.54F - 0.14F * h, 0.62F - 0.10F * h);
        return ShowEffects.color(a,
                Ease.mix(0.02F, 0.42F - 0.15F * h, day),
                Ease.mix(0.03F, 0.62F - 0.12F * h, day),
                Ease.mix(0.09F, 0.95F - 0.05F * h, day));
    }

    /**
     * The season ground: each cell shows the season the wave, travelling outward at
     * {@link #WAVE}, has brought to it, shaded by the time of day. Cells beyond a noisy
     * edge near {@link #LAND} are left out.
     */
    private void seasonGround(ArsenalStage s, float time) {
        // The season ground is shown only inside this time window. Outside it the cells keep their
        // ordinary look.
        if (time < 14.0F || time > 32.288887F) return;
        ViewQuads q = s.solid(BigTextures.SEASON_GROUND);
        float[][] v = this.block;
        float[] u = this.pictureUv, uv = this.blockUv;
        s.cells(LAND, (gx, gz, x, h, z, factor) -> {
            // Ragged outer edge, then the wave delay by distance.
            int pick = BigTextures.hashInt(gx, gz);
            // The edge is pulled in by up to 9 units of noise plus 0..3 from the hash, so the
            // boundary is not a clean circle.
            if (factor > LAND - 9F * BigTextures.noise(gx * 0.12F, gz * 0.12F) - (pick & 3)) return;
            // Distance delays the season. A cell 45 units out lags one second behind the centre
            // (45 / WAVE).
            float era = TimeBreak.days(time - factor / WAVE);
            // The wave has not reached this cell yet.
            if (era < 0.02F) return;
            // era·12/12 equals era, so this picks the row from whole days passed, modulo 4. For
            // example, era 5.3 gives row 1.
            int frame = (int) Math.floor(era * 12F / 12F) % 4;
            // The brightness follows the day cycle. It is 1.0 at whole days, and 0.42 at half
            // days, where cos = −1.
            float light = 0.42F + 0.58F * (0.5F + 0.5F * (float) Math.cos(2 * Math.PI * era));
            // The per-cell hash varies the shade between 88% and 100% of the light.
            float shade = light * (0.88F + 0.12F * ((pick >> 8) & 0xFF) / 255F);
            int tint = ShowEffects.color(1F, shade, shade, shade);
            // One of four tiles per cell, in the row of the current season.
            float x0 = ((pick >> 4) & 3) / 4F, y0 = frame / 4F;
            u[0] = x0;          u[1] = y0 + 0.25F;
            u[2] = x0 + 0.25F;  u[3] = y0 + 0.25F;
            u[4] = x0 + 0.25F;  u[5] = y0;
            u[6] = x0;          u[7] = y0;
            // The tile turned 0/90/180/270 per cell so the pattern doesn't repeat.
            int turn = (pick >> 12) & 3;
            for (int k = 0; k < 4; k++) {
                // Shifting the corner index by "turn" rotates the UVs in quarter turns without
                // touching the vertices.
                int c = (k + turn) % 4;
                uv[k * 2] = u[c * 2];
                uv[k * 2 + 1] = u[c * 2 + 1];
            }
            // The tile is lifted 0.014 above the cell height so it sits on top of the block
            // surface.
            float y = h + 0.014F;
            set(v[0], x - 0.5F, y, z + 0.5F);
            set(v[1], x + 0.5F, y, z + 0.5F);
            set(v[2], x + 0.5F, y, z - 0.5F);
            set(v[3], x - 0.5F, y, z - 0.5F);
            q.corners(v[0], v[1], v[2], v[3], uv, tint, 15728880);
        });
    }

    private static void set(float[] v, float x, float y, float z) { v[0] = x; v[1] = y; v[2] = z; }

    /** Cracks spreading over the ground, one segment after another, then fading out. */
    private void groundCracks(ArsenalStage s, float time) {
        // The cracks grow over 5.0..6.2 s and fade out over 28.5..31.0 s. The product of the two
        // drives both phases.
        float t = Ease.outCubic(Ease.seg(time, 5.0F, 6.2F))
                * (1F - Ease.inOutSine(Ease.seg(time, 28.5F, 31.0F)));
        if (t <= 0.01F) return;
        for (float[] e : cracks) {
            float delay = e[4] / 3F;
            // Segment k grows while t runs from k/3 to (k+1)/3. With t = 0.5, segment 1 is half
            // grown and segment 2 has not started.
            float grown = Math.max(0F, Math.min(1F, (t - delay) / ((e[4] + 1F) / 3F - delay)));
            if (grown <= 0F) continue;
            float ex = e[0] + (e[2] - e[0]) * grown;
            float ey = e[1] + (e[3] - e[1]) * grown;
            // Following the terrain height.
            s.groundBeam(
                    s.view(e[0], (float) (s.groundAt(e[0], e[1]) - s.midY) + 0.05F, e[1]),
                    s.view(ex, (float) (s.groundAt(ex, ey) - s.midY) + 0.05F, ey),
                    0.06F, alpha(TIME_LIGHT, 0.55F));
        }
    }

    /** The specks hanging in the frozen air, drawn in towards the eye as they go. */
    private void specks(ArsenalStage s, float time) {
        float f = TimeBreak.frozen(time), gone = TimeBreak.specksGone(time);
        if (f <= 0.01F || gone >= 1F) return;
        // The same point as the burst in events(), so the specks converge where it fires.
        float[] towards = s.view(0, 1.6F, 7F); // converge onto the eye
        for (int i = 0; i < TimeBreak.SPECKS.size(); i++) {
            TimeBreak.Speck sp = TimeBreak.SPECKS.get(i);
            float[] own = s.view(sp.s(), sp.h(), sp.f());
            float x = own[0] + (towards[0] - own[0]) * gone;
            float y = own[1] + (towards[1] - own[1]) * gone;
            float z = own[2] + (towards[2] - own[2]) * gone;
            float a = f * (1F - gone);
            switch (sp.kind()) {
                case 0 -> s.glow(ShowEffects.MOTE[i % ShowEffects.MOTE.length], x, y, z, 0.12F, i, alpha(0xFF9AA0A8, a));
                case 1 -> s.glow(ShowEffects.SPARK[i % ShowEffects.SPARK.length], x, y, z, 0.10F, i, alpha(0xFFFFB060, a));
                default -> s.glow(ShowEffects.CHERRY[i % ShowEffects.CHERRY.length], x, y, z, 0.14F, i, alpha(0xFF90C070, a));
            }
        }
    }

    /** The crack in the air: branching lines zigzagging out from the eye. */
    private void airCrack(ArsenalStage s, float time) {
        float crack = TimeBreak.crack(time);
        if (crack <= 0.01F) return;
        float[] eye = s.view(0, 1.6F, 7F);
        // The fixed seed gives the same zigzag every frame, so only "crack" changes the length.
        Random r = new Random(91);
        int branches = 13;
        for (int i = 0; i < branches; i++) {
            double ang = i * 2 * Math.PI / branches + r.nextFloat() * 0.4;
            float len = (1F + 4.5F * r.nextFloat()) * crack;
            // Zigzag outward from the eye in four segments.
            float[] prev = eye;
            double a = ang;
            for (int seg = 0; seg < 4; seg++) {
                a += (r.nextFloat() * 0.5) - 0.25;
                float step = len / 4F;
                float[] next = inAir(s, prev, a, step);
                crackLine(s, prev, next, a, 1F - seg * 0.18F);
                // Only the second segment forks. The fork is 35% of the branch length and sits
                // ±0.6 rad off the branch.
                if (seg == 1) { // one branch
                    double b = a + (r.nextBoolean() ? 0.6 : -0.6);
                    crackLine(s, next, inAir(s, next, b, len * 0.35F), b, 0.6F);
                }
                prev = next;
            }
        }
        s.light(eye[0], eye[1], eye[2], 2.2F * crack, alpha(TIME_LIGHT, 0.7F));
    }

    /**
     * The rift across the sky: branching lines running over the dome, grown along their
     * length over time, each drawn as a dark body, a glow and a bright core.
     */
    private void skyRift(ArsenalStage s, float time) {
        float show = TimeBreak.riftShown(time);
        if (show <= 0.01F) return;
        float len = TimeBreak.rift(time) * RIFT_LENGTH;
        // This shadows the field. The rift sits at 80% of the dome, capped at 140, so it stays
        // inside the sky dome.
        float dome = Math.min(140F, this.dome * 0.8F);
        float boom = Ease.seg(time, 4.7F, 5.3F);
        float[] eye = {(float) (s.eyeX - s.camX), (float) (s.eyeY - s.camY), (float) (s.eyeZ - s.camZ)};
        ViewQuads dark = s.shaded(ShowEffects.FLAT);
        ViewQuads glow = s.glowing(ShowEffects.FLAT);
        int fine = alpha(0xFF050912, 0.75F * show * (1F - boom));
        int core = alpha(TIME_LIGHT, (0.25F + 0.25F * boom) * show);
        int tip = alpha(0xFFF4FCFF, show);
        for (Rift e : RIFTS) {
            // Segments whose span starts past the grown length are hidden. The one that straddles
            // it is cut at "sub".
            if (e.from() >= len) continue;
            float sub = Math.min(1F, (len - e.from()) / (e.to() - e.from()));
            // The lerp between two unit directions is renormalised so the partial tip stays on the
            // sphere.
            float[] b = sub >= 1F ? e.end() : unit(
                    e.start()[0] + (e.end()[0] - e.start()[0]) * sub,
                    e.start()[1] + (e.end()[1] - e.start()[1]) * sub,
                    e.start()[2] + (e.end()[2] - e.start()[2]) * sub);
            float[] a0 = inSky(s, eye, e.start(), dome);
            float[] a1 = inSky(s, eye, b, dome);
            // Ribbon width direction: perpendicular to the segment and to the line of sight.
            float dx = a1[0] - a0[0], dy = a1[1] - a0[1], dz = a1[2] - a0[2];
            float rx = a0[0] - eye[0], ry = a0[1] - eye[1], rz = a0[2] - eye[2];
            // The cross product of the segment and the line of sight gives a ribbon that faces the
            // viewer.
            float[] n = unit(dy * rz - dz * ry, dz * rx - dx * rz, dx * ry - dy * rx);
            float w = e.width() * dome * 0.0034F;
            // The dark body sits 0.4% farther out and the bright core 0.4% nearer, so the three
            // layers stack in a fixed depth order.
            ribbon(dark, inSky(s, eye, e.start(), dome * 1.004F), inSky(s, eye, b, dome * 1.004F), n[0], n[1], n[2], w * 2.4F, fine);
            ribbon(glow, a0, a1, n[0], n[1], n[2], w * 3.5F, core);
            ribbon(glow, inSky(s, eye, e.start(), dome * 0.996F), inSky(s, eye, b, dome * 0.996F), n[0], n[1], n[2], w * (0.8F + 0.8F * boom), tip);
        }
        // Glow where the rift starts.
        float[] prod = inSky(s, eye, RIFTS.get(0).start(), dome);
        s.glow(ShowEffects.SOFT, prod[0], prod[1], prod[2], dome * 0.035F, 0, alpha(0xFFE8F8FF, 0.7F * show));
    }

    /** A point at distance {@code dist} from the eye along a view-space direction. */
    private float[] inSky(ArsenalStage s, float[] eye, float[] dir, float dist) {
        float sx = dir[0] * dist, sz = dir[2] * dist;
        // The direction is taken in camera-relative axes, with x along screen right and z along
        // ahead, so the rift turns with the view horizontally.
        return new float[]{eye[0] + (float) (s.rightX * sx + s.aheadX * sz), eye[1] + dir[1] * dist, eye[2] + (float) (s.rightZ * sx + s.aheadZ * sz)};
    }

    /** One crack segment: a dark body, a coloured glow and a white core. */
    private void crackLine(ArsenalStage s, float[] p0, float[] p1, double a, float w) {
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        // Perpendicular to the segment in the right/up plane.
        float nx = (float) s.rightX * -sa, ny = ca, nz = (float) s.rightZ * -sa;
        ribbon(s.shaded(ShowEffects.FLAT), p0, p1, nx, ny, nz, 0.07F * w, alpha(0xFF0A1222, 0.6F));
        ribbon(s.glowing(ShowEffects.FLAT), p0, p1, nx, ny, nz, 0.11F * w, alpha(TIME_LIGHT, 0.3F));
        ribbon(s.glowing(ShowEffects.FLAT), p0, p1, nx, ny, nz, 0.025F * w, alpha(WHITE, 0.95F));
    }

    private void ribbon(ViewQuads q, float[] p0, float[] p1, float nx, float ny, float nz, float half, int argb) {
        float[] a = {p0[0] - nx * half, p0[1] - ny * half, p0[2] - nz * half};
        float[] b = {p0[0] + nx * half, p0[1] + ny * half, p0[2] + nz * half};
        float[] c = {p1[0] + nx * half, p1[1] + ny * half, p1[2] + nz * half};
        float[] d = {p1[0] - nx * half, p1[1] - ny * half, p1[2] - nz * half};
        float[] uv = {0, 0, 1, 0, 1, 1, 0, 1};
        q.corners(a, b, c, d, uv, argb, 15728880);
        // Back face.
        q.corners(d, c, b, a, uv, argb, 15728880);
    }

    /** Steps {@code length} from {@code eye} at angle {@code a} in the plane of screen right and world up. */
    private float[] inAir(ArsenalStage s, float[] eye, double a, float length) {
        float ex = (float) Math.cos(a) * length;
        float ey = (float) Math.sin(a) * length;
        return new float[]{eye[0] + (float) s.rightX * ex, eye[1] + ey, eye[2] + (float) s.rightZ * ex};
    }

    /**
     * The shards: each unfolds from the ground and turns, showing its era's picture on
     * the face, the ground's block on the back and a glowing edge.
     */
    private void shards(ArsenalStage s, float time) {
        if (!TimeBreak.shattered(time)) return;
        float[] a0 = new float[3], b0 = new float[3], c0 = new float[3], d0 = new float[3];
        for (int i = 0; i < TimeBreak.SHARDS.size(); i++) {
            TimeBreak.Shard sh = TimeBreak.SHARDS.get(i);
            float f = TimeBreak.unfold(sh, time);
            if (f <= 0.02F) continue;
            // (origin, right, up, normal) for this frame.
            float[][] frame = shardFrame(s, sh, i, f, time);
            float[] o = frame[0], ra = frame[1], up = frame[2], n = frame[3];
            float r = sh.size();
            float[] nodes = sh.corners();
            int n2 = nodes.length / 2;
            float[][] quad = new float[4][];
            float[] uv = new float[8];
            for (int q = 0; q < 4; q++) {
                // A three-node shard repeats its last node as the fourth corner, which gives a
                // triangle drawn as a quad.
                int idx = Math.min(q, n2 - 1); // triangles reuse the last node on their degenerate corner
                float px = nodes[idx * 2], py = nodes[idx * 2 + 1];
                quad[q] = new float[]{o[0] + (ra[0] * px + up[0] * py) * r, o[1] + (ra[1] * px + up[1] * py) * r, o[2] + (ra[2] * px + up[2] * py) * r};
                uv[q * 2] = (px + 1F) / 2F;
                // Node coordinates run from −1 to 1. They map to UVs in 0..1, with v flipped.
                uv[q * 2 + 1] = (1F - py) / 2F;   // v runs down the face
            }
            s.solid(BigTextures.TIMES[sh.time()]).corners(quad[0], quad[1], quad[2], quad[3], uv, WHITE, 15728880);
            // The ground's block on the back, set slightly behind the face.
            for (int q = 0; q < 4; q++) {
                float[] dst = q == 0 ? a0 : q == 1 ? b0 : q == 2 ? c0 : d0;
                dst[0] = quad[q][0] - n[0] * 0.12F;
                dst[1] = quad[q][1] - n[1] * 0.12F;
                dst[2] = quad[q][2] - n[2] * 0.12F;
            }
            // A white block tint is replaced by a stone grey so that the back is never blank
            // white.
            s.solid(look.side()).corners(a0, b0, c0, d0, uv, look.tint() == WHITE ? 0xFFB8B0A8 : look.tint(), 15728880);
            // Glowing edge all the way round.
            for (int q = 0; q < n2; q++) {
                // The loop runs over n2 nodes, not four, so a triangle gets three edges and no
                // zero-length one.
                s.beam(quad[q], quad[(q + 1) % n2], 0.06F, alpha(TIME_LIGHT, 0.8F));
            }
            // A trail while the shard folds back.
            if (time > 25.4F) {
                float fOld = TimeBreak.unfold(sh, time - 0.15F);
                if (fOld - f > 0.01F) {
                    float[][] fr2 = shardFrame(s, sh, i, fOld, time - 0.15F);
                    s.beam(fr2[0], o, r * 0.6F, alpha(TIME_LIGHT, 0.35F));
                }
            }
        }
    }

    /** Origin + right + up + normal of one shard at unfold {@code f}, tilting towards the eye. */
    private float[][] shardFrame(ArsenalStage s, TimeBreak.Shard sh, int i, float f, float time) {
        float y = shardGround[i] + sh.h();
        float[] o = s.view(sh.s() + sh.driftS() * f, y + 0.1F + sh.rise() * f, sh.f() + sh.driftF() * f);
        // View space has the viewer at the origin, so this points from the shard back towards the
        // viewer horizontally.
        float[] right = {-o[0], 0F, -o[2]};   // viewer is at the origin
        // The 0.001 floor avoids dividing by zero for a shard directly below or above the viewer.
        float rl = (float) Math.max(0.001, Math.sqrt(right[0] * right[0] + right[2] * right[2]));
        right = new float[]{right[0] / rl, 0F, right[2] / rl};
        // Tilts up towards the eye as the shard unfolds.
        double lean = (Math.PI / 2 - Math.atan2((float) (s.eyeY - s.camY) - o[1], rl)) * Ease.inOutSine(Math.min(1F, f * 1.2F));
        float[] n = {right[0] * (float) Math.sin(lean), (float) Math.cos(lean), right[2] * (float) Math.sin(lean)};
        float[] up = {-right[2], 0F, right[0]};
        float[] upOrtho = {n[1] * up[2] - n[2] * up[1], n[2] * up[0] - n[0] * up[2], n[0] * up[1] - n[1] * up[0]};
        // The shard turns by its own angle as it unfolds, plus a steady 8° per second.
        double a = Math.toRadians(sh.turn() * f + 8 * time);
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        return new float[][]{o,
                {up[0] * ca + upOrtho[0] * sa, up[1] * ca + upOrtho[1] * sa, up[2] * ca + upOrtho[2] * sa},
                {-up[0] * sa + upOrtho[0] * ca, -up[1] * sa + upOrtho[1] * ca, -up[2] * sa + upOrtho[2] * ca},
                n};
    }

    /**
     * The clock in the sky: rays and glow behind it, a dark plate, the gears flying in
     * and crumbling away, the dial, a turning magic ring and mandala, and two hands.
     */
    private void clock(ArsenalStage s, float time) {
        float on = TimeBreak.clock(time);
        // Nothing is drawn before 8.5 s, even if clock() already reports a value.
        if (!(time >= 8.5F && on > 0.01F)) return;
        float[] at = clockAt(s);
        float[][] face = clockAxes(s);
        float[] ra = face[0], up = face[1];
        float r = 66F * far;
        float open = Math.min(1F, on * 1.4F);
        float clockFade = Ease.seg(time, 10.0F, 13.5F) * open;
        float[] n = face[2];
        // A short flare peaks around 24.5 s, the same moment as the big burst in events().
        float hot = Ease.impulse(time, 24.5F, 1F, 1.5F);
        // Hub slightly behind the dial.
        float cx = -n[0] * r * 0.08F, cy = -n[1] * r * 0.08F, cz = -n[2] * r * 0.08F;
        float[] hub = {at[0] + cx, at[1] + cy, at[2] + cz};
        // Rays around the hub, alternating long and short.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12 + time * 0.03F;
            float dx2 = (float) Math.cos(a), dy2 = (float) Math.sin(a);
            float len = r * (i % 2 == 0 ? 1.85F : 1.45F) * (0.92F + 0.08F * Ease.sin(time * 1.3F + i));
            float[] near = {hub[0] + (ra[0] * dx2 + up[0] * dy2) * r * 0.95F, hub[1] + (ra[1] * dx2 + up[1] * dy2) * r * 0.95F, hub[2] + (ra[2] * dx2 + up[2] * dy2) * r * 0.95F};
            float[] far2 = {hub[0] + (ra[0] * dx2 + up[0] * dy2) * len, hub[1] + (ra[1] * dx2 + up[1] * dy2) * len, hub[2] + (ra[2] * dx2 + up[2] * dy2) * len};
            s.beam(near, far2, r * (i % 2 == 0 ? 0.07F : 0.045F), alpha(GOLD, (0.22F + 0.5F * hot) * clockFade));
        }
        disc(s.glowing(ShowEffects.SOFT), hub, ra, up, r * 1.75F, 0F, alpha(0xFFFFD890, (0.28F + 0.4F * hot) * clockFade));
        // Dark plate behind the dial.
        disc(s.shaded(ShowEffects.SOFT), at, ra, up, r * 1.15F, 0F, alpha(0xFF101828, 0.55F * clockFade));
        for (int i = 0; i < TimeBreak.GEARS.size(); i++) {
            TimeBreak.Gear g = TimeBreak.GEARS.get(i);
            float arrive = TimeBreak.arrived(g, time);
            float crumb = TimeBreak.crumble(i, time);
            if (arrive <= 0.001F || crumb >= 0.999F) continue;
            float[] c = gearAt(g, at, face, r, arrive);
            // Crumbling gears sink and shrink.
            c[0] -= up[0] * crumb * r * 0.12F; c[1] -= up[1] * crumb * r * 0.12F; c[2] -= up[2] * crumb * r * 0.12F;
            float turn = (float) (Math.PI * 2 * TimeBreak.gearTurns(time) * g.spin());
            float rr = g.radius() * r * (1F - crumb);
            // Solid pass, gold glow pass on top.
            disc(s.solid(BigTextures.GEAR), c, ra, up, rr, turn, alpha(WHITE, 1F));
            disc(s.glowing(BigTextures.GEAR_GLOW), c, ra, up, rr, turn, alpha(GOLD, 0.6F * open));
        }
        // Dial
        disc(s.glowing(BigTextures.DIAL), at, ra, up, r, 0F, alpha(PALE, clockFade));
        // Slowly turning magic ring.
        disc(s.glowing(BigTextures.MAGIC), at, ra, up, r * 1.22F, time * 0.05F, alpha(GOLD, 0.45F * clockFade));
        // Mandala around the hub, turning the other way.
        disc(s.glowing(BigTextures.MANDALA), hub, ra, up, r * 1.5F, -time * 0.03F, alpha(0xFFFFE6A8, 0.3F * clockFade));
        double hours = Math.PI * 2 * TimeBreak.turns(time);
        float[] c0 = {at[0] + n[0] * r * 0.06F, at[1] + n[1] * r * 0.06F, at[2] + n[2] * r * 0.06F};
        // The hour hand turns at 1/12 the speed of the minute hand.
        hand(s, c0, ra, up, hours / 12, r * 0.60F, r * 0.06F, clockFade);
        hand(s, c0, ra, up, hours, r * 0.90F, r * 0.04F, clockFade);
        s.light(at[0], at[1], at[2], r * 0.12F, alpha(PALE, 0.8F * clockFade));
    }

    /**
     * Position of a gear on the clock; before it has arrived it sits further out along
     * its approach angle.
     */
    private float[] gearAt(TimeBreak.Gear g, float[] c, float[][] lie, float r, float arrive) {
        float[] right = lie[0], up = lie[1];
        double f = Math.toRadians(g.from());
        // A gear that has not arrived starts 3 radii out along its approach angle and closes in
        // linearly.
        float far = 3F * r * (1F - arrive);
        float lx = g.x() * r + (float) Math.cos(f) * far, ly = g.y() * r + (float) Math.sin(f) * far;
        return new float[]{c[0] + right[0] * lx + up[0] * ly + lie[2][0] * (-g.depth() * r),
                c[1] + right[1] * lx + up[1] * ly + lie[2][1] * (-g.depth() * r),
                c[2] + right[2] * lx + up[2] * ly + lie[2][2] * (-g.depth() * r)};
    }

    /** A textured square around {@code at} in the clock's plane, turned by {@code angle}, drawn from both sides. */
    private static void disc(ViewQuads q, float[] at, float[] right, float[] up, float r, float angle, int argb) {
        float rx = (float) Math.cos(angle) * r, ry = (float) Math.sin(angle) * r;
        float[] a = {right[0] * rx + up[0] * ry, right[1] * rx + up[1] * ry, right[2] * rx + up[2] * ry};
        float[] b = {-right[0] * ry + up[0] * rx, -right[1] * ry + up[1] * rx, -right[2] * ry + up[2] * rx};
        // The plane is drawn with b and −b so that both faces show.
        for (int s = -1; s <= 1; s += 2) {
            q.plane(at[0], at[1], at[2], a[0], a[1], a[2], b[0] * s, b[1] * s, b[2] * s, argb, 15728880);
        }
    }

    private void hand(ArsenalStage s, float[] c, float[] right, float[] up, double a, float len, float w, float fade) {
        handShape(s, c, right, up, a, len * 1.03F, w * 2.4F, alpha(0xFFFFB040, 0.35F * fade)); // warm halo
        handShape(s, c, right, up, a, len, w, alpha(0xFFFFE8B0, fade));
    }

    private void handShape(ArsenalStage s, float[] c, float[] right, float[] up, double a, float len, float w, int argb) {
        // Angle 0 points along up. Increasing angles swing towards right, as on a clock face.
        float sx = (float) Math.sin(a), sy = (float) Math.cos(a);
        float[] u = {right[0] * sx + up[0] * sy, right[1] * sx + up[1] * sy, right[2] * sx + up[2] * sy};
        float[] wd = {right[0] * sy - up[0] * sx, right[1] * sy - up[1] * sx, right[2] * sy - up[2] * sx};
        // The hand's tail extends 12% of its length behind the centre. The tip narrows to 15% of
        // the base width.
        float[] a0 = {c[0] - u[0] * len * 0.12F - wd[0] * w, c[1] - u[1] * len * 0.12F - wd[1] * w, c[2] - u[2] * len * 0.12F - wd[2] * w};
        float[] b0 = {c[0] - u[0] * len * 0.12F + wd[0] * w, c[1] - u[1] * len * 0.12F + wd[1] * w, c[2] - u[2] * len * 0.12F + wd[2] * w};
        float[] at = {c[0] + u[0] * len + wd[0] * w * 0.15F, c[1] + u[1] * len + wd[1] * w * 0.15F, c[2] + u[2] * len + wd[2] * w * 0.15F};
        float[] bt = {c[0] + u[0] * len - wd[0] * w * 0.15F, c[1] + u[1] * len - wd[1] * w * 0.15F, c[2] + u[2] * len - wd[2] * w * 0.15F};
        float[] uv = {0, 1, 1, 1, 1, 0, 0, 0};
        s.glowing(ShowEffects.FLAT).corners(a0, b0, at, bt, uv, argb, 15728880);
        // Back face.
        s.glowing(ShowEffects.FLAT).corners(bt, at, b0, a0, uv, argb, 15728880);
    }

    /** The beam from the clock to the forming tool: a wide gold glow and a pale core. */
    private void beam(ArsenalStage s, float time) {
        float on = TimeBreak.beam(time);
        if (on <= 0.01F) return;
        float[] from = clockAt(s), to = forming(s);
        s.beam(from, to, 3F * far * on, alpha(GOLD, 0.45F * on));
        s.beam(from, to, 0.8F * far * on, alpha(PALE, 0.9F * on));
        s.light(to[0], to[1], to[2], 1.4F * on, alpha(GOLD, 0.6F * on));
    }

    /** The forging: ten gear pieces spiral in to the forming point and the tool grows there. */
    private void assembly(ArsenalStage s, float time) {
        // Nothing is drawn outside 31..37 s. The last piece arrives at 32 + 0.45·9 = 36.05 s.
        if (time < 31.0F || time >= 37.0F) return;
        float[] m = forming(s);
        float grow = TimeBreak.assembled(time);
        // Each piece spirals in, shrinking, until it reaches the tool.
        int sherds = 10;
        for (int i = 0; i < sherds; i++) {
            float arrive = 32.0F + 0.45F * i;
            float f = Ease.seg(time, arrive - 0.9F, arrive);
            // Each piece shows only during the 0.9 s before its arrival time.
            if (f <= 0F || f >= 1F) continue;
            // Pieces are spaced 2.4 rad apart and circle at 4 rad per second. The circle radius
            // shrinks from 1.3 to 0 as they arrive.
            double a = i * 2.4 + time * 4F;
            float spin = 1.3F * (1F - f);
            float px = m[0] + (s.right.x * (float) Math.cos(a) + s.up.x * (float) Math.sin(a)) * spin;
            float py = m[1] + (s.right.y * (float) Math.cos(a) + s.up.y * (float) Math.sin(a)) * spin;
            float pz = m[2] + (s.right.z * (float) Math.cos(a) + s.up.z * (float) Math.sin(a)) * spin;
            float size = 0.22F * (1F - 0.5F * f);
            s.glow(BigTextures.GEAR_GLOW, px, py, pz, size, time * 6F + i, alpha(GOLD, 0.9F));
            s.glow(BigTextures.GEAR, px, py, pz, size, time * 6F + i, alpha(0xFFFFE0A0, 0.8F));
        }
        // The tool itself, growing and swaying.
        if (grow > 0F) {
            float pulse = 0.85F + 0.15F * Ease.sin(time * 30F);
            float yaw = s.facing() + 25F * Ease.sin(time * 2F);
            // The tool starts at 30% of its full size and grows to 0.95. It sways ±25° around the
            // facing direction.
            s.item(30, s.tool, m[0], m[1], m[2], 0.95F * (0.3F + 0.7F * grow), yaw, 0F, -45F,
                ArsenalGlow.overlay(s.material, 0.4F + 0.4F * pulse));
            s.light(m[0], m[1], m[2], 1.2F * grow, alpha(GOLD, 0.5F));
        }
    }
}
