package de.alvera.preiswaechter.cosmetics;

import java.util.Random;

/**
 * Bewegung der Geist-Hand. Der Schal flattert federnd mit der Bewegung, die
 * Finger atmen leicht um ihre Ruhelage, und ab und zu macht die Hand eine
 * Geste: von selbst im Stehen, als Gruß für neue Gesichter, zu einem Emote
 * oder zum Testen erzwungen. Winkel in Bogenmaß.
 */
public final class GhostMotion {

    /** Glieder des Schals; je Glied drei Winkel in {@link Pose#lift}. */
    static final int SCARF = 6;
    /** Wie stark ein Fingerglied höchstens beugt; der Daumen weniger. */
    static final float CURL_MAX = 1.45F, THUMB_MAX = 0.9F;
    /** Zeitkonstante, mit der Finger, Handgelenk und Gewichte ihrem Ziel folgen. */
    static final float FOLLOW = 0.09F;
    /** Pause zwischen zwei Gesten von selbst, in Sekunden. */
    static final float IDLE_MIN = 8.0F, IDLE_MORE = 10.0F;
    /** Nach einem Gruß wird so lange niemand gegrüßt. */
    static final float GREET_AGAIN = 6.0F;
    /** So lange zeigt die Vorführung jede Geste. */
    static final float SHOWN = 3.2F;

    /** Feste Handhaltungen und Blickrichtungen; die Schlüssel stehen im Mesh unter {@code ghost.aims}. */
    public enum Aim {
        NONE(null), UP("up"), FRONT("front"), PALM("palm"), DOWN("down"), HEART("heart"), BROW("brow"),
        AHEAD("ahead"), LEFT("left"), RIGHT("right");

        private final String key;

        Aim(String key) { this.key = key; }

        /** Der Schlüssel im Mesh, null für keine feste Haltung. */
        public String key() { return key; }
    }

    /**
     * Die Gesten: Dauer in Sekunden, Haltung, Beugung der Finger (0 offen, 1 Faust),
     * Spreizung (0 geschlossen, 1 Ruhe, 2 weit) und ob der Daumen dabei gestreckt bleibt.
     */
    public enum Gesture {
        WAVE(2.4F, Aim.UP, 0.05F, 1.6F, false),
        STRETCH(3.0F, Aim.UP, -0.15F, 2.0F, false),
        STOP(1.8F, Aim.FRONT, 0.0F, 0.4F, false),
        PAT(2.2F, Aim.DOWN, 0.2F, 0.8F, false),
        SALUTE(2.0F, Aim.BROW, 0.0F, 0.0F, false),
        CHEER(2.0F, Aim.UP, 0.95F, 0.5F, false),
        HEART(2.6F, Aim.HEART, 0.55F, 0.2F, false),
        GREET(2.2F, Aim.UP, 0.05F, 1.3F, false),
        SHRUG(1.8F, Aim.PALM, 0.3F, 1.4F, false),
        THUMB(1.8F, Aim.FRONT, 1.0F, 0.5F, true),
        FIST(1.6F, Aim.FRONT, 1.0F, 0.3F, false),
        DANCE(4.0F, Aim.UP, 0.4F, 1.2F, false);

        final float length;
        final Aim posture;
        final float curl;
        final float spread;
        final boolean thumb;

        Gesture(float length, Aim posture, float curl, float spread, boolean thumb) {
            this.length = length;
            this.posture = posture;
            this.curl = curl;
            this.spread = spread;
            this.thumb = thumb;
        }
    }

    /** Eingaben für einen Schritt. */
    public static final class Input {
        /** Verstrichene und laufende Zeit in Sekunden. */
        public float dt, seconds;
        /** Gehphase und Gehgeschwindigkeit. */
        public float walk, walkSpeed;
        /** Stärke der Bewegung, 0 bis 1. */
        public float amount = 1.0F;
        /** Erzwungene Geste: der Zeitpunkt (0 bis 1), an dem sie steht; negativ spielt sie ab. */
        public float hold = -1.0F;
        /** Richtung eines neuen Gesichts (links positiv), NaN für niemanden. */
        public float greet = Float.NaN;
        /** Bewegung nach vorn, links und oben; Drehung. */
        public float forward, left, up, turn;
        /** Anteil des Fliegens, 0 bis 1; Fortschritt eines Schlags. */
        public float flying, attack;
        /** Vorführung: die Gesten nacheinander, ohne Bewegung der Welt. */
        public boolean showcase;
        public boolean jumped, emoting, sneaking, swimming, sleeping, riding, hurt;
        /** Erzwungene Geste zum Testen, und die Geste eines laufenden Emotes. */
        public Gesture forced, emote;
    }

    /** Die Haltung der Hand, wie sie das Mesh liest. */
    public static final class Pose {
        /** Anteil der gefalteten und der fliegenden Haltung. */
        public float sneak, fly;
        /** Gewicht der festen Haltung und der Blickrichtung. */
        public float postureWeight, aimWeight;
        public float[] lift = new float[SCARF * 3];
        public float[] curl = new float[10];
        public float[] spread = new float[5];
        public float[] wrist = new float[3];
        public Aim posture = Aim.NONE, aim = Aim.NONE;

        /**
         * Arrays are cloned so later steps writing into this pose do not change the copy.
         */
        public Pose copy() {
            Pose c = new Pose();
            c.sneak = sneak;
            c.fly = fly;
            c.postureWeight = postureWeight;
            c.aimWeight = aimWeight;
            c.lift = lift.clone();
            c.curl = curl.clone();
            c.spread = spread.clone();
            c.wrist = wrist.clone();
            c.posture = posture;
            c.aim = aim;
            return c;
        }
    }

    private final Random random;
    private final float phase;
    /**
     * Three angles per bone at index bone*3+axis, plus their spring velocities. They are kept here
     * so the spring carries over between steps.
     */
    private final float[] lift = new float[SCARF * 3], liftSpeed = new float[SCARF * 3];
    private boolean started;

    private Gesture playing;
    private float playedFor;
    private float idleFor;
    private float nextIdle;
    /**
     * Starts at the cooldown so the first new face is greeted at once.
     */
    private float sinceGreet = GREET_AGAIN;
    private float greetBearing;
    private int shown;
    private float shownFor;

    public GhostMotion(long seed) {
        this.random = new Random(seed);
        // A random phase in 0 to 2π keeps hands with different seeds from breathing and fluttering
        // in step.
        this.phase = random.nextFloat() * 6.2831855F;
        // The first idle gesture comes after 8 to 18 seconds of standing still.
        this.nextIdle = IDLE_MIN + random.nextFloat() * IDLE_MORE;
    }

    /** Führt die Hand um {@code in.dt} weiter und schreibt die Haltung nach {@code out}. */
    public void step(Input in, float[] restCurl, float[] restSpread, Pose out) {
        // Non-finite or long frames are cut to at most 0.25 s so a hitch cannot throw the spring
        // far off.
        float dt = Float.isFinite(in.dt) ? clamp(in.dt, 0, 0.25F) : 0;
        float amount = clamp(in.amount, 0, 1);
        // Frame-rate independent smoothing: at dt 0.05 s, follow is 1 - e^(-0.05/0.09) ≈ 0.43. The
        // first step uses 1 and snaps to the targets.
        float follow = started ? 1.0F - (float) Math.exp(-dt / FOLLOW) : 1.0F;

        // Runs before time and on are computed because it advances playedFor.
        Gesture gesture = choose(in, dt);
        // Time into the gesture as 0..1, frozen for a forced gesture with a hold.
        float time = gesture == null ? 0 : in.forced != null && in.hold >= 0 ? clamp(in.hold, 0, 1)
                : clamp(playedFor / gesture.length, 0, 1);
        // The gesture fades in over its first and out over its last eighth; a held one stays full.
        float on = gesture == null ? 0 : in.forced != null && in.hold >= 0 ? 1
                : Math.min(1, Math.min(time, 1 - time) * 8) * amount;

        out.sneak = ease(out.sneak, in.sneaking || in.sleeping ? 1 : 0, follow);
        out.fly = ease(out.fly, clamp(Math.max(in.flying, in.swimming ? 0.6F : 0), 0, 1), follow);

        // Posture and aim: the gesture's hand position, and for a greeting the way to the new face.
        if (gesture != null) out.posture = gesture.posture;
        // on is 0.5 at 1/16 of the gesture and full from 1/8 to 7/8, scaled by amount.
        out.postureWeight = ease(out.postureWeight, on, follow);
        // Greeting bearings beyond ±0.35 turn left or right; smaller ones look ahead.
        Aim aim = gesture == Gesture.GREET
                ? greetBearing > 0.35F ? Aim.LEFT : greetBearing < -0.35F ? Aim.RIGHT : Aim.AHEAD : Aim.NONE;
        // Posture and aim stay set after the gesture ends, so the weights fade out on the last
        // shape.
        if (aim != Aim.NONE) out.aim = aim;
        // At bearing 0.2 the aim weight is on × 0.7. From 0.5 upward it is the full on.
        out.aimWeight = ease(out.aimWeight, aim == Aim.NONE ? 0 : on * Math.min(1, 0.5F + Math.abs(greetBearing)), follow);

        // Fingers: a slow breath around the rest, bent and spread towards the gesture's shape.
        float breath = 0.06F * amount * (float) Math.sin(in.seconds * 1.7F + phase);
        // A swing closes the fist within the first third of the attack: attack 0.2 gives 0.6.
        float fist = in.attack > 0 ? clamp(in.attack * 3, 0, 1) * amount : 0;
        for (int i = 0; i < out.curl.length; i++) {
            float rest = i < restCurl.length ? restCurl[i] : 0;
            // Entries 0 and 1 belong to the thumb, which bends at most THUMB_MAX.
            boolean thumb = i < 2;
            float most = thumb ? THUMB_MAX : CURL_MAX;
            // A gesture with a straight thumb opens the thumb slightly past rest.
            float bend = gesture == null ? 0 : thumb && gesture.thumb ? -0.1F : gesture.curl;
            if (gesture == Gesture.DANCE) bend += 0.3F * (float) Math.sin(in.seconds * 9 + i);
            // The attack fist overrides any weaker gesture bend.
            bend = Math.max(bend * on, fist);
            // bend 0 keeps the rest angle, 1 reaches the maximum, and negative values open past
            // rest. Odd entries breathe half as much again.
            float target = rest + bend * (most - rest) + breath * (1 + (i % 2) * 0.5F);
            out.curl[i] = ease(out.curl[i], target, follow);
        }
        for (int f = 0; f < out.spread.length; f++) {
            float rest = f < restSpread.length ? restSpread[f] : 0;
            // With on at 0, wide is 1 and the finger rests at restSpread.
            float wide = gesture == null ? 1 : 1 + (gesture.spread - 1) * on;
            out.spread[f] = ease(out.spread[f], rest * wide, follow);
        }

        // The wrist: each gesture's own motion on top of a little sway with the walk.
        float[] wrist = wrist(gesture, time, in.seconds);
        float sway = 0.08F * clamp(in.walkSpeed, 0, 1) * (float) Math.sin(in.walk * 0.6662F + phase);
        // A hit bends the wrist back regardless of any gesture.
        float flinch = in.hurt ? -0.35F : 0;
        out.wrist[0] = ease(out.wrist[0], wrist[0] * on + flinch, follow);
        out.wrist[1] = ease(out.wrist[1], wrist[1] * on, follow);
        out.wrist[2] = ease(out.wrist[2], wrist[2] * on + sway * amount, follow);

        scarf(in, dt, amount);
        // Copies only as many angles as both arrays hold.
        System.arraycopy(lift, 0, out.lift, 0, Math.min(lift.length, out.lift.length));
        // Set last, so the whole first step snaps instead of easing.
        started = true;
    }

    /** Which gesture plays now: forced, from an emote, a greeting, a reaction or one from idling. */
    private Gesture choose(Input in, float dt) {
        // The greet cooldown counts on every step, including during gestures.
        sinceGreet += dt;
        if (in.forced != null) {
            // Switching restarts the new gesture, and the modulo loops it while it stays forced.
            if (playing != in.forced) playedFor = 0;
            playing = in.forced;
            playedFor = (playedFor + dt) % playing.length;
            return playing;
        }
        if (in.showcase) {
            // The showcase walks through every gesture in turn, each stretched to the same time.
            shownFor += dt;
            if (playing == null || shownFor >= SHOWN) {
                // shown walks through the enum order and wraps around.
                playing = Gesture.values()[shown++ % Gesture.values().length];
                shownFor = 0;
            }
            // Every gesture gets SHOWN seconds: DANCE plays 4 s of motion in 3.2 s, and STOP
            // stretches 1.8 s over 3.2 s.
            playedFor = shownFor / SHOWN * playing.length;
            return playing;
        }
        if (in.sleeping) {
            // Sleeping drops the running gesture, and it does not resume on waking.
            playing = null;
            return null;
        }
        if (in.emoting && in.emote != null) {
            // An emote's gesture loops for as long as the emote runs.
            if (playing != in.emote) playedFor = 0;
            playing = in.emote;
            playedFor = (playedFor + dt) % playing.length;
            return playing;
        }
        // A running gesture finishes before a new one is picked, so a new face or a jump waits.
        if (playing != null) {
            playedFor += dt;
            if (playedFor < playing.length) return playing;
            playing = null;
        }
        Gesture next = null;
        // A greeting beats a jump cheer, which beats idling. A jump cheers only 30 % of the time.
        if (!Float.isNaN(in.greet) && sinceGreet >= GREET_AGAIN) {
            next = Gesture.GREET;
            greetBearing = in.greet;
            sinceGreet = 0;
        } else if (in.jumped && random.nextFloat() < 0.3F) {
            next = Gesture.CHEER;
        } else {
            boolean still = in.walkSpeed < 0.1F && in.flying < 0.1F && !in.riding && !in.swimming;
            // Any walking, flying, riding or swimming resets the idle time.
            idleFor = still ? idleFor + dt : 0;
            if (idleFor >= nextIdle) {
                // STOP, PAT, SALUTE, FIST, DANCE, CHEER and GREET never come from idling.
                Gesture[] idle = {Gesture.WAVE, Gesture.STRETCH, Gesture.SHRUG, Gesture.THUMB, Gesture.HEART};
                next = idle[random.nextInt(idle.length)];
                idleFor = 0;
                nextIdle = IDLE_MIN + random.nextFloat() * IDLE_MORE;
            }
        }
        if (next != null) {
            playing = next;
            playedFor = 0;
        }
        return playing;
    }

    /** The wrist angles a gesture moves through, at time 0..1 into it. */
    private static float[] wrist(Gesture gesture, float time, float seconds) {
        if (gesture == null) return new float[3];
        // cycle is seconds into the gesture, so the rates are radians per second: 15.7 swings
        // about 2.5 times a second.
        float cycle = time * gesture.length;
        return switch (gesture) {
            case WAVE, GREET -> new float[] {0, 0, 0.5F * (float) Math.sin(cycle * 15.7F)};
            case STRETCH -> new float[] {-0.5F * (float) Math.sin(Math.PI * time), 0, 0};
            // abs keeps the pat on one side, two beats per sine period.
            case PAT -> new float[] {0.4F * Math.abs((float) Math.sin(cycle * 9.4F)), 0, 0};
            case CHEER -> new float[] {0.35F * (float) Math.sin(cycle * 12.6F), 0, 0};
            case SHRUG -> new float[] {-0.3F * (float) Math.sin(Math.PI * time), 0, 0.25F};
            case FIST -> new float[] {0, 0, 0.12F * (float) Math.sin(cycle * 25F)};
            // DANCE follows the running clock instead of gesture time, so it keeps moving even
            // while held.
            case DANCE -> new float[] {0.25F * (float) Math.sin(seconds * 6.3F), 0.3F * (float) Math.sin(seconds * 3.1F),
                    0.4F * (float) Math.sin(seconds * 6.3F + 1.5F)};
            case SALUTE -> new float[] {0.1F * (float) Math.sin(Math.PI * time), 0, 0};
            // STOP, HEART and THUMB hold the wrist still.
            default -> new float[3];
        };
    }

    /** The scarf: each bone springs towards a lift from the motion, with a flutter running down it. */
    private void scarf(Input in, float dt, float amount) {
        boolean still = in.showcase || in.sleeping;
        float fly = clamp(in.flying, 0, 1);
        // Speed adds the forward and sideways magnitudes, capped at 12.
        float speed = still ? 0 : clamp(Math.abs(in.forward) + Math.abs(in.left), 0, 12);
        for (int i = 0; i < SCARF; i++) {
            // down grows from 1/6 at the base to 1 at the tip and scales every lift and flutter.
            float down = (i + 1) / (float) SCARF;
            // The - i * 0.7 phase lag makes the flutter travel down the scarf.
            float flutter = (0.05F + 0.02F * speed + 0.12F * fly) * down
                    * (float) Math.sin(in.seconds * (3.1F + 2 * fly) + phase - i * 0.7F);
            float back = still ? 0 : clamp(0.045F * in.forward - 0.03F * in.up, -0.3F, 0.9F) * down;
            float side = still ? 0 : clamp(-0.04F * in.left + 0.05F * in.turn, -0.5F, 0.5F) * down;
            float[] target = {amount * (back + flutter), amount * flutter * 0.5F, amount * side};
            for (int a = 0; a < 3; a++) {
                int k = i * 3 + a;
                if (!started) {
                    // On the first step each bone starts at its target with zero velocity.
                    lift[k] = target[a];
                    continue;
                }
                // A damped spring, softer towards the end of the scarf.
                float quick = 9.0F - 4.0F * down;
                // Damping ratio 0.45 with stiffness quick², where quick runs from about 8.3 at the
                // base to 5 at the tip. Velocity is updated before position.
                liftSpeed[k] += (quick * quick * (target[a] - lift[k]) - 2 * 0.45F * quick * liftSpeed[k]) * dt;
                // Clamped to ±1.2 rad. The velocity is not reset at the limit.
                lift[k] = clamp(lift[k] + liftSpeed[k] * dt, -1.2F, 1.2F);
            }
        }
    }

    /**
     * share 1 jumps to the target, and 0 stays put.
     */
    private static float ease(float current, float target, float share) {
        return current + (target - current) * share;
    }

    private static float clamp(float v, float lo, float hi) {
        // A NaN input returns NaN, since both comparisons are false.
        return v < lo ? lo : v > hi ? hi : v;
    }
}
