/*
 * Scripts one timed show as pure functions of the clock: two cores circle on a tilted ellipse and
 * merge, the merged sphere flies down and digs in, trembles while rings build around it, then
 * shreds and fades. Every method takes the time and derives its result from the fixed timeline
 * marks below through eased segments and windows, so calls can come in any order, once per frame.
 * The ArsenalShow overrides supply whole-screen effects (screenFx, shake, flash, veil) and the
 * sound cues, while the static helpers give the positions and strengths a renderer draws. Rings,
 * streams and cues are built once during static initialisation and shared by every call.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Two cores orbit each other and merge into a sphere. The sphere launches,
 * digs a furrow and a crater, is circled by rings, strains and shreds, then
 * collapses; the show hands over at HANDOVER and reforms at REFORM.
 */
public final class VoidCore implements ArsenalShow {

    /**
     * Single shared instance; the constructor is private and every value it reads is static.
     */
    public static final VoidCore SHOW = new VoidCore();

    /**
     * Read as milliseconds this is 31.8, which runs 1.5 past GONE at 30.3.
     */
    public static final int MILLIS = 31_800;
    public static final float DARKEN = 0.0f;
    /**
     * Timeline marks in seconds, in ascending order; the methods below build their windows from
     * these marks plus offsets, so moving one mark shifts every phase keyed to it, and checks such
     * as singular() rely on MERGE coming before SHRED.
     */
    public static final float FORM = 2.5f, ORBIT = 6.5f,
                   MERGE = 11.5f, LAUNCH = 13.8f, CIRCLE = 15.4f, IMPACT = 16.6f,
                   SHRED = 19.8f, COLLAPSE = 20.6f, HANDOVER = 23.1f, REFORM = 24.2f,
                   GONE = 30.3f;

    /**
     * Centre of the orbit as x, y, z; CORES[2] is also the depth the flight starts from, and
     * buildCues reaches it through touch(), so this must stay declared above CUES or static
     * initialisation would read null.
     */
    public static final float[] CORES = {0, 12, 32};
    /**
     * APART is the starting distance between the cores, TILT_UP and TILT_DEEP scale the orbit's
     * sine term into height and depth, and SMALL and BIG are the sphere sizes reached after the
     * merge.
     */
    public static final float APART = 12.0f, TILT_UP = 0.75f,
                   TILT_DEEP = 0.60f, SMALL = 2.6f, BIG = 3.4f;

    public static final float CIRCLE_H = 4.0f, CIRCLE_F = 5.0f,
                   CIRCLE_R = 3.6f;
    /**
     * TOUCH is the flight phase where the height curve changes, LOW the height there; HEAVE,
     * HEAVE_SPEED and HEAVE_TIME set the amplitude, front speed and lifetime of each ripple in
     * heave().
     */
    public static final float TOUCH = 0.28f, LOW = 1.2f,
                   FURROW = 3.0f, CRATER = 6.5f, HEAVE = 2.0f, HEAVE_SPEED = 13.0f, HEAVE_TIME = 1.4f;

    /**
     * Slot length shared by strike() and the strike cues in buildCues, so sounds and visuals start
     * on the same multiples.
     */
    public static final float STRIKE_EVERY = 0.7f;

    /**
     * Offset x and y, size, depth, spin, a start delay that ring() adds to CIRCLE, and a kind tag.
     */
    public record Ring(float x, float y, float size, float depth,
                       float spin, float delay, int kind) {}

    /**
     * Delays climb from 0 to 0.75, so the rings start one after another from CIRCLE; kinds 0 and 2
     * occur once, every other ring is kind 1, and ring() indexes this list directly.
     */
    public static final List<Ring> RINGS = List.of(
            new Ring(0, 0, 1.00f, 0, 0.05f, 0.00f, 0),
            new Ring(0, 0, 0.55f, 0.45f, -0.12f, 0.15f, 1),
            new Ring(0, 0, 1.20f, -0.60f, 0.03f, 0.25f, 2),
            new Ring(-0.98f, +0.58f, 0.42f, -0.30f, 0.18f, 0.30f, 1),        // upper flank
            new Ring(+0.98f, +0.55f, 0.40f, -0.30f, -0.20f, 0.35f, 1),       // upper flank
            new Ring(-1.08f, -0.48f, 0.28f, +0.20f, 0.30f, 0.45f, 1),        // lower flank
            new Ring(+1.05f, -0.55f, 0.30f, +0.20f, -0.28f, 0.50f, 1),       // lower flank
            new Ring(0, +1.08f, 0.26f, -0.45f, 0.35f, 0.55f, 1),             // cap
            new Ring(-0.60f, -0.90f, 0.18f, +0.40f, 0.50f, 0.60f, 1),        // belly
            new Ring(+0.64f, -0.88f, 0.17f, +0.40f, -0.55f, 0.65f, 1),       // belly
            new Ring(-1.42f, +0.05f, 0.15f, 0.0f, 0.60f, 0.70f, 1),          // flank
            new Ring(+1.44f, 0.0f, 0.16f, 0.0f, -0.62f, 0.75f, 1));          // flank

    public record Stream(float angle, float out, float lift, float width) {}

    public static final List<Stream> STREAMS;
    static {
        // 16 streams spread evenly around, with a fixed-seed jitter
        var random = new Random(3131);
        var list = new ArrayList<Stream>();
        for (int i = 0; i < 16; i++) {
            // Base angle i × 22.5° plus up to 0.3 rad of jitter; reach falls in 1.15 to 1.65, lift
            // in −0.4 to 0.4 and width in 0.35 to 0.75, and the seed makes these draws repeat
            // identically every run.
            list.add(new Stream((float) (i * Math.PI * 2 / 16 + random.nextFloat() * 0.3),
                    1.15f + random.nextFloat() * 0.5f, (random.nextFloat() * 2 - 1) * 0.4f,
                    0.35f + random.nextFloat() * 0.4f));
        }
        // Unmodifiable, so no caller can alter the shared layout.
        STREAMS = List.copyOf(list);
    }

    /**
     * Built after CORES, RINGS and STREAMS are set, and cues() hands out this same array every
     * time.
     */
    private static final Cue[] CUES = buildCues();

    private VoidCore() {}

    @Override
    public int millis() {
        return MILLIS;
    }

    @Override
    public float handover() {
        return HANDOVER;
    }

    @Override
    public float reform() {
        return REFORM;
    }

    @Override
    public Cue[] cues() {
        return CUES;
    }

    /**
     * Gated by four marks, 0 and FORM at the start, REFORM and GONE − 1 at the end; veil()
     * multiplies it by 0.42.
     */
    public static float dark(float time) {
        return Ease.window(time, 0.0f, FORM, REFORM, GONE - 1.0f);
    }

    /**
     * Strike visuals and strike cues both skip any strike whose slot start has split below 0.6,
     * and veil() lightens by up to 40% as split rises.
     */
    public static float split(float time) {
        return Ease.window(time, 0.3f, 3.3f, MERGE - 0.35f, MERGE + 0.25f);
    }

    public static float violet(float time) {
        return Ease.window(time, MERGE - 0.2f, MERGE + 0.6f, REFORM, GONE - 1.0f);
    }

    public static float skyFlare(float time) {
        return Ease.flash(time, MERGE, 1.0f, 1.6f);
    }

    /** Angle opposite the orbiting cores, on the tilted ellipse. */
    public static float blueAngle(float time) {
        // circled() + π is the angle core(0, time) uses, and atan2 with the sine scaled by TILT_UP
        // turns it into the direction of core 0 in x, y from the centre; orbit angle 0 gives
        // atan2(0, −1) = π.
        float angle = circled(time) + (float) Math.PI;
        return (float) Math.atan2(TILT_UP * Math.sin(angle), Math.cos(angle));
    }

    public static float blueSide(float displayAngle, float time) {
        // A display angle within about 72° of blueAngle gives 1 (cosine at least 0.3125), one
        // beyond about 108° gives 0, with a linear-in-cosine blend between.
        return Ease.clamp(0.5f + 1.6f * (float) Math.cos(displayAngle - blueAngle(time)), 0.0f, 1.0f);
    }

    /**
     * Index and phase of the strike running at this time, or null when
     * none is running.
     */
    public static float[] strike(float time) {
        // floor keeps negative times at a negative index, which the next check rejects; time 1.5
        // gives index 2 and phase 0.1, so {2, 0.1} is returned when split(1.4) is at least 0.6.
        int index = (int) Math.floor(time / STRIKE_EVERY);
        float phase = time - index * STRIKE_EVERY;
        // Each strike lasts 0.45 of its 0.7 slot, and split is tested at the slot start rather
        // than the current time.
        if (index < 0 || phase > 0.45f || split(index * STRIKE_EVERY) < 0.6f) return null;
        return new float[]{index, phase};
    }

    public static float cores(float time) {
        // Zero from MERGE on, the same instant singular() turns true.
        return Ease.outCubic(Ease.seg(time, FORM, FORM + 1.5f)) * (time < MERGE ? 1 : 0);
    }

    public static float apart(float time) {
        return APART * (1 - Ease.inCubic(Ease.seg(time, ORBIT, MERGE)));
    }

    public static float circled(float time) {
        float phase = Ease.seg(time, ORBIT, MERGE);
        // Angle is π(0.6p + 5.4p³), slow at first and racing near the merge: p = 0.5 gives 0.975π,
        // p = 1 gives 6π, three full turns.
        return (float) (Math.PI * (0.60f * phase + 5.40f * phase * phase * phase));
    }

    public static float[] core(int index, float time) {
        // Core 0 sits π ahead of core 1, so the pair stays opposite, each at half the separation
        // from the centre.
        float angle = circled(time) + (index == 0 ? (float) Math.PI : 0);
        float radius = apart(time) / 2;
        // Height and depth share the sine term, scaled by TILT_UP and TILT_DEEP, which tilts the
        // circle into an ellipse in space.
        return new float[]{CORES[0] + (float) Math.cos(angle) * radius,
                CORES[1] + (float) Math.sin(angle) * radius * TILT_UP,
                CORES[2] + (float) Math.sin(angle) * radius * TILT_DEEP};
    }

    public static boolean singular(float time) {
        // True from MERGE until 0.15 after SHRED, the span in which one sphere replaces the two
        // cores.
        return time >= MERGE && time < SHRED + 0.15f;
    }

    public static float size(float time) {
        // Grows to SMALL with an overshoot over the 1.2 after MERGE, then adds the step up to BIG
        // over the next 0.3.
        float grow = SMALL * Ease.outBack(Ease.seg(time, MERGE, MERGE + 1.2f), 1.6f)
                + (BIG - SMALL) * Ease.seg(time, MERGE + 1.2f, MERGE + 1.5f);
        float shake = 1 + 0.06f * Ease.sin(time * 9);
        // Before LAUNCH the sphere shrinks by up to 45%; the term jumps back to 1 at LAUNCH, where
        // the impulse below adds up to 35%.
        float gather = 1 - (time < LAUNCH ? 0.45f * Ease.inCubic(Ease.seg(time, MERGE + 1.5f, LAUNCH - 0.05f)) : 0);
        return grow * shake * gather * (1 + 0.35f * Ease.impulse(time, LAUNCH, 1.0f, 0.6f));
    }

    public static float flight(float time) {
        // Progress p(0.55 + 0.45p) starts at slope 0.55 and speeds up: p = 0.5 gives 0.3875, p = 1
        // gives 1; passes() inverts this formula.
        float phase = Ease.seg(time, LAUNCH, IMPACT);
        return phase * (0.55f + 0.45f * phase);
    }

    /**
     * Position of the sphere: its flight down to the ground, then a
     * tremble from the impact until the shred.
     */
    public static float[] sphere(float time) {
        // In the second height curve (phase − TOUCH)/0.72 reaches 1 exactly at phase 1, since 1 −
        // 0.28 = 0.72, so the height ends at CIRCLE_H.
        float phase = flight(time);
        // 7.8900003 is the flight's end depth; furrowFrom() and passes() repeat the same literal,
        // so all three must change together.
        float z = Ease.mix(CORES[2], 7.8900003f, phase);
        // The height changes curve at phase TOUCH, where the furrow begins.
        float y = phase < TOUCH ? Ease.mix(CORES[1], LOW, Ease.inOutSine(phase / TOUCH))
                : Ease.mix(LOW, CIRCLE_H, Ease.inCubic((phase - TOUCH) / 0.72f));
        float x = 0;
        if (time >= IMPACT) {
            // Three axes wobble at 31, 23 and 27 with different offsets, all gated by one window
            // from IMPACT to SHRED.
            float tremble = Ease.window(time, IMPACT, IMPACT + 0.2f, SHRED - 0.3f, SHRED);
            z += 0.35f * tremble * Ease.sin(time * 31);
            x += 0.25f * tremble * Ease.sin(time * 23 + 1);
            y += 0.20f * tremble * Ease.sin(time * 27 + 2);
        }
        return new float[] {x, y, z};
    }

    /** Where the sphere digs in. */
    public static float furrowFrom() {
        return Ease.mix(CORES[2], 7.8900003f, TOUCH);
    }

    public static float furrow(float time) {
        if (time < LAUNCH) return furrowFrom();
        // min keeps the start depth until the sphere passes it, then follows the sphere; capping
        // the time at IMPACT freezes the furrow's reach there.
        return Math.min(furrowFrom(), sphere(Math.min(time, IMPACT))[2]);
    }

    /** Time at which the sphere's flight reaches this depth. */
    public static float passes(float depth) {
        float top = CORES[2], each = IMPACT - LAUNCH;
        // Fraction of the depth range covered, treating depth as linear in flight phase.
        float progress = Ease.clamp((top - depth) / (top - 7.8900003f), 0, 1);
        // Solves 0.45p² + 0.55p = progress for p and maps p onto the 2.8 from LAUNCH to IMPACT;
        // progress 1 gives √2.1025 = 1.45, so p = 1 and the result is IMPACT.
        return LAUNCH + ((float) ((-0.55 + Math.sqrt(0.55 * 0.55 + 1.8 * progress)) / 0.9) * each);
    }

    public static float touch() {
        // If mix is linear, progress here is 0.28, the root is about 0.387, and touchdown falls
        // near 14.88, about 1.08 after LAUNCH.
        return passes(furrowFrom());
    }

    public static float crater(float time) {
        // Rises with a strong overshoot over the 0.4 after touch(), and is scaled away between
        // GONE − 4 and GONE − 0.5.
        return Ease.outBack(Ease.seg(time, touch(), touch() + 0.4f), 2.2f)
                * (1 - Ease.inCubic(Ease.seg(time, GONE - 4, GONE - 0.5f)));
    }

    /**
     * A ripple from one strike: a gaussian front moving out at HEAVE_SPEED,
     * fading out over HEAVE_TIME.
     */
    public static float heave(float time, float start, float textures) {
        if (textures < 0 || textures > HEAVE_TIME || time < start) return 0;
        // The gaussian peaks where time − start equals textures × 13, with width 1.8.
        float z = (time - start - textures * HEAVE_SPEED) / 1.8f;
        // Amplitude falls linearly to 0 at HEAVE_TIME; textures 0.7 gives a peak of 2 × 0.5 = 1
        // where time − start = 9.1.
        return HEAVE * (float) Math.exp(-z * z) * (1 - textures / HEAVE_TIME);
    }

    public static float ring(int index, float time) {
        var ring = RINGS.get(index);
        float start = CIRCLE + ring.delay();
        float appear = Ease.outBack(Ease.seg(time, start, start + 0.35f), 1.8f);
        // larger rings fade first, smaller ones linger
        float fade = COLLAPSE + 0.9f * (1 - Math.min(1, ring.size() / 1.4f));
        return appear * (1 - Ease.inCubic(Ease.seg(time, fade, fade + 0.7f)));
    }

    public static float power(float time) {
        // Zero before CIRCLE; otherwise a 0.6 base plus an impact impulse and a held boost until
        // SHRED, capped at 1.5.
        return Math.min(1.5f, 0.6f + Ease.impulse(time, IMPACT, 1.0f, 0.50f)
                + 0.5f * Ease.window(time, IMPACT, IMPACT + 0.2f, SHRED, SHRED + 0.4f))
                * (time < CIRCLE ? 0 : 1);
    }

    public static float cracks(float time) {
        return Ease.outCubic(Ease.seg(time, IMPACT, SHRED)) * (1 - Ease.seg(time, SHRED + 0.3f, COLLAPSE + 0.5f));
    }

    public static float streams(float time) {
        return Ease.seg(time, SHRED, SHRED + 0.9f);
    }

    public static float heart(float time) {
        return Ease.window(time, SHRED, SHRED + 0.3f, HANDOVER - 0.3f, HANDOVER);
    }

    public static float reach(float time) {
        return Ease.window(time, CIRCLE - 0.35f, CIRCLE + 0.2f, HANDOVER - 1.1f, HANDOVER);
    }

    public static float strain(float time) {
        return Ease.window(time, IMPACT - 0.4f, IMPACT, SHRED, SHRED + 0.3f);
    }

    /**
     * Branches are tried in order and the first match wins: the inverted frames beat everything,
     * the impact ring (IMPACT to IMPACT + 1.3) precedes the pulsing branch so pulses show only
     * from 17.9 to SHRED, and the launch flare covers the first 0.7 of the flight before flight
     * pulses take over.
     */
    @Override
    public ScreenFx screenFx(float time) {
        // impact: two brief inverted frames
        if ((time >= IMPACT && time < IMPACT + 0.1f)
                || (time >= IMPACT + 0.2f && time < IMPACT + 0.27f)) return ScreenFx.NONE.inverted(true);
        // launch: a fading flare spreading out
        { float t = time - LAUNCH;
          // f falls from 1 to 0 across 0.7, fading the flare while its spread grows from 0.05
          // toward 1.45.
          if (t >= 0 && t < 0.7f) { float f = 1 - t / 0.7f;
            return new ScreenFx(f, 0.50f, 0.55f, 0.05f + 1.4f * Ease.outCubic(t / 0.7f),
                    0.80f * f, 0.50f * f, false); } }
        { float t = time - IMPACT;
          if (t >= 0 && t < 1.3f) { float f = 1 - t / 1.3f;
            // The second value uses f², fading faster: f = 0.5 gives 0.25.
            return ScreenFx.ring(f, 0.1f + 1.6f * Ease.outCubic(t / 1.3f)).with(f, f * f); } }
        // between impact and shred: rings pulsing every 0.6 s
        if (time >= IMPACT && time < SHRED) {
            // p runs 0 to 1 within each 0.6 cycle; 0.3 into a cycle p = 0.5, giving strength 0.225
            // and size 0.5.
            float p = ((time - IMPACT) % 0.6f) / 0.6f;
            return ScreenFx.ring(0.45f * (1 - p), 0.1f + 0.8f * p).with(0.3f * (1 - p), 0.15f); }
        { float t = time - SHRED;
          if (t >= 0 && t < 1.0f) { float f = 1 - t;
            return ScreenFx.ring(0.8f * f, 0.1f + 1.4f * Ease.outCubic(t)).with(0.7f * f, 0); } }
        // merge: a fading flare spreading out
        { float t = time - MERGE;
          if (t >= 0 && t < 1.4f) { float f = 1 - t / 1.4f;
            return new ScreenFx(0.80f * f, 0.50f, 0.57f, 0.05f + 1.2f * Ease.outCubic(t / 1.4f),
                    0.60f * f, 0.0f, false); } }
        // the flight: pulses growing stronger as the flight goes on
        float fl = flight(time);
        // Pulses every 0.5 scaled by flight(), so they strengthen as the flight accelerates.
        if (time >= LAUNCH && time < IMPACT)
        { float p = ((time - LAUNCH) % 0.5f) / 0.5f;
          return new ScreenFx(0.35f * (1 - p) * fl, 0.50f, 0.50f, 0.1f + 0.6f * p, 0.25f * fl, 0.55f * fl, false); }
        return ScreenFx.NONE;
    }

    @Override
    public float shake(float time) {
        // Sum of every shake source capped at 2.4; the 1.1 × flight() term drops at IMPACT, where
        // the impact impulse and the held strain take over.
        return Math.min(2.4f, 0.15f * cores(time)
                + Ease.impulse(time, MERGE, 1.0f, 0.70f)
                + 0.3f * Ease.window(time, LAUNCH - 0.8f, LAUNCH - 0.1f, LAUNCH - 0.1f, LAUNCH)
                + Ease.impulse(time, LAUNCH, 1.6f, 0.70f)
                + Ease.impulse(time, touch(), 1.6f, 0.60f)
                + 1.1f * flight(time) * (time < IMPACT ? 1 : 0)
                + Ease.impulse(time, IMPACT, 2.2f, 0.90f)
                + 0.8f * Ease.window(time, IMPACT, IMPACT + 0.3f, SHRED - 0.4f, SHRED)
                + Ease.impulse(time, SHRED, 1.4f, 0.70f));
    }

    @Override
    public float flash(float time) {
        float circle = Ease.flash(time, LAUNCH, 0.7f, 0.6f);
        // Largest of five flashes rather than their sum; the impact flash starts at IMPACT + 0.28,
        // just after the second inverted frame ends at IMPACT + 0.27.
        return Math.max(Ease.flash(time, touch(), 0.5f, 0.5f),
                Math.max(circle, Math.max(Ease.flash(time, MERGE, 0.9f, 0.9f),
                        Math.max(Ease.flash(time, IMPACT + 0.28f, 0.95f, 0.8f), Ease.flash(time, SHRED, 0.6f, 0.6f)))));
    }

    @Override
    public int flashColor() {
        return 0xF0D8FF;
    }

    @Override
    public float veil(float time) {
        // Full darkness with split 1 gives 0.42 × 0.6 = 0.252; with split 0 the veil is the full
        // 0.42.
        return 0.42f * dark(time) * (1 - 0.40f * split(time));
    }

    @Override
    public int veilColor() {
        return 0x140820;
    }

    private static Cue[] buildCues() {
        // Cues are appended by theme, not time, and sorted at the end; List.sort is stable, so any
        // cues at equal times keep the order added here.
        var cues = new ArrayList<Cue>();
        // the opening
        cues.add(Cue.at(0.2f, "block/beacon/ambient", 0.5f, 0.8f));
        cues.add(Cue.at(1.0f, "ambient/cave/cave15", 0.7f, 0.6f));
        cues.add(Cue.at(0.5f, "block/end_portal/endportal", 0.5f, 0.35f));
        cues.add(Cue.at(0.95f, "block/beacon/activate", 0.5f, 0.9f));
        cues.add(Cue.at(1.05f, "item/trident/thunder2", 1.6f, 0.35f));
        // one cue per strike until the merge
        for (int i = 0; i * STRIKE_EVERY < MERGE; i++) {
            float time = i * STRIKE_EVERY;
            if (split(time) < 0.6f) continue;
            // Even strikes alternate thunder1 and thunder2 per pair: i = 0 gives 1, i = 2 gives 2,
            // i = 4 gives 1; the third argument steps by 0.1 with i % 3.
            if (i % 2 == 0)
                cues.add(Cue.at(time, "item/trident/thunder" + (1 + (i / 2) % 2), 1.4f + 0.1f * (i % 3), 0.30f));
            else
                cues.add(Cue.at(time, "mob/ghast/fireball4", 0.6f + 0.05f * (i % 3), 0.35f));
        }
        cues.add(Cue.at(LAUNCH - 0.8f, "mob/warden/sonic_charge2", 1.3f, 0.8f));
        cues.add(Cue.at(LAUNCH - 0.02f, "mob/warden/sonic_boom3", 0.7f, 1.0f));
        // the cores forming
        cues.add(Cue.at(FORM, "block/conduit/activate", 0.6f, 0.8f));
        cues.add(Cue.at(2.8f, "mob/warden/sonic_charge1", 0.6f, 0.6f));
        cues.add(Cue.at(3.1f, "mob/blaze/breathe1", 0.5f, 0.7f));
        for (int i = 0; i < 6; i++)
            cues.add(Cue.at(3.7f + 0.7f * i, "block/conduit/short" + (1 + i), 0.6f + 0.06f * i, 0.45f));
        // the orbit: charge building toward the merge
        cues.add(Cue.at(ORBIT, "mob/breeze/whirl", 0.6f, 0.7f));
        cues.add(Cue.at(8.0f, "block/respawn_anchor/charge1", 0.7f, 0.7f));
        cues.add(Cue.at(9.2f, "block/respawn_anchor/charge2", 0.9f, 0.75f));
        cues.add(Cue.at(10.3f, "block/respawn_anchor/charge3", 1.2f, 0.8f));
        cues.add(Cue.at(11.1f, "mob/warden/sonic_charge3", 1.4f, 0.7f));
        cues.add(Cue.at(MERGE, "item/trident/thunder1", 0.5f, 1.0f));
        cues.add(Cue.at(MERGE + 0.02f, "mob/warden/sonic_boom1", 0.5f, 0.9f));
        cues.add(Cue.at(MERGE + 0.05f, "block/end_portal/endportal", 0.6f, 0.8f));
        cues.add(Cue.at(MERGE + 0.6f, "block/beacon/power1", 0.5f, 0.7f));
        // the launch
        cues.add(Cue.at(LAUNCH, "item/trident/riptide3", 0.5f, 1.0f));
        cues.add(Cue.at(LAUNCH + 0.05f, "entity/wind_charge/wind_burst1", 0.5f, 0.9f));
        // the furrow, touching down
        float touch = touch();
        // Six explosions 0.27 apart from touchdown, cycling explode1 to explode4, with both
        // trailing values rising each step.
        for (int i = 0; i < 6; i++)
            cues.add(Cue.at(touch + 0.27f * i, "random/explode" + (1 + i % 4), 0.55f + 0.04f * i, 0.45f + 0.09f * i));
        cues.add(Cue.at(touch, "item/mace/smash_ground1", 0.6f, 0.8f));
        cues.add(Cue.at(touch + 0.01f, "item/mace/smash_ground_heavy", 0.6f, 1.0f));
        cues.add(Cue.at(touch + 0.02f, "mob/warden/sonic_boom1", 0.5f, 0.7f));
        // the rings closing in
        cues.add(Cue.at(CIRCLE, "mob/evocation_illager/prepare_attack1", 1.2f, 0.8f));
        cues.add(Cue.at(CIRCLE + 0.05f, "block/beacon/activate", 1.5f, 0.8f));
        for (int i = 0; i < 6; i++)
            cues.add(Cue.at(CIRCLE + 0.12f * i, "block/amethyst/resonate" + (1 + i % 4), 1.2f + 0.15f * i, 0.6f));
        cues.add(Cue.at(CIRCLE + 0.4f, "block/enchantment_table/enchant1", 0.8f, 0.9f));
        cues.add(Cue.at(IMPACT - 0.5f, "block/vault/activate", 1.2f, 0.7f));
        // impact, then the strain
        cues.add(Cue.at(IMPACT, "random/explode4", 0.5f, 1.0f));
        cues.add(Cue.at(IMPACT + 0.01f, "item/mace/smash_ground_heavy", 0.5f, 1.0f));
        cues.add(Cue.at(IMPACT + 0.02f, "mob/warden/sonic_boom2", 0.6f, 0.9f));
        cues.add(Cue.at(IMPACT + 0.05f, "item/trident/thunder2", 0.7f, 0.9f));
        // Five pairs at 0.6 spacing; the last attack lands at 19.4 and the last fizz at 19.6, both
        // before SHRED at 19.8.
        for (int i = 0; i < 5; i++) {
            cues.add(Cue.at(IMPACT + 0.4f + 0.6f * i, "block/conduit/attack" + (1 + i % 3), 0.6f + 0.05f * i, 0.7f));
            cues.add(Cue.at(IMPACT + 0.6f + 0.6f * i, "random/fizz", 0.6f, 0.5f));
        }
        // the shred
        cues.add(Cue.at(SHRED, "mob/warden/sonic_boom3", 0.8f, 1.0f));
        cues.add(Cue.at(SHRED + 0.05f, "entity/wind_charge/wind_burst2", 0.6f, 0.9f));
        cues.add(Cue.at(SHRED + 0.1f, "block/enchantment_table/enchant3", 1.2f, 0.8f));
        // the collapse and the reform
        cues.add(Cue.at(COLLAPSE, "block/amethyst/shimmer", 0.9f, 0.8f));
        cues.add(Cue.at(COLLAPSE + 0.8f, "block/beacon/deactivate", 1.2f, 0.7f));
        cues.add(Cue.at(COLLAPSE + 2.3f, "block/amethyst/shimmer", 1.4f, 0.7f));
        cues.add(Cue.at(REFORM, "block/respawn_anchor/set_spawn1", 1.3f, 0.7f));
        cues.add(Cue.at(REFORM + 1.0f, "note/icechime", 0.8f, 0.3f));
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        return cues.toArray(new Cue[0]);
    }

}
