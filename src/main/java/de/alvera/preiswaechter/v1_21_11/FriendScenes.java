/*
 * Runs short group choreographies for friendly Mimis. update starts a scene from free Mimis near a
 * random anchor, advances each scene's clock, and ends a scene when its cast breaks up or its time
 * runs out. Each tick, move calls cue to work out where a cast member should stand and how it
 * poses at the current scene time; pose, sitting, lift, pitch and roll read that cue back for
 * rendering. events fires sounds and particles at set scene times, using each scene's fired
 * bitmask so a moment triggers only once, while held and draw render hand items and the props that
 * stand in the world. All state sits in static fields shared by these calls, and a scene counts as
 * playing only after its whole cast has reached its marks.
 */
package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.friends.FriendKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * Short scenes that several friendly Mimis play together. {@link FriendsWorld}
 * places the Mimis; this class hands out their cues, fires the scene events and
 * draws the scene props.
 */
final class FriendScenes {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private FriendScenes() {
    }

    /**
     * Prop codes stored in Cue.prop, where 0 means no prop; held switches on these codes to draw
     * the matching object.
     */
    private static final int UMBRELLA_PROP = 1;
    private static final int BOOK_PROP = 2;
    private static final int BIG_COOKIE = 3;
    private static final int PLANE_PROP = 4;
    private static final int BLOCK_PROP = 5;
    private static final int NOSE_BUBBLE = 6;

    /**
     * Each kind carries its smallest and largest cast and its running time in seconds. start picks
     * a cast size between least and most, both included, and update ends the scene once the clock
     * passes length.
     */
    enum Kind {
        /**
         * The only kind with least 1, so when no free neighbour is near the anchor, start can
         * still choose it.
         */
        PICNIC(1, 3, 14f),
        BUBBLES(2, 2, 11f),
        BUILD(2, 3, 14f),
        COOKIE(2, 2, 13f),
        WHISPER(2, 2, 8f),
        UMBRELLA(2, 3, 14f),
        PRANK(2, 2, 10f),
        ORCHESTRA(2, 3, 13f),
        /**
         * CONGA and PHOTO need three Mimis, so start offers them only when at least two other free
         * Mimis are near the anchor.
         */
        CONGA(3, 6, 15f),
        PHOTO(3, 6, 12f),
        ACROBATICS(2, 3, 11f),
        PAPER_PLANE(2, 2, 10f),
        /** One reads from a book on a stump, the others listen. */
        STORY(2, 3, 15f);

        /**
         * Inclusive cast bounds: start computes size = least + nextInt(most - least + 1), so CONGA
         * gets 3 to 6.
         */
        final int least;
        final int most;
        /**
         * Seconds of play counted from the moment the whole cast is in place; many choreographies
         * time their endings against it, such as length - 2.4 for the picnic.
         */
        final float length;

        Kind(int least, int most, float length) {
            this.least = least;
            this.most = most;
            this.length = length;
        }
    }

    /** One running show. */
    static final class Scene {

        /**
         * Cast order sets the roles: index i becomes mimi.role and picks that part of the
         * choreography.
         */
        final Kind kind;
        final List<FriendsWorld.Mimi> cast;
        /**
         * Scene center; cy is the ground height found by groundBelow in start, and props are drawn
         * relative to it.
         */
        final double cx;
        final double cy;
        final double cz;
        // Forward points from the center toward the owner, side is at right angles to it.
        final double fx;
        final double fz;
        final double sx;
        final double sz;
        /**
         * Owner position captured when the scene starts; the frame and the conga ring do not
         * follow the owner after that.
         */
        final double ox;
        final double oz;

        /**
         * Starts at -5 so the cast gets five seconds to walk to their marks. update resets it to 0
         * once everyone is in place, and drops the scene if it reaches 0 first.
         */
        float t = -5f;
        /**
         * False during the walk-in; cue then evaluates at time 0, and the pose and render queries
         * report nothing.
         */
        boolean playing;
        /**
         * One bit per at() slot id, so ids must stay between 0 and 63, and each id fires once per
         * scene.
         */
        long fired;
        /**
         * Countdown for repeating effects, shared by the whole scene: events lowers it every tick,
         * and whichever branch fires sets the next interval.
         */
        float nextEvent;
        /**
         * One value in 0..65535 per cast member, rolled once, so choices like food, crumb colour
         * or photo pose stay fixed for the whole scene.
         */
        final int[] dice;
        /**
         * Each entry holds x, y, z, velocity x, y, z, age and lifetime, as filled in by
         * bubbleEvents.
         */
        final List<float[]> bubbles = new ArrayList<>();
        /**
         * Position of the last bubble while it drifts to the pricker's nose; null before 7 s and
         * after it pops.
         */
        float[] noseBubble;
        /**
         * x, y, z, yaw and pitch of the paper plane in flight, or null while it is not flying;
         * events writes it and draw reads it.
         */
        float[] plane;
        /**
         * Set for scenes started through force or retry; only these stop at the hold time.
         */
        boolean asked;

        /**
         * Builds the scene frame: forward is the unit vector from center to owner, and side is
         * forward turned by a right angle. Example: center (0, 0) and owner (0, 3) give forward
         * (0, 1) and side (-1, 0).
         */
        Scene(Kind kind, List<FriendsWorld.Mimi> cast, double cx, double cy, double cz, double ox, double oz) {
            this.kind = kind;
            this.cast = cast;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.ox = ox;
            this.oz = oz;
            double dx = ox - cx;
            double dz = oz - cz;
            double len = Math.sqrt(dx * dx + dz * dz);
            // Owner within a millimetre of the center: forward becomes +z rather than dividing by
            // an almost zero length.
            if (len < 0.001) {
                dx = 0;
                dz = 1;
                len = 1;
            }
            this.fx = dx / len;
            this.fz = dz / len;
            // Side = (-fz, fx), so side and forward are unit length and at right angles. Dot
            // products with (sx, sz) and (fx, fz) therefore turn a world offset back into u and v,
            // as bubbles and paperPlane do.
            this.sx = -this.fz;
            this.sz = this.fx;
            // One die per cast member, indexed by role.
            this.dice = new int[cast.size()];
            for (int i = 0; i < this.dice.length; i++) {
                this.dice[i] = RANDOM.nextInt(1 << 16);
            }
        }

        /** Scene point: u sideways, v toward the owner. */
        double x(double u, double v) {
            // Example with center (10, 5), side (-1, 0) and forward (0, 1): x(0.3, 0.5) is 9.7 and
            // z(0.3, 0.5) is 5.5.
            return cx + sx * u + fx * v;
        }

        double z(double u, double v) {
            return cz + sz * u + fz * v;
        }

        /** True once when the scene reaches time slot {@code id}. */
        boolean at(float time, int id) {
            // Fires the first time t reaches time, then sets the id bit, so later calls with that
            // id return false even while the clock is held. Two different times given the same id
            // share one firing.
            if (t >= time && (fired & (1L << id)) == 0) {
                fired |= 1L << id;
                return true;
            }
            return false;
        }
    }

    /** Where the Mimi has to be in the show and how it stands. */
    static final class Cue {

        /**
         * Mark in scene coordinates: u along side, v toward the owner. Used unless world is set.
         */
        double u;
        double v;
        /**
         * When true, wx and wz give the mark directly in world coordinates; used for marks that
         * track moving things such as bubbles, the ring of the conga or the Mimi's own spot.
         */
        boolean world;
        double wx;
        double wz;
        /**
         * Walk speed in blocks per second once the scene plays; before that, move uses 2.4 for
         * everyone.
         */
        float speed;
        /**
         * NaN means the choreography asks for no facing; move then faces the walk direction or the
         * scene center.
         */
        float yaw;
        boolean sit;
        /**
         * Extra height read by lift(); bubbleEvents and nose() also add it to mouth and nose
         * heights.
         */
        float lift;
        /**
         * Body tilt in degrees, handed out by pitch() and roll().
         */
        float pitch;
        float roll;
        final FriendFigure.Pose pose = new FriendFigure.Pose();
        /**
         * Only when true does pose() copy the leg angles into the target.
         */
        boolean legs;
        /**
         * Items for each hand; held draws a hand only when method_7960 is false for its stack.
         */
        class_1799 right = class_1799.field_8037;
        class_1799 left = class_1799.field_8037;
        /**
         * Item size before held multiplies it by figure size / 0.34.
         */
        float itemSize;
        int prop;
        /**
         * Block state carried with BLOCK_PROP; held draws nothing for that prop while it is null.
         */
        class_2680 block;

        /**
         * Runs before every cue() call, so a choreography sets only what differs from these
         * defaults. Arms start slightly out at ±0.08, and NaN yaw leaves the facing to move().
         */
        void reset() {
            u = 0;
            v = 0;
            world = false;
            speed = 1.6f;
            yaw = Float.NaN;
            sit = false;
            lift = 0;
            pitch = 0;
            roll = 0;
            pose.clear();
            pose.rightArmZ = 0.08f;
            pose.leftArmZ = -0.08f;
            legs = false;
            right = class_1799.field_8037;
            left = class_1799.field_8037;
            itemSize = 0.16f;
            prop = 0;
            block = null;
        }
    }

    /**
     * One random source for scene choice, cast shuffling, dice and particle scatter.
     */
    private static final Random RANDOM = new Random();
    /**
     * Scenes that are playing or still gathering; update, keepOut and draw all walk this list.
     */
    private static final List<Scene> SCENES = new ArrayList<>();
    /**
     * New scenes start only while fewer than two exist, and scenes still gathering count toward
     * that.
     */
    private static final int MOST_SCENES = 2;
    /**
     * Texture used for the note particles of the prank, orchestra and conga.
     */
    private static final class_2960 NOTE = class_2960.method_60656("textures/particle/note.png");

    // Tower tiers, bottom to top.
    private static final class_2680[] TOWER = {class_2246.field_10459.method_9564(), class_2246.field_10490.method_9564(),
            class_2246.field_10028.method_9564(), class_2246.field_10294.method_9564(), class_2246.field_10215.method_9564()};
    /**
     * Edge length of a tower block. Block i is drawn centered at cy + BLOCK * (i + 0.5), and its
     * placing glint rises at cy + BLOCK * i.
     */
    private static final float BLOCK = 0.16f;
    private static final float STUMP = 0.12f;
    /**
     * Size passed for the stump block of the story scene.
     */
    private static final float STUMP_WIDE = 0.24f;
    /**
     * Picnic food picked by dice % FOOD.length. It has the same length as CRUMBS, so one index
     * gives a Mimi both its food and its crumb colour.
     */
    private static final class_1799[] FOOD = {
            new class_1799(class_1802.field_8423), new class_1799(class_1802.field_8497), new class_1799(class_1802.field_8279),
            new class_1799(class_1802.field_16998), new class_1799(class_1802.field_8229), new class_1799(class_1802.field_8741),
            new class_1799(class_1802.field_8179), new class_1799(class_1802.field_28659), new class_1799(class_1802.field_8423),
            new class_1799(class_1802.field_8463)
    };
    /**
     * Crumb colours, one for each FOOD entry at the same index, so a Mimi's crumbs follow what it
     * eats.
     */
    private static final int[] CRUMBS = {-4884934, -1554372, -2084806, -5236688, -2513574, -2060240, -1013216, -14272, -4884934, -10166};
    /**
     * Shared stacks handed to cues by reference for hands and props.
     */
    private static final class_1799 COOKIE = new class_1799(class_1802.field_8423);
    private static final class_1799 HORN = new class_1799(class_1802.field_8648);
    private static final class_1799 STICK = new class_1799(class_1802.field_8600);
    private static final class_1799 PAPER = new class_1799(class_1802.field_8407);

    /**
     * Seconds until the next attempt to start a scene; the first try comes after 20 s of active
     * updates.
     */
    private static float nextScene = 20f;
    /**
     * Kind queued by force() or re-queued by retry(); start reads it and clears it.
     */
    private static Kind forced;
    /**
     * Player yaw copied at the top of each update; start uses it to place a requested scene in the
     * view direction.
     */
    private static float lookYaw;
    /**
     * Kind of the latest started scene, left out of the next random pick so one kind does not play
     * twice in a row.
     */
    private static Kind lastKind;
    /**
     * Counter for item ids in held; draw sets it back to 0 at the start of each pass.
     */
    private static int slot;
    // Logging starts once a scene was asked for by hand.
    private static boolean watched;

    /**
     * Queues a kind for the next update. It still waits while two scenes exist, and it is the only
     * way a scene starts while a hold is set.
     */
    static void force(Kind kind) {
        forced = kind;
        nextScene = 0f; // start right away
    }

    // NaN: no hold. Otherwise scenes asked for by hand stop their clock at this time.
    private static float hold = Float.NaN;

    /** Sets the hold time, or NaN to release it. */
    static void hold(float hold) {
        FriendScenes.hold = hold;
    }

    /**
     * True while a hold time is set.
     */
    static boolean holding() {
        return !Float.isNaN(hold);
    }

    private static float sin(float angle) {
        return (float) Math.sin(angle);
    }

    private static float cos(float angle) {
        return (float) Math.cos(angle);
    }

    /**
     * Smooth 0-to-1 curve r * r * (3 - 2r) over the span from..to. Example: ease(8.475, 8.4, 8.55)
     * has r 0.5 and returns 0.5; a quarter of the way in, r 0.25 gives about 0.156.
     */
    private static float ease(float value, float from, float to) {
        float r = class_3532.method_15363((value - from) / (to - from), 0f, 1f);
        return r * r * (3f - 2f * r);
    }

    /**
     * Yaw in degrees for a direction, with +z giving 0 and +x giving -90. Going back, x - sin(yaw)
     * and z + cos(yaw) step along that direction, as nose() and start do.
     */
    private static float yawOf(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Starts and runs scenes; only the winners of this tick are passed in. */
    static void update(class_638 level, class_1657 player, List<FriendsWorld.Mimi> mimis,
                       Map<UUID, List<FriendsWorld.Mimi>> byOwner, boolean active, float dt) {
        // Taken first so start, later in this same call, sees this tick's view direction.
        lookYaw = player.method_36454();
        // First pass ends broken scenes before any clock moves; when active is false, every scene
        // ends here.
        for (Iterator<Scene> scenes = SCENES.iterator(); scenes.hasNext(); ) {
            Scene scene = scenes.next();
            if (!active || !alive(scene, mimis, byOwner)) {
                tell(scene.kind + " endet: jemand fehlt oder ist beschäftigt (t=" + scene.t + ")");
                stop(scene);
                scenes.remove();
            }
        }
        if (!active) {
            return;
        }
        // Second pass advances each remaining scene.
        for (Iterator<Scene> scenes = SCENES.iterator(); scenes.hasNext(); ) {
            Scene scene = scenes.next();
            scene.t += dt;
            if (!scene.playing) {
                // Everyone is at their mark: the show begins at t = 0, so the choreography times
                // count from full arrival.
                if (inPlace(scene)) {
                    scene.playing = true;
                    scene.t = 0f;
                    continue;
                }
                // The five seconds of walk-in from t = -5 ran out before everyone arrived.
                if (scene.t >= 0f) {
                    tell(scene.kind + " endet: nicht rechtzeitig am Platz");
                    stop(scene);
                    scenes.remove();
                }
                continue;
            }
            // Only a scene asked for by hand pauses, and only while a hold time is set.
            boolean paused = holding() && scene.asked;
            // A scene asked for by hand waits at the hold time.
            if (paused && scene.t >= hold) {
                // The clock is clamped, not skipped: events still runs every tick at the held
                // time, so repeating effects keep going while slots already fired stay silent.
                scene.t = hold;
            }
            events(level, scene, dt);
            // A paused scene never ends on its own, even past its length.
            if (scene.t >= scene.kind.length && !paused) {
                stop(scene);
                scenes.remove();
            }
        }
        // The start timer runs only while active, because the inactive case returned above.
        nextScene -= dt;
        // While a hold is set, random scenes wait and only a forced one may start.
        if (nextScene <= 0f && (!holding() || forced != null)) {
            // The new delay is set before start runs, so a retry inside start can cut it to 1 s.
            // With no other owners around, the gap is 18 to 34 s, otherwise 12 to 24 s.
            nextScene = byOwner.isEmpty() ? 18f + RANDOM.nextFloat() * 16f : 12f + RANDOM.nextFloat() * 12f;
            // When two scenes already exist, this attempt is spent and the forced kind, if any,
            // stays queued for the next one.
            if (SCENES.size() < MOST_SCENES) {
                start(level, mimis, byOwner);
            }
        }
    }

    /**
     * A member breaks the scene if it belongs to another scene, is not placed, waits, sleeps,
     * plays a match or game, has no kind or one that sits on its owner, is more than 9 blocks from
     * its owner, or its owner moves faster than 3. It must also still appear in this tick's list
     * or in some owner's list.
     */
    private static boolean alive(Scene scene, List<FriendsWorld.Mimi> mimis, Map<UUID, List<FriendsWorld.Mimi>> byOwner) {
        for (FriendsWorld.Mimi mimi : scene.cast) {
            if (mimi.scene != scene || !mimi.placed || mimi.waiting || mimi.asleep || mimi.match || mimi.game != null
                    || mimi.kind == null || mimi.kind.place().onYou()
                    || Math.hypot(mimi.x - mimi.ownerX, mimi.z - mimi.ownerZ) > 9
                    || mimi.ownerSpeed > 3f) {
                return false;
            }
            // Collected as an OR over every list, so finding the Mimi in any one of them keeps it
            // in the cast.
            boolean found = mimis.contains(mimi);
            for (List<FriendsWorld.Mimi> list : byOwner.values()) {
                found |= list.contains(mimi);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * During the walk-in, every member needs a cue that places it within 0.12 blocks of its mark.
     * Cues are written by move, so a member move has not reached yet keeps the scene waiting.
     */
    private static boolean inPlace(Scene scene) {
        for (FriendsWorld.Mimi mimi : scene.cast) {
            Cue cue = mimi.cue;
            if (cue == null) {
                return false;
            }
            double dx = cue.world ? cue.wx : scene.x(cue.u, cue.v);
            double dz = cue.world ? cue.wz : scene.z(cue.u, cue.v);
            if (Math.hypot(dx - mimi.x, dz - mimi.z) > 0.12) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stricter than alive: a Mimi must also be in no scene, have no cheer or posing time left,
     * have an owner slower than 1.2, and be of a kind FriendsWorld.big rejects.
     */
    private static boolean free(FriendsWorld.Mimi mimi) {
        return mimi.scene == null && mimi.game == null && !mimi.match && mimi.placed && !mimi.waiting
                && !mimi.asleep && mimi.kind != null && !mimi.kind.place().onYou() && mimi.cheer <= 0f
                && mimi.posing <= 0f && mimi.ownerSpeed < 1.2f && !FriendsWorld.big(mimi.kind);
    }

    /**
     * Picks an anchor and its neighbours, chooses a kind and cast size, then places the scene
     * center, checks the ground, and hands each cast member its role.
     */
    private static void start(class_638 level, List<FriendsWorld.Mimi> mimis, Map<UUID, List<FriendsWorld.Mimi>> byOwner) {
        // Only this tick's own list supplies the anchor; Mimis of other owners can join only as
        // neighbours.
        List<FriendsWorld.Mimi> mobile = new ArrayList<>();
        for (FriendsWorld.Mimi mimi : mimis) {
            if (free(mimi)) {
                mobile.add(mimi);
            }
        }
        // No free Mimi at all: a requested kind is queued again for one second later.
        if (mobile.isEmpty()) {
            if (forced != null) {
                tell(forced + ": keiner frei");
                retry(true, forced);
            }
            return;
        }
        FriendsWorld.Mimi anchor = mobile.get(RANDOM.nextInt(mobile.size()));
        // Free Mimis of any owner within 6 blocks of the anchor.
        List<FriendsWorld.Mimi> near = new ArrayList<>();
        // Neighbours are searched over this tick's list plus every owner's list.
        List<FriendsWorld.Mimi> everyone = new ArrayList<>(mimis);
        for (List<FriendsWorld.Mimi> owned : byOwner.values()) {
            everyone.addAll(owned);
        }
        for (FriendsWorld.Mimi mimi : everyone) {
            if (mimi != anchor && free(mimi) && Math.hypot(mimi.x - anchor.x, mimi.z - anchor.z) < 6.0) {
                near.add(mimi);
            }
        }
        // Shuffled so the neighbours taken into the cast are random rather than in list order.
        Collections.shuffle(near, RANDOM);
        // Whether it rains at the anchor: the umbrella scene needs it.
        boolean sky = level.method_8520(class_2338.method_49637(anchor.x, anchor.y + 1.5, anchor.z));
        // A forced kind skips the filter below: it ignores lastKind, rain and the neighbour count,
        // and only the cast size check further down can stop it.
        Kind kind = forced;
        boolean asked = forced != null;
        forced = null;
        if (kind == null) {
            List<Kind> possible = new ArrayList<>();
            for (Kind k : Kind.values()) {
                // The anchor takes one place, so a kind needs least - 1 neighbours: one for
                // BUBBLES, two for CONGA. UMBRELLA is offered only when the sky check at the
                // anchor is true.
                if (k.least - 1 <= near.size() && k != lastKind && !(k == Kind.UMBRELLA && !sky)) {
                    possible.add(k);
                    // The picnic, and the umbrella in the rain, come up twice as often.
                    if (k == Kind.PICNIC || (k == Kind.UMBRELLA && sky)) {
                        possible.add(k);
                    }
                }
            }
            if (possible.isEmpty()) {
                return; // nothing fits
            }
            // Doubled entries make the picnic, and the umbrella in the rain, twice as likely as
            // any other kind.
            kind = possible.get(RANDOM.nextInt(possible.size()));
        }
        // Random size in least..most. The cast can stay smaller than this when few neighbours are
        // near; it only has to reach least.
        int size = kind.least + RANDOM.nextInt(kind.most - kind.least + 1);
        List<FriendsWorld.Mimi> cast = new ArrayList<>();
        cast.add(anchor);
        for (int i = 0; i < near.size() && cast.size() < size; i++) {
            cast.add(near.get(i));
        }
        // Too few joined. A random scene gives up until the next timer, while a requested one
        // retries in 1 s.
        if (cast.size() < kind.least) {
            if (asked) {
                tell(kind + ": zu wenige frei (" + cast.size() + " von " + kind.least + ")");
            }
            retry(asked, kind);
            return;
        }
        // The center starts as the mean position of the cast.
        double cx = 0;
        double cz = 0;
        for (FriendsWorld.Mimi mimi : cast) {
            cx += mimi.x;
            cz += mimi.z;
        }
        cx /= cast.size();
        cz /= cast.size();
        double ox = anchor.ownerX;
        double oz = anchor.ownerZ;
        // Keep the center at least this far from the owner.
        double dx = cx - ox;
        double dz = cz - oz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Minimum distance from owner to center: 0 for the conga, 2.8 for photo and paper plane
        // (they spread out more toward the owner), 2.2 for the rest.
        double min = kind == Kind.CONGA ? 0 : kind == Kind.PHOTO || kind == Kind.PAPER_PLANE ? 2.8 : 2.2;
        // Example: a center 1 block east of the owner with min 2.2 moves to 2.2 blocks east on the
        // same line. Below 0.05 the direction is too unreliable, so +x is used.
        if (dist < min) {
            if (dist < 0.05) {
                dx = 1;
                dz = 0;
                dist = 1;
            }
            cx = ox + dx / dist * min;
            cz = oz + dz / dist * min;
        }
        // Asked for by hand: right in front of the player.
        if (asked && kind != Kind.CONGA) {
            // Replaces the push-out above: the center goes 2.8 blocks from the anchor's owner
            // along the player's yaw, with yaw 0 toward +z and yaw -90 toward +x.
            double yaw = Math.toRadians(lookYaw);
            cx = ox - Math.sin(yaw) * 2.8;
            cz = oz + Math.cos(yaw) * 2.8;
        }
        // The conga needs the whole 2-block ring around the owner, everything else the center.
        if (kind == Kind.CONGA) {
            // Twelve points 30° apart at 2 blocks around the owner; each must be standable at the
            // owner's height, or the conga is dropped or retried.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * 2 * i / 12.0;
                if (!FriendsWorld.standable(level, ox + Math.cos(angle) * 2.0, oz + Math.sin(angle) * 2.0, anchor.ownerY)) {
                    retry(asked, kind);
                    return;
                }
            }
            // The conga's frame sits on the owner; conga() later takes its ring angle from this.
            cx = ox;
            cz = oz;
        } else if (!FriendsWorld.standable(level, cx, cz, anchor.y)) {
            if (asked) {
                tell(kind + ": kein Boden in der Mitte");
            }
            retry(asked, kind);
            return;
        }
        // Ground is searched from half a block above the higher of anchor and owner, so a center
        // on a small step up is still found.
        double floor = FriendsWorld.groundBelow(level, cx, cz, Math.max(anchor.y, anchor.ownerY) + 0.5);
        // The smallest Mimi is the flyer at role 1.
        if (kind == Kind.ACROBATICS && cast.size() >= 2) {
            // Any smaller Mimi replaces the current pick, so the smallest one ends up as flyer; on
            // equal sizes the one at index 1 keeps the part.
            FriendsWorld.Mimi flyer = cast.get(1);
            for (FriendsWorld.Mimi mimi : cast) {
                if (mimi.size < flyer.size) {
                    flyer = mimi;
                }
            }
            // Moving the flyer to index 1 shifts the others. If the anchor was smallest, the
            // former second member becomes role 0.
            cast.remove(flyer);
            cast.add(1, flyer);
        }
        Scene scene = new Scene(kind, cast, cx, floor, cz, ox, oz);
        // Marks the scene so the hold in update can pause it.
        scene.asked = asked;
        lastKind = kind;
        if (asked) {
            // Once set, nothing in this class clears it, so logging stays on after the first scene
            // asked for by hand.
            watched = true;
        }
        tell(kind + " beginnt mit " + cast.size());
        // Roles are the final cast indices; each member is tied to this scene so alive, move and
        // the pose queries find it.
        for (int i = 0; i < cast.size(); i++) {
            FriendsWorld.Mimi mimi = cast.get(i);
            mimi.scene = scene;
            mimi.role = i;
            mimi.going = false;
            mimi.following = false;
            mimi.emote = -1;
            if (mimi.kind != FriendKind.WALK) {
                FriendsWorld.sparkle(mimi);
            }
        }
        // The scene starts in its gathering phase; update turns it to playing once inPlace
        // succeeds.
        SCENES.add(scene);
    }

    /** Tries a scene asked for by hand again a second later. */
    private static void retry(boolean again, Kind kind) {
        // Only a scene asked for by hand is retried; for a random one this does nothing, and the
        // regular timer stays as update set it.
        if (again) {
            forced = kind;
            nextScene = 1f;
        }
    }

    /**
     * Writes to the addon log only after a scene was asked for by hand, and only when
     * PreiswaechterAddon.get() returns an addon.
     */
    private static void tell(String message) {
        if (watched) {
            PreiswaechterAddon addon = PreiswaechterAddon.get();
            if (addon != null) {
                addon.logger().info("[Szenen] " + message);
            }
        }
    }

    /** Ends a scene and releases its cast. */
    private static void stop(Scene scene) {
        // Only members still pointing at this scene are released, so one already taken by another
        // scene is left alone.
        for (FriendsWorld.Mimi mimi : scene.cast) {
            if (mimi.scene == scene) {
                mimi.scene = null;
                // A short rest of 2 to 4 seconds after the scene.
                mimi.idle = 2f + RANDOM.nextFloat() * 2f;
                if (mimi.kind != FriendKind.WALK) {
                    FriendsWorld.sparkle(mimi);
                }
            }
        }
    }

    /** Other friendly Mimis keep out of playing scenes. */
    static double[] keepOut(FriendsWorld.Mimi mimi, double x, double z, float dt) {
        // Pushes a point out of every playing scene's circle, skipping scenes the Mimi is part of
        // and congas, which circle the owner. Example: 0.5 from the center with radius 0.75 and dt
        // 0.05 gives a push of 0.25 * 0.3 = 0.075 blocks, so the Mimi slides out over several
        // ticks.
        for (Scene scene : SCENES) {
            if (!scene.playing || scene.kind == Kind.CONGA || scene.cast.contains(mimi)) {
                continue;
            }
            double radius = scene.kind == Kind.PHOTO ? 1.0 : 0.75;
            double dx = x - scene.cx;
            double dz = z - scene.cz;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist < radius) {
                // Exactly on the center there is no direction to push in, so forward is used.
                if (dist < 0.001) {
                    dx = scene.fx;
                    dz = scene.fz;
                    dist = 1;
                }
                double push = (radius - dist) * Math.min(1f, 6f * dt);
                x += dx / dist * push;
                z += dz / dist * push;
            }
        }
        // Returns new coordinates and leaves the caller's values untouched; outside every circle
        // they come back unchanged.
        return new double[]{x, z};
    }

    /** Scene motion: steer to the cue's position. False when the Mimi is in no scene. */
    static boolean move(FriendsWorld.Mimi mimi, class_638 level, float dt) {
        Scene scene = mimi.scene;
        if (scene == null) {
            return false;
        }
        Cue cue = mimi.cue;
        if (cue == null) {
            // Made on first use and reused for every later scene of this Mimi.
            cue = mimi.cue = new Cue();
        }
        // The cue is refreshed each tick from the current scene time; inPlace and the render
        // queries read what this call writes.
        cue(scene, mimi.role, cue, mimi);
        double tx = cue.world ? cue.wx : scene.x(cue.u, cue.v);
        double tz = cue.world ? cue.wz : scene.z(cue.u, cue.v);
        double dx = tx - mimi.x;
        double dz = tz - mimi.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Before the scene plays, everyone walks to their mark at the same pace.
        float speed = scene.playing ? cue.speed : 2.4f;
        // The step is capped at speed * dt and never overshoots the mark.
        double want = Math.min(dist, speed * dt);
        // FriendsWorld.mayStep checks the step from the current to the new spot at the Mimi's
        // height; when it refuses, the Mimi holds still this tick but keeps its mark.
        if (dist > 0.0001 && want > 0 && !FriendsWorld.mayStep(level, mimi.x, mimi.z, mimi.x + dx / dist * want, mimi.z + dz / dist * want, mimi.y)) {
            // Blocked step: stay put.
            want = 0;
        }
        if (dist > 0.0001 && want > 0) {
            mimi.x += dx / dist * want;
            mimi.z += dz / dist * want;
        }
        // Slow down over the last 25 cm.
        float muster = dist > 0.03 && want > 0 ? speed * (float) Math.min(1, dist / 0.25) : 0;
        mimi.vx = dist > 0.0001 ? (float) (dx / dist) * muster : 0f;
        mimi.vz = dist > 0.0001 ? (float) (dz / dist) * muster : 0f;
        mimi.speed = muster;
        // Follow the ground.
        double floor = FriendsWorld.groundBelow(level, mimi.x, mimi.z, mimi.y + 0.6);
        // Eases toward the floor at rate 5 while more than 0.3 above it, 12 otherwise. With dt
        // 0.05 and rate 12, about 45 % of the gap closes per tick.
        mimi.y += (floor - mimi.y) * (1 - Math.exp(-(mimi.y > floor + 0.3 ? 5 : 12) * dt));
        // Facing: the cue decides while playing, otherwise the walking direction or the center.
        float yaw;
        if (scene.playing && !Float.isNaN(cue.yaw)) {
            yaw = cue.yaw;
        } else if (muster > 0.3f) {
            yaw = yawOf(mimi.vx, mimi.vz);
        } else {
            yaw = yawOf(scene.cx - mimi.x, scene.cz - mimi.z);
        }
        // method_15388 gets a step of 420 * dt degrees for the body; the head gets 200 * dt toward
        // 0, so choreographies steer the head only through the cue pose.
        mimi.yaw = class_3532.method_15388(mimi.yaw, yaw, 420f * dt);
        mimi.headYaw = class_3532.method_15388(mimi.headYaw, 0f, 200f * dt);
        mimi.headPitch = class_3532.method_15348(mimi.headPitch, 0f, 200f * dt);
        return true;
    }

    /** Scene pose for this Mimi, or false when no scene is running for it. */
    static boolean pose(FriendFigure.Pose target, FriendsWorld.Mimi mimi) {
        // Only while playing; during the walk-in the caller keeps its own pose.
        if (mimi.scene == null || !mimi.scene.playing || mimi.cue == null) {
            return false;
        }
        // Arms and head always, the legs only where the cue asks for them.
        FriendFigure.Pose from = mimi.cue.pose;
        target.rightArmX = from.rightArmX;
        target.rightArmZ = from.rightArmZ;
        target.leftArmX = from.leftArmX;
        target.leftArmZ = from.leftArmZ;
        target.headYaw = from.headYaw;
        target.headPitch = from.headPitch;
        target.headRoll = from.headRoll;
        // Without legs set, the target's leg values stay as the caller left them.
        if (mimi.cue.legs) {
            target.rightLegX = from.rightLegX;
            target.leftLegX = from.leftLegX;
            target.rightLegZ = from.rightLegZ;
            target.leftLegZ = from.leftLegZ;
        }
        return true;
    }

    static boolean sitting(FriendsWorld.Mimi mimi) {
        return mimi.scene != null && mimi.scene.playing && mimi.cue != null && mimi.cue.sit;
    }

    /** Extra height from the scene. */
    static float lift(FriendsWorld.Mimi mimi) {
        // Zero before play or without a cue, so figures stand normally while walking in.
        return mimi.scene != null && mimi.scene.playing && mimi.cue != null ? mimi.cue.lift : 0f;
    }

    /** Body pitch from the scene. */
    static float pitch(FriendsWorld.Mimi mimi) {
        return mimi.scene != null && mimi.scene.playing && mimi.cue != null ? mimi.cue.pitch : 0f;
    }

    /** Body roll from the scene. */
    static float roll(FriendsWorld.Mimi mimi) {
        return mimi.scene != null && mimi.scene.playing && mimi.cue != null ? mimi.cue.roll : 0f;
    }

    // ----- cues: one choreography per scene --------------------------------

    /** Fills in the cue for the current scene time. */
    private static void cue(Scene scene, int role, Cue cue, FriendsWorld.Mimi mimi) {
        // Reset first, so values from the previous tick or an earlier phase do not carry over.
        cue.reset();
        // Before play, the choreography runs at time 0, so the marks walked to are the opening
        // positions.
        float t = scene.playing ? scene.t : 0f;
        int n = scene.cast.size();
        // Yaw of the forward vector, so a cast member with this yaw faces the owner.
        float crowd = yawOf(scene.fx, scene.fz); // facing the owner
        switch (scene.kind) {
            case PICNIC -> picnic(scene, role, n, t, cue, mimi, crowd);
            case BUBBLES -> bubbles(scene, role, t, cue, mimi);
            case BUILD -> build(scene, role, n, t, cue, mimi);
            case COOKIE -> cookie(scene, role, t, cue, mimi, crowd);
            case WHISPER -> whisper(scene, role, t, cue, mimi, crowd);
            case UMBRELLA -> umbrella(scene, role, t, cue, mimi, crowd);
            case PRANK -> prank(scene, role, t, cue, mimi, crowd);
            case ORCHESTRA -> orchestra(scene, role, t, cue, crowd);
            case CONGA -> conga(scene, role, n, t, cue, mimi);
            case PHOTO -> photo(scene, role, n, t, cue, mimi, crowd);
            case ACROBATICS -> acrobatics(scene, role, n, t, cue);
            case PAPER_PLANE -> paperPlane(scene, role, t, cue, mimi);
            case STORY -> story(scene, role, n, t, cue, mimi, crowd);
        }
    }

    /**
     * Role is capped at the last cast index, so a two-Mimi cast asked for role 2 gets role 1.
     */
    private static FriendsWorld.Mimi part(Scene scene, int role) {
        return scene.cast.get(Math.min(role, scene.cast.size() - 1));
    }

    /** Yaw toward another Mimi. */
    private static float at(FriendsWorld.Mimi mimi, FriendsWorld.Mimi other) {
        return yawOf(other.x - mimi.x, other.z - mimi.z);
    }

    /** Yaw toward a point of the scene. */
    private static float at(Scene scene, FriendsWorld.Mimi mimi, double u, double v) {
        return yawOf(scene.x(u, v) - mimi.x, scene.z(u, v) - mimi.z);
    }

    /** One bite every 1.7 s; true while the paw is at the mouth. */
    private static boolean bite(Cue cue, float t, float offset) {
        boolean chew = ((t + offset) % 1.7f) / 1.7f < 0.32f;
        cue.pose.rightArmX = chew ? -1.95f : -1f;
        cue.pose.rightArmZ = chew ? 0.42f : 0.2f;
        cue.pose.headPitch = chew ? -0.12f : 0.05f;
        return chew;
    }

    private static void picnic(Scene scene, int role, int n, float t, Cue cue, FriendsWorld.Mimi mimi, float crowd) {
        if (n == 1) {
            cue.u = 0;
            cue.v = 0;
        } else if (n == 2) {
            cue.u = role == 0 ? -0.27 : 0.27;
            cue.v = 0;
        } else {
            // Three around the blanket edge.
            double angle = Math.PI / 2 + role * Math.PI * 2 / 3;
            cue.u = Math.cos(angle) * 0.32;
            cue.v = Math.sin(angle) * 0.32 - 0.05;
        }
        // Face a point toward the owner; a lone Mimi faces the owner.
        double bx = scene.sx * -cue.u + scene.fx * (0.6 - cue.v);
        double bz = scene.sz * -cue.u + scene.fz * (0.6 - cue.v);
        cue.yaw = n == 1 ? crowd : yawOf(bx, bz);
        // Sitting starts after 0.2 s so the first frames still show the figure standing.
        cue.sit = t > 0.2f;
        // Eat until shortly before the end, then shake the arms.
        cue.pose.leftArmX = -0.35f;
        cue.pose.leftArmZ = -0.3f;
        // Eating lasts until length - 2.4, that is 11.6 s; events uses the same cut for crumbs,
        // and draw hides the food block then.
        if (t < scene.kind.length - 2.4f) {
            // The die picks the food; events takes the crumb colour with the same index.
            cue.right = FOOD[scene.dice[role] % FOOD.length];
            cue.itemSize = 0.15f;
            bite(cue, t, role * 0.55f);
            cue.pose.headYaw = 0.2f * sin(t * 0.6f + role * 2);
            cue.pose.headRoll = 0.06f * sin(t * 1.3f + role);
        } else {
            float shake = 0.1f * sin(t * 12f);
            cue.pose.rightArmX = -0.55f + shake;
            cue.pose.rightArmZ = 0.5f;
            cue.pose.leftArmX = -0.55f - shake;
            cue.pose.leftArmZ = -0.5f;
            cue.pose.headPitch = -0.25f;
            cue.pitch = -8f; // lean back
        }
    }

    private static void bubbles(Scene scene, int role, float t, Cue cue, FriendsWorld.Mimi mimi) {
        FriendsWorld.Mimi blower = part(scene, 0);
        FriendsWorld.Mimi pricker = part(scene, 1);
        // Rises from 8.9 to 9.3 s, just after the pricker's reach ends at 8.95.
        float pop = ease(t, 8.9f, 9.3f);
        if (role == 0) {
            cue.u = -0.45;
            cue.v = 0;
            // Faces along side, the direction bubbles drift, until 8.2 s, then turns to the
            // pricker.
            cue.yaw = t < 8.2f ? yawOf(scene.sx, scene.sz) : at(mimi, pricker);
            if (t < 7.6f) {
                // Blowing bubbles.
                cue.pose.leftArmX = -1.75f;
                cue.pose.rightArmX = -1.75f;
                cue.pose.rightArmZ = 0.5f;
                cue.pose.leftArmZ = -0.5f;
                cue.pose.headPitch = -0.1f + 0.05f * sin(t * 4f);
            } else if (pop > 0) {
                laugh(cue, t, 0);
            } else {
                cue.pose.leftArmX = cue.pose.rightArmX = -0.3f;
            }
            return;
        }
        // The newest bubble is the last one added by bubbleEvents; once the list empties, the
        // pricker stops chasing.
        float[] bubble = scene.bubbles.isEmpty() ? null : scene.bubbles.get(scene.bubbles.size() - 1);
        if (t < 7.3f && bubble != null) {
            cue.world = true;
            // The mark sits 0.1 along side beyond the bubble, the direction it drifts.
            cue.wx = bubble[0] + scene.sx * 0.1;
            cue.wz = bubble[2] + scene.sz * 0.1;
            // Chase the newest bubble, but only within the scene area.
            double u = (cue.wx - scene.cx) * scene.sx + (cue.wz - scene.cz) * scene.sz;
            double v = (cue.wx - scene.cx) * scene.fx + (cue.wz - scene.cz) * scene.fz;
            u = class_3532.method_15350(u, -0.1, 1.5);
            v = class_3532.method_15350(v, -0.6, 0.6);
            cue.wx = scene.x(u, v);
            cue.wz = scene.z(u, v);
            cue.speed = 1.7f;
            // The jump scales with how far the bubble is above the Mimi's feet, counting at most a
            // 1-block gap, so a low bubble gives a small hop.
            double gap = bubble[1] - mimi.y;
            boolean reach = Math.hypot(bubble[0] - mimi.x, bubble[2] - mimi.z) < 0.35;
            cue.yaw = yawOf(bubble[0] - mimi.x, bubble[2] - mimi.z);
            if (reach) {
                cue.lift = 0.14f * Math.abs(sin(t * 6.5f)) * Math.min(1f, (float) gap);
                cue.pose.leftArmX = cue.pose.rightArmX = -2.5f;
                cue.pose.rightArmZ = 0.75f;
                cue.pose.leftArmZ = -0.75f;
                cue.pose.headPitch = -0.4f;
            } else {
                cue.pose.leftArmX = cue.pose.rightArmX = -1.2f;
            }
            return;
        }
        // No bubble left to chase: stand still and face the blower.
        cue.world = true;
        // The mark is the Mimi's own spot, so move does not walk it anywhere.
        cue.wx = mimi.x;
        cue.wz = mimi.z;
        cue.yaw = at(mimi, blower);
        if (t < 8.4f) {
            cue.pose.headPitch = 0.15f;
            cue.pose.leftArmX = cue.pose.rightArmX = -0.5f;
        } else if (t < 8.95f) {
            // Reaches up.
            float reach = ease(t, 8.4f, 8.55f) * (1f - ease(t, 8.7f, 8.95f));
            cue.lift = 0.12f * reach;
            cue.pitch = -12f * reach;
            cue.pose.leftArmX = cue.pose.rightArmX = -2.6f * reach;
            cue.pose.rightArmZ = 0.6f * reach;
            cue.pose.leftArmZ = -0.6f * reach;
        } else {
            laugh(cue, t, 1);
        }
        // The big bubble sits on the nose until it pops.
        if (t >= 7.6f && t < 8.4f) {
            // Prop code set while the nose bubble hangs there; bubbleEvents places the bubble
            // itself and draw renders it.
            cue.prop = NOSE_BUBBLE;
        }
    }

    /** Laughing: arms out, head shaking, a little hop. */
    private static void laugh(Cue cue, float t, int role) {
        float shake = sin(t * 15f + role);
        cue.pose.leftArmX = cue.pose.rightArmX = -0.75f;
        cue.pose.leftArmZ = -0.55f;
        cue.pose.rightArmZ = 0.55f;
        cue.pose.headRoll = 0.2f * shake;
        cue.pose.headPitch = -0.25f;
        cue.lift = 0.02f * Math.abs(shake);
    }

    private static void build(Scene scene, int role, int n, float t, Cue cue, FriendsWorld.Mimi mimi) {
        // Blocks already set at this time, from placed(); TOWER[placed] is the tier being carried.
        int placed = placed(t);
        // Phase within the current 1.9 s block cycle, 0 before 0.6 s. Example: t 3.0 gives (2.4 %
        // 1.9) / 1.9 ≈ 0.26.
        float hit = t < 0.6f ? 0f : ((t - 0.6f) % 1.9f) / 1.9f;
        // Block work stops once all five tiers are set, so TOWER[placed] stays in range wherever
        // hammering is required.
        boolean hammering = t >= 0.6f && placed < TOWER.length;
        // Sway envelope: up over 10.1 to 10.5 s and down over 11.4 to 11.8 s; draw uses the same
        // envelope to rock the tower.
        float swing = ease(t, 10.1f, 10.5f) * (1f - ease(t, 11.4f, 11.8f));
        boolean dance = t >= 10.1f && t < 12.6f;
        boolean celebrate = t >= 11.6f && t < 12.9f;
        double rise = BLOCK * placed;
        if (role == 0) {
            // Takes each block and sets it on the tower.
            cue.u = dance ? 0.2 : 0.3;
            cue.v = -0.04;
            FriendsWorld.Mimi shapes = part(scene, 1);
            // In the first 45 % of a cycle, role 0 turns to role 1 to take the block, then turns
            // to the tower.
            boolean hand = hammering && hit < 0.45f;
            cue.yaw = hand ? at(mimi, shapes) : at(scene, mimi, 0, 0);
            // Role 0 holds the block from 32 % to 80 % of the cycle, and role 1 until 36 %, so
            // both hold it for a moment at the handover. At 80 % placed() counts it, so the next
            // cycle carries the next tier.
            if (hammering && hit >= 0.32f && hit < 0.8f) {
                cue.prop = BLOCK_PROP;
                cue.block = TOWER[placed];
                // Arms lift with tower height: with 3 blocks set, rise is 0.48 and aim 1.056; the
                // cap is 1.2.
                float aim = (float) Math.min(1.2, rise * 2.2);
                cue.pose.leftArmX = cue.pose.rightArmX = -1.15f - aim * (hit > 0.45f ? 1 : 0);
                cue.pose.rightArmZ = 0.25f;
                cue.pose.leftArmZ = -0.25f;
            } else if (hand) {
                cue.pose.leftArmX = cue.pose.rightArmX = -1.1f * ease(hit, 0.15f, 0.3f);
            }
        } else if (role == 1) {
            // Hands the next block over.
            cue.u = dance ? 0.12 : 0.6;
            cue.v = dance ? -0.22 : 0.24;
            FriendsWorld.Mimi lead = part(scene, 0);
            cue.yaw = dance ? at(scene, mimi, 0, 0) : at(mimi, lead);
            if (hammering && hit < 0.36f) {
                cue.prop = BLOCK_PROP;
                cue.block = TOWER[placed];
                cue.pose.leftArmX = cue.pose.rightArmX = -1.3f;
                cue.pose.rightArmZ = 0.25f;
                cue.pose.leftArmZ = -0.25f;
            }
        } else {
            // Claps whenever a block is placed.
            cue.u = dance ? -0.2 : -0.4;
            cue.v = dance ? 0.05 : 0.24;
            cue.yaw = at(scene, mimi, 0, 0);
            // Claps in the last 20 % of each cycle, right after placed() has counted the block.
            if (hammering && hit > 0.8f) {
                cue.pose.leftArmX = cue.pose.rightArmX = -1.35f;
                float shake = 0.15f + 0.25f * Math.abs(sin(t * 16f));
                cue.pose.rightArmZ = -shake;
                cue.pose.leftArmZ = shake;
            }
        }
        // From 10.1 s everyone steadies the tower, until cheering takes over at 11.6 s.
        if (dance && !celebrate) {
            // Everyone steadies the swaying tower.
            cue.pose.leftArmX = cue.pose.rightArmX = -1.4f;
            cue.pose.rightArmZ = -0.1f;
            cue.pose.leftArmZ = 0.1f;
            cue.pitch = 8f * swing;
            cue.pose.headPitch = -0.3f;
        }
        // Runs last, so cheering overrides every arm pose set above.
        if (celebrate) {
            // Cheering.
            cue.pose.rightArmX = -2.8f + 0.2f * sin(t * 14f);
            cue.pose.leftArmX = -2.8f - 0.2f * sin(t * 14f);
            cue.pose.rightArmZ = 0.85f;
            cue.pose.leftArmZ = -0.85f;
            cue.lift = 0.07f * Math.abs(sin(t * 8f + role));
        }
    }

    /**
     * Counts blocks set by time t: one per full 1.9 s cycle after 0.6 s, plus the current one once
     * its phase reaches 0.8, at most 5. Example: t 2.2 gives 0 full cycles and phase 0.84, so 1
     * block. The fifth lands at 0.6 + 4 * 1.9 + 0.8 * 1.9 = 9.72 s.
     */
    private static int placed(float t) {
        if (t < 0.6f) {
            return 0;
        }
        return Math.min(TOWER.length, (int) ((t - 0.6f) / 1.9f)
                + (((t - 0.6f) % 1.9f) / 1.9f >= 0.8f ? 1 : 0));
    }

    private static void cookie(Scene scene, int role, float t, Cue cue, FriendsWorld.Mimi mimi, float crowd) {
        // The partner role is 1 - role; part() caps it at the cast size.
        FriendsWorld.Mimi other = part(scene, 1 - role);
        // From 4 s both sit side by side; before that they stand apart and turn to the owner at
        // 3.2 s.
        boolean together = t >= 4f;
        if (!together) {
            cue.u = role == 0 ? -0.22 : 0.22;
            cue.v = 0;
            cue.yaw = t < 3.2f ? at(mimi, other) : crowd;
            if (t >= 3.2f) {
                cue.u = role == 0 ? -0.19 : 0.19;
                cue.v = 0.06;
            }
        } else {
            cue.u = role == 0 ? -0.19 : 0.19;
            cue.v = 0.06;
            cue.yaw = crowd;
            cue.sit = true;
        }
        if (role == 0) {
            // Brings the big cookie, breaks it and hands one half over.
            if (t < 1.4f) {
                cue.prop = BIG_COOKIE;
                cue.pose.rightArmX = cue.pose.leftArmX = -1f * ease(t, 0f, 0.5f);
                cue.pose.rightArmZ = -0.15f;
                cue.pose.leftArmZ = 0.15f;
            } else if (t < 2.2f) {
                // Breaks it in two.
                float dip = ease(t, 1.4f, 1.9f);
                cue.pose.leftArmX = cue.pose.rightArmX = -1f;
                cue.pose.rightArmZ = -0.15f + 0.6f * dip;
                cue.pose.leftArmZ = 0.15f - 0.6f * dip;
                cue.right = COOKIE;
                cue.left = COOKIE;
                cue.itemSize = 0.2f;
            } else if (t < 3.2f) {
                // Hands one half over.
                cue.pose.rightArmX = -1.5f;
                cue.pose.rightArmZ = -0.1f;
                cue.pose.leftArmX = -0.9f;
                cue.pose.leftArmZ = -0.2f;
                // Role 0's right half disappears at 2.9 s, the same moment role 1's right hand
                // gets one, so the half looks handed over.
                cue.right = t < 2.9f ? COOKIE : class_1799.field_8037;
                cue.left = COOKIE;
                cue.itemSize = 0.2f;
            } else {
                cue.left = COOKIE;
            }
        } else {
            if (t < 2.4f) {
                // Waits shyly, head tilted.
                cue.pitch = 9f;
                cue.pose.headRoll = 0.25f;
                cue.pose.headPitch = 0.15f;
                cue.pose.leftArmX = -1.65f;
                cue.pose.leftArmZ = -0.4f;
            } else if (t < 3.2f) {
                cue.pose.rightArmX = -1.45f;
                cue.pose.rightArmZ = 0.1f;
                cue.right = t >= 2.9f ? COOKIE : class_1799.field_8037;
            } else {
                cue.right = COOKIE;
            }
        }
        // Eating runs from 4 to 11.5 s; each starts with both hands empty and then takes one half,
        // role 0 in the right hand and role 1 in the left.
        if (together && t < 11.5f) {
            // Sitting side by side, both eat their half.
            cue.left = class_1799.field_8037;
            cue.right = class_1799.field_8037;
            if (role == 0) {
                cue.right = COOKIE;
                bite(cue, t, 0.6f);
                cue.pose.leftArmX = -0.35f;
                cue.pose.leftArmZ = -0.3f;
            } else {
                cue.left = COOKIE;
                // Same 1.7 s chew cycle as bite(), mirrored onto the left arm and without an
                // offset.
                boolean chew = (t % 1.7f) / 1.7f < 0.32f;
                cue.pose.leftArmX = chew ? -1.95f : -1f;
                cue.pose.leftArmZ = chew ? -0.42f : -0.2f;
                cue.pose.headPitch = chew ? -0.12f : 0.05f;
                cue.pose.rightArmX = -0.35f;
                cue.pose.rightArmZ = 0.3f;
            }
            cue.itemSize = 0.2f;
            // Now and then both lean their heads toward each other.
            float cycle = (t - 4f) % 2.6f;
            if (cycle > 1.6f && cycle < 2.4f) {
                cue.pose.headPitch = 0.45f;
                cue.pose.headYaw = role == 0 ? -0.18f : 0.18f;
            }
        } else if (together) {
            // Done: leaning against each other.
            cue.left = class_1799.field_8037;
            cue.right = class_1799.field_8037;
            // After 11.5 s they lean against each other, rolling in opposite directions.
            cue.roll = role == 0 ? -9f : 9f;
            cue.pose.headRoll = role == 0 ? -0.25f : 0.25f;
            cue.pose.leftArmX = cue.pose.rightArmX = -0.5f;
        }
    }

    private static void whisper(Scene scene, int role, float t, Cue cue, FriendsWorld.Mimi mimi, float crowd) {
        // Partner by 1 - role, as in the cookie scene.
        FriendsWorld.Mimi other = part(scene, 1 - role);
        if (role == 0) {
            cue.u = -0.3;
            cue.v = 0;
            if (t < 1.8f) {
                // Waves the other one over.
                cue.yaw = at(mimi, other);
                cue.pose.rightArmX = -1.7f + 0.45f * sin(t * 11f);
                cue.pose.rightArmZ = 0.2f;
            } else if (t < 4.6f) {
                // Whispers with a hand at the mouth.
                cue.yaw = at(mimi, other);
                cue.pitch = 8f;
                cue.roll = 4f;
                cue.pose.rightArmX = -1.85f;
                cue.pose.rightArmZ = 0.5f;
                cue.pose.headRoll = 0.2f;
            } else {
                cue.yaw = crowd;
                giggle(cue, t, 0);
            }
        } else {
            // The listener starts 0.4 to the side and after 1 s walks slowly, at 1.2, to stand
            // close beside role 0.
            cue.u = t < 1f ? 0.4 : 0.02;
            cue.v = 0;
            cue.speed = 1.2f;
            if (t < 1f) {
                cue.yaw = crowd;
                cue.pose.headYaw = -0.6f;
            } else if (t < 4.6f) {
                // Listens.
                cue.yaw = crowd;
                cue.pose.headRoll = -0.22f;
                cue.pose.headYaw = -0.35f;
            } else if (t < 5.3f) {
                // Gasps: spread arms, tiny jump.
                float gasp = ease(t, 4.6f, 4.75f) * (1f - ease(t, 5f, 5.3f));
                cue.yaw = crowd;
                cue.lift = 0.1f * gasp;
                cue.pose.rightArmZ = 0.7f * gasp;
                cue.pose.leftArmZ = -0.7f * gasp;
                cue.pose.leftArmX = cue.pose.rightArmX = -0.5f * gasp;
                cue.pose.headPitch = -0.25f;
            } else {
                cue.yaw = crowd;
                giggle(cue, t, 1);
            }
        }
    }

    /**
     * Both paws at the mouth, head shaking; role shifts the shake so two gigglers do not move in
     * step.
     */
    private static void giggle(Cue cue, float t, int role) {
        float shake = sin(t * 16f + role * 1.3f);
        cue.pose.leftArmX = cue.pose.rightArmX = -1.85f;
        cue.pose.rightArmZ = 0.38f;
        cue.pose.leftArmZ = -0.38f;
        cue.pose.headRoll = 0.18f * shake;
        cue.pose.headPitch = 0.1f;
        cue.lift = 0.015f * Math.abs(shake);
    }

    private static void umbrella(Scene scene, int role, float t, Cue cue, FriendsWorld.Mimi mimi, float crowd) {
        boolean opened = t >= 6f;
        // Everyone faces the owner during the whole scene.
        cue.yaw = crowd;
        if (role == 0) {
            // Holds the umbrella in the middle.
            cue.u = 0;
            cue.v = 0;
            cue.prop = UMBRELLA_PROP;
            cue.pose.leftArmX = cue.pose.rightArmX = -2.15f;
            cue.pose.rightArmZ = -0.14f;
            cue.pose.leftArmZ = 0.14f;
            return;
        }
        // The others come in from the rain, one after the other, and shelter under it.
        boolean borrow = role == 1 ? t >= 1.6f : t >= 5.6f;
        FriendsWorld.Mimi holder = part(scene, 0);
        // Stand right beside the holder, whatever the sizes.
        double ring = 0.375 * (mimi.size + holder.size) + 0.012;
        if (role == 1) {
            cue.u = t < 1f ? 0.7 : ring;
            cue.v = t < 1f ? 0.15 : 0;
        } else {
            // Role 2 waits at u -0.95 until 5 s, then runs in at 2.6 to the other side of the
            // holder.
            cue.u = t < 5f ? -0.95 : -ring;
            cue.v = t < 5f ? 0.2 : 0;
            cue.speed = 2.6f; // runs in late
        }
        if (!borrow) {
            // Shivering in the rain.
            cue.pose.leftArmX = cue.pose.rightArmX = -1f;
            cue.pose.rightArmZ = -0.55f;
            cue.pose.leftArmZ = 0.55f;
            cue.roll = 2.5f * sin(t * 34f + role);
            cue.pose.headPitch = 0.3f;
        } else {
            // Leans in under the umbrella.
            cue.roll = (role == 1 ? 1 : -1) * (opened ? 8 : 5);
            cue.pose.headRoll = (role == 1 ? 1 : -1) * 0.1f;
            cue.pose.leftArmX = cue.pose.rightArmX = -0.4f;
        }
    }

    private static void prank(Scene scene, int role, float t, Cue cue, FriendsWorld.Mimi mimi, float crowd) {
        if (role == 1) {
            // The one being pranked.
            cue.u = 0.15;
            cue.v = 0;
            if (t < 3.6f) {
                cue.yaw = crowd;
                cue.pose.headYaw = 0.3f * sin(t * 0.8f);
            } else if (t < 4.4f) {
                // Turns 110° over 3.6 to 4 s, right after the tap.
                cue.yaw = crowd + 110f * ease(t, 3.6f, 4f);
                cue.pose.headYaw = 0.4f;
            } else if (t < 6.5f) {
                // Looks around for the culprit.
                cue.yaw = crowd + 110f * cos((t - 4.4f) * 2.4f);
                cue.pose.headYaw = 0.5f * sin(t * 3f);
            } else if (t < 7.5f) {
                cue.yaw = crowd;
                cue.pose.rightArmX = -2.65f;
                cue.pose.rightArmZ = -0.55f + 0.12f * sin(t * 18f);
                cue.pose.headRoll = 0.2f;
            } else if (t < 8.6f) {
                // Shrugs.
                cue.yaw = crowd;
                cue.pose.leftArmX = cue.pose.rightArmX = -0.4f;
                cue.pose.rightArmZ = 0.85f;
                cue.pose.leftArmZ = -0.85f;
                cue.pose.headRoll = 0.22f;
            } else {
                // Turns to the prankster and laughs along.
                cue.yaw = at(mimi, part(scene, 0));
                if (t < 9.2f) {
                    cue.pose.rightArmX = -1.6f;
                } else {
                    laugh(cue, t, 1);
                }
            }
            return;
        }
        if (t < 3f) {
            // Sneaks up from behind.
            cue.u = -0.6 + 0.6 * ease(t, 0f, 3f);
            cue.v = -0.55 + 0.23 * ease(t, 0f, 3f);
            cue.speed = 0.45f;
            cue.pitch = 18f;
            cue.pose.leftArmX = cue.pose.rightArmX = 0.55f;
            cue.pose.rightArmZ = 0.25f;
            cue.pose.leftArmZ = -0.25f;
            cue.pose.headPitch = 0.2f;
        } else if (t < 3.6f) {
            cue.u = 0;
            cue.v = -0.32;
            cue.yaw = crowd;
            cue.pose.rightArmX = -1.45f;
            cue.pose.rightArmZ = -0.55f;
        } else {
            // Runs off and hides.
            cue.u = -0.34;
            cue.v = -0.12;
            cue.speed = 2.6f;
            cue.yaw = crowd - 70f;
            if (t < 8.6f) {
                cue.pose.leftArmX = cue.pose.rightArmX = 0.5f;
                cue.pose.rightArmZ = 0.12f;
                cue.pose.leftArmZ = -0.12f;
                cue.pose.headPitch = -0.45f;
                cue.pose.headYaw = 0.3f * sin(t * 1.4f);
                if (t > 7.6f) {
                    giggle(cue, t, 0);
                }
            } else {
                cue.yaw = at(mimi, part(scene, 1));
                laugh(cue, t, 0);
            }
        }
    }

    private static void orchestra(Scene scene, int role, float t, Cue cue, float crowd) {
        cue.yaw = crowd;
        // Bow window from 11 to 12.4 s; events sparkles everyone at 12.4 s.
        boolean crash = t >= 11f && t < 12.4f;
        if (role == 0) {
            // Drums with both arms in turn.
            cue.u = -0.32;
            cue.v = 0;
            // One full beat per second; each arm strikes on its own half of the sine.
            float beat = sin(t * (float) Math.PI * 2f);
            cue.pose.rightArmX = -0.85f - 0.5f * Math.max(0f, beat);
            cue.pose.leftArmX = -0.85f - 0.5f * Math.max(0f, -beat);
            cue.pose.rightArmZ = 0.15f;
            cue.pose.leftArmZ = -0.15f;
            cue.pose.headRoll = 0.12f * beat;
        } else if (role == 1) {
            // Joins with the horn after 1.5 s.
            cue.u = 0.32;
            cue.v = 0;
            if (t >= 1.5f) {
                cue.right = HORN;
                cue.itemSize = 0.17f;
                cue.pose.leftArmX = cue.pose.rightArmX = -1.55f;
                cue.pose.rightArmZ = 0.45f;
                cue.pose.leftArmZ = -0.1f;
                cue.pose.headPitch = -0.05f + 0.06f * sin(t * 4f);
                cue.pose.headRoll = 0.08f * sin(t * 2f);
            } else {
                cue.pose.headRoll = 0.1f * sin(t * (float) Math.PI * 2f);
            }
        } else {
            // Conducts with a stick.
            cue.u = 0;
            cue.v = -0.45;
            cue.right = STICK;
            cue.itemSize = 0.15f;
            float tap = t * (float) Math.PI * 2f;
            cue.pose.rightArmX = -1.9f + 0.5f * sin(tap);
            cue.pose.rightArmZ = -0.2f + 0.3f * cos(tap);
            cue.pose.leftArmX = -1.3f + 0.2f * sin(tap * 0.5f);
            cue.pose.leftArmZ = -0.25f;
            cue.pose.headPitch = -0.1f;
        }
        // Music stops at 10.6 s, the same time events stops the notes.
        if (t >= 10.6f) {
            // Done playing: arms down.
            cue.right = class_1799.field_8037;
            cue.pose.leftArmX = cue.pose.rightArmX = 0;
            cue.pose.rightArmZ = 0.08f;
            cue.pose.leftArmZ = -0.08f;
            cue.pose.headRoll = 0f;
        }
        if (crash) {
            // Bow together.
            float flash = ease(t, 11f, 11.35f) * (1f - ease(t, 12f, 12.4f));
            cue.pitch = 34f * flash;
            cue.pose.headPitch = 0.3f * flash;
        }
    }

    private static void conga(Scene scene, int role, int n, float t, Cue cue, FriendsWorld.Mimi mimi) {
        // The ring is 1.75 blocks wide, while start checked the ground at 2.0 blocks.
        double radius = 1.75;
        float speed = 0.7f; // rad/s around the owner
        // 0.36 / 1.75 ≈ 0.206 rad between neighbours, that is 0.36 blocks along the ring.
        double gap = 0.36 / radius; // step distance on the ring, in radians
        // Start angle of the line: the center's angle seen from the owner, plus 0.3 rad. start
        // puts the conga center on the owner, so atan2 gets (0.0001, 0) and the start angle is π/2
        // + 0.3.
        double fall = Math.atan2(scene.cz - scene.oz + 0.0001, scene.cx - scene.ox) + 0.3;
        boolean end = role == n - 1;
        // Position on the ring, moving around the owner.
        double run = fall + speed * Math.min(t, scene.kind.length - 1.8f) - role * gap;
        cue.world = true;
        cue.wx = scene.ox + Math.cos(run) * radius;
        cue.wz = scene.oz + Math.sin(run) * radius;
        cue.speed = 2.0f;
        // Walk-in marks are the ring spots at time 0; the tail's mark is its own spot, so it
        // always counts as in place.
        if (!scene.playing) {
            double sun = fall - role * gap;
            cue.wx = scene.ox + Math.cos(sun) * radius;
            cue.wz = scene.oz + Math.sin(sun) * radius;
            if (end) {
                cue.wx = mimi.x;
                cue.wz = mimi.z;
            }
        }
        // The tail waits until 3 s, then joins at 3.0 to catch up with its ring spot.
        if (end && t < 3f) {
            // The last one waits a moment before joining the line.
            cue.wx = mimi.x;
            cue.wz = mimi.z;
            cue.yaw = yawOf(scene.ox - mimi.x, scene.oz - mimi.z);
            cue.pose.headYaw = 0.5f * sin(t * 2f);
        } else {
            if (end) {
                cue.speed = 3.0f; // catches up
            }
            // At the end: everyone cheers toward the owner.
            boolean bow = t >= scene.kind.length - 1.8f;
            if (bow) {
                cue.yaw = yawOf(scene.ox - mimi.x, scene.oz - mimi.z);
                cue.pose.rightArmX = -2.8f + 0.2f * sin(t * 14f + role);
                cue.pose.leftArmX = -2.8f - 0.2f * sin(t * 14f + role);
                cue.pose.rightArmZ = 0.85f;
                cue.pose.leftArmZ = -0.85f;
                cue.lift = 0.06f * Math.abs(sin(t * 8f + role));
            } else {
                // Heads bob; the first one waves, the others hold on to the one in front.
                cue.pose.headRoll = 0.15f * sin(t * 8f + role);
                if (role == 0) {
                    cue.pose.rightArmX = -2.3f;
                    cue.pose.rightArmZ = 0.8f + 0.3f * sin(t * 9f);
                    cue.pose.leftArmX = -0.4f;
                } else {
                    cue.pose.leftArmX = cue.pose.rightArmX = -1.35f;
                    cue.pose.rightArmZ = -0.12f;
                    cue.pose.leftArmZ = 0.12f;
                }
            }
        }
    }

    private static void photo(Scene scene, int role, int n, float t, Cue cue, FriendsWorld.Mimi mimi, float crowd) {
        int last = n - 1;
        // The last role is the shooter who runs through the picture; the other roles form the row.
        boolean shooter = role == n - 1;
        // Facing away from the owner, toward the camera side of the group.
        float crowdLookingAwayFromPlayer = yawOf(-scene.fx, -scene.fz);
        if (shooter) {
            // Shooter timeline: waits at u -1.5 until 6.3 s, runs across to u 1.6 at 3.2 until 7.6
            // s (the flash fires at 6.8 s), stands and poses until 8.6 s, then joins the others at
            // the camera.
            if (t < 6.3f) {
                // Waits off to the side.
                cue.u = -1.5;
                cue.v = 0.35;
                cue.yaw = crowdLookingAwayFromPlayer - 60f;
                cue.pose.headYaw = 0.5f * sin(t * 1.2f);
            } else if (t < 7.6f) {
                // Runs across the picture.
                cue.u = 1.6;
                cue.v = 0.35;
                cue.speed = 3.2f;
                cue.pose.rightArmX = 1.2f * sin(t * 20f);
                cue.pose.leftArmX = -1.2f * sin(t * 20f);
                cue.pose.headYaw = 0.6f;
            } else if (t < 8.6f) {
                cue.u = 1.6;
                cue.v = 0.35;
                cue.yaw = crowd;
                cue.pose.leftArmX = cue.pose.rightArmX = -0.4f;
                cue.pose.rightArmZ = 0.85f;
                cue.pose.leftArmZ = -0.85f;
                cue.pose.headRoll = 0.22f;
            } else {
                // Joins the others at the camera.
                cue.u = 0.5;
                cue.v = 0.85;
                cue.yaw = at(scene, mimi, 0, 0.95);
                laugh(cue, t, role);
            }
            return;
        }
        // Row slots 0.34 apart and centered. Role 0, busy at the camera, takes the last slot.
        // Example with 4 members: role 0 at 0.34, role 1 at -0.34, role 2 at 0.
        double row = ((role == 0 ? last - 1 : role - 1) - (last - 1) / 2.0) * 0.34;
        // Role 0 sets up the camera at v 1.2 until 2.4 s, then hurries into its slot.
        if (role == 0 && t < 2.4f) {
            // Sets up the camera.
            cue.u = 0;
            cue.v = 1.2;
            cue.yaw = crowdLookingAwayFromPlayer;
            cue.pose.leftArmX = cue.pose.rightArmX = -1.2f;
            cue.pose.rightArmZ = 0.2f;
            cue.pose.leftArmZ = -0.2f;
            cue.pitch = 15f;
            if (t > 1.6f) {
                cue.pose.rightArmX = -1.45f;
                cue.pose.leftArmX = -0.3f;
            }
            return;
        }
        if (t < 7.2f) {
            cue.u = row;
            cue.v = 0;
            cue.speed = role == 0 ? 3.0f : 1.6f; // the camera setter hurries into the picture
            cue.yaw = crowd;
            if (t >= 3.4f) {
                // A pose picked by the dice.
                poseFor(cue, scene.dice[role] % 5, t);
            }
            return;
        }
        // From 7.2 to 10.4 s the group gathers at v 0.75 and looks at the camera point at v 0.95;
        // laughter starts at 8.6 s.
        if (t < 10.4f) {
            cue.u = row * 0.8;
            cue.v = 0.75;
            cue.yaw = at(scene, mimi, 0, 0.95);
            cue.pose.headPitch = 0.35f;
            if (t > 8.6f) {
                laugh(cue, t, role);
            }
            return;
        }
        // After 10.4 s everyone waves to the owner.
        cue.u = row * 0.8;
        cue.v = 0.75;
        cue.yaw = crowd;
        cue.pose.rightArmX = -2.3f;
        cue.pose.rightArmZ = 0.85f + 0.3f * sin(t * 12f + role);
    }

    /**
     * Cases 0 to 3 are distinct poses; every other value, here only 4, gets the leaning one.
     */
    private static void poseFor(Cue cue, int pose, float t) {
        switch (pose) {
            case 0 -> { // waving
                cue.pose.rightArmX = -2.3f;
                cue.pose.rightArmZ = 0.85f + 0.3f * sin(t * 12f);
            }
            case 1 -> { // arm up, head tilted
                cue.pose.rightArmX = -2.2f;
                cue.pose.rightArmZ = 0.7f;
                cue.pose.headRoll = 0.22f;
            }
            case 2 -> { // arms spread
                cue.pose.leftArmX = cue.pose.rightArmX = -0.2f;
                cue.pose.rightArmZ = 0.95f;
                cue.pose.leftArmZ = -0.95f;
            }
            case 3 -> { // arms up, bouncing
                cue.pose.leftArmX = cue.pose.rightArmX = -2.5f;
                cue.pose.rightArmZ = 0.9f;
                cue.pose.leftArmZ = -0.9f;
                cue.lift = 0.05f * Math.abs(sin(t * 7f));
            }
            default -> { // arms wide, leaning
                cue.pose.leftArmX = cue.pose.rightArmX = -0.4f;
                cue.pose.rightArmZ = 1.2f;
                cue.pose.leftArmZ = -1.2f;
                cue.pose.headRoll = 0.24f;
                cue.roll = 6f;
            }
        }
    }

    // The others lift the flyer (role 1, the smallest, see start()) onto their
    // raised arms, it balances there and finally everyone tips over.
    private static void acrobatics(Scene scene, int role, int n, float t, Cue cue) {
        boolean trio = n >= 3;
        boolean climber = role == 1;
        // The flyer tips over from 7.8 to 8.6 s; the carriers roll apart on the same curve.
        float flip = ease(t, 7.8f, 8.6f);
        if (!climber) {
            // Two carriers stand 0.13 to each side of the center; with only two Mimis, the single
            // carrier stands on it.
            cue.u = trio ? (role == 0 ? -0.13 : 0.13) : 0;
            cue.v = 0;
            cue.yaw = yawOf(scene.fx, scene.fz);
            if (t < 7.8f) {
                // Arms up, carrying the flyer.
                cue.pose.leftArmX = cue.pose.rightArmX = -2.6f;
                cue.pose.rightArmZ = 0.62f;
                cue.pose.leftArmZ = -0.62f;
                // From 2.2 s the carriers wobble slightly under the load.
                cue.pitch = t > 2.2f ? 3f * sin(t * 4.3f + role) : 0f;
                cue.pose.headPitch = -0.3f;
            } else if (t < 8.8f) {
                // Tipping over.
                cue.roll = (role == 0 ? -1 : 1) * 28 * flip;
                cue.pose.leftArmX = cue.pose.rightArmX = -1.5f;
                cue.pose.rightArmZ = 0.8f;
                cue.pose.leftArmZ = -0.8f;
            } else {
                // Sitting on the ground, laughing.
                cue.sit = true;
                laugh(cue, t, role);
                cue.lift = 0f;
            }
            return;
        }
        // Rises over 1 to 2.2 s while moving onto the carriers' spot.
        float rise = ease(t, 1f, 2.2f);
        float step = 0;
        // Height of the tallest carrier's raised arms: size * 24 / 16 - 0.02 over all non-flyers.
        // Example: size 0.34 gives 0.49.
        for (FriendsWorld.Mimi mimi : scene.cast) {
            if (mimi != scene.cast.get(1)) {
                step = Math.max(step, mimi.size * 24f / 16f - 0.02f);
            }
        }
        // Flyer timeline: walks to (0.3, 0.02), climbs to the center by 2.2 s, balances until 7.8
        // s, then falls toward (0.45, 0.1).
        if (t < 1f) {
            cue.u = 0.3;
            cue.v = 0.02;
        } else if (t < 7.8f) {
            cue.u = 0.3 * (1f - rise);
            cue.v = 0.02 * (1f - rise);
            cue.speed = 1.2f;
        } else {
            cue.u = 0.45 * flip;
            cue.v = 0.1 * flip;
            cue.speed = 1.0f;
        }
        cue.yaw = yawOf(scene.fx, scene.fz);
        if (t < 1f) {
            // Still walking in.
        } else if (t < 2.2f) {
            // Climbing up.
            float spin = sin(t * 12f);
            cue.lift = step * rise;
            cue.pose.rightArmX = -2.4f + 0.5f * spin;
            cue.pose.leftArmX = -2.4f - 0.5f * spin;
            cue.legs = true;
            cue.pose.rightLegX = -0.6f * Math.max(0f, spin);
            cue.pose.leftLegX = -0.6f * Math.max(0f, -spin);
        } else if (t < 7.8f) {
            // Balancing on top, for a while on one leg.
            cue.lift = step;
            cue.roll = 7f * sin(t * 3.1f) + 3f * sin(t * 5.3f);
            // Stands on one leg from 4 to 5.2 s, when events also puts glints over it at 4.2 s.
            boolean mid = t > 4f && t < 5.2f;
            cue.pose.rightArmZ = mid ? 0.95f : 1.45f;
            cue.pose.leftArmZ = mid ? -0.95f : -1.45f;
            cue.pose.leftArmX = cue.pose.rightArmX = mid ? -2.35f : 0f;
            cue.legs = true;
            cue.pose.leftLegX = mid ? -0.7f : 0f;
        } else if (t < 9.2f) {
            // Falling down.
            cue.lift = step * (1f - flip * flip);
            cue.roll = 80f * flip;
            cue.pose.rightArmZ = 1.2f;
            cue.pose.leftArmZ = -1.2f;
            cue.pose.leftArmX = cue.pose.rightArmX = -1f;
        } else {
            cue.sit = true;
            laugh(cue, t, role);
            cue.lift = 0f;
        }
    }

    private static void paperPlane(Scene scene, int role, float t, Cue cue, FriendsWorld.Mimi mimi) {
        FriendsWorld.Mimi other = part(scene, 1 - role);
        // At 5.6 s the roles swap; the second throw runs on the same timings shifted by 4 s, so it
        // starts right at the wind-up with the caught plane in hand.
        boolean flood = t >= 5.6f; // second throw, the other way round
        boolean thrower = flood ? role == 1 : role == 0;
        // Example: t 6.0 in the second throw gives throwT 2.0, the same release moment as t 2.0 in
        // the first.
        float throwT = t - (flood ? 4f : 0f);
        cue.u = role == 0 ? -0.65 : 0.65;
        cue.v = role == 0 ? 0 : 0.05;
        // Role 1 steps to the landing spot from 4.6 s and throws from there after 5.6 s.
        if (role == 1 && t >= 4.6f && t < 5.6f) {
            // Role 1 steps to where the plane landed.
            cue.u = 1.15;
            cue.v = 0.25;
        }
        if (role == 1 && flood) {
            // And throws it back from there.
            cue.u = 1.15;
            cue.v = 0.25;
        }
        cue.yaw = at(mimi, other);
        // Both cheer from 8.6 s, when the second flight has ended.
        if (t >= 8.6f) {
            // Cheering at the end.
            cue.pose.rightArmX = -2.8f + 0.2f * sin(t * 14f + role);
            cue.pose.leftArmX = -2.8f - 0.2f * sin(t * 14f + role);
            cue.pose.rightArmZ = 0.85f;
            cue.pose.leftArmZ = -0.85f;
            cue.lift = 0.06f * Math.abs(sin(t * 8f + role));
            return;
        }
        if (thrower) {
            // Thrower timeline: folds the paper until 1.6, winds up until 2.0 with release at
            // 1.92, then holds the arm out.
            if (throwT < 1.6f) {
                // Folds the paper (first throw) or holds the caught plane (second throw).
                cue.right = flood ? class_1799.field_8037 : PAPER;
                // In the first throw, the folded plane shows from 1.2; in the second, the thrower
                // holds the caught plane from the start.
                cue.prop = flood || throwT > 1.2f ? PLANE_PROP : 0;
                cue.itemSize = 0.14f;
                cue.pose.leftArmX = cue.pose.rightArmX = -1f;
                cue.pose.rightArmZ = 0.25f + 0.15f * sin(throwT * 9f);
                cue.pose.leftArmZ = -0.25f - 0.15f * sin(throwT * 9f);
                cue.pose.headPitch = 0.3f;
            } else if (throwT < 2f) {
                // Winds up and throws.
                cue.prop = throwT < 1.92f ? PLANE_PROP : 0;
                cue.pose.rightArmX = 0.6f * ease(throwT, 1.6f, 1.8f) - 2.9f * ease(throwT, 1.82f, 2.0f);
                cue.pose.rightArmZ = 0.2f;
            } else {
                cue.pose.rightArmX = -1.2f;
            }
            return;
        }
        // Catcher.
        float glide = class_3532.method_15363((throwT - 2f) / 2.6f, 0f, 1f);
        if (throwT >= 2f && throwT < 4.6f) {
            // Runs a little ahead of the plane along its path.
            float[] state = planeAt(scene, flood, Math.min(1f, glide + 0.18f));
            double u = (state[0] - scene.cx) * scene.sx + (state[2] - scene.cz) * scene.sz;
            double v = (state[0] - scene.cx) * scene.fx + (state[2] - scene.cz) * scene.fz;
            cue.u = u;
            cue.v = v;
            cue.speed = 2.0f;
            cue.yaw = yawOf(state[0] - mimi.x, state[2] - mimi.z);
            // Jumps with the paw up over glide 0.8 to 1, to catch the plane as it lands.
            if (glide > 0.8f) {
                // Jumps up with a paw raised to catch it.
                float sit = ease(glide, 0.8f, 0.92f) * (1f - ease(glide, 0.95f, 1f));
                cue.lift = 0.13f * sit;
                cue.pose.rightArmX = -2.8f * sit;
                cue.pose.rightArmZ = 0.25f;
            }
        } else if (throwT >= 4.6f && throwT < 5.6f) {
            // Holds the caught plane up.
            cue.prop = PLANE_PROP;
            cue.pose.rightArmX = -2.8f;
            cue.pose.rightArmZ = -0.1f;
            cue.pose.leftArmX = -2.6f;
            cue.pose.leftArmZ = -0.4f;
        }
    }

    /** Plane position along its flight, p from 0 to 1. */
    private static float[] planeAt(Scene scene, boolean flood, float p) {
        double uLaunch = flood ? 1.05 : -0.55;
        double uLanding = flood ? -0.55 : 1.15;
        double vLaunch = flood ? 0.25 : 0.0;
        double vLanding = flood ? 0.0 : 0.25;
        double u = uLaunch + (uLanding - uLaunch) * p;
        double v = vLaunch + (vLanding - vLaunch) * p + 0.25 * Math.sin(Math.PI * p);
        double y = scene.cy + 0.42 + 0.5 * Math.sin(Math.PI * p) - 0.12 * p;
        return new float[]{(float) scene.x(u, v), (float) y, (float) scene.z(u, v)};
    }

    // Role 0 sits on a stump and reads from a book, the others sit beside it
    // and react to the story.
    private static void story(Scene scene, int role, int n, float t, Cue cue, FriendsWorld.Mimi mimi, float crowd) {
        // Story beats: a wonder part from 5 to 7.5 s, a fright from 9.5 to 12.5 s, then the end
        // where listeners clap.
        boolean wave = t >= 5f && t < 7.5f;
        boolean reveal = t >= 9.5f && t < 12.5f;
        boolean curtain = t >= 12.5f;
        cue.sit = t > 0.3f;
        if (role == 0) {
            // Reads, sitting on the stump.
            cue.u = 0;
            cue.v = -0.12;
            cue.yaw = crowd;
            // The 0.12 lift puts the reader on top of the stump drawn in draw.
            cue.lift = cue.sit ? 0.12f : 0f;
            // The book goes away at 13.2 s, when held has faded it out.
            cue.prop = curtain && t > 13.2f ? 0 : BOOK_PROP;
            cue.pose.leftArmX = cue.pose.rightArmX = -1.1f;
            cue.pose.rightArmZ = 0.35f;
            cue.pose.leftArmZ = -0.35f;
            // Looks up from the book in the last 0.8 s of every 2.6 s.
            int waver = (t % 2.6f) > 1.8f ? 1 : 0;
            cue.pose.headPitch = waver != 0 ? -0.1f : 0.35f;
            if (wave) {
                cue.pose.rightArmX = -2.3f;
                cue.pose.rightArmZ = 0.8f + 0.3f * sin(t * 9f);
                cue.pose.headPitch = -0.2f;
            } else if (reveal) {
                cue.pose.leftArmX = cue.pose.rightArmX = -1.6f;
                cue.pose.rightArmZ = 0.15f;
                cue.pose.leftArmZ = -0.15f;
                cue.pose.headPitch = 0.25f;
                cue.pitch = 8f;
            } else if (curtain) {
                laugh(cue, t, 0);
                cue.lift = 0.12f;
            }
            return;
        }
        // Listeners sit to either side of the reader.
        double seat = n == 2 ? 0.4 : role == 1 ? -0.4 : 0.4;
        // Listeners move closer during the wonder part and back during the fright.
        cue.u = reveal ? seat * 1.2 : wave ? seat * 0.85 : seat;
        cue.v = -0.07;
        cue.speed = 1.2f;
        cue.yaw = at(scene, mimi, 0, -0.12);
        cue.pose.leftArmX = cue.pose.rightArmX = -0.5f;
        cue.pose.rightArmZ = 0.3f;
        cue.pose.leftArmZ = -0.3f;
        if (wave) {
            // Leans in, arms up in wonder.
            cue.pitch = 20f;
            cue.pose.headPitch = -0.15f;
            cue.pose.leftArmX = cue.pose.rightArmX = -1.9f;
            cue.pose.rightArmZ = 0.8f;
            cue.pose.leftArmZ = -0.8f;
            cue.lift = 0.01f * Math.abs(sin(t * 10f + role));
        } else if (reveal) {
            // Startled, leaning back and trembling.
            cue.pose.leftArmX = cue.pose.rightArmX = -1.9f;
            cue.pose.rightArmZ = 0.5f;
            cue.pose.leftArmZ = -0.5f;
            cue.pitch = -12f;
            cue.roll = 2.5f * sin(t * 30f + role);
        } else if (curtain) {
            // Claps.
            cue.pose.leftArmX = cue.pose.rightArmX = -1.35f;
            float tap = 0.15f + 0.25f * Math.abs(sin(t * 16f + role));
            cue.pose.rightArmZ = -tap;
            cue.pose.leftArmZ = tap;
        }
    }

    // ----- events ------------------------------------------------------------

    private static void events(class_638 level, Scene scene, float dt) {
        float t = scene.t;
        // Lowered every tick for every kind, even those that do not use it.
        scene.nextEvent -= dt;
        FriendsWorld.Mimi first = scene.cast.get(0);
        switch (scene.kind) {
            case PICNIC -> {
                // Crumbs with every bite.
                for (int r = 0; r < scene.cast.size(); r++) {
                    // A bite starts when the 1.7 s phase wraps, so the new phase is smaller than
                    // the one at t - dt. The 0.55 per-role offset is the same as in bite(), so
                    // crumbs match each chew.
                    if (t < scene.kind.length - 2.4f
                            && ((t + r * 0.55f) % 1.7f) / 1.7f < (t - dt + r * 0.55f) % 1.7f / 1.7f) {
                        FriendsWorld.Mimi mimi = scene.cast.get(r);
                        // Same dice index as the food, so the crumb colour matches what is eaten.
                        crumbs(mimi, CRUMBS[scene.dice[r] % CRUMBS.length], 3);
                        FriendsWorld.sound(mimi, class_3417.field_20614.comp_349(), 0.16f, 1.5f);
                    }
                }
                // Hearts at length - 2.3, just after eating ends.
                if (scene.at(scene.kind.length - 2.3f, 0)) {
                    for (FriendsWorld.Mimi mimi : scene.cast) {
                        hearts(mimi, 2);
                    }
                    FriendsWorld.sound(first, class_3417.field_19149, 0.12f, 1.9f);
                }
            }
            case BUBBLES -> bubbleEvents(scene, dt);
            case BUILD -> {
                int placed = placed(t);
                for (int i = 1; i <= TOWER.length; i++) {
                    // One glint per tier, from slot id 1 to 5, once placed() counts it.
                    if (placed >= i && scene.at(0f, i)) {
                        double y = scene.cy + BLOCK * i;
                        FriendsWorld.glint(scene.cx, y, scene.cz, -2880, 0.03f, 0.1f);
                        FriendsWorld.sound(first, class_3417.field_15226, 0.3f, 1.6f);
                    }
                }
                // Slot 10 at 13.2 s, the moment draw stops drawing the tower.
                if (scene.at(13.2f, 10)) {
                    for (int i = 0; i < 8; i++) {
                        FriendsWorld.glint(scene.cx, scene.cy + RANDOM.nextFloat() * 0.6, scene.cz, -2880, 0.035f, 0.10f);
                    }
                }
            }
            case COOKIE -> {
                // Crumbs while the cookie is being broken.
                if (scene.at(1.6f, 0)) {
                    FriendsWorld.Mimi mimi = scene.cast.get(0);
                    crumbs(mimi, -4884934, 6);
                    FriendsWorld.sound(mimi, class_3417.field_20614.comp_349(), 0.2f, 1.8f);
                }
                // Crumbs between the two each time they lean in.
                if (t >= 4f && t < 11.5f && ((t - 4f) % 2.6f >= 1.5f) && ((t - dt - 4f) % 2.6f < 1.5f)) {
                    double mx = (scene.cast.get(0).x + scene.cast.get(1).x) / 2;
                    double mz = (scene.cast.get(0).z + scene.cast.get(1).z) / 2;
                    FriendsWorld.glint(mx, scene.cy + 0.28, mz, -4884934, 0.02f, 0.18f);
                    FriendsWorld.sound(scene.cast.get(0), class_3417.field_20614.comp_349(), 0.12f, 1.6f);
                }
                if (scene.at(11.6f, 1)) {
                    hearts(scene.cast.get(0), 2);
                    hearts(scene.cast.get(1), 2);
                }
            }
            case WHISPER -> {
                // Little glints from role 0 every 0.35 s while it whispers.
                if (t >= 1.8f && t < 4.6f && scene.nextEvent <= 0f) {
                    scene.nextEvent = 0.35f;
                    FriendsWorld.Mimi mimi = scene.cast.get(0);
                    FriendsWorld.glint(mimi.x, mimi.y + mimi.size * 1.15, mimi.z, -723713, 0.018f, -0.1f);
                }
                if (scene.at(4.6f, 0)) {
                    FriendsWorld.glint(scene.cast.get(1).x, scene.cast.get(1).y + scene.cast.get(1).size * 1.7,
                            scene.cast.get(1).z, -8080, 0.04f, -0.3f);
                }
                // Hearts while they giggle.
                if (t > 5.3f && scene.nextEvent <= 0f) {
                    scene.nextEvent = 0.5f;
                    FriendsWorld.Mimi mimi = scene.cast.get(RANDOM.nextInt(2));
                    FriendsWorld.puff(mimi.x, mimi.y + mimi.size * 1.6, mimi.z,
                            FriendShapes.HEART, -18216, 0.04f, false);
                }
            }
            case UMBRELLA -> {
                if (scene.nextEvent <= 0f) {
                    // Drops fall on a circle of size * 1.15 around the holder, at a random angle.
                    scene.nextEvent = 0.12f; // rain drops around the umbrella
                    FriendsWorld.Mimi mimi = scene.cast.get(0);
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double r = mimi.size * 1.15;
                    FriendsWorld.glint(mimi.x + Math.cos(a) * r, mimi.y + mimi.size * 2.0,
                            mimi.z + Math.sin(a) * r, -4663041, 0.02f, 0.6f);
                }
                if (scene.at(6.4f, 0)) {
                    for (FriendsWorld.Mimi mimi : scene.cast) {
                        hearts(mimi, 1);
                    }
                }
            }
            case PRANK -> {
                // Glint over the victim at the tap, then notes from the prankster every 0.45 s
                // while it hides.
                if (scene.at(3.2f, 0)) {
                    FriendsWorld.Mimi mimi = scene.cast.get(1);
                    FriendsWorld.glint(mimi.x, mimi.y + mimi.size * 1.2, mimi.z, -2880, 0.03f, 0f);
                }
                if (t > 3.8f && t < 7.6f && scene.nextEvent <= 0f) {
                    scene.nextEvent = 0.45f;
                    FriendsWorld.Mimi mimi = scene.cast.get(0);
                    FriendsWorld.puff(mimi.x, mimi.y + mimi.size * 1.6, mimi.z, NOTE, -7350017, 0.05f, false);
                }
            }
            case ORCHESTRA -> {
                if (t < 10.6f && scene.nextEvent <= 0f) {
                    scene.nextEvent = 0.5f;
                    // Beat index in half seconds: t 3.2 gives beat 6.
                    int beat = (int) (t / 0.5f);
                    // Role 0 on every second beat.
                    FriendsWorld.Mimi flute = scene.cast.get(0);
                    // Role 0 sounds on even beats only, once a second.
                    if (beat % 2 == 0) {
                        FriendsWorld.sound(flute, class_3417.field_15047.comp_349(), 0.12f, 1f);
                        FriendsWorld.puff(flute.x, flute.y + flute.size * 1.5, flute.z, NOTE, -34182, 0.05f, false);
                    }
                    if (scene.cast.size() > 1 && t >= 1.5f) {
                        // The horn plays a little melody.
                        float[] scale = {1f, 1.12f, 1.26f, 1.33f, 1.5f, 1.33f, 1.26f, 1.12f};
                        FriendsWorld.Mimi horn = scene.cast.get(1);
                        FriendsWorld.sound(horn, class_3417.field_14989.comp_349(), 0.1f, scale[beat % scale.length]);
                        int[] fan = {-9447169, -10161, -7602310, -24608};
                        FriendsWorld.puff(horn.x, horn.y + horn.size * 1.6, horn.z, NOTE, fan[beat % fan.length], 0.05f, false);
                    }
                }
                if (scene.at(12.4f, 0)) {
                    for (FriendsWorld.Mimi mimi : scene.cast) {
                        FriendsWorld.sparkle(mimi);
                    }
                }
            }
            case CONGA -> {
                // Notes every 0.5 s from the leader until the ring stops at 13.2 s.
                if (t < scene.kind.length - 1.8f && scene.nextEvent <= 0f) {
                    scene.nextEvent = 0.5f;
                    int beat = (int) (t / 0.5f);
                    float[] scale = {1f, 1f, 1.26f, 1f, 1.5f, 1.33f, 1f, 1.26f};
                    FriendsWorld.Mimi plock = scene.cast.get(0);
                    FriendsWorld.sound(plock, class_3417.field_15114.comp_349(), 0.08f, scale[beat % scale.length]);
                    FriendsWorld.puff(plock.x, plock.y + plock.size * 1.6, plock.z, NOTE,
                            beat % 2 == 0 ? -24608 : -7350017, 0.05f, false);
                }
            }
            case PHOTO -> {
                // Glint when the camera appears at 1 s; draw shows it from 1 to 10.4 s.
                if (scene.at(1f, 0)) {
                    FriendsWorld.glint(scene.x(0, 0.95), scene.cy + 0.30, scene.z(0, 0.95), -2880, 0.04f, 0f);
                }
                if (t >= 2.4f && t < 6.8f && scene.nextEvent <= 0f) {
                    // The blink goes from every 0.6 s to every 0.2 s after 5 s, before the flash
                    // at 6.8 s.
                    scene.nextEvent = t < 5f ? 0.6f : 0.2f;
                    FriendsWorld.glint(scene.x(0, 0.95), scene.cy + 0.31, scene.z(0, 0.95), -49088, 0.02f, 0f);
                }
                // Flash burst and sound at 6.8 s, while the shooter runs across.
                if (scene.at(6.8f, 1)) {
                    for (int i = 0; i < 10; i++) {
                        FriendsWorld.glint(scene.x(0, 0.90), scene.cy + 0.30, scene.z(0, 0.90), -1, 0.05f, -0.2f);
                    }
                    FriendsWorld.sound(first, class_3417.field_15015.comp_349(), 0.25f, 1.7f);
                }
                if (scene.at(10.4f, 2)) {
                    for (int i = 0; i < 6; i++) {
                        FriendsWorld.glint(scene.x(0, 0.95), scene.cy + 0.25, scene.z(0, 0.95), -2880, 0.03f, 0f);
                    }
                }
            }
            case ACROBATICS -> {
                // Glints over the flyer on one leg, and a sound as it tips over at 8.6 s.
                if (scene.at(4.2f, 0)) {
                    FriendsWorld.Mimi flyer = scene.cast.get(1);
                    for (int i = 0; i < 6; i++) {
                        FriendsWorld.glint(flyer.x, flyer.y + 0.9, flyer.z, -8080, 0.035f, -0.4f);
                    }
                }
                if (scene.at(8.6f, 1)) {
                    FriendsWorld.sound(first, class_3417.field_14983, 0.25f, 1.4f);
                }
            }
            case PAPER_PLANE -> {
                // Chance dt * 24 per tick, so about 24 trail glints a second while the plane
                // flies.
                if (scene.plane != null && RANDOM.nextFloat() < dt * 24f) { // trail
                    FriendsWorld.glint(scene.plane[0], scene.plane[1], scene.plane[2], -722689, 0.016f, 0.05f);
                }
                // Position, yaw and pitch of the plane in flight.
                float glide = t >= 5.6f ? t - 4f : t;
                boolean flood = t >= 5.6f;
                if (t < 8.6f && glide >= 2f && glide < 4.6f) {
                    float g = (glide - 2f) / 2.6f;
                    float[] spot = planeAt(scene, flood, g);
                    float[] ahead = planeAt(scene, flood, Math.min(1f, g + 0.02f));
                    // Yaw and pitch come from a point 0.02 further along the path, so the plane
                    // points where it flies.
                    float yaw = yawOf(ahead[0] - spot[0], ahead[2] - spot[2]);
                    float pitch = (float) Math.toDegrees(Math.atan2(
                            ahead[1] - spot[1], Math.hypot(ahead[0] - spot[0], ahead[2] - spot[2])));
                    scene.plane = new float[]{spot[0], spot[1], spot[2], yaw, pitch};
                } else {
                    scene.plane = null;
                }
                // Sparkle over the catcher.
                if (scene.at(4.6f, 0) || scene.at(8.6f, 1)) {
                    // The one just caught: role 1 after the first throw, role 0 after the second.
                    FriendsWorld.Mimi winder = scene.cast.get(t < 5.6f ? 1 : 0);
                    FriendsWorld.glint(winder.x, winder.y + winder.size * 2f, winder.z, -2880, 0.035f, -0.2f);
                }
                if (scene.at(9.4f, 2)) {
                    for (FriendsWorld.Mimi mimi : scene.cast) {
                        FriendsWorld.sparkle(mimi);
                    }
                }
            }
            case STORY -> {
                if (t >= 5f && t < 7.5f && scene.nextEvent <= 0f) {
                    scene.nextEvent = 0.3f;
                    FriendsWorld.glint(first.x, first.y + first.size * 1.8, first.z, -8080, 0.03f, -0.3f);
                }
                if (t >= 9.5f && t < 12.5f && scene.nextEvent <= 0f) {
                    scene.nextEvent = 0.25f;
                    FriendsWorld.glint(first.x, first.y + first.size * 1.4, first.z, -8761152, 0.035f, -0.15f);
                }
                // Page turns at 3, 8 and 11 s; when two fall due in one tick, || stops at the
                // first and the other fires on a later tick.
                if (scene.at(8f, 0) || scene.at(3f, 1) || scene.at(11f, 2)) {
                    FriendsWorld.sound(first, class_3417.field_17481, 0.3f, 1.2f); // page turn
                }
            }
        }
    }

    private static void bubbleEvents(Scene scene, float dt) {
        float t = scene.t;
        FriendsWorld.Mimi blower = scene.cast.get(0);
        FriendsWorld.Mimi pricker = scene.cast.get(1);
        // A new bubble every 0.45 s until 7 s, from 0.12 along side in front of the blower's
        // mouth.
        if (t < 7f && scene.nextEvent <= 0f) {
            scene.nextEvent = 0.45f;
            double y = blower.size * 1.15;
            // Position, velocity, age and lifetime of a new bubble.
            float[] bubble = {(float) (blower.x + scene.sx * 0.12), (float) (blower.y + y),
                    (float) (blower.z + scene.sz * 0.12),
                    (float) (scene.sx * (0.32 + RANDOM.nextFloat() * 0.15)),
                    0.06f + RANDOM.nextFloat() * 0.06f,
                    (float) (scene.sz * (0.32 + RANDOM.nextFloat() * 0.15)),
                    0f, 2.6f + RANDOM.nextFloat()};
            // Small forward jitter of up to ±0.075 along forward, on top of the side drift of 0.32
            // to 0.47 and the rise of 0.06 to 0.12.
            bubble[3] += (float) (scene.fx * (RANDOM.nextFloat() - 0.5f) * 0.15f);
            bubble[5] += (float) (scene.fz * (RANDOM.nextFloat() - 0.5f) * 0.15f);
            scene.bubbles.add(bubble);
        }
        // Height of the pricker's mouth, including its jump lift from the current cue.
        double mouth = pricker.y + pricker.size * 1.6 + lift(pricker);
        for (Iterator<float[]> bubbles = scene.bubbles.iterator(); bubbles.hasNext(); ) {
            float[] bubble = bubbles.next();
            bubble[6] += dt;
            bubble[0] += bubble[3] * dt;
            // A slow vertical wobble by the bubble's age on top of its rise.
            bubble[1] += bubble[4] * dt + 0.02f * sin(bubble[6] * 5f) * dt;
            bubble[2] += bubble[5] * dt;
            // Caught when within 0.16 horizontally and 0.2 vertically of the mouth.
            boolean caught = Math.hypot(bubble[0] - pricker.x, bubble[2] - pricker.z) < 0.16
                    && Math.abs(bubble[1] - mouth) < 0.2;
            // A bubble pops at the end of its 2.6 to 3.6 s life or when caught; only a catch plays
            // a sound.
            if (bubble[6] >= bubble[7] || caught) {
                FriendsWorld.glint(bubble[0], bubble[1], bubble[2], -1510145, 0.025f, 0f);
                if (caught) {
                    FriendsWorld.sound(pricker, class_3417.field_15065, 0.2f, 1.6f);
                }
                bubbles.remove();
            }
        }
        // One last bubble drifts onto the other's nose.
        if (scene.at(7f, 0)) {
            // At 7 s the last bubble starts at the blower's mouth.
            scene.noseBubble = new float[]{(float) blower.x, (float) (blower.y + blower.size * 1.15), (float) blower.z};
        }
        if (scene.noseBubble != null) {
            float[] tip = nose(pricker);
            // Moves 1 - exp(-2.6 dt) of the way per tick, about 12 % at dt 0.05, so its speed does
            // not depend on tick length.
            float ease = 1 - (float) Math.exp(-2.6 * dt);
            for (int i = 0; i < 3; i++) {
                scene.noseBubble[i] += (tip[i] - scene.noseBubble[i]) * ease;
            }
        }
        // The nose bubble pops.
        if (scene.at(8.4f, 1) && scene.noseBubble != null) {
            for (int i = 0; i < 6; i++) {
                FriendsWorld.glint(scene.noseBubble[0], scene.noseBubble[1], scene.noseBubble[2], -1510145, 0.03f, -0.2f);
            }
            FriendsWorld.sound(pricker, class_3417.field_15065, 0.3f, 1.2f);
            scene.noseBubble = null;
        }
        if (scene.at(9f, 2)) {
            hearts(blower, 1);
            hearts(pricker, 1);
        }
    }

    /** World position of a Mimi's nose, including its lift. */
    private static float[] nose(FriendsWorld.Mimi mimi) {
        // Nose 0.42 sizes forward along the yaw and 1.12 sizes up, plus lift.
        double yaw = Math.toRadians(mimi.yaw);
        double fwd = mimi.size * 0.42;
        return new float[]{(float) (mimi.x - Math.sin(yaw) * fwd),
                (float) (mimi.y + mimi.size * 1.12 + lift(mimi)),
                (float) (mimi.z + Math.cos(yaw) * fwd)};
    }

    /**
     * Scattered up to ±0.06 around the Mimi at 0.9 sizes up.
     */
    private static void crumbs(FriendsWorld.Mimi mimi, int color, int amount) {
        for (int i = 0; i < amount; i++) {
            FriendsWorld.glint(mimi.x + (RANDOM.nextFloat() - 0.5) * 0.12,
                    mimi.y + mimi.size * 0.9,
                    mimi.z + (RANDOM.nextFloat() - 0.5) * 0.12, color, 0.015f, 0.35f);
        }
    }

    /**
     * Scattered up to ±0.15 around the Mimi at 1.7 sizes up.
     */
    private static void hearts(FriendsWorld.Mimi mimi, int amount) {
        for (int i = 0; i < amount; i++) {
            FriendsWorld.puff(mimi.x + (RANDOM.nextFloat() - 0.5) * 0.3,
                    mimi.y + mimi.size * 1.7,
                    mimi.z + (RANDOM.nextFloat() - 0.5) * 0.3,
                    FriendShapes.HEART, 0xFFFFFFFF, 0.06f, false);
        }
    }

    // ----- world motifs ------------------------------------------------------

    /** Draws what the Mimi holds in the scene: items in its hands and the scene props. */
    static void held(ArsenalStage stage, FriendsWorld.Mimi mimi, float topX, float topY, float topZ,
                     float yaw, float pitch, float roll, float size, FriendFigure.Pose pose, int light) {
        // Draws hand items and held props for one figure. The figure transform is pushed only long
        // enough to read both hand points and the book point in world terms.
        Cue cue = mimi.cue;
        // Returns early before play, without a cue, or with both hands empty and no prop.
        if (mimi.scene == null || !mimi.scene.playing || cue == null
                || cue.right.method_7960() && cue.left.method_7960() && cue.prop == 0) {
            return;
        }
        // Scale against the 0.34 figure size: a 0.51 figure draws items 1.5 times larger.
        float scale = size / 0.34f; // relative to the default size
        FriendFigure.push(stage, topX, topY, topZ, yaw, pitch, roll, size);
        Vector3f rightHand = point(stage, FriendFigure.hand(pose, true));
        Vector3f leftHand = point(stage, FriendFigure.hand(pose, false));
        Vector3f book = point(stage, new Vector3f(0f, 3.5f, -5.5f));
        stage.pose.method_22909(); // the points are taken, drop the figure transform again
        // Items turn with the figure.
        float hold = 180f - yaw;
        if (!cue.right.method_7960()) {
            // Item ids count up from 7001 after each reset of slot in draw, one per drawn item.
            stage.item(7000 + (++slot), cue.right, rightHand.x, rightHand.y, rightHand.z,
                    cue.itemSize * scale, hold, 0f, -20f, class_4608.field_21444);
        }
        if (!cue.left.method_7960()) {
            stage.item(7000 + (++slot), cue.left, leftHand.x, leftHand.y, leftHand.z,
                    cue.itemSize * scale, hold, 0f, 20f, class_4608.field_21444);
        }
        switch (cue.prop) {
            case UMBRELLA_PROP -> {
                // Held between both hands, slowly turning and swaying.
                Vector3f couple = new Vector3f(rightHand).add(leftHand).mul(0.5f);
                stage.pose.method_22903();
                stage.pose.method_46416(couple.x, couple.y + 0.16f * scale, couple.z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(hold + mimi.age * 15f));
                stage.pose.method_22907(class_7833.field_40718.rotationDegrees(4f * sin(mimi.age * 1.3f)));
                float k = scale * 1.5f;
                // Wider than tall, then mirrored in x and y before the shape is drawn.
                stage.pose.method_22905(k * 1.4f, k, k * 1.4f);
                stage.pose.method_22905(-1f, -1f, 1f);
                FriendShapes.draw(stage, FriendShapes.umbrella, null, light, 1f, false);
                stage.pose.method_22909();
            }
            case BOOK_PROP -> {
                // The book in front of the reader; it fades out at the end.
                float dim = 1f - ease(mimi.scene.t, 12.8f, 13.2f);
                FriendHangers.book(stage, book.x, book.y, book.z, yaw, 0.3f * scale, mimi.scene.t, dim, light);
            }
            case BIG_COOKIE -> {
                // The whole cookie, held with both hands.
                Vector3f couple = new Vector3f(rightHand).add(leftHand).mul(0.5f);
                // The whole cookie sits between the hands at 0.26 scaled.
                stage.item(7000 + (++slot), COOKIE, couple.x, couple.y, couple.z, 0.26f * scale,
                        hold, 0f, 0f, class_4608.field_21444);
            }
            case PLANE_PROP -> {
                // The paper plane in the right hand.
                stage.pose.method_22903();
                stage.pose.method_46416(rightHand.x, rightHand.y, rightHand.z);
                stage.pose.method_22907(class_7833.field_40716.rotationDegrees(hold));
                float k = 0.1428f * scale;
                stage.pose.method_22905(k, k, k);
                stage.pose.method_22905(-1f, -1f, 1f);
                FriendShapes.draw(stage, FriendShapes.paperPlane, null, light, 1f, false);
                stage.pose.method_22909();
            }
            case BLOCK_PROP -> {
                // A tower block carried between both hands.
                if (cue.block != null) {
                    Vector3f midpoint = new Vector3f(rightHand).add(leftHand).mul(0.5f);
                    stage.block(cue.block, midpoint.x, midpoint.y + 0.02f * scale, midpoint.z,
                            0.144f * scale, hold, 0f, 0f, light);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Figure points are scaled from sixteenths to blocks, then stage.at gives their position under
     * the current transform.
     */
    private static Vector3f point(ArsenalStage stage, Vector3f space) {
        // Figure units are sixteenths of a block.
        return stage.at(space.x / 16f, space.y / 16f, space.z / 16f);
    }

    /**
     * Draws the scene props that stay in the world; what the Mimis hold is drawn by
     * {@link #held(ArsenalStage, FriendsWorld.Mimi, float, float, float, float, float, float, float, FriendFigure.Pose, int)}.
     */
    static void draw(ArsenalStage stage) {
        // Resets the item counter so ids in held count up from the start again.
        slot = 0;
        for (Scene scene : SCENES) {
            // Scenes still gathering show no props.
            if (!scene.playing) {
                continue;
            }
            float t = scene.t;
            // Positions are made relative to the camera before drawing.
            float x = (float) (scene.cx - stage.camX);
            float y = (float) (scene.cy - stage.camY);
            float z = (float) (scene.cz - stage.camZ);
            // Light is sampled 0.3 above the center for all of the scene's props.
            int light = FriendsWorld.lightAt(stage.level, scene.cx, scene.cy + 0.3, scene.cz);
            float yaw = yawOf(scene.fx, scene.fz);
            switch (scene.kind) {
                case PICNIC -> {
                    // Grows in at the start and shrinks away at the end.
                    float grow = ease(t, 0f, 0.5f) * (1f - ease(t, scene.kind.length - 0.6f, scene.kind.length));
                    // Size by cast count: 0.7 for one, 1.05 for two, 1.25 for three; the 0.01
                    // floor keeps it from reaching 0.
                    float size = (scene.cast.size() == 1 ? 0.7f : scene.cast.size() == 2 ? 1.05f : 1.25f) * Math.max(0.01f, grow);
                    float offU = scene.cast.size() == 1 ? 0.22f : 0f;
                    float offV = scene.cast.size() == 1 ? 0.1f : 0f;
                    // A block beside a lone picnicker, or at the center for larger groups, shown
                    // only while fully grown and eating.
                    if (grow > 0.9f && t < scene.kind.length - 2.4f) {
                        stage.block(class_2246.field_10183.method_9564(), (float) (scene.x(offU, offV) - stage.camX),
                                y + 0.11f, (float) (scene.z(offU, offV) - stage.camZ), 0.2f, 180f - yaw, 0f, 0f, light);
                    }
                    stage.block(class_2246.field_10536.method_9564(), x, y + size * 0.5f - 0.01f, z, size, 180f - yaw, 0f, 0f, light);
                    // A smaller block at 0.62 of the base size sits on top, turned 45°.
                    stage.block(class_2246.field_10466.method_9564(), x, y + size * 0.31f + 0.012f, z, size * 0.62f,
                            180f - yaw + 45f, 0f, 0f, light);
                }
                case BUBBLES -> {
                    for (float[] bubble : scene.bubbles) {
                        // A bubble grows to full size in its first 0.25 s.
                        float grow = Math.min(1f, bubble[6] * 4f);
                        WorldQuads.billboard(stage.shaded(FriendShapes.BUBBLE), bubble[0] - (float) stage.camX,
                                bubble[1] - (float) stage.camY, bubble[2] - (float) stage.camZ,
                                0.055f * grow, bubble[6], stage.right, stage.up, -1);
                    }
                    if (scene.noseBubble != null) {
                        WorldQuads.billboard(stage.shaded(FriendShapes.BUBBLE),
                                scene.noseBubble[0] - (float) stage.camX,
                                scene.noseBubble[1] - (float) stage.camY,
                                scene.noseBubble[2] - (float) stage.camZ,
                                0.06f, t, stage.right, stage.up, -1);
                    }
                }
                case BUILD -> {
                    int placed = placed(t);
                    float swing = ease(t, 10.1f, 10.5f) * (1f - ease(t, 11.4f, 11.8f));
                    // The tower is gone from 13.2 s on.
                    boolean whole = t >= 13.2f;
                    for (int i = 0; i < placed && !whole; i++) {
                        // Rocking grows with the tier index, so the bottom block stays still and
                        // the top one sways the most.
                        float rock = swing * 9f * (float) Math.sin(t * 10f) * i / (TOWER.length - 1f);
                        float shift = swing * 0.04f * (float) Math.sin(t * 10f) * i;
                        // Slight sideways jitter from the dice.
                        float jx = (float) scene.sx * shift + 0.008f * (((scene.dice[0] >> i) % 3) - 1);
                        float jz = (float) scene.sz * shift;
                        stage.block(TOWER[i], x + jx, y + BLOCK * (i + 0.5f), z + jz, BLOCK,
                                180f - yaw + i * 7f, 0f, rock, light);
                    }
                }
                case ORCHESTRA -> {
                    // A block beside role 0.
                    if (t < 12.4f) {
                        float sx = (float) (scene.x(-0.32, 0.20) - stage.camX);
                        float sz = (float) (scene.z(-0.32, 0.20) - stage.camZ);
                        stage.block(class_2246.field_10179.method_9564(), sx, y + 0.085f, sz, 0.17f, 180f - yaw, 0f, 0f, light);
                    }
                }
                case PHOTO -> {
                    // The camera shows from its setup at 1 s until the group leaves it at 10.4 s.
                    if (t >= 1f && t < 10.4f) {
                        camera(stage, scene, y, light);
                    }
                }
                case PAPER_PLANE -> {
                    if (scene.plane != null) {
                        stage.pose.method_22903();
                        stage.pose.method_46416(scene.plane[0] - (float) stage.camX,
                                scene.plane[1] - (float) stage.camY, scene.plane[2] - (float) stage.camZ);
                        // Turned by the flight yaw and pitch and swayed by 10°, then mirrored and
                        // drawn like the held plane.
                        stage.pose.method_22907(class_7833.field_40716.rotationDegrees(180f - scene.plane[3]));
                        stage.pose.method_22907(class_7833.field_40714.rotationDegrees(-scene.plane[4]));
                        stage.pose.method_22907(class_7833.field_40718.rotationDegrees(10f * sin(t * 6f)));
                        float k = 0.1428f;
                        stage.pose.method_22905(k, k, k);
                        stage.pose.method_22905(-1f, -1f, 1f);
                        FriendShapes.draw(stage, FriendShapes.paperPlane, null, light, 1f, false);
                        stage.pose.method_22909();
                    }
                }
                case STORY -> {
                    // The stump the reader sits on.
                    float sx = (float) (scene.x(0.0, -0.12) - stage.camX);
                    float sz = (float) (scene.z(0.0, -0.12) - stage.camZ);
                    stage.block(class_2246.field_10431.method_9564(), sx, y + 0.12f - 0.12f, sz, STUMP_WIDE,
                            180f - yaw, 0f, 0f, light);
                }
                default -> {
                }
            }
        }
    }

    /** The camera on its tripod, flashing at the shot. */
    private static void camera(ArsenalStage stage, Scene scene, float y, int light) {
        // Tripod at scene point (0, 0.95), 0.28 tall.
        float sx = (float) (scene.x(0, 0.95) - stage.camX);
        float sz = (float) (scene.z(0, 0.95) - stage.camZ);
        float tripod = 0.28f;
        // Facing away from the owner, toward the group.
        float yaw = yawOf(-scene.fx, -scene.fz); // facing away from the owner, toward the group
        // Three legs 120° apart, each running from just below the head to the ground 0.09 out.
        for (int i = 0; i < 3; i++) {
            double angle = Math.toRadians(yaw) + i * Math.PI * 2 / 3;
            float lx = sx + (float) Math.sin(angle) * 0.09f;
            float lz = sz + (float) Math.cos(angle) * 0.09f;
            WorldQuads.ribbon(stage.shaded(ShowEffects.FLAT), sx, y + tripod - 0.03f, sz, lx, y, lz, 0.008f, 0xFF3A3A40);
        }
        // Camera body and lens.
        stage.block(class_2246.field_10458.method_9564(), sx, y + tripod + 0.03f, sz, 0.11f, 180f - yaw, 0f, 0f, light);
        // The lens block sits 0.065 toward the group, away from the owner.
        float arm = sx - (float) scene.fx * 0.065f;
        float az = sz - (float) scene.fz * 0.065f;
        stage.block(class_2246.field_10172.method_9564(), arm, y + tripod + 0.03f, az, 0.065f, 180f - yaw, 0f, 0f, light);
        // The flash starts at 6.8 s and fades by 7.15 s, matching the burst in events.
        float flash = 1f - ease(scene.t, 6.8f, 7.15f);
        if (scene.t >= 6.8f && flash > 0f) {
            stage.light(arm, y + tripod + 0.03f, az, 1.4f * flash, WorldQuads.mix(-1, -1, 0f, 0.8f * flash));
            stage.glow(ShowEffects.SOFT, arm, y + tripod + 0.03f, az, 0.25f * flash, 0f, 0xF0FFFFFF);
        }
    }
}
