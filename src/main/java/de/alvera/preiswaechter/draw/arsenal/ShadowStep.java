package de.alvera.preiswaechter.draw.arsenal;

import de.alvera.preiswaechter.draw.DrawPose;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Eight warriors rise in a ring, close in, crouch and leap. Time freezes, the hero strikes each
 * of them in turn, takes the item and sheathes; when time resumes the warriors shatter into
 * flakes.
 */
public final class ShadowStep implements ArsenalShow {

    /**
     * The one shared instance; the constructor is private and the class holds no per-instance
     * state.
     */
    public static final ShadowStep SHOW = new ShadowStep();

    public record Warrior(float angle, float rise) {}

    public record Strike(float at, int warrior, float height, int pose, float tilt) {}

    public record Flake(int warrior, float out, float up, float side, float vOut, float vUp,
            float vSide, float size, float spin, boolean ember) {}

    /**
     * Show length in milliseconds, 26.5 s. The markers below are in seconds and all end before it,
     * GONE being the last at 25 s.
     */
    public static final int MILLIS = 26_500;
    public static final float RISE = 0.60f;
    public static final float RISE_GAP = 0.30f;
    public static final float RISE_TIME = 1.6f;
    public static final float ADVANCE = 4.60f;
    public static final float CROUCH = 6.00f;
    public static final float LEAP = 7.10f;
    public static final float LEAP_TIME = 1.0f;
    /**
     * From FREEZE to RESUME the show clock stands still (see clock). Warriors caught mid-leap hang
     * in the air while the strikes play out.
     */
    public static final float FREEZE = 7.75f;
    public static final float BLITZ = 9.00f;
    public static final float STRIKE_GAP = 0.27f;
    public static final float HANDOVER = 11.25f;
    public static final float REFORM = 11.6f;
    public static final float SHEATHE = 12.3f;
    public static final float CLICK = 13.3f;
    /**
     * RESUME - FREEZE = 6.35 s of frozen time, which clock() takes out of warrior motion.
     */
    public static final float RESUME = 14.1f;
    public static final float BURST = 14.45f;
    public static final float CALM = 17.0f;
    public static final float GONE = 25.0f;

    public static final int COUNT = 8;
    public static final float RADIUS = 6.5f;
    public static final float ADVANCE_TO = 5.2f;
    public static final float LEAP_TO = 2.2f;
    public static final float PEAK = 2.0f;
    public static final float SCALE = 1.15f;

    /**
     * Unmodifiable and indexed by warrior id, 0 to 7.
     */
    public static final List<Warrior> WARRIORS;

    /**
     * Strike sequence: each warrior id appears exactly once, stepping three places round the ring
     * each time. strikeOf relies on every id being present.
     */
    public static final int[] ORDER = {0, 3, 6, 1, 4, 7, 2, 5};
    public static final List<Strike> STRIKES;

    public static final List<Flake> FLAKES;
    public static final int FLAKES_EACH = 64;

    private static final Cue[] CUES;

    // The hero's pose right after the handover, blended back to rest while sheathing.
    private static final DrawPose AFTER = new DrawPose(0.06f, -0.13f, 0.0f,
            28f, -10f, -42f, 1.0f);

    /** Pose ids a struck warrior can take. */
    public static final int RISING = 0, SPIN = 1, KNEEL = 2, SIDE = 3, DOWN = 4, LUNGE = 5;

    public static final float AFTER_RADIUS = 3.9f;

    static {
        // Fixed seed. Every nextFloat call below draws from this one stream, so adding, removing
        // or reordering a call changes every flake after it.
        Random layout = new Random(808);

        // Warriors sit every 45 degrees; they rise in a scattered order, one gap apart.
        int[] steps = {0, 5, 2, 7, 4, 1, 6, 3};
        List<Warrior> warriors = new ArrayList<>();
        // Rise times run from 0.6 to 2.7 s. Each finishes RISE_TIME later, so the last is fully up
        // at 4.3 s, before ADVANCE at 4.6 s.
        for (int i = 0; i < COUNT; i++)
            warriors.add(new Warrior(i * 45f, RISE + steps[i] * RISE_GAP));
        WARRIORS = List.copyOf(warriors);

        // One strike per warrior in ORDER, evenly spaced from the blitz on.
        float[] height = {0f, 1.7f, 0f, 0f, 2f, 0f, 1.4f, 0f};
        int[] fall = {RISING, SPIN, KNEEL, SIDE, DOWN, LUNGE, SIDE, KNEEL};
        float[] tilt = {65f, -20f, 15f, -35f, 80f, 30f, -50f, 10f};
        List<Strike> strikes = new ArrayList<>();
        // Strikes land at 9.00, 9.27, ... up to 10.89 s, all before HANDOVER at 11.25 s.
        for (int i = 0; i < COUNT; i++)
            strikes.add(new Strike(BLITZ + STRIKE_GAP * i, ORDER[i], height[i],
                    fall[i], tilt[i]));
        STRIKES = List.copyOf(strikes);

        // The flakes each warrior shatters into, seeded so every run looks the same.
        List<Flake> flakes = new ArrayList<>();
        // 8 x 64 = 512 flakes, stored warrior by warrior. Each flake uses nine draws.
        for (int w = 0; w < COUNT; w++)
            for (int k = 0; k < FLAKES_EACH; k++) {
                float out = (2f * layout.nextFloat() - 1f) * 0.30f;
                float up = (0.15f + 1.85f * layout.nextFloat()) * SCALE;
                float side = (2f * layout.nextFloat() - 1f) * 0.40f;
                float vOut = 1.0f + 3.5f * layout.nextFloat();
                float vUp = 0.4f + 2.6f * layout.nextFloat();
                float vSide = (2f * layout.nextFloat() - 1f) * 1.8f;
                float size = 0.025f + 0.05f * layout.nextFloat();
                float spin = (2f * layout.nextFloat() - 1f) * 9f;
                boolean ember = layout.nextFloat() < 0.2f;
                flakes.add(new Flake(w, out, up, side, vOut, vUp, vSide, size, spin, ember));
            }
        FLAKES = List.copyOf(flakes);

        CUES = buildCues();
    }

    private ShadowStep() {}

    @Override
    public int millis() { return MILLIS; }

    @Override
    public float handover() { return HANDOVER; }

    @Override
    public float reform() { return REFORM; }

    @Override
    public Cue[] cues() { return CUES; }

    /** Show time with the frozen stretch taken out. */
    public static float clock(float t) {
        // Subtracts the frozen part, capped at its full length. For example, t = 10 gives 10 -
        // 2.25 = 7.75, which is FREEZE. t = 15 gives 15 - 6.35 = 8.65.
        return t - Ease.clamp(t - FREEZE, 0f, RESUME - FREEZE);
    }

    /** Envelope of the time freeze. */
    public static float frozen(float t) {
        return Ease.window(t, FREEZE, FREEZE + 0.15f, RESUME - 0.05f, RESUME + 0.25f);
    }

    /** How far a warrior has risen out of the ground, 0 to 1. */
    public static float risen(int warrior, float t) {
        float at = WARRIORS.get(warrior).rise();
        return Ease.outCubic(Ease.seg(t, at, at + RISE_TIME));
    }

    /**
     * Leap progress on the frozen-out clock, capped at 0.92 so the ring never fully closes to
     * LEAP_TO. At the freeze, clock is 7.75, so the leap stands at 0.65. The cap is reached at t =
     * 14.37, just before BURST.
     */
    public static float leap(float t) {
        return Ease.clamp((clock(t) - LEAP) / LEAP_TIME, 0f, 0.92f);
    }

    /** The ring radius: the advance, then the leap inward. */
    public static float radius(float t) {
        // The ring closes over the 1.4 s before CROUCH. It uses clock, so it cannot move while
        // frozen.
        float close = Ease.mix(RADIUS, ADVANCE_TO, Ease.inOutSine(Ease.seg(clock(t),
                CROUCH - 1.4f, CROUCH)));
        return Ease.mix(close, LEAP_TO, leap(t));
    }

    /** Height: buried below ground until risen, plus the arc of the leap. */
    public static float height(int warrior, float t) {
        float a = leap(t);
        float buried = -2.1f * (1f - risen(warrior, t));
        // The arc 8a(1 - a) peaks at 2.0 (PEAK) when a = 0.5. At the frozen 0.65 it is 1.82; at
        // the 0.92 cap it is 0.59.
        return buried + 8f * a * (1f - a);
    }

    public static Strike strikeOf(int warrior) {
        // Linear search over eight entries. Any id without a strike throws.
        for (Strike s : STRIKES) if (s.warrior() == warrior) return s;
        throw new IllegalArgumentException("no warrior " + warrior);
    }

    /** How visible a warrior's cut is: flaring at the strike, then full again from the click. */
    public static float cut(int warrior, float t) {
        float hit = strikeOf(warrior).at();
        // Zero before the hit, and zero again from 14.55 s on, after the warriors have burst at
        // 14.45 s.
        if (t < hit || t >= CLICK + 1.25f) return 0f;
        // Decays from the hit but rises back to full between CLICK and RESUME. The result always
        // stays in 0.5 to 1 while shown.
        float torn = Math.max((float) Math.exp(-(t - hit) * 4f), Ease.seg(t, CLICK, RESUME));
        return Math.min(1f, 0.5f + 0.5f * torn);
    }

    /** The shatter: one ease from resuming time to the burst. */
    public static float split(float t) { return Ease.outCubic(Ease.seg(t, RESUME, BURST)); }

    /** Whether the warriors still stand. */
    public static boolean standing(float t) { return t < BURST; }

    /** A warrior's limb angles: buried, idle sway, kneel at the crouch, then the leap. */
    public static float[] warriorPose(int warrior, float t) {
        // Idle sway, crouch and leap follow the frozen clock. Only the crouch tremble below uses
        // raw t.
        float c = clock(t);
        float arising = risen(warrior, t);
        // Until fully risen, the warrior holds a stiff pose that relaxes as it rises. The sway and
        // crouch below are skipped entirely.
        if (arising < 1f) {
            float v = 1f - arising;
            return new float[] {0, 0, 0.05f, 0, 0, -0.05f, 0, 0, 0.6f * v, -15f * v};
        }
        float a = Ease.sin(c * 1.7f + warrior * 1.3f);
        float w = Ease.window(c, ADVANCE - 0.2f, ADVANCE + 0.2f, CROUCH - 0.2f, CROUCH);
        float weight = Ease.sin(c * 5.0f + warrior * 1.7f) * w;
        float[] x = {-0.50f + 0.08f * a + 0.15f * weight, 0, 0.15f,
                -0.30f - 0.15f * weight, 0, -0.20f, 0.50f * weight, -0.50f * weight,
                0.22f + 0.05f * a, -10f};
        // The crouch before the leap, with a slight tremble.
        float kneel = Ease.inOutSine(Ease.seg(c, CROUCH, CROUCH + 0.4f));
        // Later layers blend over earlier ones: sway, then crouch, then leap. The leap wins
        // whenever both are active.
        if (kneel > 0f) {
            float jitter = 0.06f * Ease.sin(t * 41f + warrior);
            float[] dip = {0.85f + jitter, 0, 0.35f,
                    0.85f - jitter, 0, -0.35f, 0.45f, -0.45f, -0.55f, -26f};
            x = blend(x, dip, kneel);
        }
        // The leap: arms thrown up.
        float into = Ease.seg(leap(t), 0f, 0.25f);
        if (into > 0f) {
            float[] throwing = {-2.50f, -0.15f, 0.30f, -2.35f, 0.15f,
                    -0.30f, -1.0f, 0.55f, -0.20f, -14f};
            x = blend(x, throwing, into);
        }
        return x;
    }

    /** How present a strike's afterimage still is, fading out around the handover. */
    public static float ghost(int strike, float t) {
        float hit = STRIKES.get(strike).at();
        if (t < hit) return 0f;
        return (float) Math.exp(-(t - hit) * 1.1f) * (1f - Ease.seg(t, HANDOVER - 0.2f,
                HANDOVER + 0.60f));
    }

    /** A strike's trail, starting just before the hit and fading out after the handover. */
    public static float trail(int strike, float t) {
        float hit = STRIKES.get(strike).at();
        if (t < hit - 0.03f) return 0f;
        float fresh = (float) Math.exp(-Math.max(0f, t - hit) * 1.5f);
        return fresh * (1f - Ease.seg(t, HANDOVER, HANDOVER + 0.8f));
    }

    /** Envelope of the strike run, from just before the blitz to just after the handover. */
    public static float speed(float t) {
        return Ease.window(t, BLITZ - 0.1f, BLITZ + 0.1f, HANDOVER - 0.2f, HANDOVER + 0.3f);
    }

    /** A strike's slash arc, quickly fading. */
    public static float arc(int strike, float t) {
        float hit = STRIKES.get(strike).at();
        if (t < hit - 0.02f) return 0f;
        return (float) Math.exp(-Math.max(0f, t - hit) * 5f);
    }

    /** The afterimage's limb angles for a strike pose id. */
    public static float[] ghostPose(int pose) {
        // Pose arrays hold 11 values, one more than warriorPose's 10. Ids 5 and up, and any
        // unknown id, fall to the LUNGE shape.
        return switch (pose) {
            case 0 -> new float[] {-2.8f, 0.2f, 0.25f, 0.5f, 0f, -0.35f, 0.6f, -0.5f, -0.25f, 10f, 0f};
            case 1 -> new float[] {-1.57f, 0f, -1.3f, -1.57f, 0f, 1.3f, 0.4f, -0.4f, 0f, -5f, 0f};
            case 2 -> new float[] {-0.35f, 0f, -0.9f, -0.5f, 0f, 0.25f, -1.45f, 1.35f, 0.15f, -12f, -0.42f};
            case 3 -> new float[] {-1.45f, 1.1f, 0f, 0.4f, -0.4f, 0.5f, 0.8f, -0.6f, 0f, -10f, 0f};
            case 4 -> new float[] {-0.6f, 0.1f, 0.1f, 0.9f, 0f, 0.3f, -0.9f, 0.6f, 0.2f, -25f, 0f};
            default -> new float[] {-1.65f, 0f, 0f, 1.0f, 0f, 0.2f, 1.1f, -1.0f, -0.05f, -22f, 0f};
        };
    }

    /**
     * The length comes from a, so b must have at least a.length entries.
     */
    private static float[] blend(float[] a, float[] b, float t) {
        float[] out = new float[a.length];
        for (int i = 0; i < a.length; i++) out[i] = Ease.mix(a[i], b[i], t);
        return out;
    }

    /**
     * One flake: out, up and side offset and its remaining alpha. Null before the burst.
     */
    public static float[] flake(Flake f, float t) {
        // Seconds since the burst. Null before it, so callers must skip the flake.
        float s = t - BURST;
        if (s < 0f) return null;
        // Integral of exp(-1.4s). It approaches 1/1.4 = 0.714, so a flake never travels more than
        // 0.714 times its velocity outward or sideways.
        float drag = (1f - (float) Math.exp(-1.4f * s)) / 1.4f; // integrated exponential glide
        float x = f.out() + f.vOut() * drag;
        float y = f.up() + f.vUp() * drag - 0.12f * s * s; // gravity
        // Constant side drift of 0.55 per second on top of the glide.
        float z = f.side() + f.vSide() * drag + 0.55f * s;
        // Embers fade from 1.5 to 4.5 s after the burst, others from 2.5 to 7.0 s. Everything is
        // gone by 21.45 s, before GONE.
        float fall = Ease.seg(s, f.ember() ? 1.5f : 2.5f, f.ember() ? 4.5f : 7.0f);
        // y is held at 0.05, so flakes settle on the ground rather than sinking under gravity.
        return new float[] {x, Math.max(0.05f, y), z, 1f - fall};
    }

    // ------------------------------------------------------------------
    // Hero pose: hidden until the handover, then grown in and sheathed back to rest.
    // ------------------------------------------------------------------

    @Override
    public DrawPose pose(float t) {
        float tt = seconds(t);
        // Scale 0.001 rather than 0 keeps the hero hidden while still giving a non-zero pose
        // before the handover.
        if (tt < HANDOVER) return new DrawPose(0, 0, 0, 0, 0, 0, 0.001f);
        // outBack overshoots past 1 before settling. The max below keeps the scale positive.
        float shrink = Ease.outBack(Ease.seg(tt, HANDOVER, REFORM), 1.4f);
        float bob = 0.006f * Ease.sin(tt * 2.5f) * (1f - Ease.seg(tt, SHEATHE, CLICK));
        // 85% eased glide, then a final 15% snap over the last 0.15 s. The two parts sum to
        // exactly 1 at CLICK, which is the rest pose.
        float dive = 0.85f * Ease.inOutSine(Ease.seg(tt, SHEATHE, CLICK - 0.15f))
                + 0.15f * Ease.outCubic(Ease.seg(tt, CLICK - 0.15f, CLICK));
        return new DrawPose(
                Ease.mix(AFTER.x(), 0, dive),
                Ease.mix(AFTER.y(), 0, dive) + bob,
                Ease.mix(AFTER.z(), 0, dive),
                Ease.mix(AFTER.rotX(), 0, dive),
                Ease.mix(AFTER.rotY(), 0, dive),
                Ease.mix(AFTER.rotZ(), 0, dive),
                Math.max(0.001f, shrink));
    }

    /** Glow from the handover until after the click. */
    public static float glow(float t) {
        return 0.8f * Ease.window(t, HANDOVER, REFORM, CLICK, CLICK + 2.35f);
    }

    /**
     * Inverted for 0.12 s from RESUME. This takes priority over the burst ring in screenFx.
     */
    public static boolean blackFrame(float t) { return t >= RESUME && t < RESUME + 0.12f; }

    @Override
    public ScreenFx screenFx(float t) {
        // A short inverted frame as time resumes, then a shock ring from the burst.
        if (blackFrame(t)) return ScreenFx.NONE.inverted(true);
        float w = t - BURST;
        // The ring lasts 1.2 s from the burst. Its strength falls linearly while its radius grows
        // from 0.15 to 1.55.
        if (w < 0f || w > 1.2f) return ScreenFx.NONE;
        float a = 1f - w / 1.2f;
        return ScreenFx.ring(a, 0.15f + 1.4f * Ease.outCubic(w / 1.2f)).with(a * a, 0.6f * a * a);
    }

    @Override
    public float shake(float t) {
        // Stillness while time is frozen; every impulse below is suppressed.
        if (frozen(t) > 0.5f) return 0f;
        float s = 0f;
        for (Warrior w : WARRIORS)
            s += Ease.impulse(t, w.rise(), 0.15f, 0.30f);
        s += 0.12f * Ease.window(t, CROUCH - 1.4f, CROUCH - 0.9f, CROUCH, CROUCH + 0.3f);
        s += Ease.impulse(t, LEAP - 0.9f, 0.6f, 0.6f);
        // The leap's shake is gated to before FREEZE. The leap value holds above zero during the
        // freeze and resumes afterwards, but this term stops at the freeze.
        s += 0.3f * Ease.seg(leap(t), 0f, 0.3f) * ((t < FREEZE) ? 1f : 0f);
        s += Ease.impulse(t, BURST, 1.8f, 0.9f);
        // The sum of overlapping impulses is capped at 2.2.
        return Math.min(2.2f, s);
    }

    @Override
    public float flash(float t) { return Ease.flash(t, BURST, 0.9f, 0.8f); }

    @Override
    public int flashColor() { return 0xFFE8E0; }

    @Override
    public float veil(float t) {
        // A dark veil from the start until calm returns, stronger while time is frozen.
        float night = Math.max(0.28f * Ease.window(t, 0f, 1.2f, BURST + 0.5f, CALM),
                0.38f * frozen(t));
        return night;
    }

    @Override
    public int veilColor() { return 0x1A0E22; }

    @Override
    public int veilColor(float t) {
        // A grey tint while time is frozen.
        return frozen(t) > 0.05f ? 0x667086 : 0x1A0E22;
    }

    // ------------------------------------------------------------------
    // Cues - cold and reverberant: sculk, amethyst, cave ticks.
    // ------------------------------------------------------------------

    private static Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();
        cues.add(Cue.at(0.10f, "ambient/cave/cave13", 0.8f, 0.6f));
        cues.add(Cue.at(0.30f, "block/beacon/deactivate", 0.6f, 0.5f));

        // Each warrior rising.
        for (int i = 0; i < COUNT; i++) {
            float at = WARRIORS.get(i).rise();
            // Variants cycle 1 to 5; a roar follows every second rise.
            cues.add(Cue.at(at, "block/sculk/spread" + (1 + (i % 5)), 0.7f, 0.45f));
            if (i % 2 == 0)
                cues.add(Cue.at(at + 0.2f, "mob/warden/emerge", 1.4f, 0.3f));
        }
        // The advance.
        for (int i = 0; i < 4; i++) {
            float at = ADVANCE + 0.35f * i;
            // Variants 1 to 4, since i stops at 3. Each step lands 0.2 s after its growl.
            cues.add(Cue.at(at, "mob/warden/listening_angry_" + (1 + (i % 5)), 1.3f, 0.4f));
            cues.add(Cue.at(ADVANCE + 0.2f + 0.35f * i, "mob/warden/step_" + (1 + (i % 4)), 1.3f, 0.3f));
        }
        // The roar at the crouch and the leap.
        cues.add(Cue.at(CROUCH + 0.2f, "mob/warden/roar_1", 1.15f, 0.8f));
        cues.add(Cue.at(CROUCH + 0.35f, "mob/warden/roar_3", 0.95f, 0.6f));
        cues.add(Cue.at(LEAP, "mob/breeze/jump1", 0.7f, 0.6f));
        cues.add(Cue.at(LEAP + 0.05f, "mob/warden/angry_1", 1.2f, 0.6f));

        // The freeze.
        cues.add(Cue.at(FREEZE, "block/beacon/deactivate", 0.5f, 0.9f));
        cues.add(Cue.at(FREEZE + 0.50f, "mob/warden/heartbeat_1", 0.7f, 0.8f));
        // One sweep per strike.
        for (int i = 0; i < COUNT; i++) {
            float at = STRIKES.get(i).at();
            // Variants 1 to 7; the eighth strike wraps back to 1. Pitch climbs slightly with each
            // strike.
            cues.add(Cue.at(at, "entity/player/attack/sweep" + (1 + (i % 7)),
                    1.5f + 0.05f * i, 0.9f));
            cues.add(Cue.at(at + 0.01f, "block/amethyst/resonate" + (1 + (i % 4)),
                    2.0f, 0.45f));
        }

        // The handover.
        cues.add(Cue.at(HANDOVER, "block/amethyst/shimmer", 1.6f, 0.6f));

        // The sheathing click.
        cues.add(Cue.at(CLICK, "item/crossbow/loading_end", 1.5f, 0.9f));
        cues.add(Cue.at(CLICK + 0.02f, "random/click", 1.8f, 0.5f));
        // Time resumes, then the burst.
        cues.add(Cue.at(RESUME, "item/mace/smash_air1", 0.6f, 0.7f));
        cues.add(Cue.at(BURST, "random/explode1", 0.7f, 0.9f));
        cues.add(Cue.at(BURST + 0.02f, "mob/warden/death_1", 1.2f, 0.7f));
        cues.add(Cue.at(BURST + 0.06f, "mob/warden/death_2", 1.0f, 0.6f));
        cues.add(Cue.at(BURST + 0.10f, "mob/breeze/wind_burst1", 0.6f, 0.8f));
        for (int i = 0; i < 4; i++)
            cues.add(Cue.at(BURST + 0.15f + 0.12f * i, "block/sculk/break" + (1 + (i * 3)),
                    0.7f, 0.5f));

        // Calm returns.
        cues.add(Cue.at(CALM, "block/dry_grass/wind3", 0.8f, 0.6f));
        cues.add(Cue.at(CALM + 1.2f, "note/icechime", 0.9f, 0.3f));

        // Cues are added out of time order (the rise loop follows warrior index, not rise time),
        // so they are sorted by time here.
        cues.sort(Comparator.comparing(Cue::at));
        return cues.toArray(Cue[]::new);
    }
}
