package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <h1>The Airship</h1>
 *
 * <p>An airship flies in under a gathering cloud deck, hovers above the pad
 * and lowers a crate on its crane. The crate opens, the tool rises out of it,
 * and the ship reels the rope back in and departs while the sky clears.</p>
 *
 * <h2>Plot (seconds per {@link #MILLIS} ms)</h2>
 * <ol>
 *   <li><b>0-2.6</b> - the clouds gather and the sky turns overcast.</li>
 *   <li><b>2.6-9.6</b> - the ship flies from {@link #START} onto
 *       {@link #HOVER_AT} along a curve, the propellers slowing down.</li>
 *   <li><b>10.0</b> - horn.</li>
 *   <li><b>11.2-12.6</b> - the crate appears and the crane swings out.</li>
 *   <li><b>12.8-16.0</b> - the crate is lowered on the rope, swaying.</li>
 *   <li><b>16.0</b> - the crate lands.</li>
 *   <li><b>16.6</b> - the lid opens with a flash.</li>
 *   <li><b>16.9-18.0</b> - the tool rises out of the crate.</li>
 *   <li><b>19.4</b> - handover; <b>20.1</b> - reform.</li>
 *   <li><b>20.2-21.6</b> - rope reeled in, crane swung back.</li>
 *   <li><b>22.0-30.0</b> - departure towards {@link #END}.</li>
 *   <li><b>24.0</b> - the crate vanishes.</li>
 *   <li><b>26-29.5</b> - the clouds part and the sky clears.</li>
 * </ol>
 */
public final class Airship implements ArsenalShow {

    /** The single instance - all state as {@code static final} fields. */
    public static final Airship SHOW = new Airship();

    /** Total duration in ms. */
    public static final int MILLIS = 30_500;

    /** The clouds start gathering. */
    public static final float GATHER = 0.0f;
    /** Start of the approach flight. */
    public static final float DESCEND = 2.6f;
    /** Hovering above the pad. */
    public static final float HOVER = 9.6f;
    /** Horn. */
    public static final float HORN = 10.0f;
    /** The crane starts swinging out, the crate appears. */
    public static final float CRANE = 11.2f;
    /** Crane fully swung out. */
    public static final float SWUNG = 12.6f;
    /** Start of lowering. */
    public static final float LOWER = 12.8f;
    /** The crate lands. */
    public static final float LANDED = 16.0f;
    /** The lid opens. */
    public static final float OPEN = 16.6f;
    /** The tool starts rising. */
    public static final float TOOL_UP = 16.9f;
    /** The tool has risen. */
    public static final float RISEN = 18.0f;
    /** Handover. */
    public static final float HANDOVER = 19.4f;
    /** Reform. */
    public static final float REFORM = 20.1f;
    /** The rope starts reeling in. */
    public static final float REEL = 20.2f;
    /** Rope and crane stowed. */
    public static final float STOWED = 21.6f;
    /** Departure from the pad. */
    public static final float DEPART = 22.0f;
    /** The sky starts clearing. */
    public static final float CLEAR = 26.0f;
    /** End of the departure flight. */
    public static final float GONE = 30.0f;

    /** Start of the approach, upper left. */
    public static final float[] START = {-34.0f, 32.0f, 30.0f};
    /** Resting place above the pad. */
    public static final float[] HOVER_AT = {0.0f, 11.8f, 18.0f};
    /** End of the departure, upper right. */
    public static final float[] END = {46.0f, 38.0f, 46.0f};

    /** Balloon half-length. */
    public static final float BALLOON_HALF = 8.5f;
    /** Balloon radius. */
    public static final float BALLOON_RADIUS = 3.4f;
    /** How far the gondola hangs below the balloon. */
    public static final float GONDOLA_DOWN = 6.6f;
    /** Crane pivot point relative to the ship. */
    public static final float[] CRANE_PIVOT = {1.0f, -4.1f, -1.0f};
    /** Length of the crane arm. */
    public static final float CRANE_LENGTH = 4.6f;
    /** Crane lift height. */
    public static final float CRANE_LIFT = 12.0f;
    /** Edge length of the crate. */
    public static final float CRATE_SIZE = 1.2f;

    /** Crate landing spot in the world, below the fully swung crane tip. */
    public static final float CRATE_S;
    public static final float CRATE_F;

    /** Lid open angle in degrees. */
    public static final float LID_OPEN = 115.0f;
    /** End height of the rising tool. */
    public static final float TOOL_HIGH = 3.4f;
    /** End size of the rising tool. */
    public static final float TOOL_SIZE = 2.2f;

    /** Fixed cloud formation, {x, y, z, size, drift speed}. */
    public static final float[][] CLOUDS;

    /** Sampling step of the propeller table in seconds. */
    private static final float STEP = 0.05f;

    /** Accumulated propeller angle per {@link #STEP}. */
    private static final float[] PROPS;

    static {
        // The landing spot uses the tip at full swing, so the crate lands exactly under the crane
        // once it has fully swung out; the tool later rises at this same spot.
        final float[] TIP = craneTip(1.0f);
        CRATE_S = HOVER_AT[0] + TIP[0];
        CRATE_F = HOVER_AT[2] + TIP[2];
        CLOUDS = clouds();
        // The table runs to GONE plus two samples, so at GONE / STEP = 600 it holds 602 entries
        // and props can read one index past the last full step.
        final int N = Math.round(GONE / STEP) + 2;
        PROPS = new float[N];
        for (int G = 1; G < N; G = G + 1) {
            // Accumulated degrees: the propeller turns faster, the higher the
            // turn rate at that moment.
            PROPS[G] = PROPS[G - 1] + 360f * turns(G * STEP) * STEP;
        }
    }

    /** Compiled timeline - built once in the loader. */
    private static final Cue[] CUES = buildCues();

    /** Shows are singletons. */
    private Airship() {
    }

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
    public float spin() {
        return 1f;
    }

    @Override
    public Cue[] cues() {
        return CUES;
    }

    /**
     * Builds the fixed cloud formation from a seeded random source, so it is
     * the same on every run.
     *
     * @return the formation, {x, y, z, size, drift speed}
     */
    private static float[][] clouds() {
        // The fixed seed gives the same cloud layout on every run; changing it, or the order or
        // count of nextFloat calls below, moves every random cloud.
        final Random FORMATION = new Random(1907L);
        final List<float[]> OUT = new ArrayList<>();
        // Hand-placed clouds around the start of the approach.
        OUT.add(new float[]{-34f, 33f, 31f, 11f, 0.30f});
        OUT.add(new float[]{-27f, 30f, 27f, 9f, 0.30f});
        OUT.add(new float[]{-40f, 35f, 35f, 10f, 0.30f});
        OUT.add(new float[]{-22f, 34f, 33f, 9f, 0.35f});
        // Random clouds spread across the sky in front.
        for (int g = 0; g < 12; g = g + 1) {
            // x spans -55..55, y 26..35, z 30..62 in front of the scene, size 8..14 and drift
            // 0.30..0.70 units per second.
            OUT.add(new float[]{-55f + 110f * FORMATION.nextFloat(),
                    26f + 9f * FORMATION.nextFloat(),
                    30f + 32f * FORMATION.nextFloat(),
                    8f + 6f * FORMATION.nextFloat(),
                    0.30f + 0.40f * FORMATION.nextFloat()});
        }
        for (int g = 0; g < 14; g = g + 1) {
            // Random clouds on a ring around the scene, between 60 and 300 degrees.
            final double ANGLE = Math.toRadians(60f + 240f * FORMATION.nextFloat());
            final float RADIUS = 40f + 30f * FORMATION.nextFloat();
            OUT.add(new float[]{(float) Math.sin(ANGLE) * RADIUS,
                    28f + 12f * FORMATION.nextFloat(),
                    (float) Math.cos(ANGLE) * RADIUS,
                    9f + 7f * FORMATION.nextFloat(),
                    0.30f + 0.40f * FORMATION.nextFloat()});
        }
        return OUT.toArray(new float[0][]);
    }

    /**
     * Current geometry of a formation cloud. The clouds move inward while
     * fading in, then outward and upward while fading out, and drift in +x
     * over time.
     *
     * @param FORMATION cloud index 0..{@code CLOUDS.length - 1}
     * @param TIME      seconds
     * @return {x, y, z, size, opacity}
     */
    public static float[] cloud(final int FORMATION, final float TIME) {
        final float[] BASE = CLOUDS[FORMATION];
        // Staggered fade-in and fade-out per cloud.
        final float FIELD = Ease.inOutSine(Ease.seg(TIME,
                0f + 0.08f * FORMATION, 2.2f + 0.08f * FORMATION));
        // The modulo 7 staggers the fade-out in seven groups of 0.1 s, so every cloud has finished
        // fading by 29.8 s.
        final float MIX = Ease.inOutSine(Ease.seg(TIME,
                26f + 0.1f * (FORMATION % 7), 29.2f + 0.1f * (FORMATION % 7)));
        // The scale runs from 1.35 (spread out, invisible) down to 1.0 when fully faded in, then
        // up to 1.45 as the cloud fades out, moving it inward and then outward.
        final float STAGE = 1f + 0.35f * (1f - FIELD) + 0.45f * MIX;
        final float DRIFT = BASE[4] * TIME;
        return new float[]{BASE[0] * STAGE + DRIFT, BASE[1] + 4f * MIX,
                BASE[2] * STAGE, BASE[3], FIELD * (1f - MIX)};
    }

    /**
     * How much the sky is overcast at this moment.
     *
     * @param TIME seconds
     * @return overcast strength 0..1
     */
    public static float overcast(final float TIME) {
        // Ramps up over the approach start and back down over the clearing, ending at 29.5 s,
        // before GONE.
        return Ease.window(TIME, 0f, DESCEND, 26f, 29.5f);
    }

    /**
     * Airship pose at this moment.
     *
     * @param TIME seconds
     * @return {x, y, z, tilt in degrees from the climb rate, roll in degrees,
     *         visibility, propeller angle in degrees}
     */
    public static float[] ship(final float TIME) {
        final float[] P = shipAt(TIME);
        final float[] A = shipAt(TIME - STEP);
        final float[] B = shipAt(TIME + STEP);
        // Central differences over two STEPs estimate the velocity; STEER is the x speed and CLIMB
        // the y speed.
        final float STEER = (B[0] - A[0]) / (2f * STEP);
        final float CLIMB = (B[1] - A[1]) / (2f * STEP);
        // Taking at least 2 for the horizontal speed keeps the angle bounded when the ship barely
        // moves sideways, e.g. while hovering.
        final float ANGLE = (float) Math.toDegrees(Math.atan2(CLIMB,
                Math.max(2f, Math.abs(STEER))));
        // Only 30% of the climb angle is applied, so a 20-degree climb shows as a 6-degree tilt.
        final float YAW = ANGLE * 0.3f;
        final float ROLL = 1.5f * Ease.sin(TIME * 0.9f);
        // Fades in at the start of the approach and out at the end of the departure.
        final float SHIFT = Ease.seg(TIME, DESCEND - 1f, DESCEND + 0.6f)
                * (1f - Ease.seg(TIME, 27.4f, 29.4f));
        return new float[]{P[0], P[1], P[2], YAW, ROLL, SHIFT, props(TIME)};
    }

    /**
     * Pendulum sway of the crate in degrees while it is lowered.
     */
    public static float sway(final float TIME) {
        // The window holds the sway at zero before LOWER and brings it back to zero by LANDED, so
        // the crate touches down still.
        return 6f * Ease.sin((TIME - LOWER) * 2.6f)
                * Ease.window(TIME, LOWER, LOWER + 0.6f, LANDED - 0.8f, LANDED);
    }

    /**
     * Ship position at this moment: curve in, hover, curve out.
     */
    private static float[] shipAt(final float TIME) {
        // Control points of the approach and departure curves.
        final float[] RISE = {-12f, 13.5f, 24f}, FREE = {14f, 13.5f, 24f};
        if (TIME < HOVER) {
            final float T = Ease.seg(TIME, DESCEND, HOVER);
            // Smoothstep for the base progress; the Hermite term added below changes the curve's
            // speed without moving its endpoints at 0 and 1.
            final float E = -2f * T * T * T + 3f * T * T;
            return bezier(START, RISE, HOVER_AT,
                    1.2f * (T * T * T - 2f * T * T + T) + E);
        }
        if (TIME < DEPART) {
            // Hovering with a small bobbing motion that blends in and out.
            final float H = Ease.window(TIME, HOVER, HOVER + 1f, DEPART - 1f, DEPART);
            final float U = TIME - HOVER;
            return new float[]{HOVER_AT[0] + 0.15f * Ease.sin(U * 0.7f) * H,
                    HOVER_AT[1] + 0.25f * Ease.sin(U * 1.3f) * H, HOVER_AT[2]};
        }
        final float T = Ease.seg(TIME, DEPART, GONE);
        final float E = -2f * T * T * T + 3f * T * T;
        // The negative Hermite term holds the ship back at first: at T = 0.5 the curve parameter
        // is 1.4 * -0.125 + 0.5 = 0.325, so the ship speeds up as it leaves.
        return bezier(HOVER_AT, FREE, END, 1.4f * (T * T * T - T * T) + E);
    }

    /**
     * Quadratic Bezier curve through P0 and P2, pulled towards P1; T = 0 gives P0 and T = 1 gives
     * P2.
     */
    private static float[] bezier(final float[] P0, final float[] P1,
                                  final float[] P2, final float T) {
        final float A = (1f - T) * (1f - T);
        final float B = 2f * T * (1f - T);
        final float C = T * T;
        return new float[]{A * P0[0] + B * P1[0] + C * P2[0],
                A * P0[1] + B * P1[1] + C * P2[1],
                A * P0[2] + B * P1[2] + C * P2[2]};
    }

    /**
     * Propeller turns per second: fast in flight, slow while hovering.
     */
    private static float turns(final float TIME) {
        // 4.5 turns per second in flight, dropping to 1.2 while hovering; the rate changes over
        // 8.6-10.1 s and 21.2-22.5 s.
        return 1.2f + 3.3f * (1f - Ease.window(TIME, 8.6f, 10.1f, 21.2f, 22.5f));
    }

    /**
     * Propeller rotation in degrees, interpolated from the sampling table (PROPS).
     */
    private static float props(final float TIME) {
        // Clamping to the table bounds keeps negative or late times, such as the TIME +/- STEP
        // samples in ship, inside PROPS.
        final float IDX = Ease.clamp(TIME / STEP, 0f, PROPS.length - 1);
        final int I = (int) Math.floor(IDX);
        // J is capped so the last table entry is never read past its end.
        final int J = Math.min(PROPS.length - 1, I + 1);
        return Ease.mix(PROPS[I], PROPS[J], IDX - I);
    }

    /**
     * Crane swing 0..1: swings out from {@link #CRANE} to {@link #SWUNG},
     * back in during the last second before {@link #STOWED}.
     */
    public static float swing(final float TIME) {
        final float GRAB = Ease.inOutSine(Ease.seg(TIME, CRANE, SWUNG));
        // The product lets the crane swing out and later back in from one curve; the swing back
        // starts at 20.6 s, after the swing out has finished.
        final float FREE = 1f - Ease.inOutSine(Ease.seg(TIME, STOWED - 1f, STOWED));
        return GRAB * FREE;
    }

    /**
     * Crane tip relative to the ship for a swing fraction (0 = in, 1 = out);
     * the arm is tilted up by 12 degrees.
     */
    public static float[] craneTip(final float SWING) {
        // A swing of 0 points the arm along -x and a swing of 1 along -z; the 12-degree tilt
        // shortens the horizontal reach to about 0.978 of the arm.
        final double Q = Math.toRadians(90f * SWING);
        final double TILT = Math.toRadians(12f);
        return new float[]{CRANE_PIVOT[0]
                - (float) (Math.cos(Q) * Math.cos(TILT)) * CRANE_LENGTH,
                CRANE_PIVOT[1] + (float) Math.sin(TILT) * CRANE_LENGTH,
                CRANE_PIVOT[2]
                        - (float) (Math.sin(Q) * Math.cos(TILT)) * CRANE_LENGTH};
    }

    /**
     * Length of the hoist rope: short while stowed, paid out until the crate
     * reaches the pad, reeled in again from {@link #REEL}.
     */
    public static float rope(final float TIME) {
        final float DOWN = Ease.inOutSine(Ease.seg(TIME, LOWER, LANDED));
        final float UP = 1f - Ease.inOutSine(Ease.seg(TIME, REEL, REEL + 1.2f));
        final float MIN = 0.9f;
        // Full pay-out is the hover height plus the tip height, less the crate size and plus 0.6,
        // so the rope just reaches the pad; DOWN times UP shrinks it back to MIN after REEL.
        return MIN + (HOVER_AT[1] + craneTip(1f)[1] - 1.2f + 0.6f - MIN) * DOWN * UP;
    }

    /**
     * Whether the crate still hangs on the rope at this moment.
     */
    public static boolean hanging(final float TIME) {
        return TIME < LANDED;
    }

    /**
     * Lid angle in degrees, springing open with an overshoot.
     */
    public static float lid(final float TIME) {
        return LID_OPEN * Ease.outBack(Ease.seg(TIME, OPEN, OPEN + 0.5f), 1.3f);
    }

    /**
     * Crate visibility: appears with the crane, vanishes at 24 seconds.
     */
    public static float crate(final float TIME) {
        final float GRAB = Ease.seg(TIME, CRANE, CRANE + 0.4f);
        // A local variable shadows the GONE constant; the crate fades out from 24.0 s to 24.4 s.
        final float GONE = 1f - Ease.seg(TIME, 24f, 24.4f);
        return GRAB * GONE;
    }

    /**
     * Glow strength around the opened crate, fading in and out.
     */
    public static float glow(final float TIME) {
        return Ease.window(TIME, OPEN + 0.1f, OPEN + 0.5f, HANDOVER, 20.9f);
    }

    /**
     * The tool rising out of the crate, spinning down and bobbing briefly.
     *
     * @param TIME seconds
     * @return {x, y, z, size, opacity, spin in degrees}
     */
    public static float[] tool(final float TIME) {
        final float RISE = Ease.outCubic(Ease.seg(TIME, TOOL_UP, RISEN));
        final float BOB = 0.12f * Ease.sin((TIME - RISEN) * 2.4f) * Ease.seg(TIME, RISEN, 18.5f)
                * (1f - Ease.seg(TIME, 19.0f, HANDOVER));
        final float Y = Ease.mix(0.7f, TOOL_HIGH, RISE) + BOB;
        final float SIZE = Ease.mix(0.8f, TOOL_SIZE, RISE);
        // Visible until the handover.
        final float ALPHA = Ease.seg(TIME, TOOL_UP, 17.1f) * (TIME < HANDOVER ? 1 : 0);
        // The spin runs from 720 degrees down to 0 with ease-out, settling at 18.4 s, a little
        // after RISEN.
        final float TURN = 720f * (1f - Ease.outCubic(Ease.seg(TIME, TOOL_UP, 18.4f)));
        return new float[]{CRATE_S, Y, CRATE_F, SIZE, ALPHA, TURN};
    }

    @Override
    public float shake(final float TIME) {
        return Ease.impulse(TIME, HORN, 0.12f, 0.5f) + Ease.impulse(TIME, LANDED, 0.25f, 0.3f)
                + Ease.impulse(TIME, OPEN, 0.12f, 0.3f) + Ease.impulse(TIME, DEPART, 0.1f, 0.6f);
    }

    @Override
    public float flash(final float TIME) {
        // Set a little after OPEN so the flash comes with the opened lid, not the first creak.
        return Ease.flash(TIME, 16.75f, 0.25f, 0.6f);
    }

    /**
     * Warm white.
     */
    @Override
    public int flashColor() {
        return 0xfff0c8;
    }

    /**
     * Darkens the screen with the overcast sky.
     */
    @Override
    public float veil(final float TIME) {
        return overcast(TIME) * 0.22f;
    }

    /**
     * Dark blue-grey.
     */
    @Override
    public int veilColor() {
        return 0x2a3440;
    }

    /**
     * Builds the timeline sorted by time.
     */
    private static Cue[] buildCues() {
        final List<Cue> OUT = new ArrayList<>();

        // Wind while the clouds gather.
        OUT.add(Cue.at(0.2f, "item/elytra/elytra_loop", 0.6f, 0.4f));
        OUT.add(Cue.at(1.0f, "mob/breeze/idle_air1", 0.7f, 0.4f));
        OUT.add(Cue.at(2.2f, "mob/breeze/idle_air3", 0.6f, 0.35f));

        // Engine hum every 2.8 seconds: louder and higher in flight, quieter
        // while hovering.
        for (float T = DESCEND - 0.4f; T < 28f; T += 2.8f) {
            // Hum cues between HOVER and DEPART use the quieter, lower hover settings; the loop
            // starts at 2.2 s and places its last cue before 28 s.
            final boolean FAST = T < HOVER || T > DEPART;
            OUT.add(Cue.at(T, "minecart/base", FAST ? 0.55f : 0.45f, FAST ? 0.35f : 0.22f));
            // Alternating bee loops for the propeller buzz.
            OUT.add(Cue.at(T + 1.3f, "mob/bee/loop" + (1 + Math.round(T) % 5),
                    FAST ? 0.55f : 0.42f, FAST ? 0.3f : 0.18f));
        }

        // Horn.
        OUT.add(Cue.at(HORN - 0.7f, "random/fizz", 0.6f, 0.5f));
        OUT.add(Cue.at(HORN, "item/goat_horn/call0", 0.55f, 0.9f));
        OUT.add(Cue.at(HORN + 0.05f, "note/didgeridoo", 0.5f, 0.5f));
        OUT.add(Cue.at(HORN + 0.1f, "random/fizz", 0.5f, 0.6f));

        // Crane swings out.
        OUT.add(Cue.at(CRANE, "block/grindstone/grindstone1", 0.6f, 0.5f));
        OUT.add(Cue.at(CRANE + 0.6f, "block/chain/step1", 0.8f, 0.4f));
        OUT.add(Cue.at(LOWER - 0.3f, "random/wood_click", 0.6f, 0.6f));

        // Rope paying out while the crate is lowered.
        for (int G = 0; G < 5; G = G + 1) {
            OUT.add(Cue.at(LOWER + 0.65f * G, "item/crossbow/loading_middle"
                    + (1 + G % 4), 0.6f + 0.03f * G, 0.45f));
        }

        // Landing.
        OUT.add(Cue.at(LANDED, "mob/zombie/wood1", 0.6f, 0.4f));
        OUT.add(Cue.at(LANDED + 0.02f, "block/barrel/close", 0.7f, 0.6f));

        // The lid opens and the crate glows.
        OUT.add(Cue.at(OPEN, "block/barrel/open1", 0.9f, 0.7f));
        OUT.add(Cue.at(OPEN + 0.05f, "block/chest/open", 1.1f, 0.5f));
        OUT.add(Cue.at(OPEN + 0.15f, "block/amethyst/resonate1", 1.0f, 0.6f));
        OUT.add(Cue.at(OPEN + 0.2f, "block/beacon/power1", 1.4f, 0.4f));
        OUT.add(Cue.at(OPEN + 0.4f, "block/amethyst/shimmer", 1.2f, 0.6f));

        // After the handover.
        OUT.add(Cue.at(HANDOVER + 0.4f, "note/bell", 1.3f, 0.35f));

        // Rope reeled in.
        for (int G = 0; G < 3; G = G + 1) {
            OUT.add(Cue.at(REEL + 0.4f * G, "item/crossbow/loading_middle"
                    + (1 + G), 0.85f, 0.35f));
        }
        OUT.add(Cue.at(21.5f, "random/wood_click", 0.7f, 0.5f));

        // Departure.
        OUT.add(Cue.at(DEPART, "note/didgeridoo", 0.6f, 0.6f));
        OUT.add(Cue.at(DEPART + 0.02f, "item/goat_horn/call0", 0.65f, 0.5f));
        OUT.add(Cue.at(DEPART + 0.8f, "note/didgeridoo", 0.6f, 0.6f));
        // Added out of time order; the sort at the end puts it in place.
        OUT.add(Cue.at(DEPART + 0.3f, "random/fizz", 0.55f, 0.6f));

        // Wind while the ship leaves and the sky clears.
        OUT.add(Cue.at(24f, "mob/breeze/idle_air2", 0.7f, 0.3f));
        OUT.add(Cue.at(CLEAR, "mob/breeze/idle_air4", 0.6f, 0.35f));
        OUT.add(Cue.at(CLEAR + 0.5f, "item/elytra/elytra_loop", 0.7f, 0.3f));

        // Sorting is required because the cues above are added by topic, not by time.
        OUT.sort((Cue A, Cue B) -> Float.compare(A.at(), B.at()));
        return OUT.toArray(new Cue[0]);
    }
}
