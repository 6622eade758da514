package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.PreiswaechterConfig;
import de.alvera.preiswaechter.friends.FriendHat;
import de.alvera.preiswaechter.friends.FriendKind;
import de.alvera.preiswaechter.friends.FriendSize;
import de.alvera.preiswaechter.friends.FriendWings;
import de.alvera.preiswaechter.friends.Friends;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_11659;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_465;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_765;

import org.joml.Quaternionf;

/**
 * The friends in the world: the local player's crew of Mimis and the shared crews of nearby players -- how they move,
 * react and get drawn each frame.
 */
public final class FriendsWorld {
    private static final long AFK_MS = 45000L;
    private static final long GREET_AGAIN_MS = 120000L;
    private static final double GREET_RANGE = 7.0;
    private static final double OTHERS_RANGE = 48.0;
    private static final double STEP_DOWN = 3.0;

    /** One Mimi of a crew: where it is and how it moves. */
    static final class Mimi {
        FriendCharms.Swing swing;
        double x;
        double y;
        double z;
        /** Visibility, eased toward 1 (owner visible) or 0 (owner invisible). */
        float shown = 1;
        float vx;
        float vy;
        float vz;
        float speed;

        float yaw;
        float headYaw;
        float headPitch;
        float phase;
        float age;
        float hop = -1;
        float hopRest;
        /** Remaining cheering time after a level-up or a rare item. */
        float cheer;
        float cheerDelay;
        float wave;
        double waveX;
        double waveZ;
        float love;
        boolean asleep;
        /** Has this Mimi found her place beside her player? */
        boolean placed;
        /** Newly arrived: sparkles once when placed. */
        boolean fresh;

        float size = 0.34F;

        FriendScenes.Scene scene;

        int role;

        FriendScenes.Cue cue;

        /** The owner cannot be reached on foot: the Mimi waits where she is. */
        boolean waiting;

        FriendPlay.Game game;

        boolean match;

        boolean fan;

        /** Remaining seconds of sadness. */
        float sad;
        /** The owner's position and speed of this frame. */
        double ownerX;
        double ownerY;
        double ownerZ;
        float ownerSpeed;

        FriendKind kind;
        final float seed;
        final float[] yaws = new float[26];
        float yawTick;
        float top;
        boolean going;
        boolean following;
        double goalX;
        double goalZ;
        float idle;
        float hover;
        final float leash;
        float posing;
        double poseX;
        double poseZ;
        FriendHat hat = FriendHat.NONE;
        String hatColour;

        String coat;
        FriendWings wings = FriendWings.AUTO;
        /** Belongs to the local player rather than to a nearby player's crew. */
        boolean yours;
        /** The player this Mimi follows. */
        UUID owner;
        /** Her seat among her own crew. */
        int seat;
        /** The matching shoulder angel or devil, if exactly one pair walks beside the owner. */
        Mimi partner;
        final double[] trail = new double[54];
        int trailCount;
        float trailTick;
        float drift;
        float steer;
        float lastYaw;
        float honkWait;
        float honkAgain;
        boolean went;
        float wheel;
        float sit;
        float still;
        float moment = -1;
        float momentWait = 4;
        float offsetX;
        float offsetY;
        float offsetZ;
        float offsetToX;
        float offsetToY;
        float offsetToZ;

        int emote = -1;

        float emoteTime;

        float emoteWait = 5;

        Mimi(float seed) {
            this.seed = seed;
            this.leash = 2.6F + seed * 0.137F % 1 * 1.2F;
            this.hover = 1.5F + seed * 0.291F % 1 * 0.9F;
        }
    }

    private FriendsWorld() {
    }

    /** Items whose count rising in the inventory makes the crew cheer. */
    private static final List<class_1792> RARE = List.of(
            class_1802.field_8477,
            class_1802.field_8687,
            class_1802.field_22021,
            class_1802.field_22019,
            class_1802.field_22020,
            class_1802.field_8137,
            class_1802.field_8367,
            class_1802.field_8288,
            class_1802.field_8787,
            class_1802.field_29022,
            class_1802.field_8833,
            class_1802.field_8207,
            class_1802.field_8547,
            class_1802.field_8840);

    private static final ArsenalStage STAGE = new ArsenalStage();
    private static final List<Mimi> MIMIS = new ArrayList<>();

    /** The crews of nearby players who share theirs, keyed by player. */
    private static final Map<UUID, Crew> OTHERS = new HashMap<>();

    /** A stand-in crew for a match opponent whose own crew is not around. */
    private static final Crew STAND_IN = new Crew();
    private static String standInFor = "";

    private static final class Crew {
        final List<Mimi> mimis = new ArrayList<>();
        long seen;
    }

    /** Small rising sprites such as hearts and sleep marks. */
    private static final List<Puff> PUFFS = new ArrayList<>();

    private static final class Puff {
        double x, y, z;
        float vx, vy, vz;
        float age;
        float life;
        float size;
        class_2960 texture;
        int colour;
        boolean glow;
    }

    private static final Map<UUID, Long> GREETED = new HashMap<>();

    private static final Random RANDOM = new Random();
    private static long lastNanos;

    /** Distance factor for your own crew; other players' crews always use 1. */
    private static float reach = 1;

    /** While set, no sounds, puffs or particles are made. */
    static boolean picturing;

    private static int setRevision;

    /** The crew was just changed: the next new Mimis arrive with a sparkle. */
    private static boolean arriving;

    private static double stillX;
    private static double stillY;
    private static double stillZ;
    private static float stillYaw;
    private static float stillPitch;
    private static long stillSince;

    private static int lastLevel = -1;
    private static int lastRare = -1;
    private static int rareTick;

    public static void submit(class_4587 poses, class_11659 collector, class_243 campos, Quaternionf camRot) {
        long nowNanos = System.nanoTime();
        // Frame time in seconds, capped at 0.05 so a stall or a paused game moves nothing more
        // than one short step; the very first frame gets 0.
        float dt = lastNanos == 0 ? 0 : Math.min(0.05F, (nowNanos - lastNanos) / 1.0e9F);
        lastNanos = nowNanos;
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        class_638 level = mc.field_1687;
        // Without the addon, its friends, a player or a world there is nothing to follow: all
        // state is dropped so nothing lingers into the next session.
        if (addon == null || addon.friends() == null || player == null || level == null) {
            FriendTool.clear();
            MIMIS.clear();
            OTHERS.clear();
            PUFFS.clear();
            STAGE.bits.clear();
            return;
        }
        // A new world: everything belonging to the previous one goes.
        if (STAGE.level != level) {
            STAGE.level = level;
            MIMIS.clear();
            OTHERS.clear();
            PUFFS.clear();
            STAGE.bits.clear();
        }
        PreiswaechterConfig config = addon.configuration();
        // The distance setting is clamped to 1..12 and divided by 3, so the default of 3 gives a
        // factor of 1 and 12 stretches every leash fourfold.
        reach = class_3532.method_15340(config.friendsDistance().get(), 1, 12) / 3.0F;
        boolean show = config.friendsShow().get();
        Map<UUID, List<Friends.Friend>> others = config.friendsOthers().get() && addon.friendShare() != null
                ? addon.friendShare().others() : Map.of();
        // Nothing of ours to show and nothing still fading: the crews are dropped and the frame
        // ends before any shapes are made.
        if (!show && others.isEmpty() && STAGE.bits.isEmpty() && PUFFS.isEmpty() && !MatchStage.active()) {
            MIMIS.clear();
            OTHERS.clear();
            FriendTool.clear();
            return;
        }
        float frame = mc.method_61966().method_60637(true);
        boolean firstPerson = mc.field_1690.method_31044().method_31034();
        FriendShapes.make();
        ShowEffects.make();
        STAGE.frame(poses, collector, campos, camRot);
        // The crew was changed: the old Mimis sparkle away, the new ones arrive.
        if (show && addon.friends().setRevision() != setRevision) {
            setRevision = addon.friends().setRevision();
            for (Mimi old : MIMIS) {
                // A Mimi never placed or waiting out of reach has no spot worth sparkling at.
                if (!old.placed || old.waiting) continue;
                sparkle(old);
            }
            MIMIS.clear();
            arriving = true;
        }
        if (show) {
            boolean reactions = config.friendsReactions().get();
            long nowMs = System.currentTimeMillis();
            boolean away = reactions && away(player, nowMs);
            if (reactions) {
                greet(player, level, nowMs);
                cheers(player);
            }
            crew(level, player, addon.friends().all(), MIMIS, true, away, firstPerson,
                    config.friendsFirstPerson().get(), config.friendsNames().get(), campos, frame, dt);
            // The line-up request is consumed here, after crew() has grown MIMIS to match the
            // crew, so indexes in lineUpNow line up with the friend list.
            if (lineUp) {
                lineUp = false;
                List<Friends.Friend> herd = addon.friends().all();
                lineUpNow(level, player, herd, Friends.places(herd));
            }
        } else {
            MIMIS.clear();
        }
        // Crews of nearby players, closest first, limited to the configured total (400 or more means no limit).
        long now = System.currentTimeMillis();
        List<class_742> others2 = new ArrayList<>();
        for (UUID id : others.keySet()) {
            // Your own UUID may appear among shared crews; it is skipped so you never get a second
            // copy of your own crew.
            class_1657 p = id.equals(player.method_5667()) ? null : level.method_18470(id);
            if (p instanceof class_742 client && !p.method_7325()
                    && p.method_5739(player) <= OTHERS_RANGE) others2.add(client);
        }
        others2.sort(Comparator.comparingDouble(p -> p.method_5858(player)));
        int max = config.friendsOthersMax().get();
        // A negative setting counts as 0, which hides every other crew.
        int budget = max >= 400 ? Integer.MAX_VALUE : Math.max(0, max);
        for (class_742 p : others2) {
            List<Friends.Friend> foreign = others.get(p.method_5667());
            // Out of budget or no shared list: that player's crew is dropped now rather than
            // waiting for the five-second timeout.
            if (budget <= 0 || foreign == null) {
                OTHERS.remove(p.method_5667());
                continue;
            }
            // The closest player whose crew overflows the remaining budget is shown cut down to
            // what is left, e.g. 3 left of a crew of 5 shows the first 3.
            if (foreign.size() > budget) foreign = foreign.subList(0, budget);
            budget -= foreign.size();
            Crew gang = OTHERS.computeIfAbsent(p.method_5667(), k -> new Crew());
            gang.seen = now;
            boolean stir = config.friendsNames().get();
            crew(level, p, foreign, gang.mimis, false, false, false, true, stir, campos, frame, dt);
        }
        // Crews not seen for five seconds are forgotten.
        OTHERS.values().removeIf(c -> {
            if (now - c.seen > 5_000) {
                return true;
            }
            return false;
        });
        if (show) {
            // Games and scenes with the crews of the players that are present.
            Map<UUID, List<Mimi>> meeting = new HashMap<>();
            Map<UUID, class_1657> people = new HashMap<>();
            for (Map.Entry<UUID, Crew> e : OTHERS.entrySet()) {
                class_1657 who = level.method_18470(e.getKey());
                // A crew kept from a vanished player is left out of games and scenes, since there
                // is no player to act with.
                if (who == null) continue;
                meeting.put(e.getKey(), e.getValue().mimis);
                people.put(e.getKey(), who);
            }
            boolean games = config.friendsPlay().get() && !MatchStage.active();
            FriendPlay.update(level, player, MIMIS, meeting, people, games, dt);
            FriendPlay.draw(STAGE);
            FriendScenes.update(level, player, MIMIS, meeting, games, dt);
            FriendScenes.draw(STAGE);
        }
        Map<UUID, List<Mimi>> gaggle = new HashMap<>();
        for (Map.Entry<UUID, Crew> e : OTHERS.entrySet()) gaggle.put(e.getKey(), e.getValue().mimis);
        // A match opponent without a crew here gets a stand-in named after them.
        UUID vacant = MatchStage.absentOpponent(level, player, OTHERS.keySet());
        if (vacant != null) {
            String name = MatchStage.opponentName();
            if (!name.equals(standInFor)) {
                standInFor = name;
                STAND_IN.mimis.clear();
            }
            crew(level, player, List.of(new Friends.Friend(
                    name, name, FriendKind.WALK, FriendSize.MINI)),
                    STAND_IN.mimis, false, false, false, true, config.friendsNames().get(),
                    campos, frame, dt);
            gaggle.put(vacant, STAND_IN.mimis);
        } else if (!STAND_IN.mimis.isEmpty()) {
            STAND_IN.mimis.clear();
            standInFor = "";
        }
        // With your crew hidden the match still runs, but with none of your Mimis taking part.
        MatchStage.update(level, player, show ? MIMIS : List.of(), gaggle, dt);
        MatchStage.draw(STAGE);
        puffs(dt);
        STAGE.move(dt);
        STAGE.drawBits();
        STAGE.flush();
        // Tool state is cleared last, after every draw call of this frame has used it.
        FriendTool.clear();
    }

    /** Moves and draws one crew around its owner -- your own or a nearby player's. */
    private static void crew(class_638 level,
                             class_742 owner,
                             List<Friends.Friend> crew, List<Mimi> mimis,
                             boolean yours, boolean away, boolean firstPerson, boolean firstPersonFace, boolean names,
                             class_243 campos, float frame, float dt) {
        // Mimis are matched to friends by index; surplus Mimis are removed from the end and
        // missing ones appended, so earlier Mimis keep their state when the list grows or shrinks.
        List<FriendKind.Place> places = Friends.places(crew);
        while (mimis.size() < crew.size()) {
            Mimi fresh = new Mimi(RANDOM.nextFloat() * 100);
            // Only new Mimis of your own crew made after a crew change sparkle on arrival; others
            // simply appear.
            fresh.fresh = yours && arriving;
            mimis.add(fresh);
        }
        // The arrival flag is spent on this one pass, whether or not any Mimi was added.
        if (yours) arriving = false;
        while (mimis.size() > crew.size()) mimis.remove(mimis.size() - 1);
        class_243 feet = owner.method_30950(frame);
        float bodyYaw = class_3532.method_17821(frame, owner.field_6220, owner.field_6283);
        float headYaw = class_3532.method_17821(frame, owner.field_6259, owner.field_6241);
        float pitch = owner.method_5695(frame);

        class_243 motion = owner.method_18798();
        // Horizontal speed in blocks per second: motion is per tick and a tick is 1/20 s.
        float ownerSpeed = (float) Math.sqrt(motion.field_1352 * motion.field_1352 + motion.field_1350 * motion.field_1350) * 20;
        int[] seats = Friends.seats(crew, places);
        pair(crew, places, mimis);
        for (int i = 0; i < crew.size(); i++) {
            Friends.Friend friend = crew.get(i);
            FriendKind.Place place = places.get(i);
            Mimi mimi = mimis.get(i);
            // A friend without a place is neither moved nor drawn, and will be placed anew once
            // she gets one.
            if (place == null) {
                mimi.placed = false;
                continue;
            }
            // A kind that does not fit the given place walks instead.
            FriendKind kind = place == friend.kind().place() ? friend.kind() : FriendKind.WALK;
            // A change of kind resets the movement and emote state that belonged to the old kind.
            if (mimi.kind != kind) {
                mimi.kind = kind;
                mimi.hop = -1;
                mimi.trailCount = 0;
                mimi.moment = -1;
                mimi.emote = -1;
            }
            mimi.hat = friend.hat();
            mimi.hatColour = friend.hatColour();
            mimi.coat = friend.coat();
            mimi.wings = friend.wings();
            mimi.yours = yours;
            mimi.owner = owner.method_5667();
            mimi.size = friend.size().scale();
            mimi.seat = seats[i];
            mimi.age += dt;
            // A Mimi in a match stays awake even while her owner is away.
            mimi.asleep = away && !mimi.match;
            tickReactions(mimi, dt);
            FriendEmotes.tick(mimi, place, dt);
            // Fade out while the owner is invisible, in again afterwards.
            float want = owner.method_5767() ? 0 : 1;
            // The visibility moves linearly toward the target at full range per 0.3 s, without
            // overshooting.
            mimi.shown += Math.signum(want - mimi.shown) * Math.min(Math.abs(want - mimi.shown), dt / 0.3F);
            // Smoothstep of the visibility, e.g. shown 0.5 gives 0.5 and shown 0.25 gives about
            // 0.16, so the scale eases in and out.
            float bite = mimi.shown * mimi.shown * (3 - 2 * mimi.shown);
            float scale = friend.size().scale() * bite;
            ShowSkin.Look look = yours ? ShowSkin.own() : ShowSkin.of(owner);
            ShowSkin.Look skinned = friend.skin().isEmpty() ? look : ShowSkin.player(friend.skin(), look);
            if (place.onYou()) {
                // Riders on the owner are never placed, so walking to any other place later starts
                // from a fresh spot.
                mimi.placed = false;
                if (yours && firstPerson && place == FriendKind.Place.HAND) FriendHand.ride(skinned, mimi, scale);
                else if (!(yours && firstPerson) && !(bite < 0.02F) && upright(owner))
                    FriendRides.onYou(STAGE, mimi, place, seats[i], owner, feet, bodyYaw, headYaw,
                            pitch, scale, skinned, frame);
            } else {
            boolean aloft = place == FriendKind.Place.AIR;
            float[] beside = Friends.spot(place, seats[i]);
            mimi.ownerX = feet.field_1352;
            mimi.ownerY = feet.field_1351;
            mimi.ownerZ = feet.field_1350;
            mimi.ownerSpeed = ownerSpeed;
            // Matches, games and scenes take over the movement; otherwise the Mimi roams around her owner.
            if (!MatchStage.move(mimi, level, dt) && !FriendPlay.move(mimi, level, dt) && !FriendScenes.move(mimi, level, dt)) {
                roam(mimi, mimis, level, feet, bodyYaw, ownerSpeed, aloft, big(kind), beside, dt, owner.method_24828());
                // A waiting Mimi is neither turned nor drawn.
                if (mimi.waiting) continue;
                face(mimi, owner, feet, dt);
            }
            // In first person your own Mimis are hidden, or only those right in front of the camera.
            float hx = (float) (mimi.x - campos.field_1352);
            float hy = (float) (mimi.y - campos.field_1351);
            float hz = (float) (mimi.z - campos.field_1350);
            // Hidden when the face option is off, or when she is within about 0.7 blocks of the
            // camera, measured 0.3 below it.
            if (yours && firstPerson && (!firstPersonFace || hx * hx + (hy + 0.3F) * (hy + 0.3F) + hz * hz < 0.5F)) continue;
            // Below 0.02 the faded Mimi is too small to draw.
            if (bite < 0.02F) continue;
            FriendRides.along(STAGE, mimi, hx, hy, hz, scale, skinned,
                    MatchStage.light(mimi, lightAt(level, mimi.x, mimi.y + 0.3, mimi.z)), dt);
            if (names) FriendRides.name(STAGE, friend.name(), hx, hy + FriendRides.top(mimi, scale), hz, scale);
            }
        }
    }

    /**
     * Exactly one shoulder angel and one shoulder devil beside the owner become each other's partners.
     */
    private static void pair(List<Friends.Friend> crew, List<FriendKind.Place> places, List<Mimi> mimis) {
        Mimi angel = null;
        Mimi devil = null;
        int angels = 0;
        int devils = 0;
        // Only the BESIDE place counts; a second angel or devil leaves both unpaired.
        for (int i = 0; i < crew.size() && i < mimis.size(); i++) {
            if (places.get(i) != FriendKind.Place.BESIDE) continue;
            FriendKind kind = crew.get(i).kind();
            if (kind == FriendKind.SHOULDER_ANGEL) { angel = mimis.get(i); angels++; }
            else if (kind == FriendKind.SHOULDER_DEVIL) { devil = mimis.get(i); devils++; }
        }
        // Partners are cleared every frame, so a pair ends as soon as the crew stops matching
        // exactly one of each.
        for (Mimi m : mimis) m.partner = null;
        if (angels == 1 && devils == 1) {
            angel.partner = devil;
            devil.partner = angel;
        }
    }

    /** Kinds that need more room around them. */
    static boolean big(FriendKind kind) {
        return kind == FriendKind.DRAGON
                || kind == FriendKind.GOKART
                || kind == FriendKind.PHANTOM
                || kind == FriendKind.PARAGLIDER;
    }

    /** Plays a sound at a Mimi -- only for your own crew and only with reactions switched on. */
    static void sound(Mimi mimi, class_3414 what, float volume, float pitch) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // Other crews and picture taking stay silent; reactions off also mutes your own crew.
        if (!mimi.yours || picturing || STAGE.level == null || addon == null
                || !addon.configuration().friendsReactions().get()) return;
        STAGE.level.method_8486(mimi.x, mimi.y + 0.2, mimi.z, what,
                class_3419.field_15254, volume, pitch, false);
    }

    private static void roam(Mimi mimi, List<Mimi> mimis, class_638 level,
                             class_243 feet, float bodyYaw, float ownerSpeed,
                             boolean aloft, boolean big, float[] beside, float dt, boolean ownerOnGround) {
        double ox = mimi.x - feet.field_1352;
        double oz = mimi.z - feet.field_1350;
        double distance = Math.sqrt(ox * ox + oz * oz);
        // A walking Mimi left far behind waits while the owner is off the ground and is placed anew once the owner lands.
        if (!aloft && mimi.placed) {
            double dy = feet.field_1351 - mimi.y;
            // More than 20 blocks apart horizontally or 6 vertically counts as trouble.
            boolean trouble = distance > 20 || Math.abs(dy) > 6;
            // While the owner is airborne any trouble waits; on the ground only a small vertical
            // gap of 3 to 6 with the owner close by still waits, anything further is placed anew.
            if (trouble && (!ownerOnGround || !(distance > 20) && !(Math.abs(dy) > 3))) {
                if (!mimi.waiting) {
                    mimi.waiting = true;
                    sparkle(mimi);
                }
                mimi.vx = 0;
                mimi.vz = 0;
                mimi.going = false;
                mimi.following = false;
                return;
            }
            // Trouble on the ground clears the placing, so the code below puts her straight beside
            // the owner this frame.
            if (trouble) mimi.placed = false;
            else if (mimi.waiting) {
                mimi.waiting = false;
                sparkle(mimi);
            }
        }
        // A flying Mimi too far away is placed anew instead of flying back.
        if (mimi.placed && !(aloft && (distance > 24 || Math.abs(mimi.y - feet.field_1351) > 12))) {
            // A line-up pose holds until it runs out or the owner walks off.
            if (mimi.posing > 0) {
                mimi.posing -= dt;
                // Staying within 1.5 blocks of where the line-up was made keeps the pose.
                if (Math.hypot(feet.field_1352 - mimi.poseX, feet.field_1350 - mimi.poseZ) < 1.5) {
                    mimi.vx = 0;
                    mimi.vz = 0;
                    mimi.going = false;
                    return;
                }
                mimi.posing = 0;
            }

            float stretch = mimi.yours ? reach : 1;
            // Leash 2.6 to 3.8 from the seed, plus 0.8 aloft and 1.2 for big kinds, times the
            // distance factor for your own crew only.
            float range = (mimi.leash + (aloft ? 0.8F : 0) + (big ? 1.2F : 0)) * stretch;
            if (distance > range) {
                double goalDistance = Math.hypot(mimi.goalX - feet.field_1352, mimi.goalZ - feet.field_1350);
                // A new goal is chosen only when not yet following, or the old goal has drifted
                // more than three quarters of the range from the owner.
                if (!mimi.following || !mimi.going || goalDistance > range * 0.75) {
                    // Try a few spots near the owner that can be stood on; the last try goes straight toward the owner.
                    for (int attempt = 0; attempt < (aloft ? 1 : 6); attempt++) {
                        float spread = attempt < 5 ? 1.2F : 0;
                        double direction = Math.atan2(oz, ox) + (RANDOM.nextFloat() - 0.5F) * spread;
                        // Goal distance 1.2 to 2.2 on foot, 1.6 to 2.6 aloft, one more for big
                        // kinds, all stretched by the distance factor.
                        double range2 = ((aloft ? 1.6 : 1.2) + RANDOM.nextFloat() * 1  + (big ? 1 : 0)) * stretch;
                        mimi.goalX = feet.field_1352 + Math.cos(direction) * range2;
                        mimi.goalZ = feet.field_1350 + Math.sin(direction) * range2;
                        if (aloft || standable(level, mimi.goalX, mimi.goalZ, feet.field_1351)) break;
                    }
                    mimi.going = true;
                    mimi.following = true;
                }
            } else if (!mimi.following) {
                // While the owner stays near, now and then wander a little, keeping within range.
                mimi.idle -= dt;
                if (mimi.idle <= 0) {
                    mimi.idle = 3 + RANDOM.nextFloat() * 6;
                    if (RANDOM.nextFloat() < 0.55F) {
                        for (int attempt = 0; attempt < 6; attempt++) {
                            double direction = RANDOM.nextDouble() * Math.PI * 2;
                            double size = 0.6 + RANDOM.nextFloat() * 1;
                            double candidateX = mimi.x + Math.cos(direction) * size;
                            double candidateZ = mimi.z + Math.sin(direction) * size;
                            double outward = Math.hypot(candidateX - feet.field_1352, candidateZ - feet.field_1350);
                            // A wander target must lie farther than a block (or 0.4 of the range)
                            // but within 0.85 of the range from the owner, so she neither crowds
                            // nor strays.
                            if (outward > Math.min(1, range * 0.4) && outward < range * 0.85
                                    && (aloft || standable(level, candidateX, candidateZ, mimi.y))) {
                                mimi.goalX = candidateX;
                                mimi.goalZ = candidateZ;
                                mimi.going = true;
                                break;
                            }
                        }
                    }
                }
            }

            float wantX = 0;
            float wantZ = 0;
            if (mimi.going) {
                double dx = mimi.goalX - mimi.x;
                double dz = mimi.goalZ - mimi.z;
                double remaining = Math.sqrt(dx * dx + dz * dz);
                // Within 0.12 blocks the goal counts as reached, and she rests 1.5 to 4.5 seconds
                // at least.
                if (remaining < 0.12) {
                    mimi.going = false;
                    mimi.following = false;
                    mimi.idle = Math.max(mimi.idle, 1.5F + RANDOM.nextFloat() * 3);
                } else {
                    // Following is faster the further behind, at least as fast as the owner.
                    float targetSpeed = mimi.following
                            ? Math.min(Math.max(6, ownerSpeed * 1.25F), 1.6F + (float) (distance - 1.2) * 1.5F)
                            : 0.85F;
                    // Slow down on the last stretch.
                    targetSpeed *= (float) Math.min(1, remaining / 0.7);
                    wantX = (float) (dx / remaining) * targetSpeed;
                    wantZ = (float) (dz / remaining) * targetSpeed;
                }
            }
            // Frame-rate independent easing: about 7 units per second, e.g. dt 0.05 blends 30
            // percent of the way.
            float blend = 1 - (float) Math.exp(-7 * dt);
            mimi.vx += (wantX - mimi.vx) * blend;
            mimi.vz += (wantZ - mimi.vz) * blend;
            double nx = mimi.x + mimi.vx * dt;
            double nz = mimi.z + mimi.vz * dt;
            // Keep apart from the other placed Mimis of the crew.
            for (Mimi other : mimis) {
                if (other == mimi || !other.placed) continue;
                double dx = nx - other.x;
                double dz = nz - other.z;
                double distSq = dx * dx + dz * dz;
                double standoff = big || big(other.kind) ? 1.4 : 0.55;
                // Exactly overlapping Mimis are not pushed, since there is no direction to push
                // in.
                if (distSq < standoff * standoff && distSq > 1.0e-6) {
                    double gap = Math.sqrt(distSq);
                    // Pushes out the overlap at most at four times its size per second, so crowds
                    // spread out over a few frames.
                    double pushOut = (standoff - gap) * Math.min(1, 4 * dt);
                    nx += (dx / gap) * pushOut;
                    nz += (dz / gap) * pushOut;
                }
            }
            if (!aloft) {
                // Walking Mimis are also kept out of any area a scene reserves; flying ones are
                // not.
                double[] free = FriendScenes.keepOut(mimi, nx, nz, dt);
                nx = free[0];
                nz = free[1];
            }
            if (!aloft && !mayStep(level, mimi.x, mimi.z, nx, nz, mimi.y)) {
                // Blocked: try moving along one axis only, otherwise stop.
                if (mayStep(level, mimi.x, mimi.z, nx, mimi.z, mimi.y)) { nz = mimi.z; mimi.vz = 0; }
                else if (mayStep(level, mimi.x, mimi.z, mimi.x, nz, mimi.y)) { nx = mimi.x; mimi.vx = 0; }
                else { nx = mimi.x; nz = mimi.z; mimi.vx = 0; mimi.vz = 0; mimi.going = false; }
            }
            // Flying hovers above the higher of owner and ground with a slight bob; walking eases
            // onto the ground below at rate 14 so steps look smooth.
            double ny = aloft
                    ? mimi.y + (Math.max(feet.field_1351, groundAt(level, nx, nz, feet.field_1351)) + mimi.hover
                            + (big ? 0.5 : 0) + 0.09 * Math.sin(mimi.age * 1.7 + mimi.seed) - mimi.y)
                            * (1 - (float) Math.exp(-3 * dt))
                    : mimi.y + (groundBelow(level, nx, nz, mimi.y) - mimi.y) * (1 - (float) Math.exp(-14 * dt));
            // Vertical speed derived from the eased height change; skipped at dt 0 to avoid
            // dividing by zero.
            if (dt > 0) mimi.vy += ((float) ((ny - mimi.y) / dt) - mimi.vy) * blend;
            mimi.x = nx;
            mimi.y = ny;
            mimi.z = nz;
            mimi.speed = (float) Math.sqrt(mimi.vx * mimi.vx + mimi.vz * mimi.vz);
            return;
        }

        // Not placed yet: put the Mimi straight at her spot beside the owner.
        double ride = Math.toRadians(bodyYaw);
        double aboveX = beside[0] * (big ? 1.5 : 1);
        if (aloft) {
            // The spot is turned with the owner's body yaw; big kinds sit half again as far along.
            mimi.x = feet.field_1352 - Math.cos(ride) * aboveX - Math.sin(ride) * beside[1];
            mimi.z = feet.field_1350 - Math.sin(ride) * aboveX + Math.cos(ride) * beside[1];
            mimi.y = feet.field_1351 + mimi.hover + (big ? 0.5 : 0);
        } else {
            double[] landing = standBeside(level, feet, ride, aboveX, beside[1]);
            // No standable spot: she waits unplaced with a sparkle, and each frame tries again.
            if (landing == null) {
                if (!mimi.waiting) {
                    mimi.waiting = true;
                    sparkle(mimi);
                }
                mimi.going = false;
                mimi.following = false;
                mimi.vx = 0;
                mimi.vz = 0;
                return;
            }
            mimi.x = landing[0];
            mimi.y = landing[1];
            mimi.z = landing[2];
        }
        mimi.vx = 0;
        mimi.vz = 0;
        mimi.going = false;
        mimi.following = false;
        mimi.idle = 1 + RANDOM.nextFloat() * 4;
        mimi.placed = true;
        // Sparkles when coming back from waiting or arriving fresh, and clears both flags.
        if (mimi.waiting || mimi.fresh) {
            mimi.waiting = false;
            mimi.fresh = false;
            sparkle(mimi);
        }
    }

    private static void face(Mimi mimi, class_1657 player, class_243 feet, float dt) {
        // The body turns where she walks or toward the owner; the head looks at a greeted player or at the owner's eyes.
        double lx = feet.field_1352 - mimi.x;
        double lz = feet.field_1350 - mimi.z;
        float toPlayer = (float) Math.toDegrees(Math.atan2(-lx, lz));
        float wantBody;
        // Moving faster than 0.3 she faces her walk; standing, she mostly faces the owner and now
        // and then glances up to 70 degrees aside.
        if (mimi.speed > 0.3F) wantBody = (float) Math.toDegrees(Math.atan2(-mimi.vx, mimi.vz));
        else wantBody = (float) Math.sin(mimi.age * 0.23 + mimi.seed) > -0.3F
                ? toPlayer
                : toPlayer + 70.0F * (float) Math.sin(mimi.age * 0.5 + mimi.seed * 2.0F);
        mimi.yaw = class_3532.method_15388(mimi.yaw, wantBody, dt * (mimi.speed > 0.3F ? 300 : 90));

        float wantHead;
        float wantPitch;
        if (mimi.wave > 0) {
            wantHead = (float) Math.toDegrees(Math.atan2(-(mimi.waveX - mimi.x), mimi.waveZ - mimi.z));
            wantPitch = -10;
        } else if (mimi.speed > 0.45F) {
            wantHead = mimi.yaw;
            wantPitch = 0;
        } else {
            wantHead = toPlayer + 30.0F * (float) Math.sin(mimi.age * 0.4 + mimi.seed);
            double eye = player.method_23320() - (mimi.y + 0.4);
            wantPitch = -(float) Math.toDegrees(Math.atan2(eye, Math.sqrt(lx * lx + lz * lz)));
        }
        // The head turns at most 70 degrees from the body, and pitches between -40 and 30.
        float yawOffset = class_3532.method_15393(wantHead - mimi.yaw);
        mimi.headYaw = class_3532.method_15388(mimi.headYaw,
                class_3532.method_15363(yawOffset, -70, 70), dt * 260);
        mimi.headPitch = class_3532.method_15348(mimi.headPitch,
                class_3532.method_15363(wantPitch, -40, 30), dt * 200);
    }

    /** Riders on the owner are only shown while the owner stands or crouches, not while gliding or sleeping. */
    private static boolean upright(class_1657 player) {
        class_4050 pose = player.method_18376();
        // Standing or crouching only, and neither gliding nor sleeping.
        return (pose == class_4050.field_18076 || pose == class_4050.field_18081)
                && !player.method_6128() && !player.method_6113();
    }

    /**
     * The Y of the walkable surface under (x,z), searched from a little above feetY down to 40 blocks below; feetY if
     * none is found.
     */
    static double groundBelow(class_638 level, double x, double z, double feetY) {
        double top = surface(level, x, z, feetY, 40);
        return Double.isNaN(top) ? feetY : top;
    }

    /**
     * The top of the highest collision shape at (x,z) not above feetY + 1.2, leaves ignored; NaN if it lies more
     * than drop below feetY or nothing is found.
     */
    private static double surface(class_638 level, double x, double z, double feetY, double drop) {
        class_2338.class_2339 at = new class_2338.class_2339();
        // From 1.2 above feetY down to one block below the drop, never under the world's bottom.
        for (int by = (int) Math.floor(feetY + 1.2); by >= (int) Math.floor(feetY - drop) - 1 && by >= level.method_31607(); by--) {
            at.method_10102(Math.floor(x), by, Math.floor(z));
            class_2680 state = level.method_8320(at);
            if (state.method_26164(class_3481.field_15503)) continue;
            class_265 shape = state.method_26220(level, at);
            if (shape.method_1110()) continue;
            double top = by + shape.method_1105(class_2350.class_2351.field_11052);
            // Shapes higher than a step above are skipped as too tall, so the search continues
            // below them.
            if (top > feetY + 1.2) continue;
            // The first shape found decides: too low gives NaN rather than searching on.
            return top >= feetY - drop ? top : Double.NaN;
        }
        return Double.NaN;
    }

    /** Is there ground at (x,z) within a small step of aroundY? */
    static boolean standable(class_638 level, double x, double z, double aroundY) {
        return !Double.isNaN(surface(level, x, z, aroundY, STEP_DOWN));
    }

    /** A step is allowed unless it leads from standable ground to a spot without ground. */
    static boolean mayStep(class_638 level, double fromX, double fromZ,
                           double toX, double toZ, double aroundY) {
        // Walking off an unstandable spot is allowed, so a Mimi already stuck somewhere can always
        // move.
        return !standable(level, fromX, fromZ, aroundY) || standable(level, toX, toZ, aroundY);
    }

    /**
     * A standable spot beside the owner: the wanted spot first, then spots turned in 30 degree steps to either side,
     * the later ones a little further out; null if none can be stood on.
     */
    private static double[] standBeside(class_638 level, class_243 feet,
                                        double ride, double alongX, double acrossZ) {
        double side = Math.max(1.2, Math.hypot(alongX, acrossZ));
        double degree = Math.atan2(acrossZ, alongX);
        // One wanted spot, then 24 rotated spots alternating sides; ring 1 to 6 at 30 to 180
        // degrees on the first radius, ring 7 to 12 repeat those angles 0.8 further out.
        for (int choice = 0; choice < 25; choice++) {
            double x;
            double z;
            if (choice == 0) {
                x = alongX;
                z = acrossZ;
            } else {
                int ring = (choice + 1) / 2;
                boolean first = ring <= 6;
                double distance = first ? side : side + 0.8;
                double angle = Math.toRadians(30 * ((ring - 1) % 6 + 1)) * (choice % 2 == 0 ? -1 : 1);
                x = Math.cos(degree + angle) * distance;
                z = Math.sin(degree + angle) * distance;
            }
            double candidateX = feet.field_1352 - Math.cos(ride) * x - Math.sin(ride) * z;
            double candidateZ = feet.field_1350 - Math.sin(ride) * x + Math.cos(ride) * z;
            double surfaceY = surface(level, candidateX, candidateZ, feet.field_1351, STEP_DOWN);
            if (!Double.isNaN(surfaceY)) return new double[]{candidateX, surfaceY, candidateZ};
        }
        return null;
    }

    /** A small burst of glints at a Mimi, on arrival and departure. */
    static void sparkle(Mimi mimi) {
        for (int i = 0; i < 6; i++) {
            glint(mimi.x + (RANDOM.nextFloat() - 0.5F) * 0.4,
                    mimi.y + 0.1 + RANDOM.nextFloat() * 0.5,
                    mimi.z + (RANDOM.nextFloat() - 0.5F) * 0.4,
                    0xFFFFF4C0, 0.03F, 0.1F);
        }
    }

    /** The highest surface from two blocks above to four below y that is not above y + 1.2; y if none. */
    static double groundAt(class_638 level, double x, double z, double y) {
        class_2338.class_2339 at = new class_2338.class_2339();
        for (int by = (int) Math.floor(y) + 2; by >= (int) Math.floor(y) - 4; by--) {
            at.method_10102(Math.floor(x), by, Math.floor(z));
            class_2680 state = level.method_8320(at);
            if (state.method_26164(class_3481.field_15503)) continue;
            class_265 shape = state.method_26220(level, at);
            // Unlike surface, no drop limit: the highest fitting top within four blocks below
            // wins, else y.
            if (!shape.method_1110() && by + shape.method_1105(class_2350.class_2351.field_11052) <= y + 1.2) {
                return by + shape.method_1105(class_2350.class_2351.field_11052);
            }
        }
        return y;
    }

    /** The packed light at a point, never darker than level 3. */
    static int lightAt(class_638 level, double x, double y, double z) {
        class_2338 pos = class_2338.method_49637(x, y, z);
        int block = level.method_8314(class_1944.field_9282, pos);
        int sky = level.method_8314(class_1944.field_9284, pos);
        // Both block and sky light are floored at 3 so Mimis never turn fully black.
        return class_765.method_23687(Math.max(block, 3), Math.max(sky, 3));
    }

    /** Makes the crew wave at every other player who comes close, at most once per player every two minutes. */
    private static void greet(class_1657 player, class_638 level, long now) {
        for (class_1657 other : level.method_18456()) {
            if (other == player || other.method_7325() || other.method_5767() || other.method_5739(player) > GREET_RANGE) continue;
            Long met = GREETED.get(other.method_5667());
            // Each player is greeted at most every two minutes; a later greeting in the same frame
            // overrides the wave target.
            if (met != null && now - met < GREET_AGAIN_MS) continue;
            GREETED.put(other.method_5667(), now);
            for (Mimi mimi : MIMIS) {
                mimi.wave = 2.2F;
                mimi.waveX = other.method_23317();
                mimi.waveZ = other.method_23321();
            }
        }
        // Old entries are only swept once over 200 players are remembered, keeping the map small
        // without sweeping every frame.
        if (GREETED.size() > 200) GREETED.values().removeIf(t -> now - t > GREET_AGAIN_MS);
    }

    /** Has the player neither moved, turned nor swung for long enough to count as away? */
    private static boolean away(class_1657 player, long now) {
        boolean moved = Math.abs(player.method_23317() - stillX) > 0.05
                || Math.abs(player.method_23318() - stillY) > 0.05
                || Math.abs(player.method_23321() - stillZ) > 0.05
                || Math.abs(player.method_36454() - stillYaw) > 1
                || Math.abs(player.method_36455() - stillPitch) > 1
                || player.field_6252;
        // Moving or swinging restarts the still timer; stillSince 0 means no reading yet.
        if (moved || stillSince == 0) {
            stillX = player.method_23317();
            stillY = player.method_23318();
            stillZ = player.method_23321();
            stillYaw = player.method_36454();
            stillPitch = player.method_36455();
            stillSince = now;
        }
        return now - stillSince > AFK_MS;
    }

    /** Cheers on a level-up or when more rare items are carried than before (outside container screens). */
    private static void cheers(class_746 player) {
        boolean cheer = false;
        // The first reading only records the level, so joining a world does not cheer.
        if (lastLevel >= 0 && player.field_7520 > lastLevel) cheer = true;
        lastLevel = player.field_7520;
        // The inventory is counted every tenth call only.
        if (++rareTick >= 10) {
            rareTick = 0;
            int rare = 0;
            for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
                class_1799 stack = player.method_31548().method_5438(slot);
                if (!stack.method_7960() && RARE.contains(stack.method_7909())) rare += stack.method_7947();
            }
            // Picking items out of a container screen does not cheer; the count is still updated
            // so closing it does not cheer later.
            if (lastRare >= 0 && rare > lastRare && !(class_310.method_1551().field_1755 instanceof class_465)) cheer = true;
            lastRare = rare;
        }
        if (cheer) cheerAll();
    }

    /** Adds a rising sprite; at most about 300 at a time. */
    static void puff(double x, double y, double z, class_2960 texture, int colour, float size, boolean glow) {
        // Above 300 live puffs new ones are dropped.
        if (picturing || PUFFS.size() > 300) return;
        Puff puff = new Puff();
        puff.x = x;
        puff.y = y;
        puff.z = z;
        puff.vx = (RANDOM.nextFloat() - 0.5F) * 0.15F;
        puff.vy = 0.35F + RANDOM.nextFloat() * 0.2F;
        puff.vz = (RANDOM.nextFloat() - 0.5F) * 0.15F;
        puff.life = 1.6F;
        puff.size = size;
        puff.texture = texture;
        puff.colour = colour;
        puff.glow = glow;
        PUFFS.add(puff);
    }

    /** A small glint that sinks slowly. */
    static void glint(double x, double y, double z, int colour, float size, float fall) {
        if (picturing) return;
        ArsenalStage.Bit bit = STAGE.add(9, x, y, z);
        bit.vx = STAGE.spread(0.15F);
        bit.vy = -fall;
        bit.vz = STAGE.spread(0.15F);
        bit.look(0.7F + RANDOM.nextFloat() * 0.5F, size, size * 0.3F,
                colour, colour & 0xffffff);
    }

    /** A confetti bit thrown upward that falls back down. */
    static void confetti(double x, double y, double z, int colour, float scale) {
        if (picturing) return;
        ArsenalStage.Bit bit = STAGE.add(9, x, y, z);
        bit.vx = STAGE.spread(1.6F) * scale;
        bit.vy = (2.2F + RANDOM.nextFloat() * 2.4F) * scale;
        bit.vz = STAGE.spread(1.6F) * scale;
        bit.gravity = -5.5F;
        bit.drag = 1.1F;
        bit.look(1.3F + RANDOM.nextFloat() * 0.8F, 0.05F, 0.035F,
                colour, colour & 0xffffff);
    }

    /** A grey smoke puff that grows while it drifts. */
    static void smoke(double x, double y, double z, float vy, float size) {
        if (picturing) return;
        ArsenalStage.Bit bit = STAGE.add(2, x, y, z);
        bit.vx = STAGE.spread(0.2F);
        bit.vy = vy;
        bit.vz = STAGE.spread(0.2F);
        bit.drag = 1.5F;
        bit.spin = STAGE.spread(1);
        bit.look(0.6F + RANDOM.nextFloat() * 0.4F, size, size * 2.2F,
                0xc0d8d8d8, 0xb0b0b0);
    }

    /** Moves, ages and draws the puffs as camera-facing quads. */
    private static void puffs(float dt) {
        Iterator<Puff> it = PUFFS.iterator();
        while (it.hasNext()) {
            Puff puff = it.next();
            puff.age += dt;
            if (puff.age >= puff.life) {
                it.remove();
                continue;
            }
            puff.x += puff.vx * dt;
            puff.y += puff.vy * dt;
            puff.z += puff.vz * dt;
            float t = puff.age / puff.life;
            // Fade in at the start, fade out at the end.
            float a = Math.min(1, t / 0.1F) * Math.min(1, (1 - t) / 0.3F);
            float size = puff.size * (0.7F + 0.5F * Math.min(1, t * 3));
            int colour = WorldQuads.mix(puff.colour, puff.colour, 0, a);
            WorldQuads.billboard(puff.glow ? STAGE.glowing(puff.texture) : STAGE.shaded(puff.texture),
                    (float) (puff.x - STAGE.camX), (float) (puff.y - STAGE.camY), (float) (puff.z - STAGE.camZ),
                    size, 0.3F * (float) Math.sin(puff.age * 3), STAGE.right, STAGE.up, colour);
        }
    }

    // ----- developer hooks -------------------------------------------------------

    /** Position and yaw of your own Mimi at index, or null. */
    public static double[] devSpot(int index) {
        if (index < 0 || index >= MIMIS.size()) return null;
        Mimi mimi = MIMIS.get(index);
        return new double[]{mimi.x, mimi.y, mimi.z, mimi.yaw};
    }

    /** Lets every Mimi start her next moment right away. */
    public static void devMoment() {
        for (Mimi m : MIMIS) {
            m.moment = -1;
            m.momentWait = 0;
        }
    }

    private static boolean lineUp;

    /** Lines your walking and flying Mimis up in front of you on the next frame. */
    public static void lineUp() {
        lineUp = true;
    }

    private static void lineUpNow(class_638 level, class_1657 player,
                                  List<Friends.Friend> crew, List<FriendKind.Place> places) {
        List<Mimi> group = new ArrayList<>();
        for (int i = 0; i < crew.size() && i < MIMIS.size(); i++) {
            FriendKind.Place place = places.get(i);
            if (place == FriendKind.Place.GROUND || place == FriendKind.Place.AIR) group.add(MIMIS.get(i));
        }
        double facing = Math.toRadians(player.method_36454());
        double fx = -Math.sin(facing);
        double fz = Math.cos(facing);
        double sx = -Math.cos(facing);
        double sz = -Math.sin(facing);
        float heading = class_3532.method_15393(player.method_36454() + 180);
        // Up to 7 stand in one row; more use at least 2 rows of about 10, e.g. 25 Mimis give 3
        // rows of 9.
        int rows = group.size() > 7 ? Math.max(2, (group.size() + 9) / 10) : 1;
        int perRow = (group.size() + rows - 1) / rows;
        double step = 1.1;
        // Rows start at least 2.3 ahead, further for wide rows so the player sees all of them.
        double ahead = Math.max(2.3, (perRow - 1) / 2.0 * step);
        for (int i = 0; i < group.size(); i++) {
            Mimi mimi = group.get(i);
            int row = i / Math.max(1, perRow);
            int rowCount = Math.min(perRow, group.size() - row * perRow);
            int seat = i % Math.max(1, perRow);
            double across = (seat - (rowCount - 1) / 2.0) * step;
            double depth = ahead + row * 1.4;
            mimi.x = player.method_23317() + fx * depth + sx * across;
            mimi.z = player.method_23321() + fz * depth + sz * across;
            mimi.y = (mimi.kind != null && mimi.kind.place() == FriendKind.Place.AIR)
                    ? player.method_23318() + mimi.hover
                    : groundAt(level, mimi.x, mimi.z, player.method_23318());
            mimi.vx = 0;
            mimi.vz = 0;
            mimi.going = false;
            mimi.following = false;
            // Long idle and pose times keep the line until the owner walks 1.5 blocks away.
            mimi.idle = 40;
            mimi.yaw = heading;
            mimi.placed = true;
            mimi.posing = 40;
            mimi.poseX = player.method_23317();
            mimi.poseZ = player.method_23321();
        }
    }

    /** Forces a scene or game by name; "los" releases a held scene, a suffix @seconds holds it. */
    public static void play(String text) {
        if (text.equalsIgnoreCase("los")) {
            FriendScenes.hold(Float.NaN);
            return;
        }
        int at = text.indexOf('@');
        // An @ at the very start is not a hold suffix.
        if (at > 0) {
            FriendScenes.hold(Float.parseFloat(text.substring(at + 1)));
            text = text.substring(0, at);
        }
        for (FriendScenes.Kind kind : FriendScenes.Kind.values()) {
            if (kind.name().equalsIgnoreCase(text)) {
                FriendScenes.force(kind);
                return;
            }
        }
        // A name matching neither a scene nor a game makes valueOf throw.
        FriendPlay.force(FriendPlay.Kind.valueOf(text));
    }

    /** Makes your crew cheer one after another, the other crews a little later. */
    public static void cheerAll() {
        for (int i = 0; i < MIMIS.size(); i++) {
            Mimi mimi = MIMIS.get(i);
            mimi.cheerDelay = i * 0.08F;
            mimi.cheer = 2.4F;
        }
        for (Crew gang : OTHERS.values()) for (int i = 0; i < gang.mimis.size(); i++) {
            Mimi mimi = gang.mimis.get(i);
            mimi.cheerDelay = 0.35F + i * 0.08F;
            mimi.cheer = 2.2F;
        }
    }

    /** Counts down cheering, waving, love and sadness; a sleeping Mimi now and then lets off a sleep puff. */
    private static void tickReactions(Mimi mimi, float dt) {
        // The cheer only starts counting down after its delay has passed.
        if (mimi.cheerDelay > 0) mimi.cheerDelay -= dt;
        else if (mimi.cheer > 0) mimi.cheer -= dt;
        if (mimi.wave > 0) mimi.wave -= dt;
        if (mimi.love > 0) mimi.love -= dt;
        if (mimi.sad > 0) mimi.sad -= dt;
        if (mimi.asleep && mimi.cheer <= 0 && RANDOM.nextFloat() < dt * 0.7F)
            puff(mimi.x, mimi.y + 0.55, mimi.z, FriendShapes.SLEEP, 0xffffffff, 0.06F, false);
    }

    /** Hearts when the sneaking local player looks straight at a Mimi from close by. */
    static void loved(Mimi mimi, double x, double y, double z) {
        class_746 player = class_310.method_1551().field_1724;
        if (picturing || player == null || !player.method_18276()) return;
        class_243 eye = player.method_33571();
        class_243 look = player.method_5828(1.0F);
        double dx = x - eye.field_1352;
        double dy = y - eye.field_1351;
        double dz = z - eye.field_1350;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Hearts only between 0.2 and 3.5 blocks from the eye.
        if (distance > 3.5 || distance < 0.2) return;
        double facing = (dx * look.field_1352 + dy * look.field_1351 + dz * look.field_1350) / distance;
        // The look must point within about 15 degrees of the Mimi.
        if (facing > 0.965) {
            if (mimi.love <= 0.2F) // new hearts only once the last ones have nearly faded
                for (int i = 0; i < 3; i++)
                    puff(x + (RANDOM.nextFloat() - 0.5) * 0.3, y + 0.1, z + (RANDOM.nextFloat() - 0.5) * 0.3, FriendShapes.HEART, 0xffffffff, 0.07F, false);
            mimi.love = 1.4F;
        }
    }
}
