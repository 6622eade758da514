/*
 * Animates a set of buddies that all share one capsule-throw show and differ only in accent colour
 * and sound cues. Static functions of the time t, in seconds, each compute one channel of that
 * show (capsule path, creature pose, beam, hops, arms, waving, trick progress) from the shared
 * beat constants, mostly by passing Ease.seg progress through Ease curves and mixing between the
 * HAND, CAPSULE and STAND points. creature calls capsule during the recall, so the buddy is pulled
 * toward wherever the capsule is at that moment. The static initializer builds each buddy's cues
 * once: shared opening and closing cues, then the buddy's own, sorted by time.
 */
package de.alvera.preiswaechter.draw.arsenal;

import java.util.ArrayList;
import java.util.List;

/**
 * The buddies of the capsule show.
 *
 * Each buddy carries an accent {@link #colour() colour} and its own set of
 * {@link Cue} sounds. All of them share one {@value #MILLIS} ms timeline:
 * the capsule is thrown, opens, the buddy appears, greets, does its trick,
 * waves and is recalled into the capsule, which then returns to the hand.
 */
public enum Buddy implements ArsenalShow {

    /**
     * Each constant hands its packed accent colour to the constructor; colours are not unique,
     * e.g. BUMBLEBEE and MIMIC both use 16764992, and PUFFER and RACCOON share another, so a
     * colour cannot be mapped back to a buddy.
     */
    HAMSTER(8378623),
    FOX(16747056),
    TURTLE(5228799),
    AXOLOTL(16751312),
    GHOST(12098815),
    SALAMANDER(16742970),
    JELLYFISH(9427199),
    SQUIRREL(10147946),
    MOLE(13672544),
    ARMADILLO(14203000),
    PENGUIN(12578815),
    BUNNY(14196991),
    SHEEP(16763116),
    DRAGON(9403391),
    SPARROW(12112127),
    BEAR(15784104),
    FIREFLY(14221152),
    ROBOT(16752736),
    SEAL(5218303),
    CAT(16756952),
    PUPPY(16762992),
    MUSHROOM(8188128),
    CACTUS(10285178),
    SNOWMAN(14742783),
    PUFFER(16767050),
    CRAB(16738890),
    SNAIL(13144319),
    OWL(13148272),
    BAT(10121471),
    FROG(8185946),
    HEDGEHOG(14192730),
    UNICORN(16752880),
    STORMCLOUD(16773216),
    ROCK(11577488),
    GLITCH(16253176),
    PUMPKIN(16751136),
    CUPCAKE(16747200),
    OCTOPUS(10514687),
    RACCOON(16767050),
    SLOTH(11065488),
    KOALA(10145968),
    PIGLET(8185978),
    MEERKAT(15253616),
    ELEPHANT(9095423),
    LION(16760896),
    SKELETON(15790304),
    SLIME(8191850),
    MIMIC(16764992),
    PANDA(10152096),
    OTTER(8374504),
    BUMBLEBEE(16764992),
    CHICK(16773248),
    DUCK(16769088),
    FLAMINGO(16747184),
    PARROT(6348912),
    GOAT(15261904),
    RED_PANDA(16742976),
    DOLPHIN(6338815),
    CREEPER(7397472),
    ENDERMAN(12611839),
    ALLAY(8444159),
    WARDEN(3197128),
    BLAZE(16756768),
    IRON_GOLEM(14209224),
    VILLAGER(5300352),
    MOTH(14733472),
    PHOENIX(16736288),
    YETI(13693183),
    TEAPOT(10543296),
    DONUT(16748736),
    BOOK(13148415),
    CANDLE(16765056),
    DICE(15790320),
    STAR(16773248),
    PLANET(16763024),
    CRYSTAL(13668607),
    UFO(9502608),
    ICE_CREAM(16761056);

    private final int colour;

    /** The quiet pose on hand, capsule-local. */
    public static final float[] HAND    = {0.45f, -0.60f, 0.35f};
    /** The floating pose of the opened capsule, capsule-local. */
    public static final float[] CAPSULE = {0.60f, -0.60f, 2.35f};
    /** The spot the buddy stands on while it is out, capsule-local. */
    public static final float[] STAND   = {-0.05f, -0.74f, 2.60f};

    // shared beats of the timeline, in seconds
    public static final int   MILLIS = 3200;
    /**
     * MILLIS is the show length, 3.2 s, so every beat below, the latest being GONE at 3.15, falls
     * inside the timeline.
     */
    public static final float THROW  = 0.0f;
    public static final float OPEN   = 0.38f;
    public static final float APPEAR = 0.42f;
    public static final float APPEARED = 0.66f;
    public static final float GREET  = 0.7f;
    public static final float TRICK  = 1.05f;
    /**
     * SNEEZE and ON_NOSE line up with cue times below: the DRAGON sneeze cue at 1.5 and the BUNNY
     * and SEAL cues at 1.23.
     */
    public static final float SNEEZE = 1.5f;
    public static final float ON_NOSE = 1.23f;
    public static final float TOSS   = 1.75f;
    public static final float HANDOVER = 1.85f;
    /**
     * The declaration order is not timeline order: REFORM at 2.3 comes after WAVE at 1.95 and
     * HANDOVER at 1.85.
     */
    public static final float REFORM = 2.3f;
    public static final float WAVE   = 1.95f;
    public static final float RECALL = 2.5f;
    public static final float INSIDE = 2.78f;
    public static final float CLOSE  = 2.82f;
    public static final float GONE   = 3.15f;

    /**
     * Left null until the static block below runs, so it must not be read while the constants are
     * still being constructed.
     */
    private Cue[] cues;

    static {
        // Runs once, after every constant exists, so each buddy's buildCues, including the default
        // branch that hands the buddy to the cue tables, sees the complete enum.
        for (Buddy buddy : values()) {
            buddy.cues = buddy.buildCues();
        }
    }

    Buddy(int colour) {
        this.colour = colour;
    }

    public int colour() { return this.colour; }
    @Override public int millis() { return MILLIS; }
    @Override public float handover() { return HANDOVER; }
    @Override public float reform() { return REFORM; }
    @Override public float spin() { return 1.0f; }
    /**
     * Returns the stored array itself, not a copy, so every caller shares one array per buddy.
     */
    @Override public Cue[] cues() { return this.cues; }

    /** Capsule trajectory: x, y, z, solid, turns, lid. */
    public static float[] capsule(float t) {
        float x;
        float y;
        float z;
        float turns;
        float lid;
        // Throw phase, from THROW to OPEN at 0.38 s: p is the raw progress and q its eased form.
        if (t < OPEN) {
            float p = Ease.seg(t, 0, OPEN);
            float q = Ease.outCubic(p);
            x = Ease.mix(HAND[0], CAPSULE[0], q);
            // The added 0.45·sin(πp) is zero at p = 0 and p = 1, so the throw starts on HAND and
            // ends on CAPSULE exactly, peaking 0.45 higher at p = 0.5.
            y = Ease.mix(HAND[1], CAPSULE[1], q) + 0.45f * (float) Math.sin(Math.PI * p);
            z = Ease.mix(HAND[2], CAPSULE[2], q);
            // Two full turns by the time the capsule opens; the hover and return phases continue
            // from this 720.
            turns = 720.0f * q;
            // The lid value reaches 1 within the first 0.08 s of the throw, long before the
            // capsule arrives.
            lid = Ease.outCubic(Ease.seg(t, THROW, 0.08f));
        } else if (t < 2.86f) {
            x = CAPSULE[0];
            y = CAPSULE[1] + 0.03f * Ease.sin((t - OPEN) * 5.0f);
            z = CAPSULE[2];
            turns = 720.0f - 25.0f * Ease.sin((t - OPEN) * 2.2f);
            lid = 1.0f;
        } else {
            // the closed capsule flies back to the hand
            float q = Ease.inCubic(Ease.seg(t, 2.86f, GONE));
            // Return phase, 2.86 s to GONE at 3.15 s: inCubic starts slowly, the path arcs up by
            // 0.20 at mid-flight, turns unwind from 720 to 360 and the lid value falls from 1 to
            // 0.
            x = Ease.mix(CAPSULE[0], HAND[0], q);
            y = Ease.mix(CAPSULE[1], HAND[1], q) + 0.20f * (float) Math.sin(Math.PI * q);
            z = Ease.mix(CAPSULE[2], HAND[2], q);
            turns = 720.0f - 360.0f * q;
            lid = 1.0f - q;
        }
        // Solidity grows from OPEN to 0.5 s with an outBack overshoot of 1.6 and is multiplied
        // away between INSIDE (2.78) and CLOSE (2.82), right after the buddy has been drawn
        // inside.
        float solid = Ease.outBack(Ease.seg(t, OPEN, 0.5f), 1.6f)
            * (1.0f - Ease.seg(t, INSIDE, CLOSE));
        // solid and lid are clamped at zero; the result is always six values in the order x, y, z,
        // solid, turns, lid, which creature reads as in[0..2].
        return new float[] {x, y, z, Math.max(0.0f, solid), turns, Math.max(0.0f, lid)};
    }

    /** Beam glow around the opening and around the recall. */
    public static float beam(float t) {
        // The two windows, OPEN..0.71 and 2.45..2.8, do not overlap, so max simply picks whichever
        // is active instead of adding them.
        return Math.max(
            Ease.window(t, OPEN, APPEAR, 0.56f, 0.71000004f),
            Ease.window(t, 2.45f, 2.53f, 2.73f, 2.8f)
        );
    }

    /**
     * The buddy's pose over the timeline.
     *
     * {x, y, z, solid, glow, squash, yaw} in capsule-local metres.
     */
    public static float[] creature(float t) {
        // Solidity rises from APPEAR (0.42) to APPEARED (0.66) with an outBack overshoot of 1.4.
        float solid = Ease.outBack(Ease.seg(t, APPEAR, APPEARED), 1.4f);
        // The glow fades between 0.54 and 0.81 s, starting after the buddy has begun to
        // materialise, so it briefly shows both glow and body.
        float glow = 1.0f - Ease.seg(t, APPEAR + 0.12f, APPEARED + 0.15f);

        // The buddy lives on its STAND, not at the capsule centre.
        float x = STAND[0];
        float y = STAND[1] + hop(t);
        float z = STAND[2];
        // From RECALL (2.5) on, the standing pose is blended into the capsule's current position;
        // q stays 0 until 2.54, so the buddy first lights up in place for 0.04 s.
        if (t >= RECALL) {
            // Withdraw back into the capsule.
            float q = Ease.inCubic(Ease.seg(t, 2.54f, INSIDE));
            // The glow here rises over 2.5..2.58, replacing the fade-out value computed above.
            glow = Ease.seg(t, RECALL, 2.58f);
            solid = Math.max(0.0f, 1.0f - q);
            // Uses the live capsule position rather than CAPSULE, so the buddy follows the
            // capsule's bob; at q = 1 (t = INSIDE, 2.78) it sits exactly at the capsule.
            float[] in = capsule(t);
            x = Ease.mix(x, in[0], q);
            y = Ease.mix(y, in[1], q);
            z = Ease.mix(z, in[2], q);
        }

        // Each squash impulse sits at a landing: APPEARED after appearing, and 1.0, 1.93, 2.2 and
        // 2.45, the end times of the four hop arcs, so the body compresses as each hop touches
        // down.
        float squash = 1.0f - Ease.impulse(t, APPEARED, 0.14f, 0.06f) - Ease.impulse(t, 1.0f, 0.16f, 0.05f)
            - Ease.impulse(t, 1.9300001f, 0.12f, 0.05f) - Ease.impulse(t, 2.2f, 0.10f, 0.05f)
            - Ease.impulse(t, 2.45f, 0.10f, 0.05f);
        // Outside the greeting window (0.7..1.05 s) yaw stays at 180; inside it, a fast Ease.sin
        // wiggle of up to 12 is scaled by the window.
        float yaw = 180.0f + 12.0f * Ease.window(t, GREET, 0.8f, 0.95f, TRICK) * Ease.sin((t - GREET) * 30.0f);
        return new float[] {x, y, z, Math.max(0.0f, solid), glow, squash, yaw};
    }

    /** Height of the small hops the buddy makes, each its own arc. */
    public static float hop(float t) {
        // The four arcs cover 0.7..1.0, 1.7..1.93, 1.95..2.2 and 2.2..2.45 and do not overlap (the
        // last two only touch at 2.2, where both are zero), so at most one contributes and the
        // height never exceeds 0.16.
        return arc(t, GREET, 1.0f, 0.16f)
            + arc(t, 1.7f, 1.9300001f, 0.10f)
            + arc(t, WAVE, 2.2f, 0.08f)
            + arc(t, 2.2f, 2.45f, 0.08f);
    }

    /** Half-sine bump of the given height between from and until. */
    private static float arc(float t, float from, float until, float height) {
        // The strict bounds also catch from == until, so the division below is never by zero.
        if (t <= from || t >= until) {
            return 0.0f;
        }
        // Example: arc(0.85, 0.7, 1.0, 0.16) is halfway through, sin(π·0.5) = 1, giving the full
        // 0.16.
        return height * (float) Math.sin(Math.PI * (t - from) / (until - from));
    }

    /** How far the arms are raised. */
    public static float arms(float t) {
        // Two halves add up to a full raise: half while appearing (0.42..0.66) and half during the
        // first part of the trick (1.05..1.25); the last factor lowers both together between 1.8
        // and 2.0 s.
        return (0.50f * Ease.outCubic(Ease.seg(t, APPEAR, APPEARED))
            + 0.50f * Ease.inOutSine(Ease.seg(t, TRICK, 1.25f)))
            * (1.0f - Ease.inOutSine(Ease.seg(t, 1.8f, 2.0f)));
    }

    public static float waving(float t) {
        // Fades in over 1.95..2.05 and out over 2.4..2.5, ending exactly at RECALL.
        return Ease.window(t, WAVE, 2.05f, 2.4f, RECALL);
    }

    public static float wave(float t) {
        // An oscillation measured from WAVE; it has no envelope of its own, which waving supplies.
        return Ease.sin((t - WAVE) * 18.0f);
    }

    /** Progress of the trick, 0 to 1. */
    public static float trick(float t) {
        // Runs from TRICK (1.05) to TOSS (1.75), so it reaches 1 at the instant holding turns
        // false.
        return Ease.seg(t, TRICK, TOSS);
    }

    public static boolean holding(float t) {
        // True from APPEAR (0.42) up to, but not including, TOSS (1.75).
        return t >= APPEAR && t < TOSS;
    }

    public static float tossed(float t) {
        // Grows from 0 to 0.35 between TOSS and WAVE, i.e. over 0.2 s after the held item is let
        // go.
        return 0.35f * Ease.outCubic(Ease.seg(t, TOSS, WAVE));
    }

    @Override
    public float shake(float t) {
        // This show never shakes; the shake, veil and veilColor overrides return constants.
        return 0.0f;
    }

    @Override
    public float flash(float t) {
        // Centred near OPEN, where the pop cue at 0.4 s also plays.
        return Ease.flash(t, 0.40f, 0.22f, 0.30f);
    }

    @Override
    public int flashColor() {
        return 0xEFFBFF;
    }

    @Override
    public float veil(float t) {
        return 0.0f;
    }

    @Override
    public int veilColor() {
        return 0x00000000;
    }

    /**
     * The cue times line up with the beats above, e.g. 0.0 at THROW, 0.38 at OPEN, 1.75 at TOSS,
     * 2.5 at RECALL and 2.78 at INSIDE.
     */
    private Cue[] buildCues() {
        List<Cue> cues = new ArrayList<>();

        // shared opening and closing cues
        cues.add(Cue.at(0.0f, "random/bow", 1.7f, 0.25f));
        cues.add(Cue.at(0.38f, "block/vault/open_shutter", 1.7f, 0.40f));
        cues.add(Cue.at(0.4f, "random/pop", 1.3f, 0.50f));
        cues.add(Cue.at(0.43f, "block/amethyst/resonate1", 1.6f, 0.45f));
        cues.add(Cue.at(1.75f, "random/bow", 1.4f, 0.30f));
        cues.add(Cue.at(2.25f, "random/orb", 1.6f, 0.30f));
        cues.add(Cue.at(2.5f, "block/beacon/deactivate", 1.9f, 0.35f));
        cues.add(Cue.at(2.78f, "block/trial_spawner/close_shutter", 1.6f, 0.40f));
        cues.add(Cue.at(2.9199998f, "block/amethyst/shimmer", 1.8f, 0.35f));

        // Every explicit case opens with a cue at 0.66 (APPEARED, the greeting) and includes one
        // at 2.05, 0.1 s into the wave; keep that pattern when adding a buddy here.
        switch (this) {
            case HAMSTER:
                cues.add(Cue.at(0.66f, "mob/rabbit/idle1", 1.9f, 0.55f));
                cues.add(Cue.at(0.8f, "mob/rabbit/hop1", 1.6f, 0.40f));
                cues.add(Cue.at(1.15f, "block/copper_bulb/toggle", 1.8f, 0.40f));
                cues.add(Cue.at(1.3499999f, "random/fizz", 1.9f, 0.25f));
                cues.add(Cue.at(1.5f, "block/copper_bulb/toggle", 2.0f, 0.35f));
                cues.add(Cue.at(1.5999999f, "block/respawn_anchor/charge1", 1.9f, 0.30f));
                cues.add(Cue.at(2.05f, "mob/rabbit/idle1", 2.0f, 0.50f));
                break;
            case FOX:
                cues.add(Cue.at(0.66f, "mob/fox/idle1", 1.7f, 0.55f));
                cues.add(Cue.at(0.85f, "mob/fox/sniff1", 1.6f, 0.40f));
                cues.add(Cue.at(1.0999999f, "fire/ignite", 1.4f, 0.45f));
                cues.add(Cue.at(1.25f, "fire/fire", 1.6f, 0.35f));
                cues.add(Cue.at(1.65f, "random/fizz", 1.3f, 0.20f));
                cues.add(Cue.at(2.05f, "mob/fox/idle1", 1.9f, 0.50f));
                break;
            case TURTLE:
                cues.add(Cue.at(0.66f, "mob/turtle/idle1", 1.8f, 0.60f));
                cues.add(Cue.at(0.85f, "liquid/swim1", 1.6f, 0.30f));
                cues.add(Cue.at(1.15f, "item/bucket/empty1", 1.5f, 0.45f));
                cues.add(Cue.at(1.25f, "liquid/splash", 1.4f, 0.35f));
                cues.add(Cue.at(1.4499999f, "block/bubble_column/upwards_inside", 1.6f, 0.35f));
                cues.add(Cue.at(1.8f, "liquid/splash2", 1.6f, 0.30f));
                cues.add(Cue.at(2.05f, "mob/turtle/idle1", 2.0f, 0.50f));
                break;
            case AXOLOTL:
                cues.add(Cue.at(0.66f, "mob/axolotl/idle_air1", 1.5f, 0.60f));
                cues.add(Cue.at(0.85f, "mob/axolotl/idle_air2", 1.7f, 0.45f));
                cues.add(Cue.at(1.0999999f, "block/azalea/step1", 1.4f, 0.50f));
                cues.add(Cue.at(1.3f, "block/cherry_leaves/break1", 1.5f, 0.45f));
                cues.add(Cue.at(1.5f, "block/amethyst/resonate2", 1.9f, 0.30f));
                cues.add(Cue.at(2.05f, "mob/axolotl/idle_air3", 1.8f, 0.50f));
                break;
            case GHOST:
                cues.add(Cue.at(0.66f, "mob/vex/idle1", 1.6f, 0.40f));
                cues.add(Cue.at(0.85f, "mob/allay/idle_without_item1", 1.4f, 0.35f));
                cues.add(Cue.at(1.0999999f, "block/lantern/place1", 1.3f, 0.45f));
                cues.add(Cue.at(1.25f, "fire/ignite", 1.8f, 0.30f));
                cues.add(Cue.at(1.4499999f, "block/beacon/power1", 1.9f, 0.25f));
                cues.add(Cue.at(2.05f, "mob/vex/idle1", 1.9f, 0.35f));
                break;
            case SALAMANDER:
                cues.add(Cue.at(0.66f, "mob/frog/idle1", 1.6f, 0.55f));
                cues.add(Cue.at(0.85f, "mob/strider/happy1", 1.8f, 0.35f));
                cues.add(Cue.at(1.0999999f, "mob/blaze/breathe1", 1.6f, 0.35f));
                cues.add(Cue.at(1.1999999f, "fire/ignite", 1.2f, 0.45f));
                cues.add(Cue.at(1.3f, "fire/fire", 1.4f, 0.40f));
                cues.add(Cue.at(1.5999999f, "random/fizz", 1.5f, 0.25f));
                cues.add(Cue.at(2.05f, "mob/frog/idle1", 1.9f, 0.50f));
                break;
            case JELLYFISH:
                cues.add(Cue.at(0.66f, "mob/glow_squid/ambient1", 1.7f, 0.45f));
                cues.add(Cue.at(0.85f, "block/bubble_column/bubble1", 1.5f, 0.45f));
                cues.add(Cue.at(1.0999999f, "block/bubble_column/upwards_inside", 1.5f, 0.35f));
                cues.add(Cue.at(1.3499999f, "block/bubble_column/bubble2", 1.7f, 0.40f));
                cues.add(Cue.at(1.75f, "random/pop", 1.0f, 0.60f));
                cues.add(Cue.at(2.05f, "mob/glow_squid/ambient1", 1.9f, 0.40f));
                break;
            case SQUIRREL:
                cues.add(Cue.at(0.66f, "mob/fox/sniff1", 1.9f, 0.50f));
                cues.add(Cue.at(0.8f, "mob/rabbit/hop1", 1.7f, 0.40f));
                cues.add(Cue.at(1.0999999f, "dig/grass1", 1.4f, 0.45f));
                cues.add(Cue.at(1.25f, "block/azalea_leaves/break1", 1.3f, 0.45f));
                cues.add(Cue.at(1.5f, "mob/fox/eat1", 1.8f, 0.40f));
                cues.add(Cue.at(2.05f, "mob/fox/sniff1", 2.0f, 0.45f));
                break;
            case MOLE:
                cues.add(Cue.at(0.66f, "mob/sniffer/happy1", 1.8f, 0.45f));
                cues.add(Cue.at(0.85f, "mob/sniffer/sniffing1", 1.7f, 0.40f));
                cues.add(Cue.at(1.0999999f, "dig/gravel1", 1.2f, 0.50f));
                cues.add(Cue.at(1.3f, "dig/gravel1", 1.4f, 0.50f));
                cues.add(Cue.at(1.5f, "block/amethyst/resonate3", 1.8f, 0.35f));
                cues.add(Cue.at(2.05f, "mob/sniffer/happy1", 2.0f, 0.45f));
                break;
            case ARMADILLO:
                cues.add(Cue.at(0.66f, "mob/armadillo/ambient1", 1.6f, 0.50f));
                cues.add(Cue.at(0.8f, "mob/armadillo/land1", 1.5f, 0.40f));
                cues.add(Cue.at(1.0999999f, "mob/armadillo/roll1", 1.4f, 0.50f));
                cues.add(Cue.at(1.4f, "mob/armadillo/roll2", 1.6f, 0.45f));
                cues.add(Cue.at(1.65f, "mob/armadillo/unroll_finish1", 1.4f, 0.50f));
                cues.add(Cue.at(2.05f, "mob/armadillo/ambient2", 1.8f, 0.45f));
                break;
            case PENGUIN:
                cues.add(Cue.at(0.66f, "mob/chicken/say1", 1.9f, 0.45f));
                cues.add(Cue.at(0.85f, "step/snow1", 1.4f, 0.45f));
                cues.add(Cue.at(1.0999999f, "block/powder_snow/step1", 1.2f, 0.45f));
                cues.add(Cue.at(1.25f, "note/icechime", 1.6f, 0.35f));
                cues.add(Cue.at(1.5f, "note/icechime", 2.0f, 0.30f));
                cues.add(Cue.at(2.05f, "mob/chicken/say1", 2.0f, 0.45f));
                break;
            case BUNNY:
                cues.add(Cue.at(0.66f, "mob/rabbit/idle1", 1.7f, 0.55f));
                cues.add(Cue.at(0.8f, "mob/rabbit/hop1", 1.5f, 0.40f));
                cues.add(Cue.at(1.23f, "mob/endermen/portal", 1.8f, 0.35f));
                cues.add(Cue.at(1.53f, "mob/endermen/portal", 2.0f, 0.30f));
                cues.add(Cue.at(1.65f, "block/amethyst/shimmer", 1.6f, 0.40f));
                cues.add(Cue.at(2.05f, "mob/rabbit/idle1", 2.0f, 0.50f));
                break;
            case SHEEP:
                cues.add(Cue.at(0.66f, "mob/sheep/say1", 1.8f, 0.45f));
                cues.add(Cue.at(0.85f, "step/cloth1", 1.2f, 0.45f));
                cues.add(Cue.at(1.0999999f, "dig/cloth1", 1.3f, 0.45f));
                cues.add(Cue.at(1.25f, "block/amethyst/resonate1", 1.9f, 0.35f));
                cues.add(Cue.at(1.4499999f, "note/bell", 2.0f, 0.30f));
                cues.add(Cue.at(1.55f, "note/bell", 1.5f, 0.30f));
                cues.add(Cue.at(2.05f, "mob/sheep/say1", 2.0f, 0.40f));
                break;
            case DRAGON:
                // The sneeze cue at 1.5 coincides with the SNEEZE beat, with fire and fizz cues
                // just after it.
                cues.add(Cue.at(0.66f, "mob/enderdragon/growl1", 2.0f, 0.20f));
                cues.add(Cue.at(0.85f, "mob/enderdragon/wings1", 1.8f, 0.30f));
                cues.add(Cue.at(1.15f, "mob/panda/pre_sneeze", 1.5f, 0.50f));
                cues.add(Cue.at(1.5f, "mob/panda/sneeze1", 1.5f, 0.60f));
                cues.add(Cue.at(1.52f, "fire/ignite", 1.4f, 0.45f));
                cues.add(Cue.at(1.55f, "random/fizz", 1.6f, 0.30f));
                cues.add(Cue.at(2.05f, "mob/enderdragon/growl1", 2.0f, 0.18f));
                break;
            case SPARROW:
                cues.add(Cue.at(0.66f, "mob/parrot/idle1", 1.8f, 0.50f));
                cues.add(Cue.at(0.8f, "mob/parrot/step1", 1.5f, 0.40f));
                cues.add(Cue.at(1.0999999f, "mob/parrot/fly1", 1.4f, 0.50f));
                cues.add(Cue.at(1.3499999f, "mob/parrot/fly1", 1.6f, 0.45f));
                cues.add(Cue.at(1.55f, "item/book/open_flip1", 1.5f, 0.45f));
                cues.add(Cue.at(2.05f, "mob/parrot/idle1", 2.0f, 0.45f));
                break;
            case BEAR:
                cues.add(Cue.at(0.66f, "mob/panda/idle1", 1.7f, 0.45f));
                cues.add(Cue.at(0.85f, "mob/panda/nosebreath1", 1.6f, 0.40f));
                cues.add(Cue.at(1.15f, "mob/fox/sleep1", 1.0f, 0.50f));
                cues.add(Cue.at(1.55f, "mob/panda/pant1", 1.4f, 0.35f));
                cues.add(Cue.at(2.05f, "mob/fox/sleep1", 1.4f, 0.35f));
                break;
            case FIREFLY:
                cues.add(Cue.at(0.66f, "mob/bee/pollinate1", 1.8f, 0.40f));
                cues.add(Cue.at(0.85f, "mob/bee/loop1", 1.9f, 0.20f));
                cues.add(Cue.at(1.0999999f, "block/amethyst/resonate2", 1.5f, 0.35f));
                cues.add(Cue.at(1.25f, "block/beacon/power2", 1.9f, 0.30f));
                cues.add(Cue.at(1.4499999f, "note/pling", 2.0f, 0.30f));
                cues.add(Cue.at(2.05f, "mob/bee/pollinate1", 2.0f, 0.40f));
                break;
            case ROBOT:
                cues.add(Cue.at(0.66f, "note/bit", 1.5f, 0.45f));
                cues.add(Cue.at(0.74f, "note/bit", 2.0f, 0.40f));
                cues.add(Cue.at(0.85f, "block/copper/step1", 1.4f, 0.45f));
                cues.add(Cue.at(1.0999999f, "random/fizz", 1.2f, 0.35f));
                cues.add(Cue.at(1.3f, "block/copper_bulb/toggle", 1.5f, 0.40f));
                cues.add(Cue.at(1.4499999f, "note/bit", 1.8f, 0.40f));
                cues.add(Cue.at(1.55f, "note/bit", 2.0f, 0.40f));
                cues.add(Cue.at(2.05f, "note/bit", 2.0f, 0.40f));
                cues.add(Cue.at(2.13f, "note/pling", 1.8f, 0.35f));
                break;
            case SEAL:
                cues.add(Cue.at(0.66f, "mob/dolphin/idle1", 1.7f, 0.50f));
                cues.add(Cue.at(0.8f, "mob/dolphin/play1", 1.6f, 0.45f));
                cues.add(Cue.at(1.0999999f, "random/bow", 1.9f, 0.25f));
                cues.add(Cue.at(1.23f, "random/pop", 1.5f, 0.40f));
                cues.add(Cue.at(1.35f, "mob/slime/small1", 1.8f, 0.40f));
                cues.add(Cue.at(1.47f, "mob/slime/small2", 1.9f, 0.40f));
                cues.add(Cue.at(1.59f, "mob/slime/small3", 1.8f, 0.40f));
                cues.add(Cue.at(1.65f, "mob/dolphin/idle3", 1.9f, 0.40f));
                cues.add(Cue.at(1.72f, "mob/dolphin/jump1", 1.6f, 0.35f));
                cues.add(Cue.at(2.05f, "mob/dolphin/play2", 1.9f, 0.45f));
                break;
            // Buddies after SEAL land here; all six tables get the same list, and since it is
            // sorted afterwards the order of the calls only matters for cues with equal times.
            default:                 // the remaining buddies take their cues from the cue tables
                BuddyCuesA.add(this, cues);
                BuddyCuesB.add(this, cues);
                BuddyCuesC.add(this, cues);
                BuddyCuesD.add(this, cues);
                BuddyCuesE.add(this, cues);
                BuddyCuesF.add(this, cues);
                break;
        }

        // List.sort is stable, so cues with equal times keep their insertion order: shared cues
        // first, then the buddy's own.
        cues.sort((a, b) -> Float.compare(a.at(), b.at()));
        // Converts to a fresh array, which the static block stores as the buddy's cues.
        return cues.toArray(new Cue[0]);
    }
}
