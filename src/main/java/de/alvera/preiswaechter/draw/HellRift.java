package de.alvera.preiswaechter.draw;

/**
 * The timeline and curves of the reaper's rift take-out.
 *
 * progress runs 0..1 over MILLIS.
 *
 *   0.000 crack       the ground shows a line
 *   0.090 tear        the rift tears open
 *   0.150 emerge      the demon rises
 *   0.470 roar        the demon roars
 *   0.640 reach       the hands reach out
 *   0.720 drop        the reaper drops
 *   0.745             the fall lands
 *   0.780 grab        the hands grab him
 *   0.800 drag        he is dragged down
 *   0.900 gone        he sinks away, the rift shuts, the stream rises
 *   0.930 closed      the rift is closed
 *   0.965 reform      the reaper reforms
 */
public final class HellRift {

    private HellRift() {}

    /** Length of the reaper take-out in milliseconds. */
    public static final int MILLIS = 13200;

    public static float seconds(float progress) {
        return progress * MILLIS / 1000f;
    }

    /** Phase boundaries as fractions of progress. */
    public static final float CRACK = 0.0f;
    public static final float TEAR = 0.09f;
    /**
     * OPEN comes after EMERGE, so the demon starts to rise while the rift is still opening.
     */
    public static final float OPEN = 0.17f;
    public static final float EMERGE = 0.15f;
    public static final float RISEN = 0.47f;
    public static final float ROAR = 0.47f;
    public static final float ROARED = 0.64f;
    public static final float REACH = 0.64f;
    public static final float DROP = 0.72f;
    public static final float SWARM = 0.73f;
    public static final float GRAB = 0.78f;
    public static final float DRAG = 0.8f;
    public static final float GONE = 0.9f;
    public static final float SHUT = 0.9f;
    public static final float CLOSED = 0.93f;
    public static final float STREAM = 0.9f;
    public static final float REFORM = 0.965f;

    public static final int GHOSTS = 8;
    /**
     * In hand(), the hand index staggers the start of each hand: start is 0.730 + 0.010 * hand.
     */
    public static final int HANDS = 4;
    public static final int SPARKS = 60;

    public static final float EMERGE_SECONDS = 6.68f;
    public static final float ROAR_SECONDS = 4.2f;
    public static final float EMERGE_SPEED = 1.58f;
    public static final float ROAR_SPEED = 1.9f;

    public static final float HEARTBEATS[] = {0.005f, 0.045f, 0.080f, 0.110f, 0.135f};
    public static final float RUMBLE_AT = 0.010f;
    public static final float TEAR_AT = 0.090f;
    public static final float EMERGE_AT = 0.16000001f;
    public static final float ROAR_AT = 0.49f;
    public static final float DROP_AT = 0.72f;
    public static final float LAND_AT = 0.745f;
    public static final float SWARM_AT = 0.73f;
    public static final float GRAB_AT = 0.780f;
    public static final float STRUGGLE_AT = 0.805f;
    public static final float SHUT_AT = 0.92f;
    public static final float STREAM_AT = 0.905f;
    public static final float REFORM_AT = 0.965f;

    // --- the curves -----------------------------------------------------------
    // Each one is pure and bounded.

    /**
     * How far the crack has spread, in [0,1]: grows until shortly after TEAR and
     * fades once the rift is closed.
     */
    public static float cracks(float progress) {
        if (progress >= CLOSED) {
            // From CLOSED the crack fades from 1 to 0 over the rest of the take-out.
            return 1f - DrawStyle.seg(progress, CLOSED, 1f);
        }
        return DrawStyle.outCubic(DrawStyle.seg(progress, CRACK, 0.11f));
    }

    /**
     * How open the gap is: overshoots open, trembles at full width, then closes.
     */
    public static float open(float progress) {
        if (progress < TEAR) {
            return 0f;
        }
        if (progress < OPEN) {
            return DrawStyle.outBack(DrawStyle.seg(progress, TEAR, OPEN), 1.3f);
        }
        if (progress < GONE) {
            return 1f + 0.04f * DrawStyle.sin(progress * 90f);
        }
        float t = DrawStyle.seg(progress, GONE, CLOSED);
        // With t in 0..1, 1 - t²(2.5 - 1.5t) runs from 1 down to 0; at t 0.5 it is 0.5.
        return Math.max(0f, 1f - t * t * (2.5f - 1.5f * t));
    }

    /**
     * The impact of the rift shutting, fading out over a short moment.
     */
    public static float slam(float progress) {
        if (progress < CLOSED || progress >= 0.96f) {
            return 0f;
        }
        // d runs from 0 to 1 over 0.93 to 0.96, so the impact falls off as (1-d)²; at d 0.5 it is
        // 0.25.
        float d = (progress - CLOSED) / 0.03f;
        return (1f - d) * (1f - d);
    }

    /**
     * A short flash during the roar: a quick rise, then a fade.
     */
    public static float roarFlash(float progress) {
        final float clap = 0.52f;
        if (progress < clap - 0.010f || progress >= clap + 0.06f) {
            return 0f;
        }
        if (progress < clap) {
            // The flash rises linearly from 0.51 to 0.52, then falls as a square until 0.58.
            return (progress - clap + 0.010f) / 0.010f;
        }
        float fall = (progress - clap) / 0.06f;
        return (1f - fall) * (1f - fall);
    }

    /**
     * How dark the scene gets: darkens with the tear, stays full while the demon
     * stands, and lifts after he is gone.
     */
    public static float dark(float progress) {
        if (progress < GONE) {
            return DrawStyle.inOutSine(DrawStyle.seg(progress, 0f, TEAR));
        }
        return 1f - DrawStyle.seg(progress, GONE, 1f);
    }

    public static boolean demon(float progress) {
        return progress >= EMERGE && progress < GONE;
    }

    /**
     * Which demon animation applies and its time in seconds, or -1 when none does:
     * 0 for the rise from EMERGE to ROAR, 1 for the roar from ROAR to ROARED.
     */
    public static int animation(float progress, float out[]) {
        if (progress >= EMERGE && progress < ROAR) {
            // The rise is clipped just below EMERGE_SECONDS and the roar just below ROAR_SECONDS,
            // so a clip never passes its own end.
            out[0] = Math.min(6.6699996f, (seconds(progress) - seconds(EMERGE)) * EMERGE_SPEED);
            return 0;
        }
        if (progress >= ROAR && progress < ROARED) {
            out[0] = Math.min(4.1899996f, (seconds(progress) - seconds(ROAR)) * ROAR_SPEED);
            return 1;
        }
        out[0] = 0f;
        return -1;
    }

    /**
     * How far the demon reaches, in [0,1]: rises after the roar and falls back
     * between SWARM and GRAB.
     */
    public static float reach(float progress) {
        if (progress < ROARED || progress >= DRAG) {
            return 0f;
        }
        if (progress < DROP) {
            // The reach is full at 0.69 and held until SWARM, then falls back to 0 by GRAB.
            return DrawStyle.inOutSine(DrawStyle.seg(progress, ROARED, 0.69f));
        }
        return 1f - DrawStyle.inOutSine(DrawStyle.seg(progress, SWARM, GRAB));
    }

    /**
     * How far the reaper has been released, in [0,1], eased around the drop.
     */
    public static float release(float progress) {
        return DrawStyle.outCubic(DrawStyle.seg(progress, 0.708f, 0.72400004f));
    }

    /**
     * The hands' grip, from the grab until he is gone.
     */
    public static float struggle(float progress) {
        if (progress < GRAB || progress >= GONE) {
            return 0f;
        }
        // The grip is full halfway between GRAB and DRAG, at 0.79.
        return Math.min(1f, DrawStyle.seg(progress, GRAB, DRAG) * 2f);
    }

    /**
     * How far he has sunk, from DRAG to GONE, with a slight wave.
     */
    public static float sink(float progress) {
        if (progress < DRAG) {
            return 0f;
        }
        float t = DrawStyle.seg(progress, DRAG, GONE);
        float wave = t + 0.05f * DrawStyle.sin(t * 6f * (float) Math.PI);
        // The wave can push the value a little outside 0..1, so it is clamped to 0..1.05.
        return Math.max(0f, Math.min(1.05f, wave * wave * 1.05f));
    }

    // --- the hands --------------------------------------------------------------

    public static float hand(int hand, float progress) {
        float from = 0.730f + 0.010f * hand;
        if (progress < from || progress >= 0.91999996f) {
            return 0f;
        }
        // Hand 3 starts at 0.76 and peaks at 0.795; outBack lets the value overshoot 1.
        return DrawStyle.outBack(DrawStyle.seg(progress, from, GRAB + 0.005f * hand), 1.2f);
    }

    /** How far one ghost has moved towards the reaper; negative outside its flight. */
    public static float ghost(int ghost, float progress) {
        float from = 0.730f + 0.004f * ghost;
        float to = 0.890f + 0.003f * ghost;
        if (progress < from || progress >= to) {
            return -1f;
        }
        // Example: ghost 0 flies from 0.73 to 0.89, so at 0.81 it is halfway, at 0.5.
        return (progress - from) / (to - from);
    }

    /** When one spark leaves the rift. */
    public static float departure(int spark) {
        // The sparks leave evenly within the 0.035 after STREAM, each at the middle of its slot.
        return STREAM + 0.035000026f * (spark + 0.5f) / SPARKS;
    }

    /** When the same spark arrives. */
    public static float arrival(int spark) {
        // Arrival is capped at 0.962, so the last sparks arrive early, before REFORM.
        return Math.min(0.96199995f, departure(spark) + 0.045f);
    }

    // --- the fallen reaper ------------------------------------------------------

    public static float lying(float progress) {
        if (progress < DROP || progress >= 0.935f) {
            return 0f;
        }
        // He lies at full weight until GONE, then fades out by 0.935.
        return 1f - DrawStyle.seg(progress, GONE, 0.935f);
    }

    /**
     * How much the scene glows, in [0,1]: on from the drop, growing while he is
     * dragged, fading out during the re-form.
     */
    public static float glow(float progress) {
        if (progress < DROP) {
            return 0f;
        }
        if (progress < REFORM) {
            return 0.4f + 0.6f * DrawStyle.seg(progress, DRAG, GONE);
        }
        float t = DrawStyle.seg(progress, REFORM, 1f);
        return 1f - t;
    }

    // --- the re-form ------------------------------------------------------------

    /** The reaper springs back to full size with a fading shake. */
    static DrawPose pose(float progress) {
        if (progress < REFORM) {
            // Not literal zero: a tiny scale keeps the model present but invisible.
            return new DrawPose(0f, 0f, 0f, 0f, 0f, 0f, 0.001f);
        }
        // outElastic overshoots, and the floor keeps the scale from falling to 0 or below.
        float s = Math.max(0.001f, DrawStyle.outElastic(DrawStyle.seg(progress, REFORM, 1f)));
        float shake = 0.005f * DrawStyle.sin(110f * progress) * (1f - DrawStyle.seg(progress, REFORM, 1f));
        return new DrawPose(shake, 0f, 0f, 0f, 0f, 0f, s);
    }

}
