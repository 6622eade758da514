package de.alvera.preiswaechter.draw;

/**
 * Ambidextrous draw styles. Each defines a motion for both blades,
 * sampled from one progress {@code t ∈ [0,1]} (animation start to back
 * at rest). Mostly both hands do the same thing; STAGGER offsets the
 * timing, and the pair moves give each hand its own part.
 */
public enum AkimboStyle {

    /** Both blades play the base spin together. */
    DUAL("Doppel-Wirbel", DrawStyle.SPIN, 0) {
        @Override DrawPose main(float t) { return base().at(t); }
        @Override DrawPose off(float t) { return base().at(t); }
    },

    /** Both blades play the butterfly draw together. */
    BUTTERFLY("Butterfly-Duo", DrawStyle.BUTTERFLY, 0) {
        @Override DrawPose main(float t) { return base().at(t); }
        @Override DrawPose off(float t) { return base().at(t); }
    },

    /** Both blades follow the dragon-fire pair pose. */
    DRAGON("Doppel-Drache", DrawStyle.DRAGON, 0) {
        @Override DrawPose main(float t) { return DragonFire.pairPose(t); }
        @Override DrawPose off(float t) { return DragonFire.pairPose(t); }
    },

    /** Both blades follow the same cross path. */
    CROSS("Kreuz-Zug", DrawStyle.SPIN, 1150) {
        @Override DrawPose main(float t) { return AkimboStyle.cross(t); }
        @Override DrawPose off(float t) { return AkimboStyle.cross(t); }
    },

    /** Off blade leads, main blade trails by {@link #LAG}. */
    STAGGER("Versetzt", DrawStyle.FLIP, 0) {
        @Override
        DrawPose main(float t) {
            // Maps t in [LAG, 1] onto [0, 1] and holds the main blade at the base pose's start
            // before LAG, e.g. t = 0.65 gives 0.35 / 0.7 = 0.5.
            return base().at(Math.max(0f, (t - LAG) / (1f - LAG)));
        }

        @Override
        DrawPose off(float t) {
            // Maps t in [0, 1 - LAG] onto [0, 1] and clamps afterwards, so the off blade finishes
            // at t = 0.7 and holds its final base pose while the main blade catches up.
            return base().at(Math.min(1f, t / (1f - LAG)));
        }

        @Override
        public int length() {
            // The stretch keeps each blade at the base speed: with LAG 0.3 a 1000 ms base clip
            // becomes round(1000 / 0.7) = 1429 ms.
            return Math.round(base().millis() / (1f - LAG));
        }
    },

    /** Main blade travels across with a full turn; the off blade hops
     *  briefly at the start and dips at the end. */
    JUGGLE("Jongleur", DrawStyle.SPIN, 1200) {
        @Override
        DrawPose main(float t) {
            // The pass runs from 0.12 to 0.88; the main blade starts at x = -1.12 with a full 360°
            // turn and reaches x = 0 with no turn left.
            float pass = DrawStyle.inOutSine(DrawStyle.seg(t, 0.12f, 0.88f));
            // The arrive segment adds a small dip below rest over the last 0.12 of the move, after
            // the pass has finished.
            float arrive = DrawStyle.seg(t, 0.88f, 1.0f);
            return new DrawPose(
                    -1.12f * (1f - pass),
                    0.42f * DrawStyle.sin(PI * pass)
                            - 0.05f * DrawStyle.sin(PI * arrive),
                    0f, 0f, 0f,
                    360f * (1f - pass), 1f);
        }

        @Override
        DrawPose off(float t) {
            // Each sin(PI * seg) bump is 0 at both ends of its window, so the off blade is at rest
            // outside the hop (0..0.3) and the dip (0.85..1).
            float loft = DrawStyle.sin(PI * DrawStyle.seg(t, 0.0f, 0.3f));
            float brake = DrawStyle.sin(PI * DrawStyle.seg(t, 0.85f, 1.0f));
            return new DrawPose(0f, 0.14f * loft - 0.03f * brake,
                    0f, 0f, 0f, 25f * loft, 1f);
        }
    },

    /* ---- Pair moves ---- */

    WHET("Wetzstahl", DrawStyle.SPIN, 1350) {
        @Override DrawPose main(float t) { return PairMoves.whet(t, true); }
        @Override DrawPose off(float t) { return PairMoves.whet(t, false); }
    },
    GUNSLINGER("Revolverheld", DrawStyle.FLIP, 1250) {
        @Override DrawPose main(float t) { return PairMoves.gunslinger(t, true); }
        @Override DrawPose off(float t) { return PairMoves.gunslinger(t, false); }
    },
    TWIN_STORM("Zwillingsblitz", DrawStyle.THUNDER, 2700) {
        @Override DrawPose main(float t) { return PairMoves.storm(t, true); }
        @Override DrawPose off(float t) { return PairMoves.storm(t, false); }
    },
    ORBIT("Umlaufbahn", DrawStyle.SPIN, 1450) {
        @Override DrawPose main(float t) { return PairMoves.orbit(t, true); }
        @Override DrawPose off(float t) { return PairMoves.orbit(t, false); }
    },
    CLAP("Funkenschlag", DrawStyle.SPIN, 1300) {
        @Override DrawPose main(float t) { return PairMoves.clap(t, true); }
        @Override DrawPose off(float t) { return PairMoves.clap(t, false); }
    },
    MIRROR("Spiegeltanz", DrawStyle.SPIN, 1600) {
        @Override DrawPose main(float t) { return PairMoves.mirror(t, true); }
        @Override DrawPose off(float t) { return PairMoves.mirror(t, false); }
    },
    WINGS("Flügelschlag", DrawStyle.SPIN, 1450) {
        @Override DrawPose main(float t) { return PairMoves.wings(t, true); }
        @Override DrawPose off(float t) { return PairMoves.wings(t, false); }
    },
    TWIN_FLAME("Zwillingsflamme", DrawStyle.SPIN, 1750) {
        @Override DrawPose main(float t) { return PairMoves.twinFlame(t, true); }
        @Override DrawPose off(float t) { return PairMoves.twinFlame(t, false); }
    },

    /* ---- Pair tricks ---- */

    SCISSORS("Scherenschnitt", DrawStyle.SNAP, 1350) {
        @Override DrawPose main(float t) { return PairTricks.scissors(t, true); }
        @Override DrawPose off(float t) { return PairTricks.scissors(t, false); }
    },
    BOOMERANGS("Doppel-Bumerang", DrawStyle.BOOMERANG, 1750) {
        @Override DrawPose main(float t) { return PairTricks.boomerang(t, true); }
        @Override DrawPose off(float t) { return PairTricks.boomerang(t, false); }
    },
    DRUMROLL("Trommelwirbel", DrawStyle.BOUNCE, 1600) {
        @Override DrawPose main(float t) { return PairTricks.drumroll(t, true); }
        @Override DrawPose off(float t) { return PairTricks.drumroll(t, false); }
    },
    HAND_SWAP("Handwechsel", DrawStyle.TOSS, 1450) {
        @Override DrawPose main(float t) { return PairTricks.swap(t, true); }
        @Override DrawPose off(float t) { return PairTricks.swap(t, false); }
    },
    WINDMILL("Windmühle", DrawStyle.WHEEL, 1700) {
        @Override DrawPose main(float t) { return PairTricks.windmill(t, true); }
        @Override DrawPose off(float t) { return PairTricks.windmill(t, false); }
    },
    CLOCKWORK("Uhrwerk", DrawStyle.PENDULUM, 2800) {
        @Override DrawPose main(float t) { return PairTricks.clockwork(t, true); }
        @Override DrawPose off(float t) { return PairTricks.clockwork(t, false); }
    },

    /** Placeholder for a random pick; both hands stay at rest. */
    RANDOM("Zufällig", DrawStyle.SPIN, 0) {
        @Override DrawPose main(float t) { return DrawPose.REST; }
        @Override DrawPose off(float t) { return DrawPose.REST; }
    };

    /**
     * Float copy of PI, so the pose maths stays in float without casts.
     */
    private static final float PI = (float) Math.PI;
    /**
     * Must stay below 1; STAGGER divides by 1 - LAG.
     */
    private static final float LAG = 0.3f;

    private final String label;
    private final DrawStyle base;
    /** Clip length; 0 = the base move's own length. */
    private final int millis;

    AkimboStyle(String label, DrawStyle base, int millis) {
        this.label = label;
        this.base = base;
        this.millis = millis;
    }

    public String label() {
        return label;
    }

    public DrawStyle base() {
        return base;
    }

    /** Clip length in milliseconds; falls back to the base style's length. */
    public int length() {
        // A zero or negative millis means the clip takes the base style's length.
        return millis > 0 ? millis : base.millis();
    }

    public boolean dragonPair() {
        return this == DRAGON;
    }

    /** The styles built from {@link PairMoves} or {@link PairTricks}. */
    public boolean pairEffects() {
        // Must list exactly the constants that delegate to PairMoves or PairTricks; a new pair
        // style has to be added here by hand.
        return this == WHET || this == GUNSLINGER || this == TWIN_STORM
                || this == ORBIT || this == CLAP || this == MIRROR
                || this == WINGS || this == TWIN_FLAME
                || this == SCISSORS || this == BOOMERANGS
                || this == DRUMROLL || this == HAND_SWAP || this == WINDMILL
                || this == CLOCKWORK;
    }

    public boolean turnsToFaceYou() {
        return this == BOOMERANGS || this == WINDMILL;
    }

    /** Main blade at progress t ∈ [0,1] over the full move. */
    public DrawPose mainAt(float t) {
        // At t >= 1 the pose is always REST, whatever the style's own curve gives at its end;
        // negative t is clamped to 0.
        return t >= 1f ? DrawPose.REST : main(Math.max(0f, t));
    }

    /** Off blade at progress t ∈ [0,1] over the full move. */
    public DrawPose offAt(float t) {
        // Same clamping as mainAt, so both blades reach REST on the same frame.
        return t >= 1f ? DrawPose.REST : off(Math.max(0f, t));
    }

    /**
     * Called only through mainAt, with t in [0, 1).
     */
    abstract DrawPose main(float t);

    abstract DrawPose off(float t);

    /** The styles a player may pick; RANDOM is not included. */
    public static AkimboStyle[] playable() {
        // Returns a new array on each call, so callers may modify it; RANDOM is left out on
        // purpose.
        return new AkimboStyle[]{DUAL, BUTTERFLY, DRAGON, CROSS, STAGGER,
                JUGGLE, WHET, GUNSLINGER, TWIN_STORM, ORBIT, CLAP,
                MIRROR, WINGS, TWIN_FLAME, SCISSORS, BOOMERANGS,
                DRUMROLL, HAND_SWAP, WINDMILL, CLOCKWORK};
    }

    /** Cross path: starts out at (-1.25, -0.45) tilted -70°, eases in, then
     *  swings back to rest with a slight overshoot. */
    private static DrawPose cross(float t) {
        // Outward runs 0..0.42, then the pose holds until the arc starts at 0.55.
        float outward = DrawStyle.outCubic(DrawStyle.seg(t, 0.00f, 0.42f));
        // At t = 1 both weights are 1, so x = -1.25 + 0.69 + 0.56 = 0, y = -0.45 + 0.53 - 0.08 =
        // 0, and the tilt is -70 + 35 + 35 = 0, which is rest; outBack overshoots that slightly
        // before settling.
        float arc = DrawStyle.outBack(DrawStyle.seg(t, 0.55f, 1.00f), 1.3f);
        return new DrawPose(
                -1.25f + 0.69f * outward + 0.56f * arc,
                -0.45f + 0.53f * outward - 0.08f * arc,
                0f, 0f, 0f,
                -70f + 35f * outward + 35f * arc, 1f);
    }
}
