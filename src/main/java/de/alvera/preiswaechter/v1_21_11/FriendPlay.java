package de.alvera.preiswaechter.v1_21_11;

import de.alvera.preiswaechter.PreiswaechterAddon;
import de.alvera.preiswaechter.friends.FriendKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_638;

/** Games between two companions: hugs, high fives, dances, playing ball,
 *  tag and flying circles, plus greetings when players meet. Games start by
 *  themselves now and then or can be forced. */
final class FriendPlay {

    enum Kind {
        HUG       (2.6f),
        HIGH_FIVE (2.6f),
        DANCE     (6.0f),
        BALL      (7.2f),
        TAG       (7.0f),
        CIRCLE    (6.0f);

        final float length;
        Kind(float length) { this.length = length; }
    }

    /** A running game: two participants and their shared fate. */
    static final class Game {
        final Kind kind;
        final FriendsWorld.Mimi a, b;
        /** Where the sides stand; sides sit ±axis off the middle. */
        final double cx, cz, cy;
        final float axis;
        /**
         * Games begin 3.5 s before play; if both sides have not reached their spots by the time t
         * climbs to 0, update drops the game as blocked.
         */
        float t = -3.5f;          // run-in plus a pause before things start
        boolean playing;
        boolean aChases = true;
        float caught;             // tag: cooldown after a catch
        float nextEvent;          // kind-specific beat timer

        Game(Kind kind, FriendsWorld.Mimi a, FriendsWorld.Mimi b) {
            this.kind = kind;
            this.a = a;
            this.b = b;
            double cx = (a.x + b.x) / 2, cz = (a.z + b.z) / 2;
            // A game must not take place on the player's feet: a middle that
            // lands too close to either owner is pushed out to a minimum
            // distance from that owner.
            for (FriendsWorld.Mimi owned : new FriendsWorld.Mimi[]{a, b}) {
                double dx = cx - owned.ownerX, dz = cz - owned.ownerZ;
                double d = Math.sqrt(dx * dx + dz * dz);
                double min = (kind == Kind.BALL || kind == Kind.TAG) ? 2.6 : 1.9;
                if (d < min) {
                    // When the middle sits on the owner, there is no direction to push along. The
                    // push then runs perpendicular to the a-to-b line, and the 0.001 floor keeps
                    // the division finite even if a and b also coincide.
                    if (d < 0.05) {
                        dx = -(b.z - a.z);
                        dz = b.x - a.x;
                        d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                    }
                    // Example: owner at (0, 0), middle at (1, 0), kind BALL (min 2.6). The middle
                    // moves to (2.6, 0). Both owners are checked in turn, so pushing away from b's
                    // owner can undo part of the push from a's owner.
                    cx = owned.ownerX + dx / d * min;
                    cz = owned.ownerZ + dz / d * min;
                }
            }
            this.cx = cx;
            this.cz = cz;
            this.cy = (a.y + b.y) / 2;
            // The axis points from a's owner to the final center.
            this.axis = (float) Math.atan2(cx - a.ownerX, -(cz - a.ownerZ));
        }

        /** Side 0 stands at -axis, side 1 at +axis from the center. */
        boolean side(FriendsWorld.Mimi m) { return m == b; }
        FriendsWorld.Mimi partner(FriendsWorld.Mimi m) { return m == a ? b : a; }
    }

    private static final Random RANDOM = new Random();
    private static final List<Game> GAMES = new ArrayList<>();
    private static final int MAX_GAMES = 3;

    //  greetings ─────────────────────────────────────────────────────────────

    /** Who has been greeted, and when — players reappearing after this long
     *  get hello'd again. */
    private static final Map<UUID, Long> MET = new HashMap<>();
    /** Players currently near, with their last position, to wave after when
     *  they leave. */
    private static final Map<UUID, double[]> NEAR = new HashMap<>();
    /**
     * 600 000 ms, so a player met less than ten minutes ago is not greeted again.
     */
    private static final long MEET_AGAIN_MS = 600_000;
    /**
     * Greeting happens within 14 blocks but departure only past 20. The gap stops a player
     * standing near the edge from being greeted and waved off every tick.
     */
    private static final double MEET_RANGE = 14, GONE_RANGE = 20;

    private static final float LEASH = 7;

    private static final class_2960 NOTE =
            class_2960.method_60656("textures/particle/note.png");

    /**
     * Seconds until the next try at starting a game. The first try comes 8 s after loading.
     */
    private static float nextPlay = 8;
    private static Kind forced;

    /** Summon a specific activity now. */
    static void force(Kind kind) {
        // Setting nextPlay to 0 makes the next update try to start a game. pick consumes forced,
        // so it applies to a single game.
        forced = kind;
        nextPlay = 0;
    }

    private FriendPlay() {
    }

    /** Per-tick: greetings, the games' fates, and new ideas. */
    static void update(class_638 level, class_1657 player,
                       List<FriendsWorld.Mimi> friends,
                       Map<UUID, List<FriendsWorld.Mimi>> outside,
                       Map<UUID, class_1657> others,
                       boolean active, float dt) {
        // Wall-clock milliseconds, compared against MET entries. Only greeting timing uses it, not
        // game timing.
        long now = System.currentTimeMillis();

        // Games end when a participant is gone or busy elsewhere, or when
        // play is switched off.
        Iterator<Game> it = GAMES.iterator();
        while (it.hasNext()) {
            Game g = it.next();
            if (!alive(g.a, friends, outside) || !alive(g.b, friends, outside)
                    || !active) {
                stop(g);
                it.remove();
            }
        }
        if (!active) return;

        greetings(player, friends, outside, others, now);

        // Run the live games.
        it = GAMES.iterator();
        while (it.hasNext()) {
            Game g = it.next();
            if (g.playing) {
                g.t += dt;
                // events only runs once both sides are in place, so nextEvent and caught count
                // from the start of play, not from the run-in.
                events(g, dt);
                if (g.t >= g.kind.length) {
                    finish(g);
                    it.remove();
                }
            } else {
                g.t += dt;
                // Run-in too long means something is in the way — let it go.
                if (g.t >= 0) { stop(g); it.remove(); }
            }
        }

        // New ideas: games, summoned or spontaneous. While a scene is held,
        // nothing new starts unless a game was forced.
        nextPlay -= dt;
        // While a scene is held, unforced starts are postponed by 5 s instead of being skipped, so
        // play resumes shortly after the scene ends.
        if (nextPlay <= 0 && FriendScenes.holding() && forced == null) nextPlay = 5;
        if (nextPlay <= 0) {
            // Games come sooner when other players' companions are around.
            nextPlay = outside.isEmpty() ? 16 + RANDOM.nextFloat() * 18
                                         : 7 + RANDOM.nextFloat() * 8;
            if (GAMES.size() < MAX_GAMES) startSomething(friends, outside);
        }
    }

    private static boolean alive(FriendsWorld.Mimi m, List<FriendsWorld.Mimi> inside,
                                 Map<UUID, List<FriendsWorld.Mimi>> outside) {
        // A game also ends when its participant is no longer placed or has switched to a kind that
        // sits on the player. The list checks then require it still to be among the current
        // companions.
        if (m.game == null || m.match || m.waiting || !m.placed
                || m.kind == null || m.kind.place().onYou()) return false;
        if (inside.contains(m)) return true;
        for (List<FriendsWorld.Mimi> list : outside.values())
            if (list.contains(m)) return true;
        return false;
    }

    /** Players coming into range are greeted, again after a long absence;
     *  companions wave after players who leave. */
    private static void greetings(class_1657 mine, List<FriendsWorld.Mimi> mimi,
                                  Map<UUID, List<FriendsWorld.Mimi>> crowd,
                                  Map<UUID, class_1657> others, long now) {
        // Arrivals: players in range are remembered and met when due.
        for (Map.Entry<UUID, class_1657> en : others.entrySet()) {
            class_1657 p = en.getValue();
            UUID id = en.getKey();
            // Every arrival in range refreshes NEAR, so the wave on departure points at the last
            // position seen inside 14 blocks.
            if (p.method_5739(mine) <= MEET_RANGE) {
                NEAR.put(id, new double[]{p.method_23317(), p.method_23321()});
                Long mark = MET.get(id);
                // A null mark means this player has never been met since loading.
                if (mark == null || now - mark > MEET_AGAIN_MS) {
                    MET.put(id, now);
                    meet(mine, p, mimi, crowd.getOrDefault(id, List.of()), now);
                }
            }
        }
        // Departures: companions wave toward where the player was last seen.
        Iterator<Map.Entry<UUID, double[]>> it = NEAR.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, double[]> en = it.next();
            // A missing entry counts as gone, so players who log off or leave view are waved after
            // as well.
            if (others.get(en.getKey()) == null
                    || others.get(en.getKey()).method_5739(mine) > GONE_RANGE) {
                for (FriendsWorld.Mimi m : mimi)
                    if (m.game == null && m.placed && !m.waiting) {
                        m.wave = 2;
                        m.waveX = en.getValue()[0];
                        m.waveZ = en.getValue()[1];
                    }
                it.remove();
            }
        }
    }

    /** Both sides wave at each other's player; with a warm bond hearts rise
     *  and up to two hugs start instead of one. */
    private static void meet(class_1657 mine, class_1657 other,
                             List<FriendsWorld.Mimi> mimi,
                             List<FriendsWorld.Mimi> crowd, long now) {
        PreiswaechterAddon addon = PreiswaechterAddon.get();
        // Without the addon or its bond store, relation stays 0 and the meeting is never warm. met
        // is called on every greeting, so the bond store sees each meeting.
        int relation = addon != null && addon.friendBonds() != null
                ? addon.friendBonds().met(other.method_5667(),
                        other.method_7334().name(), now) : 0;
        boolean warm = relation >= 5;

        for (FriendsWorld.Mimi m : mimi) {
            m.wave = 2.4f;
            m.waveX = other.method_23317();
            m.waveZ = other.method_23321();
            if (warm) hearts(m, 2);
        }
        for (FriendsWorld.Mimi o : crowd) {
            o.wave = 2.4f;
            o.waveX = mine.method_23317();
            o.waveZ = mine.method_23321();
            if (warm) hearts(o, 2);
        }
        int number = warm ? 2 : 1;
        // Up to two hugs when warm, but never beyond MAX_GAMES. Each hug needs a free companion on
        // both sides within 12 blocks of each other.
        for (int n = 0; n < number && GAMES.size() < MAX_GAMES; n++) {
            FriendsWorld.Mimi visitor = free(mimi, false, null, 12);
            FriendsWorld.Mimi host = visitor == null ? null
                    : free(crowd, false, visitor, 12);
            if (visitor != null && host != null)
                start(new Game(Kind.HUG, visitor, host));
        }
    }

    /** Pairs up free companions for a new game, preferring a partner from
     *  another player's companions. */
    private static void startSomething(List<FriendsWorld.Mimi> mimi,
                                       Map<UUID, List<FriendsWorld.Mimi>> outside) {
        // Circle games pair fliers, the others pair walkers.
        List<List<FriendsWorld.Mimi>> crowds = new ArrayList<>(outside.values());
        Collections.shuffle(crowds, RANDOM);
        // A forced kind decides flier or walker. Otherwise 30 % of tries aim at a circle.
        boolean circle = forced != null ? forced == Kind.CIRCLE
                : RANDOM.nextFloat() < 0.3f;

        // Two attempts: the second flips between fliers and walkers, so a forced circle with no
        // free fliers can still start a walker game. In that case pick still returns the forced
        // kind.
        for (int attempt = 0; attempt < 2; attempt++) {
            FriendsWorld.Mimi organizer = free(mimi, circle, null, 99);
            if (organizer != null) {
                // Another player's companions first…
                for (List<FriendsWorld.Mimi> c : crowds) {
                    // Other players' companions count as partners only within 7 blocks, and own
                    // companions only within 5 blocks, of the organizer.
                    FriendsWorld.Mimi partner = free(c, circle, organizer, 7);
                    if (partner != null) {
                        start(new Game(pick(circle), organizer, partner));
                        return;
                    }
                }
                // …or a fellow companion, close enough to walk over.
                FriendsWorld.Mimi partner = free(mimi, circle, organizer, 5);
                if (partner != null) {
                    start(new Game(pick(circle), organizer, partner));
                    return;
                }
            }
            circle = !circle;
        }
        // Failing that, two companions of the same other player.
        for (List<FriendsWorld.Mimi> c : crowds) {
            FriendsWorld.Mimi a = free(c, false, null, 99);
            FriendsWorld.Mimi b = a == null ? null : free(c, false, a, 5);
            if (b != null) { start(new Game(pick(false), a, b)); return; }
        }
    }

    private static Kind pick(boolean circle) {
        if (forced != null) {
            Kind k = forced;
            forced = null;
            return k;
        }
        if (circle) return Kind.CIRCLE;
        // CIRCLE and HUG are never chosen at random here. Hugs come from meetings only.
        Kind[] pool = {Kind.HIGH_FIVE, Kind.DANCE, Kind.BALL, Kind.TAG};
        return pool[RANDOM.nextInt(pool.length)];
    }

    private static FriendsWorld.Mimi free(List<FriendsWorld.Mimi> list, boolean flying,
                                          FriendsWorld.Mimi near, double radius) {
        List<FriendsWorld.Mimi> candidates = new ArrayList<>();
        for (FriendsWorld.Mimi m : list) {
            // Excluding near keeps a companion from being paired with itself. Companions in a
            // scene, cheering, posing, asleep, or whose owner moves faster than 1.5 are also left
            // out.
            if (m == near || m.game != null || m.scene != null || m.match
                    || !m.placed || m.waiting || m.asleep || m.kind == null
                    || m.cheer > 0 || m.posing > 0 || m.ownerSpeed > 1.5f) continue;
            FriendKind.Place place = m.kind.place();
            if (flying ? place != FriendKind.Place.AIR
                       : place != FriendKind.Place.GROUND) continue;
            if (FriendsWorld.big(m.kind)) continue;
            // The radius only applies when a partner is being sought. When choosing an organizer
            // (near null), any distance goes.
            if (near != null && Math.hypot(m.x - near.x, m.z - near.z) > radius) continue;
            candidates.add(m);
        }
        // A uniformly random candidate, or null when none qualify.
        return candidates.isEmpty() ? null
                : candidates.get(RANDOM.nextInt(candidates.size()));
    }

    private static void start(Game g) {
        g.a.game = g;
        g.b.game = g;
        // Clears going so the companion follows the game's target instead of its own errand.
        g.a.going = false;
        g.b.going = false;
        GAMES.add(g);
    }

    private static void stop(Game g) {
        // Each side is only unlinked if it still points at this game, so a companion that has
        // meanwhile joined another game keeps it. idle = 2 gives a short rest afterwards.
        if (g.a.game == g) { g.a.game = null; g.a.idle = 2; }
        if (g.b.game == g) { g.b.game = null; g.b.idle = 2; }
    }

    private static void finish(Game g) {
        stop(g);
        sparkle(g.a, 3);
        sparkle(g.b, 3);
    }

    //  per-kind behaviour ────────────────────────────────────────────────────

    /** Kind-specific beats while the activity runs: hearts for hugs, sparks
     *  on high fives, music notes for dancers, catches for tag. */
    private static void events(Game g, float dt) {
        g.nextEvent -= dt;
        switch (g.kind) {
            case HUG -> {
                if (g.nextEvent <= 0) {
                    // 99 s is longer than a hug lasts, so the hearts come once, 0.2 s into play.
                    g.nextEvent = 99;
                    hearts(g.a, 2);
                    hearts(g.b, 1);
                }
            }
            case HIGH_FIVE -> {
                float phase = g.t % 1.25f;
                // In each 1.25 s cycle, hands are up from 0.25 to 0.95 s. Sparks fire once they
                // have been up 0.35 s, and the 1.0 s wait keeps it to one burst per cycle.
                if (g.nextEvent <= 0 && phase > 0.6f) {
                    g.nextEvent = 1.0f;
                    double mx = (g.a.x + g.b.x) / 2, mz = (g.a.z + g.b.z) / 2;
                    double my = Math.max(g.a.y, g.b.y) + 0.62;
                    for (int k = 0; k < 7; k++)
                        FriendsWorld.glint(mx, my, mz, 0xfffff4c0, 0.035f, -0.4f);
                }
            }
            case DANCE -> {
                if (g.nextEvent <= 0) {
                    g.nextEvent = 0.55f;
                    FriendsWorld.Mimi dancer = RANDOM.nextBoolean() ? g.a : g.b;
                    int[] colors = {0xffff6fb0, 0xff6fd8ff, 0xffffd84f, 0xff8bff7a};
                    FriendsWorld.puff(dancer.x + (RANDOM.nextFloat() - 0.5) * 0.3,
                            dancer.y + 0.7,
                            dancer.z + (RANDOM.nextFloat() - 0.5) * 0.3,
                            NOTE, colors[RANDOM.nextInt(4)], 0.07f, false);
                }
            }
            case TAG -> {
                g.caught -= dt;
                FriendsWorld.Mimi chaser = g.aChases ? g.a : g.b;
                FriendsWorld.Mimi runner = g.partner(chaser);
                // A catch needs the two within 0.32 blocks after the 1.2 s cooldown. Roles then
                // swap and the new chaser waits out the cooldown in place (see spot).
                if (g.caught <= 0 && Math.hypot(chaser.x - runner.x,
                        chaser.z - runner.z) < 0.32) {
                    g.aChases = !g.aChases;
                    g.caught = 1.2f;
                    sparkle(runner, 4);
                }
            }
            case CIRCLE -> {
                if (g.nextEvent <= 0) {
                    g.nextEvent = 0.4f;
                    FriendsWorld.Mimi rider = RANDOM.nextBoolean() ? g.a : g.b;
                    FriendsWorld.glint(rider.x, rider.y + 0.2, rider.z,
                            0xffc8f0ff, 0.025f, 0.2f);
                }
            }
        }
    }

    //  movement and poses ────────────────────────────────────────────────────

    /** Walks a mimi toward its spot in the game and turns it. Returns false
     *  when it is not in a game or the game had to be dropped. */
    static boolean move(FriendsWorld.Mimi m, class_638 level, float dt) {
        Game g = m.game;
        if (g == null) return false;
        // A companion more than 10 blocks from its owner ends the game for both sides.
        if (Math.hypot(m.x - m.ownerX, m.z - m.ownerZ) > 10.0) {
            stop(g);
            GAMES.remove(g);
            return false;
        }
        boolean side = g.side(m);
        double[] target = spot(g, side, m);
        double dx = target[0] - m.x, dz = target[1] - m.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // During run-in both sides walk at 2.2. In tag the chaser is faster than the runner (2.2
        // vs 1.9), so catches eventually happen.
        float speed = !g.playing ? 2.2f
                : g.kind == Kind.TAG ? (isChaser(g, m) ? 2.2f : 1.9f)
                : (g.kind == Kind.DANCE || g.kind == Kind.CIRCLE) ? 2.5f : 1.6f;
        double step = Math.min(d, speed * dt);
        // Only walkers check the ground ahead. A blocked step drops the whole game instead of
        // letting the walker pass through.
        if (d > 0.0001 && m.kind.place() != FriendKind.Place.AIR)
            if (!FriendsWorld.mayStep(level, m.x, m.z,
                    m.x + dx / d * step, m.z + dz / d * step, m.y)) {
                stop(g);
                GAMES.remove(g);
                return false;
            }
        if (d > 0.0001) {
            m.x += dx / d * step;
            m.z += dz / d * step;
        }

        // Pace ramps down within 0.3 blocks of the target. Example: speed 1.6 at d = 0.15 gives
        // 0.8. Below 0.03 it counts as standing, for animation.
        float pace = d > 0.03 ? speed * (float) Math.min(1, d / 0.3) : 0;
        m.vx = d > 0.0001 ? (float) (dx / d) * pace : 0;
        m.vz = d > 0.0001 ? (float) (dz / d) * pace : 0;
        m.speed = pace;

        if (m.kind.place() == FriendKind.Place.AIR) {
            double goal = Math.max(m.ownerY, g.cy) + m.hover
                    + (g.playing ? 0.12 * Math.sin(g.t * 2.2
                            + (side ? Math.PI : 0)) : 0);
            // 1 − e^(−k·dt) eases toward the goal at the same rate regardless of frame time.
            // Fliers settle slowly (k = 3), walkers snap to the ground (k = 14). The flier bob is
            // phase-opposite on the two sides.
            m.y += (goal - m.y) * (1 - Math.exp(-3.0f * dt));
        } else {
            double ground = FriendsWorld.groundBelow(level, m.x, m.z, m.y);
            m.y += (ground - m.y) * (1 - Math.exp(-14.0f * dt));
        }

        // Run-in ends when both stand in their places.
        if (!g.playing && d < 0.12) {
            FriendsWorld.Mimi partner = g.partner(m);
            double[] their = spot(g, !side, partner);
            if (Math.hypot(their[0] - partner.x, their[1] - partner.z) < 0.12) {
                g.playing = true;
                g.t = 0;
                g.nextEvent = g.kind == Kind.HUG ? 0.2f : 0.6f;
            }
        }

        // Facings: toward the partner, except in motion (walking a circle,
        // chasing, the deliberate dance spin).
        FriendsWorld.Mimi partner = g.partner(m);
        float toward = (float) Math.toDegrees(
                Math.atan2(-(partner.x - m.x), partner.z - m.z));
        // Facing the walking direction only applies above a pace of 0.4, so small corrections near
        // the target do not swing the body away from the partner.
        float face = pace > 0.4f && (!g.playing || g.kind == Kind.TAG
                || g.kind == Kind.CIRCLE)
                ? (float) Math.toDegrees(Math.atan2(-m.vx, m.vz)) : toward;
        if (g.playing && g.kind == Kind.DANCE)
            face = toward + 25 * (float) Math.sin(g.t * 4.0f);
        m.yaw = class_3532.method_15388(m.yaw, face, 360 * dt);
        // The head turns to the partner but stays within ±60° of the body.
        m.headYaw = class_3532.method_15388(m.headYaw,
                class_3532.method_15363(
                        class_3532.method_15393(toward - m.yaw), -60, 60),
                260 * dt);
        m.headPitch = class_3532.method_15348(m.headPitch, -5, 200 * dt);
        return true;
    }

    /** Elytra companions circle wider and spread their arms like wings. */
    static boolean glider(FriendsWorld.Mimi m) { return m.kind == FriendKind.ELYTRA; }

    /** Roll angle for a circling mimi, leaning with the turn, eased in over
     *  the first moments of the game. */
    static float bank(FriendsWorld.Mimi m) {
        Game g = m.game;
        if (g == null || g.kind != Kind.CIRCLE || !g.playing) return 0;
        double heading = Math.toRadians(m.yaw);
        double fx = Math.cos(heading), fz = Math.sin(heading);
        // Dot product of the facing direction with the unit vector to the ring's middle. It is ±1
        // when the middle lies exactly along the heading axis. Scaled by 2.5 and clamped, it
        // reaches a full 28° roll well before that.
        double rx = g.cx - m.x, rz = g.cz - m.z;
        float side = (float) ((rx * fx + rz * fz)
                / Math.max(0.001, Math.sqrt(rx * rx + rz * rz)));
        // The roll eases in over 0.8 s after play starts, so the lean does not jump the moment the
        // run-in ends.
        float ease = Math.min(1, g.t / 0.8f);
        return 28 * class_3532.method_15363(side * 2.5f, -1, 1) * ease;
    }

    private static boolean isChaser(Game g, FriendsWorld.Mimi m) {
        return g.aChases == (m == g.a);
    }

    /** Formation targets: huggers and high-fivers close together, dancers on
     *  a small circle, ball partners apart, in tag the runner orbits the
     *  middle while the chaser heads for it, circlers on a ring. */
    private static double[] spot(Game g, boolean side, FriendsWorld.Mimi m) {
        // Phase stays 0 during run-in, so the targets hold still while both sides walk there.
        float phase = g.playing ? g.t : 0;
        double ax = Math.cos(g.axis), az = Math.sin(g.axis);
        double sign = side ? 1 : -1;
        return switch (g.kind) {
            case HUG -> new double[]{
                    g.cx + ax * 0.17 * sign, g.cz + az * 0.17 * sign};
            case HIGH_FIVE -> new double[]{
                    g.cx + ax * 0.30 * sign, g.cz + az * 0.30 * sign};
            case DANCE -> {
                double angle = g.axis + phase * 1.8
                        + (side ? 0 : Math.PI);
                yield new double[]{g.cx + Math.cos(angle) * 0.33,
                        g.cz + Math.sin(angle) * 0.33};
            }
            case BALL -> new double[]{
                    g.cx + ax * 1.1 * sign, g.cz + az * 1.1 * sign};
            case TAG -> {
                if (!g.playing)
                    yield new double[]{g.cx + ax * 0.6 * sign, g.cz + az * 0.6 * sign};
                FriendsWorld.Mimi c = g.aChases ? g.a : g.b;
                // The chaser heads straight for the runner's current position, and during the
                // catch cooldown stays where it is.
                if (m == c && g.caught <= 0) {
                    FriendsWorld.Mimi r = g.partner(m);
                    yield new double[]{r.x, r.z};
                }
                if (m == c) yield new double[]{m.x, m.z};
                // The runner circles the middle at radius 1.2 at 1.7 rad/s regardless of where the
                // chaser is.
                double angle = g.axis + phase * 1.7;
                yield new double[]{g.cx + Math.cos(angle) * 1.2,
                        g.cz + Math.sin(angle) * 1.2};
            }
            // A wider ring when an elytra takes part.
            case CIRCLE -> {
                double radius = glider(g.a) || glider(g.b) ? 1.05 : 0.8;
                double angle = g.axis + phase * 1.4
                        + (side ? 0 : Math.PI);
                yield new double[]{g.cx + Math.cos(angle) * radius,
                        g.cz + Math.sin(angle) * radius};
            }
        };
    }

    /** Poses for the current beat. Returns false when the mimi is not in a
     *  running game. */
    static boolean pose(FriendFigure.Pose pose, FriendsWorld.Mimi m) {
        Game g = m.game;
        if (g == null || !g.playing) return false;
        float t = g.t;
        boolean side = g.side(m);
        switch (g.kind) {
            case HUG -> {
                pose.leftArmX = -1.35f;
                pose.rightArmX = -1.35f;
                pose.rightArmZ = -0.55f;
                pose.leftArmZ = 0.55f;
                pose.headRoll = 0.15f * (float) Math.sin(t * 5 + (side ? 1 : 0));
            }
            case HIGH_FIVE -> {
                float phase = t % 1.25f;
                boolean up = phase > 0.25f && phase < 0.95f;
                pose.rightArmX = up ? -2.75f : -0.4f;
                pose.rightArmZ = up ? -0.35f : 0.2f;
                pose.leftArmX = -0.2f;
                pose.leftArmZ = -0.25f;
                pose.headPitch = up ? -0.3f : 0;
            }
            case DANCE -> {
                float swing = (float) Math.sin(t * 7 + (side ? Math.PI : 0));
                pose.rightArmX = -2.4f + 0.8f * swing;
                pose.leftArmX = -2.4f - 0.8f * swing;
                pose.rightArmZ = 0.5f;
                pose.leftArmZ = -0.5f;
                pose.headRoll = 0.25f * swing;
                pose.rightLegX = 0.4f * swing;
                pose.leftLegX = -0.4f * swing;
            }
            case BALL -> {
                float[] ball = ball(g);
                // Index 3 is in flight, index 4 is thrown from b. The receiver is the side
                // opposite the thrower. After the flight, the catcher on that side becomes the one
                // winding up.
                boolean receiver = ball[3] > 0 && (ball[4] > 0) != side;
                boolean thrower = ball[3] <= 0 && (ball[4] > 0) != side;
                // Arms go out only in the last 45 % of the flight.
                if (receiver && ball[5] > 0.55f) {
                    // Receiver reaches.
                    pose.leftArmX = -1.5f;
                    pose.rightArmX = -1.5f;
                    pose.rightArmZ = -0.2f;
                    pose.leftArmZ = 0.2f;
                } else if (thrower) {
                    // The one holding the ball winds up for the next throw.
                    pose.rightArmX = -2.9f;
                    pose.rightArmZ = -0.1f;
                } else {
                    pose.leftArmX = -0.8f;
                    pose.rightArmX = -0.8f;
                    pose.rightArmZ = -0.1f;
                    pose.leftArmZ = 0.1f;
                }
            }
            case TAG -> {
                boolean chase = isChaser(g, m);
                pose.rightArmX = chase ? -1.6f : -0.6f;
                pose.leftArmX = chase ? -1.6f : 0.6f;
                if (g.caught > 0 && !chase) {
                    pose.leftArmX = -2.8f;
                    pose.rightArmX = -2.8f;
                    pose.rightArmZ = 0.4f;
                    pose.leftArmZ = -0.4f;
                }
            }
            // Elytra wearers spread their arms like wings; others raise them.
            case CIRCLE -> {
                if (glider(m)) {
                    pose.leftArmX = 0.15f;
                    pose.rightArmX = 0.15f;
                    pose.rightArmZ = 0.5f + 0.08f * (float) Math.sin(t * 5);
                    pose.leftArmZ = -0.5f - 0.08f * (float) Math.sin(t * 5);
                } else {
                    pose.leftArmX = -2.6f;
                    pose.rightArmX = -2.6f;
                    pose.rightArmZ = 0.7f;
                    pose.leftArmZ = -0.7f;
                }
            }
        }
        return true;
    }

    /** Small hop for moments of fun. */
    static float jump(FriendsWorld.Mimi m) {
        Game g = m.game;
        if (g == null || !g.playing) return 0;
        return switch (g.kind) {
            case DANCE -> Math.abs((float) Math.sin(g.t * 7)) * 0.05f;
            case HIGH_FIVE -> {
                float phase = g.t % 1.25f;
                // A hop arc spanning the 0.7 s hands-up window, peaking at 0.22 at mid-window.
                yield phase > 0.25f && phase < 0.95f
                        ? (float) Math.sin((phase - 0.25f) / 0.7f * Math.PI) * 0.22f
                        : 0;
            }
            case HUG -> Math.abs((float) Math.sin(g.t * 6)) * 0.03f;
            case TAG -> g.caught > 0 && !isChaser(g, m)
                    ? Math.abs((float) Math.sin(g.t * 12)) * 0.12f
                    : Math.abs((float) Math.sin(g.t * 11)) * 0.03f;
            default -> 0;
        };
    }

    //  ball physics ──────────────────────────────────────────────────────────

    /** Arcing throws every 1.25 s, alternating sides.
     *  @return position and progress of the ball: x, y, z, inFlight, fromSideB, progress */
    private static float[] ball(Game g) {
        // A 0.85 s flight, then a 0.4 s hold. Example: t = 2.0 gives throw 1 (from b), flight
        // 0.75, p ≈ 0.88, height 0.55 + sin(0.88π)·0.75 ≈ 0.83 above the straight line.
        float period = 1.25f, flightTime = 0.85f;
        int throwNo = (int) (g.t / period);
        float flight = g.t % period;
        // Even-numbered throws come from a and odd ones from b, so sides alternate.
        boolean fromB = throwNo % 2 == 1;
        FriendsWorld.Mimi from = fromB ? g.b : g.a;
        FriendsWorld.Mimi to = fromB ? g.a : g.b;
        float p = flight < flightTime ? flight / flightTime : 1;
        double x = class_3532.method_16436(p, from.x, to.x);
        double z = class_3532.method_16436(p, from.z, to.z);
        // Endpoints use current positions, so the arc follows the sides if they move during the
        // flight.
        double y = class_3532.method_16436(p, from.y, to.y)
                + 0.55 + Math.sin(p * Math.PI) * 0.75;
        return new float[]{(float) x, (float) y, (float) z,
                flight < flightTime ? 1 : 0, fromB ? 1 : 0, p};
    }

    /** Draw each ball, in the air or held by whoever caught it. */
    static void draw(ArsenalStage s) {
        for (Game g : GAMES) {
            if (g.kind != Kind.BALL || !g.playing) continue;
            float[] ball = ball(g);
            // Between flights, the ball sits with the side it was just thrown to: a after a throw
            // from b, and b after a throw from a.
            FriendsWorld.Mimi holder = ball[4] > 0 ? g.a : g.b;
            float x = ball[3] > 0 ? ball[0] : (float) holder.x;
            float y = ball[3] > 0 ? ball[1] : (float) holder.y + 0.55f;
            float z = ball[3] > 0 ? ball[2] : (float) holder.z;
            WorldQuads.billboard(s.solid(FriendShapes.PLAYBALL),
                    x - (float) s.camX, y - (float) s.camY, z - (float) s.camZ,
                    0.09f, g.t * 6, s.right, s.up, 0xffffffff);
        }
    }

    private static void hearts(FriendsWorld.Mimi m, int count) {
        for (int k = 0; k < count; k++)
            FriendsWorld.puff(m.x + (RANDOM.nextFloat() - 0.5) * 0.3, m.y + 0.6,
                    m.z + (RANDOM.nextFloat() - 0.5) * 0.3,
                    FriendShapes.HEART, 0xffffffff, 0.07f, false);
    }

    private static void sparkle(FriendsWorld.Mimi m, int count) {
        for (int k = 0; k < count; k++)
            FriendsWorld.glint(m.x + (RANDOM.nextFloat() - 0.5) * 0.4,
                    m.y + 0.3 + RANDOM.nextFloat() * 0.4,
                    m.z + (RANDOM.nextFloat() - 0.5) * 0.4, 0xfffff4c0, 0.03f, 0.1f);
    }
}
