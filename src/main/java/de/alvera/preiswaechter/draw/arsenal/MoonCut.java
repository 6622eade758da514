package de.alvera.preiswaechter.draw.arsenal;

import de.alvera.preiswaechter.draw.DrawPose;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Moon Cut. Over a reddening sunset a moon rises and looms in, trailed by
 * meteors; the scythe appears and charges, time freezes through three
 * impacts, the slash cuts the moon, it splits and bursts into fragments, and
 * night returns while petals settle. Everything here is a pure function of
 * the cue time.
 *
 * <p>41 s total; handover 14.3 / reform 14.6.</p>
 */
public final class MoonCut implements ArsenalShow {

    public static final MoonCut SHOW = new MoonCut();

    /**
     * Runs 2 s past GONE, when the sunset envelope finishes.
     */
    public static final int MILLIS = 41_000;

    public static final float DUSK       = 0.0f;
    public static final float SUNSET     = 3.5f;
    public static final float MOONRISE   = 5.5f;
    public static final float AURA       = 13.5f;
    public static final float APPEAR     = 14.6f;
    public static final float RAISE      = 16.0f;
    public static final float FREEZE     = 20.5f;
    public static final float[] IMPACTS  = {21.3f, 21.66f, 22.02f};
    public static final float IMPACT_LENGTH = 0.12f;
    public static final float SLASH      = 22.4f;
    public static final float SPLIT      = 24.4f;
    public static final float BURST      = 27.0f;
    public static final float NIGHT      = 28.4f;
    public static final float LOWER      = 29.0f;
    public static final float GONE       = 39.0f;

    public static final float CUT_ANGLE  = 34.0f;
    public static final float PETAL_BOX  = 22.0f;
    public static final float METEOR_FLIGHT = 1.4f;

    public static final List<Petal> PETALS;
    public static final List<Fragment> FRAGMENTS;
    public static final List<Meteor> METEORS;
    public static final List<Stone> STONES;

    public record Petal(float s, float h, float f, float phase, float size) {
    }

    /** A meteor's flight: starts at time {@code at} near the moon at
     *  bearing/elevation {@code az0}/{@code el0}, ends at {@code az1}/{@code el1}. */
    public record Meteor(float at, float az0, float el0, float az1, float el1) {
    }

    /** A stone on a ring around the body, with its size, rise height and spin. */
    public record Stone(float s, float f, float size, float rise, float spin) {
    }

    /**
     * One piece of the cut moon: on side {@code half} (-1 or +1), covering the
     * radial band [{@code r0},{@code r1}] between angles [{@code a0},{@code a1}].
     * It flies off at its own {@code speed} with a {@code spin} and a sideways
     * {@code wander}.
     */
    public record Fragment(int half, float r0, float r1, float a0, float a1,
                           float speed, float spin, float wander) {
    }

    /**
     * Built once in the static block and returned as the same array on every call.
     */
    private static final Cue[] CUES;

    // Scythe grip poses: READY held high before the cut, CUT at the end of the swing.
    private static final DrawPose READY = new DrawPose(0.12f, 0.30f, 0.05f,
            -50f, 0f, -25f, 1f);
    private static final DrawPose CUT = new DrawPose(-0.50f, -0.35f, -0.05f,
            60f, 0f, 50f, 1f);

    static {
        // One seeded generator drives every pool, so the layout is the same each run.
        Random random = new Random(1408L);

        // Petals scattered in the box around the body.
        List<Petal> petals = new ArrayList<>();
        // Every pool draws from the same generator in sequence. Adding, removing or reordering any
        // draw here or below shifts the layout of every later pool.
        for (int i = 0; i < 240; i++) {
            float s = (random.nextFloat() * 2f - 1f) * PETAL_BOX;
            float h = 0.4f + random.nextFloat() * 7f;
            float f = (random.nextFloat() * 2f - 1f) * PETAL_BOX;
            petals.add(new Petal(s, h, f, random.nextFloat() * 6.28f, 0.09f + random.nextFloat() * 0.07f));
        }
        // Published as unmodifiable lists, so callers cannot change the shared layout.
        PETALS = List.copyOf(petals);

        // 16 meteors leaving the moon at regular steps from 8 s on.
        List<Meteor> meteors = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // Start times run from 8.0 to at most 8 + 15 * 0.66 + 0.3 = 18.2 s, so every meteor
            // leaves before FREEZE. The start point follows the moon's position at that moment.
            float at = 8.0f + i * 0.66f + random.nextFloat() * 0.3f;
            float a0 = moonAz(at) + (random.nextFloat() * 2f - 1f) * 8f;
            float e0 = moonEl(at) + (random.nextFloat() * 2f - 1f) * 5f;
            float az1 = a0 + (random.nextFloat() * 2f - 1f) * 70f;
            // Meteors always end below the horizon, between -1 and -3 degrees of elevation.
            meteors.add(new Meteor(at, a0, e0, az1, -1f - random.nextFloat() * 2f));
        }
        METEORS = List.copyOf(meteors);

        // 18 stones on a ring.
        List<Stone> stones = new ArrayList<>();
        for (int i = 0; i < 18; i++) {
            double theta = (i * Math.PI * 2 / 18) + random.nextFloat() * 0.3;
            float r = 3.5f + random.nextFloat() * 6f;
            stones.add(new Stone((float) Math.sin(theta) * r,
                    (float) Math.cos(theta) * r, 0.35f + random.nextFloat() * 0.5f,
                    1f + random.nextFloat() * 3f, (random.nextFloat() * 2f - 1f) * 40f));
        }
        STONES = List.copyOf(stones);

        // Fragment pool: both sides, three radial bands, each band cut into
        // equal angular cells over a half circle.
        List<Fragment> vanes = new ArrayList<>();
        float[] bounds = {0.0f, 0.42f, 0.74f, 1.0f};
        // Outer bands get more cells.
        int[] vanesPerBand = {4, 6, 8};
        for (int side = -1; side <= 1; side += 2) {
            for (int band = 0; band < 3; band++) {
                for (int cell = 0; cell < vanesPerBand[band]; cell++) {
                    // Cells split a half circle [0, π]. Band 0 has cells π/4 wide, and band 2 has
                    // cells π/8 wide. The pool holds 2 * (4 + 6 + 8) = 36 fragments.
                    float a0 = (float) Math.PI * cell / vanesPerBand[band];
                    float a1 = (float) Math.PI * (cell + 1) / vanesPerBand[band];
                    // Outer bands fly faster: band 2 gets +0.6, so speeds reach up to 2.0.
                    float speed = 0.5f + random.nextFloat() * 0.9f + band * 0.3f;
                    vanes.add(new Fragment(side, bounds[band], bounds[band + 1],
                            a0, a1, speed,
                            (random.nextFloat() * 2f - 1f) * 1.6f,
                            (random.nextFloat() * 2f - 1f) * 0.35f));
                }
            }
        }
        FRAGMENTS = List.copyOf(vanes);

        // Must stay after the meteor pool is filled, because buildCues walks METEORS to add one
        // sound per meteor.
        CUES = buildCues();
    }

    private MoonCut() {
    }

    @Override
    public int millis() {
        return MILLIS;
    }

    @Override
    public float handover() {
        // Hands over 0.3 s before APPEAR. Reform is 14.6, the same moment the scythe appears.
        return 14.3f;
    }

    @Override
    public float reform() {
        return 14.6f;
    }

    @Override
    public Cue[] cues() {
        return CUES;
    }

    // --- envelopes ---------------------------------------------------------

    /** Sunset strength: rises at the start, fades out near the end. */
    public static float sunset(float t) {
        return Ease.window(t, DUSK, SUNSET, 35f, GONE);
    }

    /** Night returning after the burst. */
    public static float night(float t) {
        // Ramps from FREEZE + 7 = 27.5 s to FREEZE + 10.4 = 30.9 s.
        return Ease.inOutSine(Ease.seg(t, FREEZE + 7f, FREEZE + 10.4f));
    }

    /** Freeze envelope. */
    public static float frozen(float t) {
        return Ease.window(t, FREEZE, FREEZE + 0.3f, SPLIT, SPLIT + 0.25f);
    }

    /** Show clock that stands still from the freeze until the split. */
    public static float free(float t) {
        // Holds the clock at FREEZE until SPLIT, then lets it run again 3.9 s behind t. For
        // example, t = 22 gives 22 - 1.5 = 20.5, and t = 26 gives 26 - 3.9 = 22.1. Anything driven
        // by this clock, such as petal drift, stands still through the impacts and the slash.
        return t - Ease.clamp(t - FREEZE, 0f, SPLIT - FREEZE);
    }

    /** Moon approach: 0 rising above the sunset horizon -> 1 huge overhead. */
    public static float approach(float t) {
        return Ease.seg(t, MOONRISE, FREEZE);
    }

    public static float moonAz(float t) {
        return -30f + 24f * Ease.inOutSine(approach(t));
    }

    public static float moonEl(float t) {
        return -9f + 30f * Ease.outCubic(Ease.seg(t, MOONRISE, MOONRISE + 6f))
                + 3f * approach(t);
    }

    public static float moonSize(float t) {
        float a = approach(t);
        // With a = 0.5 the size is 8 + 5.5 = 13.5. At a = 1, reached at FREEZE, it is 30.
        return 8f + 22f * a * a; // grows quadratically: looming in, not drifting
    }

    /** Split opening 0 -> 1 between the split and the burst. */
    public static float split(float t) {
        return Ease.inOutSine(Ease.seg(t, SPLIT, BURST));
    }

    /** Distance a fragment has travelled since the burst, easing out. */
    public static float flown(Fragment v, float t) {
        float since = Math.max(0f, t - BURST);
        // Approaches speed * 1.7 and never passes it. At most that is 2.0 * 1.7 = 3.4, and about
        // 73% of it is covered 1 s after BURST.
        return v.speed() * 1.7f * (1f - (float) Math.exp(-1.3f * since));
    }

    /** Fragments fading out as the night returns. */
    public static float left(float t) {
        return 1f - Ease.seg(t, 27.6f, 30.2f);
    }

    /** Petal launch burst, riding the moon's rupture. */
    public static float burst(float t) {
        return Ease.seg(t, BURST, BURST + 0.7f);
    }

    /** Aura strength: grows while the scythe is raised, fades after the burst. */
    public static float aura(float t) {
        return (0.6f + 0.4f * Ease.seg(t, 16f, FREEZE))
                * Ease.window(t, AURA, AURA + 1.5f, 28f, 31f);
    }

    /** Body lift: rises after the aura starts, drops back after the burst. */
    public static float lift(float t) {
        return Ease.outCubic(Ease.seg(t, AURA + 0.3f, RAISE + 0.5f))
                * (1f - Ease.inCubic(Ease.seg(t, 27.3f, 28.1f)));
    }

    /** Speed lines: during the charge-up and right after the burst. */
    public static float speed(float t) {
        return Math.max(
                Ease.window(t, AURA, AURA + 0.8f, FREEZE - 0.3f, FREEZE),
                Ease.window(t, BURST, BURST + 0.1f, 28.2f, 29.2f));
    }

    /**
     * Frame shown during an impact: 1 for even impacts, 2 for odd ones,
     * 0 outside any impact.
     */
    public static int impactFrame(float t) {
        for (int i = 0; i < IMPACTS.length; i++) {
            if (t >= IMPACTS[i] && t < IMPACTS[i] + IMPACT_LENGTH) {
                // With the three impacts this gives frames 1, 2, 1. Frame 1 blacks the veil and
                // frame 2 drives a 0.8 flash. Impacts that overlap would report the first match.
                return i % 2 == 0 ? 1 : 2;
            }
        }
        return 0;
    }

    /** Arc growth. */
    public static float slash(float t) {
        return Ease.outCubic(Ease.seg(t, SLASH, SLASH + 0.25f));
    }

    /** Visibility of the cut line. */
    public static float line(float t) {
        return Ease.window(t, SLASH, SLASH + 0.05f, 27.5f, LOWER);
    }

    /**
     * A petal's position: drifts through a wrapping box (held still during
     * the freeze), is pushed outward and up by the burst, then sinks.
     */
    public static float[] petal(Petal p, float t) {
        float u = free(t);
        float box = PETAL_BOX * 2f;
        float s = p.s() - 5f * u;
        // Wraps s back into [-PETAL_BOX, PETAL_BOX), a 44-wide box. For example, s = 30 gives
        // floor(52 / 44) = 1, so s becomes 30 - 44 = -14.
        s = (float) (s - box * Math.floor((s + PETAL_BOX) / box));
        float h = p.h() + 0.3f * Ease.sin(u * 1.7f + p.phase());
        float f = p.f() + 0.4f * Ease.sin(u * 1.1f + p.phase() * 2f);
        float sweep = Ease.outCubic(Ease.seg(t, BURST, LOWER + 0.5f));
        // The 0.5 floor keeps the outward direction finite for a petal sitting at or near the
        // centre.
        float d = (float) Math.max(0.5, Math.hypot(s, f));
        s += (s / d) * 25f * sweep; // radial push seen from above
        f += (f / d) * 25f * sweep;
        // The sink term reaches 2.5 * 4 = 10 units by LOWER + 10, which more than cancels the
        // 6-unit burst lift. The floor on the returned height keeps petals at 0.1 or above.
        h += 6f * sweep - 2.5f * Ease.seg(t, LOWER + 0.5f, LOWER + 10f) * 4f;
        return new float[] {s, Math.max(0.1f, h), f};
    }

    // --- body performance --------------------------------------------------

    @Override
    public DrawPose pose(float t) {
        float s = seconds(t);
        if (s < APPEAR) {
            // Before the scythe appears, the pose keeps a tiny scale rather than exactly 0.
            return new DrawPose(0f, 0f, 0f, 0f, 0f, 0f, 0.001f);
        }
        // Materialization with an overshoot.
        float intro = Ease.outBack(Ease.seg(s, APPEAR, APPEAR + 0.5f), 1.6f);

        DrawPose p = DrawPose.REST;
        float gather = Ease.inOutSine(Ease.seg(s, RAISE, RAISE + 1.2f));
        // The mixes are applied in order, gather then CUT then REST. Each later one blends from
        // the result of the one before, so the order decides which pose wins where the ramps
        // overlap.
        p = mix(p, READY, gather);

        // Tremor on the held scythe while charging, gone at the freeze.
        float quake = 0.006f * Ease.seg(s, RAISE, FREEZE) * (s < FREEZE ? 1f : 0f);
        p = new DrawPose(p.x() + quake * Ease.sin(s * 61f),
                p.y() + quake * Ease.sin(s * 47f + 1f), p.z(),
                p.rotX(), p.rotY(), p.rotZ(), p.scale());

        // Starts 0.05 s before SLASH and completes by SLASH + 0.13, so the swing leads the arc and
        // line, which start at SLASH.
        float slash = Ease.outCubic(Ease.seg(s, SLASH - 0.05f, SLASH + 0.13f));
        p = mix(p, CUT, slash);
        float rest = Ease.inOutSine(Ease.seg(s, LOWER, LOWER + 1.5f));
        p = mix(p, DrawPose.REST, rest);

        return new DrawPose(p.x(), p.y(), p.z(), p.rotX(), p.rotY(), p.rotZ(),
                p.scale() * Math.max(0.001f, intro));
    }

    private static DrawPose mix(DrawPose a, DrawPose b, float k) {
        return new DrawPose(Ease.mix(a.x(), b.x(), k), Ease.mix(a.y(), b.y(), k),
                Ease.mix(a.z(), b.z(), k), Ease.mix(a.rotX(), b.rotX(), k),
                Ease.mix(a.rotY(), b.rotY(), k), Ease.mix(a.rotZ(), b.rotZ(), k),
                Ease.mix(a.scale(), b.scale(), k));
    }

    /** Scythe glow: off before it appears, follows the aura, fades after lowering. */
    public static float glow(float t) {
        return t < APPEAR ? 0f : 0.35f + 0.65f * aura(t) * (1f - Ease.seg(t, LOWER, 33f));
    }

    // --- environment -------------------------------------------------------

    @Override
    public float shake(float t) {
        // While the freeze envelope is past half, the camera stays perfectly still, which also
        // suppresses the SPLIT impulse.
        if (frozen(t) > 0.5f) {
            return 0f;
        }
        float v = 0.35f * approach(t) * approach(t) * (t < FREEZE ? 1f : 0f)
                + 0.30f * aura(t) * (t < FREEZE ? 1f : 0f)
                + Ease.impulse(t, AURA, 0.8f, 0.4f)
                + Ease.impulse(t, SPLIT, 0.5f, 0.3f)
                + Ease.impulse(t, BURST, 2.0f, 0.9f);
        // Caps the sum. The BURST impulse alone can push it toward this limit.
        return Math.min(2.2f, v);
    }

    @Override
    public float flash(float t) {
        // Takes the strongest of the overlapping flash sources and clamps the result to 1.
        return Math.min(1f, Math.max(Math.max(Math.max(Math.max(
                impactFrame(t) == 2 ? 0.8f : 0f,
                Ease.flash(t, SLASH + 0.05f, 0.45f, 0.3f)),
                Ease.flash(t, SPLIT, 0.35f, 0.3f)),
                Ease.flash(t, BURST, 1.0f, 0.9f)),
                Ease.flash(t, AURA, 0.3f, 0.4f)));
    }

    @Override
    public int flashColor() {
        return 0xFFFFFF;
    }

    @Override
    public int flashColor(float t) {
        // The burst tint takes precedence from BURST onward, so later AURA-window checks never
        // apply after it.
        if (t >= BURST) {
            return 0xFFE6C8; // warm burst flash
        }
        if (t >= AURA && t < AURA + 1.0f) {
            return 0xD8F0FF; // pale blue gleam
        }
        return 0xFFFFFF;
    }

    @Override
    public float veil(float t) {
        // Impact frame 1 blacks the screen; otherwise the strongest of the
        // freeze, night and sunset veils.
        if (impactFrame(t) == 1) {
            return 0.85f;
        }
        return Math.max(Math.max(
                0.5f * frozen(t),
                0.32f * night(t) * sunset(t)), // only while the sunset lasts
                0.16f * sunset(t));
    }

    @Override
    public int veilColor() {
        return 0xFF7A40;
    }

    @Override
    public int veilColor(float t) {
        // The checks mirror veil(t): the black impact frame first, then frozen grey, then the
        // night or sunset tint.
        if (impactFrame(t) == 1) {
            return 0x000000; // black impact frame
        }
        if (frozen(t) > 0.05f) {
            return 0x8C8C92; // frozen grey
        }
        // Switches to the night colour once the night ramp passes 0.3, around 28.2 s.
        return night(t) > 0.3f ? 0x0A1030 : 0xFF7A40;
    }

    // --- cues --------------------------------------------------------------

    private static Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();
        cues.add(Cue.at(0.2f, "block/dry_grass/wind1", 0.8f, 0.6f));
        cues.add(Cue.at(1.0f, "item/elytra/elytra_loop", 0.55f, 0.25f));
        cues.add(Cue.at(1.6f, "note/icechime", 0.7f, 0.3f));
        cues.add(Cue.at(2.4f, "note/icechime", 0.9f, 0.25f));
        cues.add(Cue.at(4.0f, "block/dry_grass/wind4", 0.7f, 0.6f));
        cues.add(Cue.at(9.0f, "item/elytra/elytra_loop", 0.5f, 0.3f));
        cues.add(Cue.at(5.5f, "ambient/weather/thunder1", 0.5f, 0.45f));
        cues.add(Cue.at(9.5f, "ambient/weather/thunder3", 0.45f, 0.5f));
        for (Meteor m : METEORS) {
            // The variant is chosen from the tenths digit of the start time, so it is always 1 or
            // 2. For example, at = 8.13 gives 81 % 2 = 1, so throw2 plays.
            cues.add(Cue.at(m.at(), "item/trident/throw" + (1 + (int) (m.at() * 10) % 2), 0.5f, 0.25f));
        }
        cues.add(Cue.at(AURA, "mob/breeze/wind_burst1", 0.6f, 0.9f));
        cues.add(Cue.at(AURA + 0.05f, "block/beacon/power1", 0.7f, 0.7f));
        cues.add(Cue.at(AURA + 0.3f, "mob/breeze/whirl", 0.7f, 0.6f));
        cues.add(Cue.at(APPEAR, "block/amethyst/resonate1", 1.5f, 0.8f));
        cues.add(Cue.at(APPEAR + 0.05f, "item/totem/use_totem", 1.8f, 0.35f));
        cues.add(Cue.at(RAISE, "block/respawn_anchor/charge1", 0.8f, 0.6f));
        cues.add(Cue.at(RAISE + 1.2f, "block/respawn_anchor/charge2", 1.0f, 0.6f));
        cues.add(Cue.at(RAISE + 2.4f, "block/respawn_anchor/charge3", 1.2f, 0.65f));
        cues.add(Cue.at(RAISE + 1.0f, "mob/warden/sonic_charge1", 1.3f, 0.5f));
        cues.add(Cue.at(FREEZE, "block/beacon/deactivate", 0.5f, 0.8f));
        cues.add(Cue.at(FREEZE + 0.4f, "mob/warden/heartbeat_1", 0.7f, 0.7f));
        for (int i = 0; i < IMPACTS.length; i++) {
            cues.add(Cue.at(IMPACTS[i], "item/mace/smash_air" + (1 + i),
                    1.4f - 0.15f * i, 0.6f));
        }
        cues.add(Cue.at(SLASH, "entity/player/attack/sweep3", 0.6f, 1.0f));
        cues.add(Cue.at(SLASH + 0.02f, "item/trident/throw2", 1.6f, 0.7f));
        cues.add(Cue.at(SPLIT, "block/amethyst/resonate3", 1.9f, 1.0f));
        cues.add(Cue.at(SPLIT + 0.01f, "block/bell/bell_use01", 2.0f, 0.55f));
        cues.add(Cue.at(SPLIT + 0.3f, "mob/warden/sonic_charge3", 0.5f, 0.6f));
        cues.add(Cue.at(SPLIT + 0.5f, "random/fizz", 0.5f, 0.7f));
        cues.add(Cue.at(25.8f, "ambient/weather/thunder3", 0.45f, 0.5f));
        cues.add(Cue.at(26.199999f, "random/fizz", 0.6f, 0.5f));
        cues.add(Cue.at(BURST, "random/explode1", 0.5f, 1.0f));
        cues.add(Cue.at(BURST + 0.02f, "item/mace/smash_ground_heavy", 0.6f, 0.9f));
        cues.add(Cue.at(BURST + 0.05f, "mob/warden/sonic_boom1", 0.6f, 0.7f));
        cues.add(Cue.at(BURST + 0.4f, "ambient/weather/thunder2", 0.6f, 0.6f));
        cues.add(Cue.at(BURST + 0.6f, "mob/breeze/wind_burst2", 0.5f, 0.8f));
        cues.add(Cue.at(LOWER + 0.4f, "note/icechime", 0.6f, 0.3f));
        cues.add(Cue.at(LOWER + 1.6f, "note/icechime", 0.8f, 0.25f));
        cues.add(Cue.at(LOWER + 3.0f, "note/icechime", 0.5f, 0.25f));
        // Cues are added out of time order (9.0 before 5.5, APPEAR after AURA + 0.3, and so on),
        // so this sort is what puts the returned array in ascending time order.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }
}
