package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.draw.DragonFire;
import de.alvera.preiswaechter.draw.DrawAnimator;
import de.alvera.preiswaechter.draw.DrawStyle;
import de.alvera.preiswaechter.draw.Lightning;
import de.alvera.preiswaechter.draw.SkyFall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the falling-from-the-sky effect in world space.
 *
 * <p>The held item comes down from the sky in front of the player, strikes the ground and stays
 * there while light, lightning, shock rings, cracks and loose particles play around the impact.
 * Positions are converted relative to the camera position passed in.</p>
 */
public final class SkyWorld {

    private SkyWorld() {
    }

    // The strike lands on the player's centre line, this far in front of him.
    private static final double AHEAD = 8.0;

    // If a solid hit is closer than this the strike would land at his feet, so it steps clear.
    private static final double NEAREST = 2.0;

    // How far down the column to look for a surface below the strike point.
    private static final int GROUND_DEPTH = 8;

    // Size of the tool in the world.
    private static final float SIZE = 4.2f;

    // Where it comes to rest: standing point-down above the block it struck.
    private static final float STAND = 1.25f;

    // Yaw added to the blade on top of facing the player.
    private static final float TURN = 22f;

    // Pitch of the tool while it falls and stands.
    private static final float HEAD_DOWN = 135f;

    private static final class_10444 ITEM = new class_10444();

    private static final List<Bit> BITS = new ArrayList<>();
    private static final Random RANDOM = new Random();

    // Where the strike lands, resolved once per strike.
    private static double groundX, groundY, groundZ;

    // Horizontal direction from the camera to the strike point.
    private static double aheadX, aheadZ;

    // Yaw of the blade.
    private static float facing;

    // Whether the current strike managed to anchor to anything.
    private static boolean anchored;

    // Progress of the previous frame, for advances that need to know whether a beat just passed.
    private static float lastT = -1f;

    private static long lastNanos;

    // Emission accumulator, carried across frames so spawn rates hold regardless of frame rate.
    private static float due;

    /** Advances the simulation by real time and draws the tool plus every loose dust bit. */
    public static void submit(class_4587 stack, class_11659 queue, class_243 camPos, Quaternionf camRot) {
        long now = System.nanoTime();
        // The first frame after load has no previous timestamp, so it advances nothing; later gaps
        // are capped at 0.05 s so a stall or pause cannot fling bits across the world in one step.
        float dt = lastNanos == 0 ? 0f : Math.min(0.05f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;

        PreiswaechterAddon addon = PreiswaechterAddon.get();
        DrawAnimator draws = addon == null ? null : addon.draws();
        float t = draws != null && draws.effectStyle() == DrawStyle.SKYFALL
                ? draws.effectProgress(System.currentTimeMillis())
                : -1f;

        // Anchor where the strike lands, once per strike; progress going backwards means a new strike.
        if (t < 0) {
            // Without a running sky-fall effect the anchor is dropped, so the next effect resolves
            // a fresh strike point.
            anchored = false;
            lastT = -1f;
        } else if (!anchored || t < lastT) {
            anchored = anchor();
            lastT = -1f;
        }

        if (t >= 0 && anchored) {
            spawn(t, dt);
        }
        // Bits keep moving and dying after the effect ends, so loose dust finishes its fade
        // instead of vanishing.
        move(dt);

        // Nothing is queued once the effect is over and the last bit has expired.
        if ((t < 0 || !anchored) && BITS.isEmpty()) {
            return;
        }
        ShowEffects.make();

        float gx = (float) (groundX - camPos.field_1352);
        float gy = (float) (groundY - camPos.field_1351);
        float gz = (float) (groundZ - camPos.field_1350);
        Vector3f billRight = camRot.transform(new Vector3f(1f, 0f, 0f));
        Vector3f billUp = camRot.transform(new Vector3f(0f, 1f, 0f));

        Map<class_1921, ViewQuads> quads = new LinkedHashMap<>();

        if (t >= 0 && anchored) {
            light(quads, t, gx, gy, gz, billRight, billUp);
            tool(stack, queue, t, gx, gy, gz);
            stream(quads, t, gx, gy, gz, camPos, camRot, billRight, billUp);
        }

        for (Bit bit : BITS) {
            bit.draw(quads, (float) (bit.x - camPos.field_1352),
                    (float) (bit.y - camPos.field_1351), (float) (bit.z - camPos.field_1350), billRight, billUp);
        }

        // The quads are already in camera-relative coordinates, so only the current pose matrix is
        // copied, leaving out any translations pushed later.
        class_4587 identity = new class_4587();
        identity.method_23760().method_23761().set(stack.method_23760().method_23761());
        for (Map.Entry<class_1921, ViewQuads> entry : quads.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                queue.method_73483(identity, entry.getKey(), entry.getValue()::draw);
            }
        }
        // Stored after drawing so the next frame's spawn can tell whether a beat fell between the
        // two progress values.
        lastT = t;
    }

    /**
     * Resolves the strike once, at the moment it begins. Returns false when there is no player or
     * level to anchor to.
     */
    private static boolean anchor() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        class_638 level = client.field_1687;
        if (player == null || level == null) {
            return false;
        }

        class_243 eye = player.method_33571();
        double yaw = Math.toRadians(player.method_36454());
        aheadX = -Math.sin(yaw);
        aheadZ = Math.cos(yaw);

        // Look forward at eye height and take the first solid block in the way.
        double reach = AHEAD;
        // The probe is horizontal at eye height, so pitch does not move the strike point.
        class_243 look = eye.method_1031(aheadX * AHEAD, 0.0, aheadZ * AHEAD);
        class_3959 ray = new class_3959(eye, look, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player);
        class_3965 hit = level.method_17742(ray);
        // A wall more than NEAREST plus 1.2 blocks away pulls the strike 1.2 blocks short of it;
        // e.g. a hit at 6.0 lands at 4.8. A closer wall lands at 60% of its distance, never under
        // one block; e.g. a hit at 2.5 lands at 1.5.
        if (hit.method_17783() == class_239.class_240.field_1332 && hit.method_17784().method_1022(eye) - 1.2 >= NEAREST) {
            // The wall is out there; the strike lands just short of it.
            reach = hit.method_17784().method_1022(eye) - 1.2;
        } else if (hit.method_17783() == class_239.class_240.field_1332) {
            // The wall is close: land well in front of it.
            reach = Math.max(1.0, hit.method_17784().method_1022(eye) * 0.6);
        }

        // Settle onto the real surface, so it comes to rest ON the block instead of buried in it.
        groundX = eye.field_1352 + aheadX * reach;
        groundZ = eye.field_1350 + aheadZ * reach;
        // Fallback ground is at the player's feet, 1.62 below the eye, used when no solid block is
        // found in the column.
        groundY = eye.field_1351 - 1.62f;
        class_2338.class_2339 pos = new class_2338.class_2339();
        int footY = (int) Math.floor(eye.field_1351);
        // Scans from the eye's block down GROUND_DEPTH blocks, nine blocks in all, and rests on
        // the top face of the first non-empty collision shape, so slabs and stairs give their real
        // height.
        for (int y = footY; y >= footY - GROUND_DEPTH; y--) {
            pos.method_10102(Math.floor(groundX), y, Math.floor(groundZ));
            class_265 shape = level.method_8320(pos).method_26220(level, pos);
            if (!shape.method_1110()) {
                groundY = y + shape.method_1105(class_2350.class_2351.field_11052);
                break;
            }
        }

        // Yaw pointing from the strike back to the eye, so the blade faces the player, plus TURN
        // degrees.
        facing = (float) Math.toDegrees(Math.atan2(eye.field_1352 - groundX, eye.field_1350 - groundZ)) + TURN;
        // Bits from an earlier strike are discarded and the spawn accumulator is reset so a new
        // strike starts clean.
        BITS.clear();
        due = 0f;
        return true;
    }

    // --------------------------------------------------------------------- sky light

    /** Where the strike enters the sky, relative to the impact. */
    private static float[] sky(float sx, float sy, float sz) {
        // The entry point lies 35 blocks further along the facing direction and 24 blocks up, so
        // the tool falls towards the player.
        return new float[] {sx + (float) aheadX * 35f, sy + 24f, sz + (float) aheadZ * 35f};
    }

    /**
     * Light around the strike: the pillar, the streak behind the falling tool, lightning, shock
     * rings and ground cracks, each driven by the strike's progress.
     */
    private static void light(Map<class_1921, ViewQuads> quads, float t, float gx, float gy, float gz,
            Vector3f billRight, Vector3f billUp) {
        ViewQuads beams = ShowEffects.glowing(quads, ShowEffects.BEAM);
        ViewQuads stamps = ShowEffects.glowing(quads, ShowEffects.SOFT);
        float[] sky = sky(gx, gy, gz);

        // The column from the sky to the impact point.
        float c = SkyFall.pillar(t);
        if (c > 0.01f) {
            WorldQuads.ribbon(beams, sky[0], sky[1], sky[2], gx, gy, gz, 1.4f,
                    ShowEffects.color(0.35f * c, 1.0f, 0.86f, 0.45f));
            WorldQuads.ribbon(beams, sky[0], sky[1], sky[2], gx, gy, gz, 0.4f,
                    ShowEffects.color(0.9f * c, 1.0f, 0.97f, 0.85f));

            // Eight spokes of light swaying around the strike point.
            double spin = System.currentTimeMillis() / 1000.0;
            for (int s = 0; s < 8; s++) {
                double ang = s * Math.PI / 4.0 + 0.2 * Math.sin(spin + s);
                float reach = 2.2f;
                WorldQuads.ribbon(beams, sky[0], sky[1], sky[2],
                        gx + reach * (float) Math.cos(ang), gy, gz + reach * (float) Math.sin(ang),
                        0.45f, ShowEffects.color(0.12f * c, 1.0f, 0.9f, 0.6f));
            }

            WorldQuads.billboard(stamps, gx, gy + 0.3f, gz, 1.8f + 0.5f * c, 0f, billRight, billUp,
                    ShowEffects.color(0.5f * c, 1.0f, 0.9f, 0.55f));
            WorldQuads.ground(ShowEffects.glowing(quads, ShowEffects.CIRCLE), gx, gy + 0.03f, gz, 2.4f * c,
                    ShowEffects.color(0.85f * c, 1.0f, 0.84f, 0.4f));
        }

        // Streak. It ends where the falling tool is, with a short tail back towards the sky.
        if (t >= 0.2f && t < 0.4f) {
            float[] tip = fallingAt(t, gx, gy, gz);
            float behind = 0.22f;
            float tx = tip[0] + (sky[0] - tip[0]) * behind;
            float ty = tip[1] + (sky[1] - tip[1]) * behind;
            float tz = tip[2] + (sky[2] - tip[2]) * behind;
            WorldQuads.ribbon(beams, tx, ty, tz, tip[0], tip[1], tip[2], 0.5f,
                    ShowEffects.color(0.75f, 1.0f, 0.95f, 0.8f));
            WorldQuads.billboard(stamps, tip[0], tip[1], tip[2], 1.4f, 0f, billRight, billUp,
                    ShowEffects.color(0.5f, 1.0f, 0.9f, 0.6f));
        }

        // Lightning forks down onto the impact point.
        float bolt = SkyFall.flash(t);
        if (bolt > 0.0f) {
            // Seeded by 60 ms buckets so the bolt shape holds still for a few frames and then
            // jumps, instead of changing every frame.
            Random jitter = new Random(System.currentTimeMillis() / 60L);
            for (int b = 0; b < 4; b++) {
                float[] from = {gx + (jitter.nextFloat() - 0.5f) * 10f, gy + 14f + jitter.nextFloat() * 6f,
                        gz + (jitter.nextFloat() - 0.5f) * 10f};
                float[] bolt3 = Lightning.bolt(jitter, from, new float[] {gx, gy, gz}, 0.3f, 5);
                // The bolt is a flat x,y,z list; each pair of consecutive points becomes one
                // segment, so n points give n-1 segments.
                for (int i = 0; i < bolt3.length / 3 - 1; i++) {
                    int a = i * 3;
                    WorldQuads.ribbon(beams, bolt3[a], bolt3[a + 1], bolt3[a + 2],
                            bolt3[a + 3], bolt3[a + 4], bolt3[a + 5], 0.25f,
                            ShowEffects.color(0.45f * bolt, 0.55f, 0.75f, 1.0f));
                    WorldQuads.ribbon(beams, bolt3[a], bolt3[a + 1], bolt3[a + 2],
                            bolt3[a + 3], bolt3[a + 4], bolt3[a + 5], 0.07f,
                            ShowEffects.color(bolt, 0.95f, 0.97f, 1.0f));
                }
            }
            WorldQuads.billboard(stamps, gx, gy + 0.5f, gz, 3.0f + 3.0f * (1f - bolt), 0f, billRight, billUp,
                    ShowEffects.color(bolt, 1.0f, 0.95f, 0.8f));
        }

        // Shock rings expand and dim. Two of them, the second following a little later.
        float ring = SkyFall.wave(t);
        if (ring >= 0) {
            ViewQuads ribbons = ShowEffects.glowing(quads, ShowEffects.CIRCLE);
            for (int pulse = 0; pulse < 2; pulse++) {
                // The second ring runs 0.15 behind the first and stays at size 0.6 until the wave
                // passes that offset.
                float p = Math.max(0f, ring - 0.15f * pulse);
                float size = 0.6f + 10.0f * p;
                WorldQuads.ground(ribbons, gx, gy + 0.06f, gz, size,
                        ShowEffects.color((1f - p) * (1f - p) * (pulse == 0 ? 1.0f : 0.6f), 1.0f, 0.9f, 0.6f));
            }
        }

        // Glowing cracks radiating from the impact, flickering.
        float crack = SkyFall.cracks(t);
        if (crack > 0.0f) {
            // Fixed seed keeps crack angles and lengths identical every frame; only the brightness
            // flickers.
            Random forks = new Random(7L);
            for (int f = 0; f < 9; f++) {
                double ang = f * 2 * Math.PI / 9.0 + forks.nextFloat() * 0.5;
                float length = 1.4f + forks.nextFloat() * 1.8f;
                float glow = 0.75f + 0.25f * (float) Math.sin(System.currentTimeMillis() / 60.0 + f);
                float dx = (float) Math.cos(ang);
                float dz = (float) Math.sin(ang);
                // Each seam is a flat ribbon lying on the ground.
                beams.plane(gx + dx * length / 2, gy + 0.04f, gz + dz * length / 2,
                        dx * length / 2, 0f, dz * length / 2,
                        dz * 0.08f, 0f, -dx * 0.08f,
                        ShowEffects.color(0.85f * crack * glow, 1.0f, 0.86f, 0.4f), 0xF000F0);
            }
            WorldQuads.billboard(stamps, gx, gy + 0.4f, gz, 1.3f, 0f, billRight, billUp,
                    ShowEffects.color(0.45f * crack, 1.0f, 0.85f, 0.45f));
        }
    }

    /**
     * Where the tool is, interpolated between its two anchors. Using one formula everywhere means
     * the streak and the tool can never disagree about where the blade is.
     */
    private static float[] fallingAt(float t, float gx, float gy, float gz) {
        float[] sky = sky(gx, gy, gz);
        float[] ground = {gx, gy + STAND, gz};
        float f = SkyFall.fall(t);
        return new float[] {sky[0] + (ground[0] - sky[0]) * f, sky[1] + (ground[1] - sky[1]) * f,
                sky[2] + (ground[2] - sky[2]) * f};
    }

    /**
     * The real held item, drawn through Minecraft's own renderer at the falling position, with a
     * short wobble after impact and a gold overlay while it glows.
     */
    private static void tool(class_4587 stack, class_11659 queue, float t, float gx, float gy, float gz) {
        // No tool in hand, no tool in the world.
        float k = SkyFall.worldSize(t) * SIZE;
        class_310 client = class_310.method_1551();
        if (k <= 0.01f || client.field_1724 == null) {
            return;
        }
        class_1799 carried = client.field_1724.method_6047();
        if (carried.method_7960()) {
            return;
        }
        // The renderer state is rebuilt each frame from whatever is currently held, so swapping
        // items mid-strike changes the falling tool.
        client.method_65386().method_65598(ITEM, carried, class_811.field_4319, client.field_1687, null, 0);

        float[] at = fallingAt(t, gx, gy, gz);
        // After impact the tool wobbles up to 4 degrees, damping linearly to zero over 0.12 of
        // progress, so it is still by t = 0.52.
        float tumble = t >= 0.4f ? 4.0f * (float) Math.sin(70f * t) * (1f - Math.min(1f, (t - 0.4f) / 0.12f)) : 0f;

        stack.method_22903();
        stack.method_46416(at[0], at[1], at[2]);
        stack.method_22907(class_7833.field_40716.rotationDegrees(facing));
        stack.method_22907(class_7833.field_40718.rotationDegrees(HEAD_DOWN + tumble));
        stack.method_22905(k, k, k);
        // Full brightness, tinted gold while the strike glows.
        float fire = SkyFall.glow(t);
        // 0xF000F0 packs full block and sky light, so the tool is fully lit regardless of local
        // darkness.
        ITEM.method_65604(stack, queue, 0xF000F0,
                fire > 0.01f ? HeatOverlay.gold(fire) : class_4608.field_21444, 0);
        stack.method_22909();
    }

    /** Glitter flying in arcs from the strike point into the player's hand. */
    private static void stream(Map<class_1921, ViewQuads> quads, float t, float gx, float gy, float gz,
            class_243 camPos, Quaternionf camRot, Vector3f billRight, Vector3f billUp) {
        // Glitter flies only between progress 0.55 and 0.74, and each mote further limits itself
        // to its own departure and arrival window.
        if (t < 0.55f || t >= 0.74f) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Mirror the hand offset for left-handed players.
        float side = client.field_1724 != null && client.field_1724.method_6068() == class_1306.field_6182
                ? -1f
                : 1f;
        Vector3f hand = camRot.transform(new Vector3f(SkyFall.HAND[0] * side, SkyFall.HAND[1], SkyFall.HAND[2]));
        ViewQuads halos = ShowEffects.glowing(quads, ShowEffects.SOFT);
        for (int i = 0; i < 70; i++) {
            float departure = SkyFall.departure(i);
            float arrival = SkyFall.arrival(i);
            if (t < departure || t >= arrival) {
                continue;
            }
            float p = (t - departure) / (arrival - departure);
            // Smoothstep easing so each mote starts and lands gently; p = 0.5 gives 0.5, p = 0.25
            // gives 0.156.
            float eased = p * p * (3f - 2f * p);
            // Multiplying by small coprimes and taking the remainder scatters start heights and
            // offsets per index without randomness, so a mote's path stays the same across frames.
            float lift = 0.2f + 2.6f * (i * 7 % 13) / 12.0f;
            float offset = (i * 5 % 9 / 8.0f - 0.5f) * 0.9f;
            float sx = gx + offset * (float) aheadZ;
            float sy = gy + lift;
            float sz = gz - offset * (float) aheadX;
            float arc = 3.4f + i * 3 % 5 * 0.35f;
            float cx = (sx + hand.x) / 2f;
            // The control point sits above the higher of the two ends by 3.4 to 4.8 blocks, so
            // every arc rises before reaching the hand.
            float cy = Math.max(sy, hand.y) + arc;
            float cz = (sz + hand.z) / 2f;
            float u = 1f - eased;
            // Quadratic Bezier from the start point over the raised control point to the hand.
            float px = u * u * sx + 2f * u * eased * cx + eased * eased * hand.x;
            float py = u * u * sy + 2f * u * eased * cy + eased * eased * hand.y;
            float pz = u * u * sz + 2f * u * eased * cz + eased * eased * hand.z;
            // Grows with distance from the camera so far motes stay visible.
            float size = Math.max(0.012f, 0.035f * (float) Math.sqrt(px * px + py * py + pz * pz));
            WorldQuads.billboard(ShowEffects.glowing(quads, ShowEffects.GLITTER[i % ShowEffects.GLITTER.length]),
                    px, py, pz, size, t * 25f + i, billRight, billUp,
                    ShowEffects.color(1.0f, 1.0f, 0.95f, 0.75f));
            WorldQuads.billboard(halos, px, py, pz, size * 2f, 0f, billRight, billUp,
                    ShowEffects.color(0.5f, 1.0f, 0.82f, 0.4f));
        }
    }

    /** A loose particle: a spark, a glint or a puff of dust. */
    private static final class Bit {
        static final int SPARK = 0;
        static final int GLINT = 1;
        static final int DUST = 2;

        final int kind;
        final int seed;
        double x, y, z;
        float vx, vy, vz;
        float age, life = 0.5f;
        float sizeFrom, sizeTo;
        int colorFrom, colorTo;
        float gravity, drag;
        float roll, spin;

        Bit(int kind, double x, double y, double z, int seed) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.roll = seed * 0.37f;
        }

        void look(float life, float sizeFrom, float sizeTo, int colorFrom, int colorTo) {
            this.life = life;
            this.sizeFrom = sizeFrom;
            this.sizeTo = sizeTo;
            this.colorFrom = colorFrom;
            this.colorTo = colorTo;
        }

        void draw(Map<class_1921, ViewQuads> quads, float gx, float gy, float gz,
                Vector3f right, Vector3f up) {
            // s is the life fraction clamped at 1, driving size, colour and sprite frame together.
            float s = Math.min(1f, age / life);
            float size = sizeFrom + (sizeTo - sizeFrom) * s;

            // Each kind fades on its own curve; the fade is applied through the colour.
            float fade = switch (kind) {
                case GLINT -> (float) Math.sin(Math.PI * s);
                // Dust fades in over the first 12% of its life, then fades out; glints peak
                // halfway, sparks dim fastest near the end.
                case DUST -> Math.min(1f, s / 0.12f) * (float) Math.pow(1f - s, 1.3);
                default -> (float) Math.sqrt(1f - s);
            };
            int color = WorldQuads.mix(colorFrom, colorTo, s, fade);

            if (kind == DUST) {
                WorldQuads.billboard(ShowEffects.shaded(quads, ShowEffects.SMOKE[Math.floorMod(seed, ShowEffects.SMOKE.length)]),
                        gx, gy, gz, size, roll, right, up, color);
                return;
            }

            class_2960 sprite = switch (kind) {
                // The sprite index is clamped because s can reach 1, which would index one past
                // the last frame.
                case GLINT -> ShowEffects.GLITTER[Math.min(ShowEffects.GLITTER.length - 1,
                        (int) (s * ShowEffects.GLITTER.length))];
                default -> ShowEffects.SPARK[Math.min(ShowEffects.SPARK.length - 1,
                        (int) (s * ShowEffects.SPARK.length))];
            };
            WorldQuads.billboard(ShowEffects.glowing(quads, sprite), gx, gy, gz, size, roll,
                    right, up, color);
        }
    }

    private static void spawn(float t, float dt) {
        // ---- The descent: a dense flame of short-lived sparks around the falling tool. ----------
        if (t >= 0.2f && t < 0.4f) {
            // Positions are taken relative to the live camera and then added back, giving world
            // coordinates for the spark.
            net.minecraft.class_243 cam = class_310.method_1551().field_1773.method_19418().method_71156();
            float gx = (float) (groundX - cam.field_1352);
            float gy = (float) (groundY - cam.field_1351);
            float gz = (float) (groundZ - cam.field_1350);
            float[] head = fallingAt(t, gx, gy, gz);

            // 120 sparks per second; the fractional remainder carries into the next frame so low
            // frame rates do not lose sparks.
            due += dt * 120f;
            while (due >= 1f) {
                due -= 1f;
                Bit fire = add(Bit.SPARK, cam.field_1352 + head[0] + spread(0.6f),
                        cam.field_1351 + head[1] + spread(0.6f), cam.field_1350 + head[2] + spread(0.6f));
                fire.look(0.35f + RANDOM.nextFloat() * 0.3f, 0.35f, 0.08f, 0xFFFFF4C8, 0xFFFFB22E);
                fire.drag = 2.5f;
            }
        }

        // ---- Impact, fired once: embers thrown up and out, and a ring of dust. ------------------
        if (DragonFire.passed(lastT, t, 0.4f)) {
            for (int i = 0; i < 80; i++) {
                float[] d = direction();
                // Born at ground level.
                Bit fire = add(Bit.SPARK, groundX, groundY + 0.2, groundZ);
                float r = 4.0f + RANDOM.nextFloat() * 7.0f;
                fire.vx = d[0] * r;
                // Vertical speed is made positive plus 2, so every ember is thrown upwards before
                // gravity pulls it down.
                fire.vy = Math.abs(d[1]) * r + 2.0f;
                fire.vz = d[2] * r;
                fire.look(0.6f + RANDOM.nextFloat() * 0.6f, 0.12f, 0.03f, 0xFFFFF4C8, 0xFFFFB22E);
                fire.gravity = -9.0f;
                fire.drag = 0.8f;
            }
            for (int i = 0; i < 32; i++) {
                float[] d = direction();
                Bit ash = add(Bit.DUST, groundX + d[0] * 0.8, groundY + 0.3 + Math.abs(d[1]) * 0.4, groundZ + d[2] * 0.8);
                float r = 1.5f + RANDOM.nextFloat() * 2.5f;
                ash.vx = d[0] * r;
                ash.vy = 0.4f + RANDOM.nextFloat();
                ash.vz = d[2] * r;
                ash.look(1.6f + RANDOM.nextFloat() * 0.9f, 0.6f, 1.7f + RANDOM.nextFloat() * 0.7f,
                        0xD09A8A74, 0x705A4E40);
                ash.spin = spread(1.2f);
                ash.drag = 1.6f;
            }
        }

        // ---- After it lands: glints rising over the strike point, denser later on. --------------
        if (t >= 0.4f && t < 0.7f) {
            // The accumulator is shared with the descent sparks; the rate rises from 22 to 70
            // glints per second at progress 0.55.
            due += dt * (t >= 0.55f ? 70 : 22);
            while (due >= 1f) {
                due -= 1f;
                Bit ember = add(Bit.GLINT, groundX + spread(0.4f), groundY + 0.1 + RANDOM.nextFloat() * 2.8,
                        groundZ + spread(0.4f));
                ember.vy = 0.6f;
                ember.look(0.5f, 0.16f, 0.04f, 0xFFFFFFFF, 0xFFFFB22E);
            }
        }
    }

    private static Bit add(int kind, double x, double y, double z) {
        // The seed is kept in 0 to 65535 and fixes a bit's starting roll and smoke sprite.
        Bit bit = new Bit(kind, x, y, z, RANDOM.nextInt(65536));
        BITS.add(bit);
        return bit;
    }

    private static float spread(float range) {
        return (RANDOM.nextFloat() * 2f - 1f) * range;
    }

    private static float[] direction() {
        float dx;
        float dy;
        float dz;
        float len;
        // Rejection sampling inside the unit ball gives evenly spread directions; very short
        // vectors are rejected so normalising stays stable.
        do {
            dx = RANDOM.nextFloat() * 2f - 1f;
            dy = RANDOM.nextFloat() * 2f - 1f;
            dz = RANDOM.nextFloat() * 2f - 1f;
            len = dx * dx + dy * dy + dz * dz;
        } while (len > 1f || len < 0.01f);
        len = (float) Math.sqrt(len);
        return new float[] {dx / len, dy / len, dz / len};
    }

    private static void move(float dt) {
        Iterator<Bit> it = BITS.iterator();
        while (it.hasNext()) {
            Bit bit = it.next();
            bit.age += dt;
            // Bits are removed as soon as their age reaches their life, before any further motion.
            if (bit.age >= bit.life) {
                it.remove();
                continue;
            }
            // Exponential drag, independent of frame rate.
            float fall = (float) Math.exp(-bit.drag * dt);
            bit.vx *= fall;
            // Gravity is added after drag, so it is not damped in the same step.
            bit.vy = bit.vy * fall + bit.gravity * dt;
            bit.vz *= fall;
            bit.x += bit.vx * dt;
            bit.y += bit.vy * dt;
            bit.z += bit.vz * dt;
            bit.roll += bit.spin * dt;
        }
    }
}
