package de.alvera.preiswaechter.emotes;

/**
 * The body of every emote: draws an {@link EmotePose} for any point in an {@link Emote}'s timeline.
 */
public final class EmoteMotions {

    private static final float TAU = (float) (Math.PI * 2);

    // Arm geometry used by the grounded poses.
    private static final float SHOULDER = 11f / 8f;
    /**
     * This is the arm length used by the hand-to-ground solves in cat and groundReach.
     */
    private static final float ARM = 6f / 8f;
    /** Hip pivot height, used when the legs spread to lower or shift the hips. */
    static final float HIP = 0.703f;
    // The Robot: each row is a pose held for 0.4 s. Columns: head turn, right arm (two angles), left
    // arm (two angles), and the body's roll.
    private static final float[][] ROBOT = {
        {0, 90, 0, 0, 4, 0}, {35, 90, 0, 90, 0, 0}, {35, 0, 90, 90, 0, 25}, {-35, 0, 90, 0, 90, 25}, {-35, 180, 0, 0, 90, 0},
        {0, 180, 0, 180, 0, -25}, {0, 90, -30, 90, -30, -25}, {20, 0, 10, 0, 10, 0},
    };
    // Perch and ride heights of the seat and ride emotes.
    public static final float GAMER_SEAT = 0.5f;
    /**
     * These public heights are the seat and ride levels. Several motions below place the hips at
     * these values minus HIP.
     */
    public static final float BEAN_SEAT = 0.4f;
    public static final float THRONE_SEAT = 0.55f;
    public static final float DECK_SEAT = 0.3f;
    public static final float LOG_SEAT = 0.36f;
    public static final float BROOM_HEIGHT = 0.95f;
    public static final float CARPET_HEIGHT = 0.45f;
    public static final float BOARD_HEIGHT = 0.32f;
    public static final float JET_HEIGHT = 0.85f;
    public static final float CLOUD_SEAT = 1.5f;

    private EmoteMotions() {}

    /** Poses {@code emote} at {@code time} seconds with no walking blended in. */
    public static EmotePose pose(Emote emote, float time, EmotePose p) {
        // A walk and walkPos of zero keep the ride emotes at their standing variant.
        return pose(emote, time, 0, 0, p);
    }

    /**
     * Poses {@code emote} at {@code time} seconds into it: looping emotes wrap around their length,
     * one-shots hold at their end. {@code walk} and {@code walkPos} are kept on the pose for the ride
     * emotes. A slow breathing sway is layered on last.
     */
    public static EmotePose pose(Emote emote, float time, float walk, float walkPos, EmotePose p) {
        p.clear();
        p.walk = walk;
        p.walkPos = walkPos;
        // Looping emotes wrap this second clock at their length and one-shots freeze at it, while
        // the raw time still drives the endless beats. A looping emote whose length is zero gets
        // NaN here, because float % 0 is NaN.
        float clock = emote.loops() ? time % emote.length() : Math.min(time, emote.length());
        switch (emote) {
            // Street dances.
            case GRIDDY -> griddy(time, clock, p);
            case FLOSS -> floss(time, p);
            case TWERK -> twerk(time, p);
            case HIP_SWAY -> hipSway(time, p);
            case BUNNY -> bunny(time, p);
            case MOONWALK -> moonwalk(time, p);
            case ROBOT -> robot(clock, p);
            case CHICKEN -> chicken(time, clock, p);
            case WORM -> worm(time, p);
            // Poses and gestures.
            case SIX_SEVEN -> sixSeven(time, p);
            case DAB -> dab(time, p);
            case LOSER -> loser(time, p);
            case HYPE -> hype(time, clock, p);
            case MEWING -> mewing(time, p);
            case RIZZ -> rizz(time, p);
            case AURA -> aura(time, clock, p);
            case SELFIE -> selfie(clock, p);
            case AIR_GUITAR -> airGuitar(time, p);
            case DOG -> dog(time, clock, p);
            case BEG -> beg(time, p);
            case CAT -> cat(time, clock, p);
            case BEAR -> bear(time, p);
            case CRAB -> crab(time, p);
            case FROG -> frog(time, clock, p);
            case SEAL -> seal(time, p);
            case ZOMBIE -> zombie(time, p);
            case IN_LOVE -> inLove(time, p);
            case HEART -> heart(time, p);
            case SLEEP -> sleep(time, p);
            case STARGAZE -> stargaze(time, p);
            case FAINT -> faint(time, p);
            // Acrobatics and defiance.
            case PUSH_UPS -> pushUps(time, p);
            case PLANK -> plank(time, p);
            case HEADSTAND -> headstand(time, p);
            case TIME_STOP -> timeStop(time, p);
            case LEVITATE -> levitate(time, p);
            case BACKFLIP -> backflip(time, p);
            case CARTWHEEL -> cartwheel(time, p);
            // Quiet acts, gestures, and reactions.
            case WAVE -> waveHand(time, p);
            case CLAP -> clap(time, p);
            case BOW -> bow(time, p);
            case SALUTE -> salute(time, p);
            case FACEPALM -> facepalm(time, p);
            case SHRUG -> shrug(time, p);
            case CHEER -> cheer(time, p);
            case CRY -> cry(time, p);
            case STOMP -> stomp(time, clock, p);
            case YAWN -> yawn(time, p);
            case COFFEE -> coffee(time, clock, p);
            case POPCORN -> popcorn(time, clock, p);
            case SNOW_ANGEL -> snowAngel(time, p);
            // The seats and their riders.
            case GAMER_CHAIR -> gamerChair(time, p);
            case BEAN_BAG -> beanBag(time, p);
            case THRONE -> throne(time, p);
            case DECK_CHAIR -> deckChair(time, p);
            case CAMPFIRE -> campfire(time, p);
            case FLOOR_SIT -> floorSit(time, p);
            case BROOM -> broom(time, p);
            case MAGIC_CARPET -> magicCarpet(time, p);
            case HOBBY_HORSE -> hobbyHorse(time, p);
            case HOVERBOARD -> hoverboard(time, p);
            case JETPACK -> jetpack(time, p);
            case CLOUD -> cloudRide(time, p);
        }
        // This runs after the switch on purpose, so the sway is added on top of whatever the
        // motion set and is not overwritten by it.
        alive(emote, time, p);
        return p;
    }

    /**
     * A slow breathing sway of the torso, with the head countering it, layered over everything the
     * motion just drew.
     */
    private static void alive(Emote emote, float time, EmotePose p) {
        // The excluded emotes use keyed angles or whole-body turns, where the added sway would
        // shift their silhouettes.
        switch (emote) {
            // Precisely keyed silhouettes keep their exact angles.
            case ROBOT, TIME_STOP, BACKFLIP, CARTWHEEL -> {}
            default -> {
                float look = wave(time, 3.6f, 0);
                p.torso(-0.9f * look, 0, 0);
                // The head counter-sway is added only when set[0] is true. A motion that never set
                // that part does not gain a value there.
                if (p.set[0]) p.rx[0] += 0.6f * look;
            }
        }
    }

    // Street dances

    /** The griddy: alternating heel taps with the arms pumping a touch late, the head and torso swinging with the beat. */
    private static void griddy(float time, float t, EmotePose p) {
        float beat = wave(time, 0.66f, 0);
        float beatDly = wave(time - 0.07f, 0.66f, 0);
        float flip = Math.max(0, beat), back = Math.max(0, -beat);
        float loop = Math.abs(wave(time, 0.66f, 0.25f));
        // The arms rise overhead for a held pose partway through each loop.
        float in = ramp(t, 0.95f, 1.15f) * (1 - ramp(t, 1.8f, 2));
        p.leg(EmotePose.Side.RIGHT, 30 * flip - 6 * back, 5).leg(EmotePose.Side.LEFT, 30 * back - 6 * flip, 5).arm(EmotePose.Side.RIGHT, lerp(12 - 34 * beatDly, 146, in), lerp(16, -35, in))
                .arm(EmotePose.Side.LEFT, lerp(12 + 34 * beatDly, 146, in), lerp(16, -35, in)).head(lerp(-3 + 5 * loop, 2, in), -6 * beat * (1 - in), 5 * beatDly * (1 - in))
                .torso(lerp(-6, -2, in) + 3 * loop, 8 * beat * (1 - in), -3 * beatDly * (1 - in)).place(0.035f * loop, -0.05f * wave(time, 2, 0), 0).tip(-2, 1.5f * beat, 0, 0);
    }

    /** Floss: the arms swing together side to side while the head and torso roll, the hips rocking with it. */
    private static void floss(float time, EmotePose p) {
        float beat = wave(time, 0.9f, 0);
        float beatDly = wave(time - 0.04f, 0.9f, 0);
        p.arm(EmotePose.Side.RIGHT, 30 * beatDly, 42 * beatDly).arm(EmotePose.Side.LEFT, -30 * beatDly, -42 * beatDly).head(2, 0, -6 * beat).torso(0, 0, 7 * beatDly);
        hips(p, -0.095f * beat, 0, 0, 5);
    }

    /** Twerk: feet set wide, the body tipped forward from the hips, which work back and forth in waves. */
    private static void twerk(float time, EmotePose p) {
        float grind = wave(time, 0.44f, 0);
        float pulse = wave(time, 1.76f, 0);
        float st = 60 + 8 * grind;
        p.legs(st + 14, 26).arms(st - 33, 14).head(-st + 14 + 3 * wave(time - 0.08f, 0.44f, 0), 28, 4).torso(0, 0, 4 * wave(time - 0.1f, 1.76f, 0))
                .place(-0.1f + 0.05f * Math.abs(grind), -0.12f, 0).tip(st, 6 * pulse, 3 * pulse, 0.75f);
    }

    /** Hip sway: side-to-side hip rolls, the torso and arms counter-rolling with the beat. */
    private static void hipSway(float time, EmotePose p) {
        float roll = wave(time, 1.2f, 0);
        float rollDly = wave(time - 0.15f, 1.2f, 0);
        p.arm(EmotePose.Side.RIGHT, -8 + 12 * rollDly, 14 + 6 * Math.max(0, roll)).arm(EmotePose.Side.LEFT, -8 - 12 * rollDly, 14 + 6 * Math.max(0, -roll))
                .head(-2, -3 * rollDly, 5 * rollDly).torso(1, 4 * rollDly, -7 * roll);
        hips(p, 0.075f * roll, 0, 0, 5);
    }

    /** The bunny hop: both arms up like ears, the body bouncing with each hop and the legs lifting in turn. */
    private static void bunny(float time, EmotePose p) {
        float hop = wave(time, 0.7f, 0);
        float beat = wave(time, 0.7f, 0.25f);
        p.arms(170 + 3 * beat, -10 + 5 * beat).leg(EmotePose.Side.RIGHT, 16 * Math.max(0, hop), 5).leg(EmotePose.Side.LEFT, 16 * Math.max(0, -hop), 5)
                .head(-2, 0, 3 * hop).torso(0, 0, 5 * wave(time - 0.06f, 0.7f, 0)).place(0.13f * Math.abs(hop), 0, 0.045f * hop);
    }

    /** The moonwalk: one leg slides back while the other lifts to step under, the arms counter-swinging. */
    private static void moonwalk(float time, EmotePose p) {
        float glide = wave(time, 1.2f, 0);
        float glideDly = wave(time - 0.1f, 1.2f, 0);
        float slide = Math.max(0, glide), under = Math.max(0, -glide);
        p.leg(EmotePose.Side.RIGHT, -32 * slide + 12 * under, 3).leg(EmotePose.Side.LEFT, -32 * under + 12 * slide, 3).arm(EmotePose.Side.RIGHT, 7 * glideDly, 9).arm(EmotePose.Side.LEFT, -7 * glideDly, 9)
                .head(4 + 5 * Math.abs(wave(time, 0.6f, 0)), 0, 4 * glideDly).torso(7, -6 * glide, 3 * glideDly).place(0.035f * Math.abs(glide), 0.22f * wave(time, 4.8f, 0.25f), 0);
    }

    /** The robot: each stage is a snapped pose held for 0.4 s; the snap eases in fast and overshoots slightly before settling. */
    private static void robot(float time, EmotePose p) {
        float snap = 0.4f;
        // The stage comes from the wrapped clock, so eight rows of 0.4 s give a 3.2 s loop. The
        // modulo keeps the index in range even if the time equals the length.
        int stage = (int) (time / snap) % ROBOT.length;
        // The starting pose is the row before the current one. For stage 0 it wraps to the last
        // row, so the loop seam snaps from the final pose like any other stage.
        float[] a = ROBOT[(stage + ROBOT.length - 1) % ROBOT.length], b = ROBOT[stage];
        float u = time - stage * snap;
        // The snap eases in over the first 0.09 s of the stage. The settle then runs from 0 to 1
        // over the next 0.14 s and stays at 1 for the rest of the 0.4 s hold.
        float ease = smooth(Math.min(1, u / 0.09f)), settle = Math.max(0, Math.min(1, (u - 0.09f) / 0.14f));
        // The overshoot is sin(pi * settle) damped by (1 - settle). It is zero when the settle
        // starts and ends and stays below 0.1, so the pose passes b slightly and comes back to
        // rest exactly on it.
        float m = ease + (u > 0.09f ? 0.1f * (float) Math.sin(Math.PI * settle) * (1 - settle) : 0);
        // Each leg lifts 14 degrees on one stage in four, right on stage 1 and left on stage 3.
        // The body drops 0.025 on odd stages, so every other snap sinks a little.
        p.head(0, lerp(a[0], b[0], m), 0).arm(EmotePose.Side.RIGHT, lerp(a[1], b[1], m), lerp(a[2], b[2], m)).arm(EmotePose.Side.LEFT, lerp(a[3], b[3], m), lerp(a[4], b[4], m))
                .leg(EmotePose.Side.RIGHT, stage % 4 == 1 ? 14 : 0, 3).leg(EmotePose.Side.LEFT, stage % 4 == 3 ? 14 : 0, 3).place(stage % 2 == 0 ? 0 : -0.025f, 0, 0).tip(0, 0, lerp(a[5], b[5], m), 0);
    }

    /** The chicken: a loop of pecking, an elbow flap flurry, a low tuck and a perch, blended in turn. */
    private static void chicken(float time, float t, EmotePose p) {
        float peck = wave(time, 0.5f, 0);
        float flurry = Math.abs(wave(time - 0.05f, 1, 0));
        float bob = wave(time, 1, 0);
        EmotePose stand = new EmotePose().arms(92, -24 + 10 * Math.abs(peck)).head(4 * Math.max(0, peck), 0, 0).torso(3, 0, 2 * bob)
                .leg(EmotePose.Side.RIGHT, 6 * Math.max(0, bob), 4).leg(EmotePose.Side.LEFT, 6 * Math.max(0, -bob), 4);
        EmotePose flutter = new EmotePose().arms(-14, 26 + 28 * flurry).head(7 * flurry, 0, 0).move(0, 0, 0, -1.2f * flurry).torso(4 * flurry, 0, 0)
                .leg(EmotePose.Side.RIGHT, 6 * Math.max(0, bob), 4).leg(EmotePose.Side.LEFT, 6 * Math.max(0, -bob), 4);
        EmotePose tuck = new EmotePose().arms(10, 22 + 8 * flurry).legs(30, 14).head(-14, 0, 4 * peck).torso(16, 0, 6 * peck).place(-0.12f, 0, 0.04f * peck).tip(12, 4 * peck, 0, 0.75f);
        EmotePose perch = new EmotePose().arms(88, -24 + 16 * flurry).head(0, 0, 3 * bob).torso(2, 0, 2 * bob)
                .leg(EmotePose.Side.RIGHT, 6 * Math.max(0, bob), 4).leg(EmotePose.Side.LEFT, 6 * Math.max(0, -bob), 4);
        // The mixes are applied in order, so each later segment overrides the earlier ones as its
        // ramp reaches 1. The final mix back to stand over 3.85 to 4 s makes the end of the loop
        // match its start.
        p.copy(stand).mix(flutter, ramp(t, 0.9f, 1.1f)).mix(tuck, ramp(t, 1.9f, 2.1f)).mix(perch, ramp(t, 2.9f, 3.1f)).mix(stand, ramp(t, 3.85f, 4));
    }

    /** The worm: lying flat, the body ripples with staggered phases of one wave. */
    private static void worm(float time, EmotePose p) {
        float w1 = wave(time, 1.5f, 0), w2 = wave(time, 1.5f, 0.25f), w3 = wave(time, 1.5f, 0.5f);
        p.tip(90 - 24 * Math.max(0, w2), 0, 0, 0).place(0.14f + 0.26f * Math.max(0, w1), -0.9f + 0.1f * w3, 0)
                .legs(-10 - 30 * Math.max(0, -w1), 4).arms(160 - 30 * Math.max(0, w2), -12).head(-70 - 12 * Math.max(0, w3), 0, 0).torso(-10 * Math.max(0, w3), 0, 0);
    }

    // Poses and gestures

    /** Six seven: alternating arm pumps with a playful body sway. */
    private static void sixSeven(float time, EmotePose p) {
        float beat = wave(time, 0.9f, 0);
        float beatDly = wave(time - 0.05f, 0.9f, 0);
        p.arm(EmotePose.Side.RIGHT, 66 + 30 * beatDly, 14).arm(EmotePose.Side.LEFT, 66 - 30 * beatDly, 14).head(4 + 4 * Math.abs(beat), 10 * beat, 7 * beat).torso(3, -6 * beatDly, 4 * beat)
                .place(0.03f * Math.abs(beat), 0, 0);
        hips(p, 0.045f * beat, 0, 0, 3);
    }

    /** The dab: the arms throw out into the dab, the head dipping into the crook of the bent elbow and the legs bracing apart. */
    private static void dab(float time, EmotePose p) {
        float flourish = wave(time, 1.9f, 0);
        float throwIn = ramp(time, 0.02f, 0.28f);
        float rise = bump(time, 0.2f, 0.48f);
        EmotePose down = new EmotePose().arm(EmotePose.Side.RIGHT, 30, 30).arm(EmotePose.Side.LEFT, 30, 30).head(-4, 0, 0).torso(-4, 0, 0).legs(0, 6);
        EmotePose x = new EmotePose().arm(EmotePose.Side.RIGHT, 18, 132).arm(EmotePose.Side.LEFT, 149, -44).head(30 + 2 * flourish + 4 * rise, 26, 12).torso(8 + 3 * rise, -8, -6).leg(EmotePose.Side.RIGHT, 0, 8).leg(EmotePose.Side.LEFT, 6, 9);
        p.copy(down).mix(x, throwIn);
        p.place(-0.025f * rise, 0, 0);
    }

    /** Loser: one arm raised to the forehead, the other swinging, the weight shifting from leg to leg. */
    private static void loser(float time, EmotePose p) {
        float slump = wave(time, 1.2f, 0);
        float slumpDly = wave(time - 0.08f, 1.2f, 0);
        p.arm(EmotePose.Side.RIGHT, 148, -28).arm(EmotePose.Side.LEFT, 18 + 12 * slumpDly, 14).leg(EmotePose.Side.RIGHT, 0, 4 + 20 * Math.max(0, slump))
                .leg(EmotePose.Side.LEFT, 0, 4 + 20 * Math.max(0, -slump)).head(-4, -10, 4 * slumpDly).torso(-2, 0, 4 * slumpDly).place(0.05f * Math.abs(slump), 0, 0).tip(0, 3 * slump, 0, 0);
    }

    /** Hype: arms up, jumping on the beat with a crouch between jumps. */
    private static void hype(float time, float t, EmotePose p) {
        // The phase comes from the looped clock with a 0.8 s period. Rise is positive in the
        // middle of each cycle, which is the air time, and peak is positive at its ends, which is
        // the crouch.
        double phase = TAU * (t / 0.8f);
        float rise = Math.max(0, -(float) Math.cos(phase));
        float peak = (float) Math.pow(Math.max(0, Math.cos(phase)), 2);
        float rollB = wave(time, 1.6f, 0);
        // The crouch lowers the body by dip, and spread(dip) opens the legs by the angle that
        // produces that same drop, so the feet stay on the ground.
        float dip = 0.08f * peak;
        p.arm(EmotePose.Side.RIGHT, 132 + 40 * rise * Math.max(0, rollB) - 46 * peak, 16).arm(EmotePose.Side.LEFT, 132 + 40 * rise * Math.max(0, -rollB) - 46 * peak, 16).head(-10 * rise + 6 * peak, 0, 0)
                .torso(-6 * rise + 12 * peak, 0, 0).legs(14 * rise, 6 + spread(dip)).place(0.3f * rise - dip, 0, 0);
    }

    /** Mewing: the hand rises along the jaw as the chin lifts and the head turns, in a slow cycle. */
    private static void mewing(float time, EmotePose p) {
        float chew = wave(time, 2.4f, 0);
        float chewDly = wave(time - 0.25f, 2.4f, 0);
        // 1 - cos: eases from zero to one and back over each 2.4 s cycle.
        float tuck = (1 - (float) Math.cos(TAU * time / 2.4f)) / 2;
        p.arm(EmotePose.Side.RIGHT, lerp(116, 132, tuck), lerp(-42, -18, tuck)).arm(EmotePose.Side.LEFT, 6, 6).head(-16 - 4 * tuck, lerp(4, 30, tuck), 6 + 4 * chew).torso(-4, 4 * chewDly, -2);
        hips(p, 0.04f, 0, 6, 4);
    }

    /** Rizz: a cocked posture, one hand raised, the other pulsing out with the beat. */
    private static void rizz(float time, EmotePose p) {
        float swing = wave(time, 2.2f, 0);
        float pulse = Math.max(0, wave(time, 1.1f, 0));
        p.arm(EmotePose.Side.RIGHT, 102 + 3 * swing, -44).arm(EmotePose.Side.LEFT, 62 + 22 * pulse, 18 - 8 * pulse).head(-8 + 4 * swing, 14, 10 - 4 * pulse)
                .torso(-9, 8, 3 + 2 * wave(time - 0.2f, 2.2f, 0));
        hips(p, -0.045f, 0, 12, 5);
    }

    /** Aura: one arm circles slowly, then the arms swap sides as the head and torso turn the other way. */
    private static void aura(float time, float t, EmotePose p) {
        float slow = wave(time, 1.2f, 0);
        float blast = Math.abs(wave(time, 0.6f, 0));
        float ph = TAU * (time - 0.08f) / 1.2f;
        float halo = 72 + 28 * (float) Math.sin(ph), outward = 38 + 24 * (float) Math.cos(ph);
        // The swap blends in over 2.2 to 2.6 s of the loop and back out over 4.6 to 4.8 s. The
        // arms trade the halo and resting angles through the lerps below.
        float burst = ramp(t, 2.2f, 2.6f) * (1 - ramp(t, 4.6f, 4.8f));
        p.arm(EmotePose.Side.RIGHT, lerp(halo, -12, burst), lerp(outward, 22, burst)).arm(EmotePose.Side.LEFT, lerp(-12, halo, burst), lerp(22, outward, burst))
                .head(-4 + 2 * blast, lerp(-12, 12, burst), 4 * slow).torso(1, lerp(-8, 8, burst) + 3 * (float) Math.sin(ph), 3 * slow).place(-0.035f * blast, 0, 0).tip(0, 0, 5 * wave(time, 2.4f, 0), 0);
        hips(p, 0.03f * slow, 0, 0, 6);
    }

    /** Selfie: the phone arm held up, the head tilting into a series of poses, blended in turn. */
    private static void selfie(float time, EmotePose p) {
        float still = 4 * wave(time, 1.2f, 0);
        EmotePose outstretch = new EmotePose().arm(EmotePose.Side.RIGHT, 128 + still, 36).arm(EmotePose.Side.LEFT, 125, -38).head(-18, -24, -8).torso(-3, -6, -4).legs(0, 4).leg(EmotePose.Side.LEFT, 8, 6);
        EmotePose framed = new EmotePose().arm(EmotePose.Side.RIGHT, 128 + still, 36).arm(EmotePose.Side.LEFT, -12, 22).head(-20, -26, 10).torso(0, -4, 6).legs(0, 5).place(0, 0, -0.04f);
        // The free hand taps toward the phone once.
        float snap = bump(time, 2.5f, 3.4f);
        EmotePose tap = new EmotePose().arm(EmotePose.Side.RIGHT, 128 + still, 36).arm(EmotePose.Side.LEFT, 123 - 30 * snap, -35).head(-22, -22, 0).torso(-2, -8, 0).legs(0, 3).leg(EmotePose.Side.RIGHT, 10, 5);
        // The order matters, because each mix overrides the previous one as its ramp completes.
        // The last step returns to outstretch over 3.5 to 3.6 s.
        p.copy(outstretch).mix(framed, ramp(time, 1.15f, 1.3f)).mix(tap, ramp(time, 2.35f, 2.5f)).mix(outstretch, ramp(time, 3.5f, 3.6f));
    }

    /** Air guitar: the left hand holds the neck, the right strums, with a head bob and lean; the legs stand wide. */
    private static void airGuitar(float time, EmotePose p) {
        float strum = wave(time, 0.4f, 0);
        float bob = Math.abs(wave(time - 0.05f, 0.8f, 0));
        p.arm(EmotePose.Side.LEFT, 62, 46).arm(EmotePose.Side.RIGHT, 36 + 16 * strum, -28).head(6 + 14 * bob, 10, 0).torso(-8 + 4 * bob, 14, -4).legs(0, 14).place(-0.03f + 0.015f * bob, 0, 0);
    }

    /** The dog: on all fours, wagging, the head tilting. */
    private static void dog(float time, float t, EmotePose p) {
        float wag = wave(time, 0.8f, 0);
        float sniff = wave(time, 3, 0);
        float twist = wave(time, 1.6f, 0);
        // One paw lifts once per loop.
        float plea = bump(t, 1.6f, 2.3f);
        p.arm(EmotePose.Side.RIGHT, 92 - 30 * plea, 3).arm(EmotePose.Side.LEFT, 92, 3).legs(90, 3).head(-80 + 2 * twist, 0, 12 * sniff).torso(0, 3 * wave(time - 0.1f, 0.8f, 0), 0)
                .place(0.006f * twist, -0.3f, 0).tip(90, 1.5f * wag, 3.5f * wag, 0.75f);
    }

    /** Beg: kneeling on folded legs with both paws held out, the head tilting and the body shivering faintly. */
    private static void beg(float time, EmotePose p) {
        float shiver = Math.abs(wave(time, 1.6f, 0));
        p.legs(90, 8).arms(116 + 5 * wave(time - 0.06f, 0.8f, 0), -24).head(-16, 0, 10 * wave(time, 2.4f, 0)).torso(-2 + 2 * wave(time, 0.8f, 0), 0, 2 * wave(time, 2.4f, 0))
                .place(-0.6f + 0.03f * shiver, 0.1f, 0).tip(-6, 0, 0, 0.15f);
    }

    /** The cat: on all fours, arching into a stretch, then sitting up and licking a paw. */
    private static void cat(float time, float t, EmotePose p) {
        float curl = ramp(t, 0.2f, 0.7f) * (1 - ramp(t, 1.6f, 2.1f));
        float stretch = ramp(t, 2.1f, 2.6f) * (1 - ramp(t, 4.4f, 4.9f));
        float stir = stretch * Math.abs(wave(time, 0.5f, 0));
        float leg = lerp(84, 112, curl);
        // The arm angle that keeps the hands on the ground as the legs tip the body.
        float arm = (float) Math.toDegrees(Math.acos(Math.min(1, (ARM + 0.625f * (float) Math.cos(Math.toRadians(leg))) / ARM)));
        EmotePose curled = new EmotePose().arms(leg + arm, 3).legs(leg, 3).head(lerp(-44, -leg + 12, curl), 0, 6 * wave(time, 3, 0)).place(0.04f * (1 - curl), -0.3f, 0).tip(leg, 0, 0, 0.75f);
        EmotePose stretching = new EmotePose().legs(90, 8).arm(EmotePose.Side.RIGHT, 118 + 6 * stir, -36).arm(EmotePose.Side.LEFT, 40, 6).head(14 + 6 * stir, -8, 10).torso(6, 0, 0)
                .place(-0.6f, 0.1f, 0).tip(-4, 0, 0, 0.15f);
        p.copy(curled).mix(stretching, stretch);
    }

    /** Bear: on all fours rocking side to side, the head low; every so often it rears up on its hind legs with the arms raised. */
    private static void bear(float time, EmotePose p) {
        float walk = wave(time, 2.2f, 0);
        float sniff = wave(time, 1.1f, 0);
        // Rears up once every 6.6 s.
        float loopTime = time % 6.6f;
        // Raw time wraps at 6.6 s, so rearing repeats even though bear does not take the looped
        // clock. It rises over 4.4 to 4.9 s and comes down over 5.9 to 6.4 s.
        float beckon = ramp(loopTime, 4.4f, 4.9f) * (1 - ramp(loopTime, 5.9f, 6.4f));
        EmotePose rock = new EmotePose().leg(EmotePose.Side.RIGHT, 88 + 12 * sniff, 6).leg(EmotePose.Side.LEFT, 88 - 12 * sniff, 6).arm(EmotePose.Side.RIGHT, 88 - 12 * sniff, 6)
                .arm(EmotePose.Side.LEFT, 88 + 12 * sniff, 6).head(-70, 6 * wave(time - 0.2f, 2.2f, 0), 3 * walk).torso(0, 4 * walk, 0)
                .place(0.015f * Math.abs(sniff), -0.3f, 0).tip(88, 3 * walk, 4 * walk, 0.75f);
        float beat = Math.abs(wave(time, 0.5f, 0));
        EmotePose stand = new EmotePose().legs(0, 12).arm(EmotePose.Side.RIGHT, 150 + 8 * beat, 34).arm(EmotePose.Side.LEFT, 150 - 8 * beat, 34)
                .head(-18, 0, 4 * beat).torso(-10, 0, 0).place(-0.03f, 0, 0);
        p.copy(rock).mix(stand, beckon);
    }

    /** The crab: face up on hands and feet, scuttling sideways as the limbs kick in turn. */
    private static void crab(float time, EmotePose p) {
        float scuttle = wave(time, 2, 0);
        float snap = wave(time, 1, 0);
        p.leg(EmotePose.Side.RIGHT, -90 + 10 * Math.max(0, snap), 14).leg(EmotePose.Side.LEFT, -90 + 10 * Math.max(0, -snap), 14)
                .arm(EmotePose.Side.RIGHT, -90 - 8 * Math.max(0, -snap), 18).arm(EmotePose.Side.LEFT, -90 - 8 * Math.max(0, snap), 18)
                .head(62, 0, 4 * wave(time - 0.1f, 1, 0)).place(-0.08f, 0.35f, 0.2f * scuttle).tip(-90, 0, 0, 0.75f);
    }

    /** The frog: squatting low, it hops up once per loop with a small dip before and after. */
    private static void frog(float time, float t, EmotePose p) {
        float pucker = bump(t, 1.2f, 1.8f);
        float croak = bump(t, 0.95f, 1.25f) + bump(t, 1.72f, 2);
        float swayB = wave(time, 1.2f, 0);
        p.legs(30 - 50 * pucker, 66 - 36 * pucker).arms(28 + 100 * pucker - 10 * croak, -8 + 24 * pucker).head(-22 + 8 * pucker, 0, 0)
                .place(-0.48f + 0.01f * swayB + 0.7f * pucker - 0.05f * croak, 0, 0).tip(28 + 10 * pucker + 6 * croak, 0, 0, 0.75f);
    }

    /** The seal: lying on the belly, the flippers clapping, the head nodding. */
    private static void seal(float time, EmotePose p) {
        float clap = Math.abs(wave(time, 1, 0));
        float nod = wave(time, 2, 0);
        p.legs(-30 - 6 * Math.abs(wave(time, 2, 0.25f)), 3).arms(115, -30 + 26 * clap).head(-72 - 6 * Math.abs(wave(time - 0.08f, 1, 0)), 0, 4 * nod).torso(-4 * clap, 0, 0)
                .place(-0.62f, -0.5f, 0).tip(60, 0, 0, 0.75f);
    }

    /** The zombie: arms reaching forward, the head tipped off-kilter, a shuffling sway. */
    private static void zombie(float time, EmotePose p) {
        float sway = wave(time, 2.4f, 0);
        float quake = wave(time, 1.2f, 0);
        float lateSway = wave(time - 0.2f, 2.4f, 0);
        p.arm(EmotePose.Side.RIGHT, 86 + 4 * lateSway, 4 + 3 * lateSway).arm(EmotePose.Side.LEFT, 82 - 4 * lateSway, 3 - 3 * lateSway).head(10, 6 * lateSway, 18 + 4 * sway).torso(9, -4 * sway, 5 * sway)
                .leg(EmotePose.Side.RIGHT, 10 * Math.max(0, quake), 4).leg(EmotePose.Side.LEFT, 10 * Math.max(0, -quake), 4).place(0.01f * Math.abs(quake), 0, 0.03f * sway).tip(0, 2 * sway, 0, 0);
    }

    /** In love: lying on the belly, chin in hands, the feet kicking up in turn. */
    private static void inLove(float time, EmotePose p) {
        float dreamy = wave(time, 1.8f, 0);
        float aflutter = wave(time, 3.6f, 0);
        p.leg(EmotePose.Side.RIGHT, -30 - 34 * Math.max(0, dreamy), 4).leg(EmotePose.Side.LEFT, -30 - 34 * Math.max(0, -wave(time - 0.1f, 1.8f, 0)), 4).arms(150, -22)
                .head(-68 + 3 * aflutter, 5 * aflutter, 8 * wave(time - 0.15f, 1.8f, 0)).place(0.16f, -0.85f, 0).tip(80, 0, 0, 0);
    }

    /** Heart: both hands form a heart in front of the chest, pulsing, the body swaying shyly. */
    private static void heart(float time, EmotePose p) {
        float beat = wave(time, 2, 0);
        float beatDly = wave(time - 0.2f, 2, 0);
        float swell = Math.abs(wave(time, 1, 0));
        p.arms(76 + 4 * swell, -42 + 2 * swell).head(-4, 4 * beatDly, 9 * beatDly).torso(-2, 0, -4 * beat);
        hips(p, 0.045f * beat, 0, 8, 4);
    }

    /** Sleep: lying curled up with a slow breathing bob. */
    private static void sleep(float time, EmotePose p) {
        float snore = wave(time, 3.2f, 0);
        p.leg(EmotePose.Side.RIGHT, 55, 0).leg(EmotePose.Side.LEFT, 62, -6).arm(EmotePose.Side.RIGHT, 95, 0).arm(EmotePose.Side.LEFT, 85, -10).head(25, 0, 0).torso(8, 0, 0)
                .place(0.25f + 0.008f * snore, 0, -0.85f).tip(0, 90, 0, 0);
    }

    /** Stargaze: lying on the back, the arms behind the head, the head slowly looking around. */
    private static void stargaze(float time, EmotePose p) {
        float sway = wave(time, 4, 0);
        p.arms(172, -18).leg(EmotePose.Side.RIGHT, 14, -4).leg(EmotePose.Side.LEFT, 2, 4 + 3 * wave(time, 6, 0)).head(-4 + 3 * sway, 8 * wave(time, 8, 0), 0).place(0.13f + 0.006f * sway, 0.9f, 0)
                .tip(-90, 0, 0, 0);
    }

    /** Faint: a swaying stand with a hand to the forehead, then a fall onto the back; lying there, one arm twitches now and then. */
    private static void faint(float time, EmotePose p) {
        float doze = wave(time, 0.8f, 0);
        EmotePose upright = new EmotePose().arm(EmotePose.Side.RIGHT, 148, -28).arm(EmotePose.Side.LEFT, 10, 12).head(-12, 0, 10 * wave(time - 0.1f, 0.8f, 0)).torso(-4, 0, -4 * doze).legs(0, 6).tip(0, 6 * doze, 0, 0);
        // After 2.5 s the arm twitches for 0.25 s at the start of every 3 s window. Before 2.5 s
        // it stays still.
        float jitter = time > 2.5f ? bump((time - 2.5f) % 3, 0, 0.25f) : 0;
        EmotePose fallen = new EmotePose().arm(EmotePose.Side.RIGHT, 20, 80).arm(EmotePose.Side.LEFT, 20 + 14 * jitter, 80).legs(0, 10).head(0, 25, 0).place(0.13f, 0, 0).tip(-90, 0, 0, 0);
        // The fall runs from 0.8 s to 1.35 s and is clamped to 0..1. It is squared below so the
        // drop speeds up like a topple.
        float fall = Math.max(0, Math.min(1, (time - 0.8f) / 0.55f));
        p.copy(upright).mix(fallen, fall * fall);
    }

    // Acrobatics and defiance

    /** Push-ups: the hands stay planted while the body lowers and rises every 1.8 s. */
    private static void pushUps(float time, EmotePose p) {
        float pushT = time % 1.8f;
        float dip = (pushT - 0.25f) / 0.85f;
        float rise = (pushT - 1.1f) / 0.5f;
        // From 0.25 to 1.1 s, dip^2(2 - dip) climbs from 0 to 1 (dip = 0.5 gives 0.375). From 1.1
        // to 1.6 s, (1 - rise)^2 falls back to 0. The rest of the 1.8 s cycle holds the top, so
        // the angle runs between 74 and 82 degrees.
        float arm = 74 + 8 * (pushT < 0.25f ? 0 : pushT < 1.1f ? dip * dip * (2 - dip) : pushT < 1.6f ? (1 - rise) * (1 - rise) : 0);
        // The same pitch goes to plantedHands and tip, so the hands stay on the ground at every
        // depth. If the two values differ, the hands lift or sink.
        plantedHands(p, arm);
        p.legs(0, 3).head(-8, 0, 0).place(0, -0.75f, 0).tip(arm, 0, 0, 0);
    }

    /** Sets both arms so the hands stay planted on the ground while the body is tipped by {@code shoulderPitch}. */
    private static void plantedHands(EmotePose p, float shoulderPitch) {
        double a = Math.toRadians(shoulderPitch);
        // 121 is 11 squared. The clamp at 0 keeps the square root real when the in-plane
        // components already exceed that length, which sets d to 0 and lays the arm flat in that
        // plane.
        double fx = 21.5 - 22 * Math.sin(a), fy = 22 * Math.cos(a);
        double d = Math.sqrt(Math.max(0, 121 - fx * fx - fy * fy));
        // Dividing by 11 scales these components against the same length used for d. The acos
        // argument below is still clamped to -1..1 because rounding can push it just past.
        double ux = (fy * Math.cos(a) - fx * Math.sin(a)) / 11, uy = (fy * Math.sin(a) + fx * Math.cos(a)) / 11;
        p.arms((float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, ux)))),
                (float) Math.toDegrees(Math.atan2(d / 11, uy)));
    }

    /** The plank: the body held rigid with a faint tremble. */
    private static void plank(float time, EmotePose p) {
        // The tremble is 0.3 degrees at 17 rad/s, about 2.7 cycles per second.
        float arm = 74 + 0.3f * (float) Math.sin(time * 17);
        // Offset the arms so the hands reach the ground at this body tilt.
        p.arms(arm + groundReach(arm), 12).legs(0, 3).head(-64, 0, 0).place(0, -0.7f, 0).tip(arm, 0, 0, 0);
    }

    /** Headstand: the body upside down, the legs swaying gently overhead. */
    private static void headstand(float time, EmotePose p) {
        float bob = wave(time, 2.4f, 0);
        float sway = wave(time, 1.2f, 0);
        p.arms(150, 26).leg(EmotePose.Side.RIGHT, 7 * sway, 8 + 5 * bob).leg(EmotePose.Side.LEFT, -7 * wave(time - 0.1f, 1.2f, 0), 8 - 5 * bob)
                .head(0, 0, 0).tip(180, 2 * bob, 0, 1);
    }

    /** Time stop: one arm thrusts out, then the body freezes in a tilted mid-stride pose with only a faint tremble. */
    private static void timeStop(float time, EmotePose p) {
        EmotePose thrown = new EmotePose().arm(EmotePose.Side.RIGHT, 100, 4).arm(EmotePose.Side.LEFT, 0, 6).head(-5, 0, 0).legs(0, 3).torso(-3, 0, 0);
        float flick = 0.3f * (float) Math.sin(time * 30);
        EmotePose stop = new EmotePose().arm(EmotePose.Side.RIGHT, 60, 18).arm(EmotePose.Side.LEFT, -45, 8).leg(EmotePose.Side.RIGHT, 35, 4).leg(EmotePose.Side.LEFT, -30, 4)
                .head(8, -25, 6).torso(6, -8, 0).place(0.18f, 0, 0).tip(10 + flick, 4, 15, 0.9f);
        // At time 0 both ramps are 0, so the body starts from neutral. Thrown finishes by 0.35 s
        // and stop takes over between 0.42 and 0.6 s.
        neutral(p).mix(thrown, ramp(time, 0, 0.35f)).mix(stop, ramp(time, 0.42f, 0.6f));
    }

    /** Levitate: the body rises and hovers, the limbs drifting lazily, the whole body slowly turning. */
    private static void levitate(float time, EmotePose p) {
        float lift = ramp(time, 0, 1.4f);
        float drift = wave(time, 3, 0);
        // Modulo 360 keeps the angle bounded however long the emote runs. The line below maps it
        // into -180..180, so 270 becomes -90.
        float spin = time * 24 % 360;
        p.arm(EmotePose.Side.RIGHT, 30 + 5 * wave(time, 4, 0.1f), 56 + 6 * wave(time, 4, 0.15f)).arm(EmotePose.Side.LEFT, 28 + 5 * wave(time, 4, 0.35f), 54 + 6 * wave(time, 4, 0.4f))
                .leg(EmotePose.Side.RIGHT, 34 + 2 * wave(time, 4, 0.3f), -16).leg(EmotePose.Side.LEFT, 14 + 3 * wave(time, 4, 0.55f), 10).torso(-4 + drift, 0, wave(time, 8, 0))
                .head(-12 + 2 * wave(time, 4, 0.2f), 0, 2 * wave(time, 8, 0.3f)).place(0.42f * lift + 0.06f * drift, 0, 0).tip(0, 0, spin > 180 ? spin - 360 : spin, 0);
    }

    /** Backflip: a crouch and leap, a full tucked rotation mid-air, and a crouched landing. */
    private static void backflip(float time, EmotePose p) {
        float crouch = bump(time, 0, 0.38f);
        float flipT = bump(time, 0.35f, 1.05f);
        float hop = time > 0.3f && time < 1.1f ? (float) Math.sin(Math.PI * (time - 0.3f) / 0.8f) : 0;
        // The flip sweeps -360 degrees over 0.3 to 1.1 s and then reads 0, which is the same
        // orientation, so the landing does not jump.
        float flip = time >= 1.1f ? 0 : -360 * smooth((time - 0.3f) / 0.8f);
        float land = bump(time, 1.05f, 1.5f);
        float tuckS = 0.12f * crouch + 0.1f * land;
        float arm = lerp(lerp(0, -40, crouch), 85, flipT) + 55 * land;
        p.arms(arm, 12 + 30 * land).legs(70 * flipT, 4 + spread(tuckS)).head(-10 * flipT + 8 * crouch, 0, 0).torso(18 * crouch + 10 * land, 0, 0).place(0.92f * hop - tuckS, 0, 0)
                .tip(flip, 0, 0, 0.9f);
    }

    /** Cartwheel: a full sideways turn one way, then one back, the arms and legs spreading wide through each turn. */
    private static void cartwheel(float time, EmotePose p) {
        float roll = smooth((time - 0.2f) / 1.1f), rollBack = smooth((time - 1.6f) / 1.1f);
        // Between 1.3 and 1.6 s the spin reads 0 instead of 360. The two are the same orientation,
        // and the return turn then starts from 0.
        float spin = time < 1.3f ? 360 * roll : time < 1.6f ? 0 : time < 2.7f ? -360 * rollBack : 0;
        float arms = bump(time, 0.05f, 1.45f) + bump(time, 1.45f, 2.85f);
        // sin(spin / 2) is 0 at 0 and ±360 and 1 at ±180. Squared below, it lifts the body up to
        // 0.45 when it is upside down.
        float lean = (float) Math.sin(Math.toRadians(spin) / 2);
        p.arm(EmotePose.Side.RIGHT, 0, lerp(8, 165, arms)).arm(EmotePose.Side.LEFT, 0, lerp(8, 165, arms)).legs(0, lerp(3, 32, arms)).head(-4 * arms, 0, 0)
                .place(0.45f * lean * lean, 0, 0.9f * roll - 0.9f * rollBack).tip(0, spin, 0, 0.9f);
    }

    // Quiet acts, gestures, and reactions

    /** Yawn: the arms stretch overhead as the head tips back, then drop out to the sides. */
    private static void yawn(float time, EmotePose p) {
        float stretch = ramp(time, 0.2f, 1) * (1 - ramp(time, 2, 2.8f));
        float gape = bump(time, 0.6f, 2.2f);
        float drop = ramp(time, 2, 2.8f) * (1 - ramp(time, 3, 3.5f));
        p.arm(EmotePose.Side.RIGHT, lerp(0, 168, stretch), lerp(5, 22, stretch) + 50 * drop).arm(EmotePose.Side.LEFT, lerp(0, 168, stretch), lerp(5, 22, stretch) + 50 * drop)
                .head(-26 * gape, 0, 6 * bump(time, 2.6f, 3.4f)).torso(-10 * stretch, 0, 0).legs(0, 3).place(0.04f * stretch, 0, 0);
    }

    /** Coffee: one hand holds the cup and lifts it for a sip once per loop. */
    private static void coffee(float time, float t, EmotePose p) {
        float sip = ramp(t, 1, 1.5f) * (1 - ramp(t, 2.4f, 2.9f));
        float idle = wave(time, 4, 0);
        p.arm(EmotePose.Side.RIGHT, lerp(48, 118, sip), lerp(-8, -38, sip)).arm(EmotePose.Side.LEFT, 14 + 3 * idle, 8)
                .head(lerp(4, -10, sip), 6 * idle * (1 - sip), 0).torso(lerp(0, -4, sip), 2 * idle, 0);
        hips(p, 0.035f, 0, 6, 4);
    }

    /** Popcorn: one hand holds the bag, the other reaches up to the mouth, then the head chews. */
    private static void popcorn(float time, float t, EmotePose p) {
        float reach = bump(t, 0.5f, 1.4f);
        float chew = Math.abs(wave(time, 0.4f, 0)) * ramp(t, 1, 1.2f) * (1 - ramp(t, 2, 2.3f));
        p.arm(EmotePose.Side.LEFT, 42, -32).arm(EmotePose.Side.RIGHT, lerp(40, 123, reach), lerp(-22, -35, reach))
                .head(-2 + 3 * chew - 4 * reach, 0, 0).torso(-3, 0, 0);
        hips(p, -0.03f, 0, 0, 4);
    }

    /** Snow angel: lying on the back, the arms and legs sweeping out and back in. */
    private static void snowAngel(float time, EmotePose p) {
        float armSweep = (1 - (float) Math.cos(TAU * time / 2.2f)) / 2;
        float legSweep = (1 - (float) Math.cos(TAU * (time - 0.08f) / 2.2f)) / 2;
        p.arm(EmotePose.Side.RIGHT, 0, lerp(14, 150, armSweep)).arm(EmotePose.Side.LEFT, 0, lerp(14, 150, armSweep))
                .leg(EmotePose.Side.RIGHT, 0, lerp(3, 28, legSweep)).leg(EmotePose.Side.LEFT, 0, lerp(3, 28, legSweep)).head(-6, 0, 0).place(0.13f, 0.9f, 0)
                .tip(-90, 0, 0, 0);
    }

    /** Wave: the right arm rises and waves side to side, then lowers again. */
    private static void waveHand(float time, EmotePose p) {
        float raise = ramp(time, 0, 0.35f) * (1 - ramp(time, 2, 2.4f));
        float swing = wave(time, 0.55f, 0) * ramp(time, 0.3f, 0.5f);
        p.arm(EmotePose.Side.RIGHT, lerp(0, 150, raise), lerp(6, 34 + 22 * swing, raise)).arm(EmotePose.Side.LEFT, 0, 6).head(-4 * raise, -6 * raise, 7 * raise)
                .torso(0, -5 * raise, -4 * raise + 2 * swing * raise);
        hips(p, -0.03f * raise, 0, 0, 4);
    }

    /** Clap: the hands come together in front of the chest on the beat. */
    private static void clap(float time, EmotePose p) {
        float open = Math.abs(wave(time, 1, 0));
        float closed = 1 - open;
        float sway = wave(time, 2, 0);
        p.arms(52 + 6 * open, -25 + 32 * open).head(2 + 3 * closed, 0, 3 * sway).torso(3 * closed, 0, 2 * sway).place(0.012f * open, 0, 0);
        hips(p, 0.03f * sway, 0, 0, 4);
    }

    /** Bow: one hand across the chest, the other behind, bending forward at the waist and back up. */
    private static void bow(float time, EmotePose p) {
        float bend = ramp(time, 0.35f, 1) * (1 - ramp(time, 1.9f, 2.6f));
        p.arm(EmotePose.Side.RIGHT, 52, -48).arm(EmotePose.Side.LEFT, -35 + 10 * bend, -18).leg(EmotePose.Side.RIGHT, 0, 1).leg(EmotePose.Side.LEFT, -8 * bend, 2)
                .head(18 * bend, 0, 0).torso(58 * bend, 0, 0);
    }

    /** Salute: the right hand snaps to the brow and holds, then lowers. */
    private static void salute(float time, EmotePose p) {
        float raise = ramp(time, 0.15f, 0.38f) * (1 - ramp(time, 2, 2.35f));
        float snap = bump(time, 0.3f, 0.5f);
        p.arm(EmotePose.Side.RIGHT, lerp(0, 148, raise), lerp(4, -28, raise)).arm(EmotePose.Side.LEFT, 0, 2).legs(0, 0.5f).head(-6 * raise - 2 * snap, 0, 0)
                .torso(-3 * raise, 0, 0).place(0.02f * bump(time, 0, 0.3f), 0, 0);
    }

    /** Facepalm: the hand comes up to the face, the head drops into it and shakes. */
    private static void facepalm(float time, EmotePose p) {
        float raise = ramp(time, 0.2f, 0.55f) * (1 - ramp(time, 2.3f, 2.75f));
        float shake = (float) Math.sin(TAU * (time - 0.9f) / 0.55f) * ramp(time, 0.9f, 1.1f) * (1 - ramp(time, 1.9f, 2.2f));
        p.arm(EmotePose.Side.RIGHT, lerp(0, 146, raise), lerp(4, -35, raise)).arm(EmotePose.Side.LEFT, 0, 5).head(lerp(0, 22, raise), 9 * shake, 0)
                .torso(10 * raise, 4 * shake, 0);
        hips(p, 0.03f * raise, 0, 4, 4);
    }

    /** Shrug: the arms turn out and the shoulders lift, the head tilting. */
    private static void shrug(float time, EmotePose p) {
        float lift = ramp(time, 0.1f, 0.4f) * (1 - ramp(time, 1.3f, 1.75f));
        p.arm(EmotePose.Side.RIGHT, lerp(0, 28, lift), lerp(5, 42, lift)).arm(EmotePose.Side.LEFT, lerp(0, 28, lift), lerp(5, 42, lift)).move(2, 0, -1.3f * lift, 0)
                .move(3, 0, -1.3f * lift, 0).head(-4 * lift, 0, 10 * lift).torso(-4 * lift, 0, 0);
        hips(p, 0.035f * lift, 0, 6 * lift, 4);
    }

    /** Cheer: arms up, jumping repeatedly with a crouch between jumps. */
    private static void cheer(float time, EmotePose p) {
        // The same jump shape as hype with a 0.6 s period, but driven by raw time, so the jumps
        // never restart. At rise 1 the body is 0.22 up, and at full peak it dips 0.06.
        double phase = TAU * time / 0.6f;
        float rise = Math.max(0, -(float) Math.cos(phase));
        float peak = (float) Math.pow(Math.max(0, Math.cos(phase)), 2);
        float dip = 0.06f * peak;
        float sway = wave(time, 1.2f, 0);
        p.arms(150 + 22 * rise, 30 + 6 * rise).legs(10 * rise, 5 + spread(dip)).head(-14 - 6 * rise, 0, 4 * sway).torso(-8 * rise + 6 * peak, 0, 3 * sway)
                .place(0.22f * rise - dip, 0, 0);
    }

    /** Cry: both hands to the face, hunched over and sobbing. */
    private static void cry(float time, EmotePose p) {
        float sob = Math.abs(wave(time, 0.8f, 0));
        float rub = wave(time, 1.2f, 0);
        p.arm(EmotePose.Side.RIGHT, 140 + 4 * rub, -36).arm(EmotePose.Side.LEFT, 140 - 4 * rub, -36)
                .head(24 + 3 * sob, 0, 5 * wave(time, 2.4f, 0)).torso(14 + 3 * sob, 0, 0).legs(0, 2).place(-0.01f * sob, 0, 0);
    }

    /** Stomp: each foot stomps in turn, the arms shaking on every impact. */
    private static void stomp(float time, float t, EmotePose p) {
        float right = bump(t, 0, 0.5f);
        float left = bump(t, 0.6f, 1.1f);
        float impact = bump(t, 0.42f, 0.6f) + bump(t, 1.02f, 1.2f);
        float shake = 4 * (float) Math.sin(time * 40) * impact;
        p.leg(EmotePose.Side.RIGHT, 32 * right, 6).leg(EmotePose.Side.LEFT, 32 * left, 6).arm(EmotePose.Side.RIGHT, -12 + shake, 22).arm(EmotePose.Side.LEFT, -12 - shake, 22)
                .head(14, 0, 0).torso(12 + 4 * impact, 0, 6 * (right - left)).place(-0.03f * impact, 0, 0);
    }

    // The seats and their riders

    /** Gamer chair: leaning back, the chair swivelling slowly, the head looking around. */
    private static void gamerChair(float time, EmotePose p) {
        float swivel = 9 * wave(time, 11, 0);
        float look = wave(time, 7, 0.15f);
        // -0.203 equals GAMER_SEAT minus HIP (0.5 - 0.703), which puts the hip pivot at the seat
        // height.
        p.leg(EmotePose.Side.RIGHT, 74, -12).leg(EmotePose.Side.LEFT, 54, 5).arm(EmotePose.Side.RIGHT, 16, 36).arm(EmotePose.Side.LEFT, 18, 36).torso(-3, 0, 0)
                .head(4, 16 * look, 0).place(-0.20300001f, 0, 0).tip(-12, 0, swivel, HIP);
    }

    /** Bean bag: sunk in, hands behind the head, looking around. */
    private static void beanBag(float time, EmotePose p) {
        float look = wave(time, 5, 0);
        // -0.303 equals BEAN_SEAT minus HIP (0.4 - 0.703).
        p.leg(EmotePose.Side.RIGHT, 50, 12).leg(EmotePose.Side.LEFT, 46, 6).arms(205, -20)
                .head(20, 10 * look, 0).place(-0.303f, 0, 0).tip(-28, 0, 0, HIP);
    }

    /** Throne: seated with the legs apart, the arms on the rests, one hand tapping now and then. */
    private static void throne(float time, EmotePose p) {
        float look = wave(time, 6, 0);
        // The tapping is gated to 3 to 5 s of every 6 s window, measured on raw time.
        float tap = Math.abs(wave(time, 0.5f, 0)) * ramp(time % 6, 3, 3.3f) * (1 - ramp(time % 6, 4.6f, 5));
        // -0.153 equals THRONE_SEAT minus HIP (0.55 - 0.703).
        p.leg(EmotePose.Side.RIGHT, 82, 10).leg(EmotePose.Side.LEFT, 76, 20).arm(EmotePose.Side.RIGHT, 45, 14).arm(EmotePose.Side.LEFT, 45 + 3 * tap, 14)
                .head(-6, 18 * look, 0).torso(2, 0, 0).place(-0.153f, 0, 0);
    }

    /** Deck chair: reclined, hands behind the head. */
    private static void deckChair(float time, EmotePose p) {
        float look = wave(time, 6, 0);
        // -0.403 equals DECK_SEAT minus HIP (0.3 - 0.703).
        p.leg(EmotePose.Side.RIGHT, 35, 6).leg(EmotePose.Side.LEFT, 33, 2 + 2 * look).arms(172, -18).head(30, 8 * look, 0).place(-0.403f, 0, 0)
                .tip(-45, 0, 0, HIP);
    }

    /** Campfire: seated leaning forward, the hands held out and rubbed together now and then. */
    private static void campfire(float time, EmotePose p) {
        // Rubbing happens from 1.5 to 3.8 s of every 5 s window.
        float rub = wave(time, 0.7f, 0) * ramp(time % 5, 1.5f, 1.8f) * (1 - ramp(time % 5, 3.4f, 3.8f));
        // -0.343 equals LOG_SEAT minus HIP (0.36 - 0.703).
        p.leg(EmotePose.Side.RIGHT, 62, 16).leg(EmotePose.Side.LEFT, 62, 14).arm(EmotePose.Side.RIGHT, 72, -4 + 6 * rub).arm(EmotePose.Side.LEFT, 72, -4 - 6 * rub)
                .torso(16, 0, 0).head(10, 10 * wave(time, 5, 0), 0).place(-0.343f, 0, 0);
    }

    /** Floor sit: sitting on the ground, leaning back on the arms, looking around. */
    private static void floorSit(float time, EmotePose p) {
        float look = wave(time, 10, 0);
        p.leg(EmotePose.Side.RIGHT, 86, 10).leg(EmotePose.Side.LEFT, 84, -2).arms(-10, 22).torso(-16, 0, 0).head(10, 22 * look, 0).place(-0.683f, 0, 0);
    }

    /** Broom: riding astride, bobbing, leaning forward more while moving. */
    private static void broom(float time, EmotePose p) {
        float bob = wave(time, 3, 0);
        float roll = wave(time, 3, 0.25f);
        // The factor reaches 1 at walk 0.625 and stays there. A walk of zero or less gives 0,
        // because smooth clamps its input.
        float moving = smooth(Math.min(1, p.walk * 1.6f));
        // 0.247 equals BROOM_HEIGHT minus HIP (0.95 - 0.703), and the bob moves it by ±0.05.
        p.leg(EmotePose.Side.RIGHT, 38, 22).leg(EmotePose.Side.LEFT, 38, 22).arm(EmotePose.Side.RIGHT, 52 + 6 * moving, -14).arm(EmotePose.Side.LEFT, 52 + 6 * moving, -14)
                .torso(12 + 10 * moving, 0, 2 * roll).place(0.24699998f + 0.05f * bob, 0, 0).tip(-4 + 4 * moving, 3 * roll, 0, HIP);
    }

    /** Magic carpet: cross-legged, bobbing and rolling gently. */
    private static void magicCarpet(float time, EmotePose p) {
        float bob = wave(time, 3, 0);
        float roll = wave(time, 3, 0.25f);
        p.leg(EmotePose.Side.RIGHT, 86, 24).leg(EmotePose.Side.LEFT, 86, 24).arms(44, 18)
                .torso(4 + 2 * roll, 0, 2 * roll).place(-0.20300001f + 0.05f * bob, 0, 0).tip(0, 2 * roll, 0, HIP);
    }

    /** Hobby horse: the hands hold the stick, the body bouncing with the walk and bobbing lightly when standing. */
    private static void hobbyHorse(float time, EmotePose p) {
        // Here the factor reaches 1 at walk 0.5, so the hobby horse ramps up faster than the other
        // rides.
        float moving = smooth(Math.min(1, p.walk * 2));
        // Taking the absolute value gives two bounces per sine cycle of walkPos. The pitch below
        // doubles the frequency, so it also completes one cycle per bounce.
        float gallop = Math.abs((float) Math.sin(p.walkPos * 0.6662f));
        // The idle bob fades out as moving rises, so walking replaces it rather than adding to it.
        float idle = Math.abs(wave(time, 1, 0)) * (1 - moving);
        float pitch = (float) Math.sin(p.walkPos * 0.6662f * 2);
        p.arm(EmotePose.Side.RIGHT, 58 + 6 * pitch * moving, -10).arm(EmotePose.Side.LEFT, 52 + 6 * pitch * moving, -8)
                .torso(6 + 6 * moving + 5 * pitch * moving, 0, 0).place(0.12f * gallop * moving + 0.05f * idle, 0, 0);
    }

    /** Hoverboard: standing sideways with the knees bent, the arms out for balance, leaning in while moving. */
    private static void hoverboard(float time, EmotePose p) {
        float bob = wave(time, 2.4f, 0);
        float balance = wave(time, 3.2f, 0.2f);
        float moving = smooth(Math.min(1, p.walk * 1.6f));
        float carve = wave(time, 1.6f, 0) * moving;
        p.leg(EmotePose.Side.RIGHT, 0, 22).leg(EmotePose.Side.LEFT, 0, 22).arm(EmotePose.Side.LEFT, 22 + 8 * balance + 6 * carve, 70 - 6 * moving)
                .arm(EmotePose.Side.RIGHT, 8 - 6 * balance, 44 - 6 * moving).torso(10 + 8 * moving, 0, 3 * balance).head(6, -64, 0)
                .place(0.32f + (0.035f + 0.03f * moving) * bob, 0, 0).tip(4 * carve, -7 * moving + 2 * balance, -72, HIP);
    }

    /** Jetpack: hovering with the legs dangling, tipping forward while moving. */
    private static void jetpack(float time, EmotePose p) {
        float bob = wave(time, 1.7f, 0);
        float dangle = wave(time, 2.6f, 0.3f);
        float moving = smooth(Math.min(1, p.walk * 1.6f));
        p.leg(EmotePose.Side.RIGHT, 6 + 4 * dangle, 3).leg(EmotePose.Side.LEFT, 2 - 4 * dangle, 3).arm(EmotePose.Side.RIGHT, -10 - 6 * moving, 16 + 3 * dangle)
                .arm(EmotePose.Side.LEFT, -10 - 6 * moving, 16 - 3 * dangle).torso(2 + 3 * moving, 0, 0).body(0, 0, 0).head(-3 - 16 * moving, 0, 0)
                .place(0.85f + 0.05f * bob, 0, 0).tip(3 + 12 * moving, 2 * dangle, 0, 1);
    }

    /** Cloud: seated on the cloud, leaning back on the arms, the legs swinging. */
    private static void cloudRide(float time, EmotePose p) {
        float bob = wave(time, 3.4f, 0);
        float swing = wave(time, 1.8f, 0);
        float moving = smooth(Math.min(1, p.walk * 1.6f));
        // 0.797 equals CLOUD_SEAT minus HIP (1.5 - 0.703).
        p.leg(EmotePose.Side.RIGHT, 38 + 10 * swing, 7).leg(EmotePose.Side.LEFT, 38 - 10 * swing, 7).arms(-24, 18)
                .torso(-8 + 8 * moving, 0, 0).head(4, 18 * wave(time, 6, 0.1f), 0).place(0.797f + 0.06f * bob, 0, 0).tip(0, 2 * wave(time, 3.4f, 0.25f), 0, HIP);
    }

    /** Sets the head, arms and legs to a relaxed standing pose. */
    private static EmotePose neutral(EmotePose p) {
        return p.head(0, 0, 0).arms(0, 4).legs(0, 2);
    }

    /** Shifts the hips sideways by {@code side}, spreading the legs to follow and lowering the body by the drop the spread causes. */
    private static void hips(EmotePose p, float side, float rightHip, float leftHip, float knee) {
        // The ratio is clamped to ±0.9 so asin stays defined for large shifts, which caps the
        // spread at about 64 degrees. For example, side 0.095 gives 0.095 / 0.703 ≈ 0.135, a
        // spread of about 7.8 degrees, and a lift loss of 0.703 * (1 - cos 7.8) ≈ 0.0065.
        float spread = (float) Math.toDegrees(Math.asin(Math.max(-0.9f, Math.min(0.9f, side / HIP))));
        // The knees take opposite signs of the spread, so the legs splay apart and do not both
        // lean one way.
        p.leg(EmotePose.Side.RIGHT, rightHip, knee - spread).leg(EmotePose.Side.LEFT, leftHip, knee + spread);
        // Side and lift are added to, not set. A motion that placed the body first keeps its
        // offset, and the hips shift on top of it.
        p.side += side;
        p.lift -= HIP * (1 - (float) Math.cos(Math.toRadians(spread)));
    }

    /** The leg spread, in degrees, that lowers the hips by {@code drop}. */
    static float spread(float drop) {
        // For example, drop 0.08 gives acos(0.623 / 0.703) ≈ 27.6 degrees. A drop of 0 or less
        // gives 0, and a drop of HIP or more clamps to 90.
        return (float) Math.toDegrees(Math.acos(Math.max(0, Math.min(1, (HIP - drop) / HIP))));
    }

    /** The extra arm angle that brings the hands down to the ground when the body is tipped by {@code pitch}. */
    static float groundReach(float pitch) {
        // For example, pitch 74 gives 1.375 * cos 74 / 0.75 ≈ 0.505, so acos is about 59.7
        // degrees. The clamp to 0..1 limits the result to 0..90 degrees.
        return (float) Math.toDegrees(Math.acos(Math.max(0, Math.min(1, SHOULDER * (float) Math.cos(Math.toRadians(pitch)) / ARM))));
    }

    /**
     * bp is the period in seconds and off shifts the phase by a fraction of a cycle. For example,
     * off 0.25 starts a quarter cycle later, turning the sine into a cosine.
     */
    static float wave(float time, float bp, float off) { return (float) Math.sin(TAU * (time / bp + off)); }

    /**
     * This needs a < b. If a == b the division gives infinity or NaN, and a NaN passes through
     * smooth's clamp unchanged.
     */
    static float ramp(float x, float a, float b) { return smooth((x - a) / (b - a)); }

    static float bump(float x, float a, float b) {
        // This is a half sine that is 0 outside (a, b) and peaks at 1 at the midpoint.
        return x <= a || x >= b ? 0 : (float) Math.sin(Math.PI * (x - a) / (b - a));
    }

    /** Cubic ease-in-out through 0-1. */
    static float smooth(float x) {
        x = Math.max(0, Math.min(1, x));
        // The slope is zero at both ends, so the ramps start and stop without a jolt. For example,
        // 0.5 maps to 0.5 and 0.25 maps to about 0.156.
        return x * x * (3 - 2 * x);
    }

    /**
     * t is not clamped, so values outside 0..1 extrapolate past a or b.
     */
    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
