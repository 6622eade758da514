package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.friends.FriendKind;

import java.util.Random;

import net.minecraft.class_2960;

/** Purely cosmetic little acts for the Mimis.
 *
 * <p>A mimi sometimes acts something out (stretching, waving, clapping, dancing...) whenever it is
 * busy with nothing important. The act ends as soon as she has something else to do. */
final class FriendEmotes {
    /** The repertoire. Ordinals travel in {@link FriendsWorld.Mimi#emote}, so APPEND ONLY. */
    enum Emote {
        STRETCH(2.6F, false),    // at arm's length, with a little wriggle
        WAVE(2.2F, false),       // cheerful hello
        CLAP(1.8F, false),       // applause with a few sparks
        LOOK_OUT(3.2F, false),   // little hand over the brow
        SIT(7.0F, true),         // drops to the floor and dangles her legs
        SPIN(1.3F, true),        // pirouette
        FLIP(1.0F, true),        // somersault
        CARTWHEEL(1.2F, true),   // cartwheel
        DANCE(4.0F, true),       // dance
        STARGAZE(3.6F, true),    // head back, gazing upward
        BUTTERFLY(4.6F, true);   // watches a butterfly flutter in front of her

        final float length;
        final boolean onFoot; // needs her feet planted: sitting, spinning...

        Emote(float length, boolean onFoot) {
            this.length = length;
            this.onFoot = onFoot;
        }
    }

    /** Fade time of the ease in and out, so acts neither pop on nor off. */
    private static final float BLEND = 0.35F;

    private static final Emote[] ALL = Emote.values();
    private static final Random RANDOM = new Random();

    private static final class_2960 NOTE = class_2960.method_60656("textures/particle/note.png");

    private FriendEmotes() {
    }

    private static float sin(float v) {
        return (float) Math.sin(v);
    }

    /** Weight of the act: fades in and out over {@code blend} seconds at both ends, smoothstepped (3t^2-2t^3). */
    private static float ease(float emoteTime, float length, float blend) {
        // Product of a fade-in ramp and a fade-out ramp, each clamped to 1, so the weight is 1 in
        // the middle and 0 at both ends. With blend 0.35 and length 2.6, t = 0.1 gives 0.1/0.35 ≈
        // 0.29 before smoothing. Past the length the second ramp goes negative and the outer max
        // clamps it to 0.
        float t = Math.max(0, Math.min(1, emoteTime / blend) * Math.min(1, (length - emoteTime) / blend));
        return t * t * (3 - 2 * t);
    }

    static Emote of(FriendsWorld.Mimi mimi) {
        // Any value outside the ordinal range, including the -1 set when an act ends, counts as no
        // act running.
        return mimi.emote >= 0 && mimi.emote < ALL.length ? ALL[mimi.emote] : null;
    }

    // ---- brain: choose actions and end them ----

    /** Advances a mimi by dt: ends the running act when it is over or she gets busy,
     *  otherwise counts the wait down and picks a new act. */
    static void tick(FriendsWorld.Mimi mimi, FriendKind.Place place, float dt) {
        // Anything that already drives her pose or body counts as busy: sleep, cheering, waving,
        // love, games, scenes, matches, posing, sitting beside someone, or a kind that holds or
        // rides something.
        boolean busy = mimi.asleep || mimi.cheer > 0 || mimi.wave > 0 || mimi.love > 0
                || mimi.game != null || mimi.scene != null || mimi.match || mimi.posing > 0
                || place == FriendKind.Place.BESIDE || holds(mimi.kind);
        // Floor acts are only allowed for a walker standing on the ground. Every other kind or
        // place gets only the standing acts.
        boolean safePlace = mimi.kind == FriendKind.WALK && place == FriendKind.Place.GROUND;
        Emote emote = of(mimi);
        if (emote != null) {
            mimi.emoteTime += dt;
            // Floor acts stop as soon as she moves, follows, or is no longer a walker on the ground.
            boolean noRoom = emote.onFoot && (mimi.speed > 0.35F || mimi.following || !safePlace);
            if (mimi.emoteTime >= emote.length || busy || noRoom) {
                mimi.emote = -1;
                // After an act ends she waits a random 7 to 21 seconds before she can start
                // another.
                mimi.emoteWait = 7 + RANDOM.nextFloat() * 14;
            }
            return;
        }
        // Busy, or moving on the ground or in the air: keep at least 2s of waiting left.
        if (busy || (place == FriendKind.Place.GROUND || place == FriendKind.Place.AIR)
                && (mimi.speed > 0.15F || mimi.going)) {
            mimi.emoteWait = Math.max(mimi.emoteWait, 2);
            return;
        }
        mimi.emoteWait -= dt;
        if (mimi.emoteWait > 0) {
            return;
        }
        // Pick an act she is actually able to perform (floor acts only with feet planted).
        Emote next;
        // This always ends, because the first four acts are not floor acts and can be picked
        // anywhere.
        do {
            next = ALL[RANDOM.nextInt(ALL.length)];
        } while (next.onFoot && !safePlace);
        // The ordinal is stored, which is why the enum may only ever be appended to.
        mimi.emote = next.ordinal();
        mimi.emoteTime = 0;
    }

    private static boolean holds(FriendKind kind) {
        return kind == FriendKind.BALLOON || kind == FriendKind.UMBRELLA
                || kind == FriendKind.SHOOTING_STAR || kind == FriendKind.SKY_LANTERN
                || kind == FriendKind.PARAGLIDER || kind == FriendKind.SHULKER
                || kind == FriendKind.GOKART || kind == FriendKind.SCOOTER
                || kind == FriendKind.TRICYCLE;
    }

    // ---- pose overrides ----

    /** Overrides the pose for the running act — false if none is active (the pose is left untouched). */
    static boolean pose(FriendFigure.Pose pose, FriendsWorld.Mimi mimi) {
        Emote emote = of(mimi);
        if (emote == null) {
            return false;
        }
        float t = mimi.emoteTime;
        float w = ease(t, emote.length, BLEND);
        switch (emote) {
            case STRETCH -> {
                // Arms overhead with a little wriggle.
                pose.rightArmX = mix(pose.rightArmX, -2.9F, w);
                pose.leftArmX = mix(pose.leftArmX, -2.9F, w);
                pose.rightArmZ = mix(pose.rightArmZ, 0.55F + 0.10F * sin(t * 2), w);
                pose.leftArmZ = mix(pose.leftArmZ, -0.55F - 0.10F * sin(t * 2), w);
                pose.headPitch = mix(pose.headPitch, -0.45F, w);
                pose.headRoll = mix(pose.headRoll, 0.12F * sin(t * 1.5F), w);
            }
            case WAVE -> {
                pose.rightArmX = mix(pose.rightArmX, -2.7F, w);
                pose.rightArmZ = mix(pose.rightArmZ, -0.15F + 0.5F * sin(t * 13), w);
                pose.headRoll = mix(pose.headRoll, 0.15F, w);
            }
            case CLAP -> {
                float clap = 0.5F + 0.5F * sin(t * 19);
                pose.rightArmX = mix(pose.rightArmX, -1.35F, w);
                pose.leftArmX = mix(pose.leftArmX, -1.35F, w);
                pose.rightArmZ = mix(pose.rightArmZ, -0.45F + 0.45F * clap, w);
                pose.leftArmZ = mix(pose.leftArmZ, 0.45F - 0.45F * clap, w);
                pose.headPitch = mix(pose.headPitch, -0.15F, w);
            }
            case LOOK_OUT -> {
                pose.rightArmX = mix(pose.rightArmX, -2.45F, w); // hand over the brow
                pose.rightArmZ = mix(pose.rightArmZ, 0.65F, w);
                pose.headYaw = mix(pose.headYaw, 0.9F * sin(t * 1.4F), w);
                pose.headPitch = mix(pose.headPitch, -0.15F, w);
            }
            case SIT -> {
                pose.sit(); // drop to the floor and dangle her legs
                pose.rightLegX = -1.35F + 0.25F * sin(t * 3.1F);
                pose.leftLegX = -1.35F + 0.25F * sin(t * 3.1F + 2.2F);
                pose.rightArmX = mix(pose.rightArmX, 0.55F, w); // hands in her lap
                pose.leftArmX = mix(pose.leftArmX, 0.55F, w);
                pose.rightArmZ = mix(pose.rightArmZ, 0.35F, w);
                pose.leftArmZ = mix(pose.leftArmZ, -0.35F, w);
                pose.headYaw = mix(pose.headYaw, 0.5F * sin(t * 0.7F), w); // looks around
            }
            case SPIN -> {
                pose.rightArmZ = mix(pose.rightArmZ, 1.25F, w); // arms out
                pose.leftArmZ = mix(pose.leftArmZ, -1.25F, w);
                pose.leftArmX = 0;
                pose.rightArmX = 0;
                // Mixed from 0 rather than from the walk pose, so the legs ignore the walking
                // swing. The left leg and both arm X values are set outright, with no blend.
                pose.rightLegX = mix(0, -0.6F, w); // a little dancing step
                pose.leftLegX = 0.1F;
            }
            case FLIP -> {
                // Arms up, legs tucked.
                pose.rightArmX = pose.leftArmX = mix(pose.rightArmX, -2.7F, w);
                pose.rightArmZ = 0.35F;
                pose.leftArmZ = -0.35F;
                // Legs blend from 0 rather than from the incoming pose, so any walking leg swing
                // is dropped during the flip.
                pose.rightLegX = pose.leftLegX = mix(0, -1.1F, w);
            }
            case CARTWHEEL -> {
                // Arms stretched out to the sides, legs spread
                pose.leftArmX = pose.rightArmX = 0;
                pose.rightArmZ = mix(pose.rightArmZ, 2.6F, w);
                pose.leftArmZ = mix(pose.leftArmZ, -2.6F, w);
                pose.rightLegZ = mix(0, 0.6F, w);
                pose.leftLegZ = mix(0, -0.6F, w);
            }
            case DANCE -> {
                float sway = sin(t * 8);
                pose.rightArmX = mix(pose.rightArmX, -2.2F + 0.9F * sway, w);
                pose.leftArmX = mix(pose.leftArmX, -2.2F - 0.9F * sway, w);
                pose.rightArmZ = mix(pose.rightArmZ, 0.45F, w);
                pose.leftArmZ = mix(pose.leftArmZ, -0.45F, w);
                pose.headRoll = mix(pose.headRoll, 0.28F * sway, w);
                // The leg swing is scaled by w directly instead of being mixed, so it starts from
                // 0, not from the current stride.
                pose.rightLegX = 0.45F * sway * w;
                pose.leftLegX = -0.45F * sway * w;
            }
            case STARGAZE -> {
                pose.headPitch = mix(pose.headPitch, -0.85F, w);
                pose.rightArmX = mix(pose.rightArmX, -2.95F, w); // arm raised high
                pose.rightArmZ = mix(pose.rightArmZ, -0.10F, w);
                pose.leftArmX = mix(pose.leftArmX, 0.2F, w);
                pose.headYaw = mix(pose.headYaw, 0.25F * sin(t * 0.8F), w);
            }
            case BUTTERFLY -> {
                // The head follows the butterfly; for the last 0.5s of every 1.5s she reaches up for it.
                float[] spot = butterfly(mimi, t);
                pose.headYaw = mix(pose.headYaw, spot[3], w);
                pose.headPitch = mix(pose.headPitch, spot[4], w);
                // This is true for the last half second of each 1.5 second cycle, for example t =
                // 1.2 or t = 2.8.
                boolean up = t % 1.5F > 1.0F;
                pose.rightArmX = mix(pose.rightArmX, up ? -2.50F : -1.60F, w);
                pose.leftArmX = mix(pose.leftArmX, up ? -2.50F : -1.40F, w);
                pose.rightArmZ = mix(pose.rightArmZ, up ? -0.40F : 0.20F, w);
                pose.leftArmZ = mix(pose.leftArmZ, up ? 0.40F : -0.20F, w);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // ---- body overrides ----

    /** 正在执行地面动作（坐下、转圈、后空翻、侧手翻、跳舞）时的整身位移：抬高、翻转、转动与平移 */
    static final class Motion {
        float lift;   // 抬高（方块）
        float pitch;  // 前后翻转（度）
        float roll;   // 侧向翻转（度）
        float turn;   // 水平转动（度）
        float ahead;  // 前后位移（方块，沿朝向）
        float side;   // 侧向位移（方块，身体侧面）
        boolean sit;  // 坐下
    }

    /**
     * There is one shared instance, so every call overwrites the last result. A caller must use it
     * before the next call.
     */
    private static final Motion MOTION = new Motion();

    /** Whole-body motion of the running floor act, or null. The shared instance is reset on each call. */
    static Motion body(FriendsWorld.Mimi mimi, float partialTick) {
        Emote emote = of(mimi);
        if (emote == null || !emote.onFoot) {
            return null;
        }
        // Every field is cleared first, because the shared instance still holds the previous
        // mimi's values.
        Motion motion = MOTION;
        motion.lift = 0;
        motion.pitch = 0;
        motion.roll = 0;
        motion.turn = 0;
        motion.ahead = 0;
        motion.side = 0;
        motion.sit = false;
        float t = mimi.emoteTime;
        // The pivot distance, and every lift and drift below, scale with partialTick, so a value
        // of 0 leaves only the rotation.
        float ease = 0.26F * partialTick; // distance of the flip pivot
        switch (emote) {
            // She is only seated between 0.3 seconds in and 0.3 seconds before the end, which
            // lines up with the pose fading in and out.
            case SIT -> motion.sit = t > 0.3F && t < emote.length - 0.3F;
            case SPIN -> {
                // One full turn over the whole act, with a small hop.
                float p = smooth(t / emote.length);
                motion.turn = 360 * p;
                motion.lift = 0.05F * partialTick * sin((float) Math.PI * p);
            }
            case FLIP -> {
                // Somersault about her sideways axis, lifting clearly off the ground.
                float p = smooth(Math.min(1F, Math.max(0F, (t - 0.1F) / 0.8F)));
                float angle = -360 * p;
                motion.lift = 0.3F * partialTick * sin((float) Math.PI * p);
                flipAbout(motion, angle, ease, false);
            }
            case CARTWHEEL -> {
                // Rolls over sideways about her forward axis
                float p = smooth(Math.min(1F, t / emote.length));
                float angle = 360 * p;
                motion.lift = 0.08F * partialTick * sin((float) Math.PI * p); // small hop
                flipAbout(motion, angle, ease, true);
                // The drift is added after flipAbout, because flipAbout assigns side rather than
                // adding to it.
                motion.side += 0.25F * partialTick * sin((float) Math.PI * p); // drifts sideways
            }
            case DANCE -> {
                // Bounces to the beat and sways from side to side.
                motion.lift = Math.abs(sin(t * 8)) * 0.040F * partialTick;
                motion.turn = 25 * sin(t * 4);
            }
            default -> {
            }
        }
        return motion;
    }

    /** Tilts the body by {@code angle} degrees and shifts it so it turns about a pivot {@code ease}
     *  blocks away instead of about its feet: the rise and the offset follow the angle. */
    private static void flipAbout(Motion motion, float angle, float ease, boolean side) {
        double rad = Math.toRadians(angle);
        // For a 90 degree angle the rise is the pivot distance and the sweep is the pivot distance
        // too. At 180 degrees the rise is twice the pivot distance and the sweep is 0.
        float depth = ease * (1 - (float) Math.cos(rad)); // vertical rise
        float sweep = ease * (float) Math.sin(rad);       // offset along the flip direction
        motion.lift += depth;
        if (side) {
            motion.roll = angle;
            motion.side = sweep;
        } else {
            motion.pitch = angle;
            // The sweep is negated for the forward flip, so the body moves opposite to the sine of
            // the angle.
            motion.ahead = -sweep;
        }
    }

    private static float smooth(float p) {
        float t = Math.max(0, Math.min(1, p));
        return t * t * (3 - 2 * t);
    }

    private static float mix(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** Butterfly position in front of her — x (sideways), y (up), z (forward) — plus the head
     *  yaw/pitch that looks at it, clamped. Returns {x, y, z, yaw, pitch}. */
    private static float[] butterfly(FriendsWorld.Mimi mimi, float t) {
        float k = t * 2.1F + mimi.seed; // per-mimi offset, so not two in sync
        float x = 0.22F * sin(k * 1.3F);
        float y = 0.62F + 0.12F * sin(k * 2.7F);
        float z = 0.18F + 0.10F * sin(k);
        // Yaw is clamped to ±1.1 and pitch to between -0.8 and 0.4, so the head never turns past
        // those limits however the butterfly moves.
        float yaw = (float) Math.atan2(-x, z);
        // The butterfly height is measured from 0.42, where the eyes are taken to be. A higher
        // butterfly gives a more negative pitch.
        float pitch = -(float) Math.atan2(y - 0.42F, Math.hypot(x, z));
        return new float[]{x, y, z, Math.max(-1.1F, Math.min(1.1F, yaw)), Math.max(-0.8F, Math.min(0.4F, pitch))};
    }

    // ---- little effects around her ----

    static void draw(ArsenalStage stage, FriendsWorld.Mimi mimi,
                     float rx, float y, float rz, float bob, float s) {
        Emote emote = of(mimi);
        if (emote == null) {
            return;
        }
        float t = mimi.emoteTime;
        switch (emote) {
            case CLAP -> {
                // Sparks from the clapping.
                if (stage.random.nextFloat() < s * 3.0F) {
                    FriendsWorld.glint(stage.camX + rx, stage.camY + y + 0.32 * bob, stage.camZ + rz,
                            0xFFFFF4C0, 0.025F * bob, -0.2F);
                }
            }
            case DANCE -> {
                // Music notes while she dances.
                if (stage.random.nextFloat() < s * 1.8F) {
                    int color = new int[]{0xFFFF6FB0, 0xFF6FD8FF, 0xFFFFD84F, 0xFF8BFF7A}[stage.random.nextInt(4)];
                    FriendsWorld.puff(stage.camX + rx, stage.camY + y + 0.6 * bob, stage.camZ + rz,
                            NOTE, color, 0.06F * bob, false);
                }
            }
            case STARGAZE -> {
                // Twinkles above her head.
                if (stage.random.nextFloat() < s * 2.0F) {
                    FriendsWorld.glint(stage.camX + rx + stage.spread(0.25F) * bob,
                            stage.camY + y + (1.1 + stage.random.nextFloat() * 0.4) * bob,
                            stage.camZ + rz + stage.spread(0.25F) * bob,
                            0xFFFFF4C0, 0.03F * bob, -0.05F);
                }
            }
            case BUTTERFLY -> {
                // A tiny butterfly fluttering in front of her: two wing glows and a light
                float[] spot = butterfly(mimi, t);
                double a = Math.toRadians(mimi.yaw);
                // The butterfly's offset is rotated by her yaw into world space, and then
                // everything is scaled by bob.
                float fwdZ = (float) (Math.cos(a) * spot[2] - Math.sin(a) * spot[0]) * bob;
                float px = rx + (float) (-Math.sin(a) * spot[2] - Math.cos(a) * spot[0]) * bob;
                float py = y + spot[1] * bob;
                float pz = rz + fwdZ;
                // sin(t * 26) completes 26 / 2π, roughly 4.1 cycles, each second.
                float beat = 0.5F + 0.5F * sin(t * 26F); // wingbeat ~4/s
                int color = WorldQuads.mix(0xFFFF9AD0, 0xFFFF9AD0, 0F, 0.90F); // soft pink
                // The half-spread between the wings swings between 40% and 100% of 0.022 * bob
                // with the beat, giving the flapping look.
                float half = 0.022F * bob * (0.4F + 0.6F * beat);
                stage.glow(ShowEffects.SOFT, px - stage.right.x * half, py - stage.right.y * half, pz - stage.right.z * half,
                        0.020F * bob, 0F, color);
                stage.glow(ShowEffects.SOFT, px + stage.right.x * half, py + stage.right.y * half, pz + stage.right.z * half,
                        0.020F * bob, 0F, color);
                stage.light(px, py, pz, 0.04F * bob, 0x60FFD0F0);
            }
            default -> {
            }
        }
    }
}
