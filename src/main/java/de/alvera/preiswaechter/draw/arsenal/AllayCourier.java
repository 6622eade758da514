package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>The Courier Allay</h1>
 *
 * <p>An allay flies in, dances, spins, tosses the item to the player and
 * flies off again.</p>
 *
 * <h2>Plot (seconds per {@link #MILLIS} ms)</h2>
 * <ol>
 *   <li><b>0.05-2.3</b> - twinkle, then the allay swoops in from
 *       {@link #FROM} in a whirl and settles at {@link #HOVER}.</li>
 *   <li><b>2.35-4.0</b> - the dance, with a short bell melody.</li>
 *   <li><b>3.25-3.85</b> - a spin.</li>
 *   <li><b>3.9-4.45</b> - the item is tossed up.</li>
 *   <li><b>4.65-5.7</b> - the allay waves.</li>
 *   <li><b>5.5-7.0</b> - it whirls away to {@link #AWAY} and fades out.</li>
 * </ol>
 *
 * @see Cue
 */
public final class AllayCourier implements ArsenalShow {

    /** The single instance - all state as {@code static final} fields. */
    public static final AllayCourier SHOW = new AllayCourier();

    /** Total duration in ms. */
    public static final int MILLIS = 7400;

    /** Spawn twinkle. */
    public static final float TWINKLE = 0.05f;
    /** The allay starts flying in. */
    public static final float ENTER = 0.3f;
    /** The allay arrives at the hover spot. */
    public static final float ARRIVE = 2.3f;
    /** The dance begins. */
    public static final float DANCE = 2.35f;
    /** The spin begins. */
    public static final float SPIN = 3.25f;
    /** The spin is done. */
    public static final float SPUN = 3.85f;
    /** The item is tossed. */
    public static final float TOSS = 3.9f;
    /** Handover. */
    public static final float HANDOVER = 4.45f;
    /** Reform. */
    public static final float REFORM = 5.15f;
    /** The allay starts flying off. */
    public static final float LEAVE = 5.5f;
    /** The allay is gone. */
    public static final float GONE = 7.0f;

    /** Start of the fly-in. */
    public static final float[] FROM = {-7f, 9f, 10f};
    /** Hover spot during the dance. */
    public static final float[] HOVER = {0f, 1.55f, 1.9f};
    /** End of the fly-off. */
    public static final float[] AWAY = {6f, 11f, 8f};

    /** Compiled timeline - built once in the loader. */
    private static final Cue[] CUES = buildCues();

    private AllayCourier() {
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
     * Visibility of the allay, fading in at the start and out at the end.
     *
     * @param TIME seconds
     * @return visibility 0..1
     */
    public static float present(final float TIME) {
        // Fades in from 0.2 to 0.7 s and out from 6.5 to 6.9 s, so the allay is invisible before
        // GONE and before the show ends at 7.4 s.
        return Ease.window(TIME, ENTER - 0.1f, ENTER + 0.4f, 6.5f, 6.9f);
    }

    /**
     * Where the allay is at this moment.
     *
     * @param TIME seconds
     * @return {x, y, z, yaw in degrees}
     */
    public static float[] allay(final float TIME) {
        final float X, Y, Z, ANGLE;
        if (TIME < ARRIVE) {
            // Swoop-in: ease-out flight on an arch, plus a shrinking whirl.
            final float T = Ease.outCubic(Ease.seg(TIME, ENTER, ARRIVE));
            final float BX = Ease.mix(FROM[0], HOVER[0], T);
            // The square root makes the height reach the hover level sooner than x and z, which
            // gives the arched path.
            final float BY = Ease.mix(FROM[1], HOVER[1], (float) Math.sqrt(T));
            Z = Ease.mix(FROM[2], HOVER[2], T);
            final float AMP = 1.6f * (1f - T);
            final double PHASE = T * Math.PI * 3.0;
            // Subtracting AMP makes the whirl offset zero at T = 0, so the path starts exactly at
            // FROM; at T = 1 the amplitude is zero and the path ends at HOVER.
            X = BX + (AMP * (float) Math.cos(PHASE) - AMP);
            Y = BY + AMP * (float) Math.sin(PHASE);
            // Face along the flight direction, then turn to 180 degrees before arriving.
            final float T2 = Ease.outCubic(Ease.seg(TIME + 0.05f, ENTER, ARRIVE));
            final float YAW = (float) Math.toDegrees(Math.atan2(
                    Ease.mix(FROM[0], HOVER[0], T2) - Ease.mix(FROM[0], HOVER[0], T),
                    Ease.mix(FROM[2], HOVER[2], T2) - Ease.mix(FROM[2], HOVER[2], T)));
            final float SH = Ease.seg(TIME, ARRIVE - 0.6f, ARRIVE);
            // Blends to 180 degrees over the last 0.6 s, which matches the fixed facing of the
            // hover branch so there is no jump at ARRIVE.
            ANGLE = Ease.mix(YAW, 180f, SH);
        } else if (TIME < LEAVE) {
            // Hovering with a small bobbing motion.
            X = HOVER[0] + 0.12f * Ease.sin(TIME * 2.1f);
            Y = HOVER[1] + 0.1f * Ease.sin(TIME * 3.3f);
            Z = HOVER[2];
            ANGLE = 180f;
        } else {
            // Fly-off: ease-in flight with a growing whirl and two turns.
            final float T = Ease.inCubic(Ease.seg(TIME, LEAVE, GONE));
            final double PHASE = T * Math.PI * 4.0;
            final float AMP = 1.2f * T;
            // The whirl amplitude starts at 0 at LEAVE, so there is no jump from the hover
            // position.
            X = Ease.mix(HOVER[0], AWAY[0], T) + AMP * (float) Math.cos(PHASE);
            Y = Ease.mix(HOVER[1], AWAY[1], T);
            Z = Ease.mix(HOVER[2], AWAY[2], T) + AMP * (float) Math.sin(PHASE);
            // Two full turns over the fly-off, from 180 down to -540 degrees.
            ANGLE = 180f - 720f * T;
        }
        return new float[]{X, Y, Z, ANGLE};
    }

    /**
     * Whether the allay dances at this moment.
     *
     * @param TIME seconds
     * @return dance flag
     */
    public static boolean dancing(final float TIME) {
        // The dance ends at 4.0 s, after the toss starts at 3.9 s, so the two overlap for 0.1 s.
        return TIME >= DANCE && TIME < 4f;
    }

    /**
     * Progress of the spin.
     *
     * @param TIME seconds
     * @return spin progress 0..1
     */
    public static float spun(final float TIME) {
        return Ease.inOutSine(Ease.seg(TIME, SPIN, SPUN));
    }

    /**
     * How firmly the item is still held; drops to 0 shortly after the toss.
     *
     * @param TIME seconds
     * @return hold strength 0..1
     */
    public static float holding(final float TIME) {
        return 1f - Ease.seg(TIME, TOSS, TOSS + 0.2f);
    }

    /**
     * Lift of the tossed item.
     *
     * @param TIME seconds
     * @return lift 0..0.9
     */
    public static float tossed(final float TIME) {
        return 0.9f * Ease.outCubic(Ease.seg(TIME, TOSS, HANDOVER));
    }

    /**
     * Wave strength after the handover.
     *
     * @param TIME seconds
     * @return wave strength 0..1
     */
    public static float waving(final float TIME) {
        // The wave starts 0.2 s after the handover and fades out 0.2 s past LEAVE, while the allay
        // is already flying off.
        return Ease.window(TIME, HANDOVER + 0.2f, HANDOVER + 0.4f, LEAVE - 0.1f, LEAVE + 0.2f);
    }

    // ---------------------------------------------------------------------
    // Screen effects.

    /**
     * No screen shake.
     *
     * @param TIME seconds
     * @return shake strength
     */
    @Override
    public float shake(final float TIME) {
        return 0f;
    }

    /**
     * Short flash right after the toss.
     *
     * @param TIME seconds
     * @return flash strength
     */
    @Override
    public float flash(final float TIME) {
        return Ease.flash(TIME, TOSS + 0.05f, 0.15f, 0.5f);
    }

    /**
     * Pale blue.
     */
    @Override
    public int flashColor() {
        return 0xd8f4ff;
    }

    /**
     * No veil.
     *
     * @param TIME seconds
     * @return veil opacity
     */
    @Override
    public float veil(final float TIME) {
        return 0f;
    }

    /**
     * No veil, no color.
     */
    @Override
    public int veilColor() {
        return 0x000000;
    }

    /**
     * Builds the timeline sorted by time.
     */
    private static Cue[] buildCues() {
        final List<Cue> OUT = new ArrayList<>();

        // Spawn twinkle and fly-in.
        OUT.add(Cue.at(0.05f, "block/amethyst/shimmer", 1.8f, 0.6f));
        OUT.add(Cue.at(0.4f, "mob/allay/idle_with_item1", 1f, 0.7f));
        OUT.add(Cue.at(1.2f, "mob/allay/idle_with_item3", 1.1f, 0.6f));
        // Bell melody during the dance.
        final float[] CELLS = {1.00f, 1.26f, 1.50f, 1.26f, 1.68f, 1.50f, 2.00f};
        for (int G = 0; G < CELLS.length; G++) {
            OUT.add(Cue.at(DANCE + 0.22f * G, "note/bell",
                    CELLS[G], 0.28f));
        }
        // Spin.
        OUT.add(Cue.at(SPIN, "mob/allay/item_given2", 1.2f, 0.6f));
        OUT.add(Cue.at(SPIN + 0.1f, "entity/wind_charge/wind_burst1", 1.8f, 0.25f));
        // Toss.
        OUT.add(Cue.at(TOSS, "mob/allay/item_thrown1", 1f, 0.7f));
        OUT.add(Cue.at(TOSS + 0.05f, "block/amethyst/resonate3", 1.7f, 0.5f));
        // After the handover and the fly-off.
        OUT.add(Cue.at(HANDOVER + 0.3f, "mob/allay/item_given4", 1.3f, 0.5f));
        OUT.add(Cue.at(LEAVE, "mob/allay/idle_without_item2", 1.2f, 0.6f));
        OUT.add(Cue.at(LEAVE + 0.3f, "mob/breeze/whirl", 1.6f, 0.3f));

        // Sorting keeps the timeline ordered by time even if cues are later added out of order.
        OUT.sort((Cue A, Cue B) -> Float.compare(A.at(), B.at()));
        return OUT.toArray(new Cue[0]);
    }
}
