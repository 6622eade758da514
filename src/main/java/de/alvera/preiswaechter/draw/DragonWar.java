/*
 * Computes a fixed animation script for a fight between two dragons, in which almost every public
 * query takes a time in seconds and returns positions, angles, flags or strengths read from
 * constant tables. Class loading builds the tables through static initializers that run in textual
 * order: PILLAR comes first, then the flight paths, then BEATS. After that, pillarShots() calls
 * dragon() to aim each crystal shot. BLASTS merges pillar, fireball and meteor rows, so it has to
 * come after those tables. Callers pass a VALUES-long array to dragon() and then read it through
 * the index constants S to OFFERING.
 */
package de.alvera.preiswaechter.draw;

import static de.alvera.preiswaechter.draw.DrawStyle.inOutSine;
import static de.alvera.preiswaechter.draw.DrawStyle.outBack;
import static de.alvera.preiswaechter.draw.DrawStyle.outCubic;
import static de.alvera.preiswaechter.draw.DrawStyle.outElastic;
import static de.alvera.preiswaechter.draw.DrawStyle.seg;
import static de.alvera.preiswaechter.draw.DrawStyle.sin;

import java.util.Arrays;
import java.util.Random;

/**
 * Choreography of the dragon fight: pillars, dragons, fireballs, meteors and
 * the rest of the scene, all as functions of the time in seconds.
 */
public final class DragonWar
{

    /**
     * Only static members exist; the class is never instantiated.
     */
    private DragonWar() { }

    /** Length of the whole sequence in milliseconds. */
    public static final int MILLIS = 29_200;

    /** Seconds into the sequence's 0..1 progress. */
    public static float at(float tick) {
        // Converts seconds into 0..1 progress of the whole sequence. For example, 14.6 s gives
        // 14600 / 29200 = 0.5.
        return tick * 1000f / MILLIS;
    }

    /** Sequence progress back into seconds. */
    public static float seconds(float tick) {
        // Inverse of at(): a progress of 0.5 gives 0.5 * 29200 / 1000 = 14.6 s.
        return tick * MILLIS / 1000f;
    }

    /** The two dragons. */
    public static final int ENDER = 0;
    /**
     * ENDER and FIRE double as row indices into SIZE and BEATS and as the values that beam()
     * returns.
     */
    public static final int FIRE = 1;

    // Timeline in seconds.

    /** The field grows between these two times. */
    public static final float FIELD_FROM = 0.4f;
    public static final float FIELD_FULL = 2.6f;
    public static final float PILLARS_AT = 1.0f;
    public static final float PORTALS_AT = 3.9f;
    /** The dragons come out of their portals. */
    public static final float ENDER_OUT = 4.5f;
    public static final float FIRE_OUT = 5.0f;
    /**
     * Time of a shake pulse in shake().
     */
    public static final float FLYOVER = 13.7f;
    public static final float CLASH = 16.4f;
    /**
     * From LOCK until CRASH both dragons beat at 3.0 per second, and each one's bank swings around
     * 50. The lock spiral's key frames also start at this time.
     */
    public static final float LOCK = 16.5f;
    /**
     * Equals the end of the lock spiral, 16.5 + 2.5 s. From here the ender dragon is pinned at its
     * crash site and stops flapping.
     */
    public static final float CRASH = 19.0f;
    public static final float DEATH = 20.0f;
    /**
     * The ender dragon stops being present at this time, and the last pillar beams at it end here
     * too.
     */
    public static final float DEAD = 22.8f;
    /**
     * Equals the time of the last landing key frame, {24.2, 0, 6.3, 21}, so the fixed landed
     * position matches where the path ends.
     */
    public static final float LAND = 24.2f;
    public static final float OFFER = 24.8f;
    public static final float RELEASE = 25.5f;
    public static final float REFORM = 27.0f;
    public static final float ROAR = 27.1f;
    public static final float TAKEOFF = 27.7f;
    /**
     * The pillars, chorus plants and final shake use the window from SINK to AWAY.
     */
    public static final float SINK = 27.8f;
    /**
     * Ends 0.3 s before the whole sequence, which lasts MILLIS = 29.2 s.
     */
    public static final float AWAY = 28.9f;

    // Crash and landing places.

    public static final float CRASH_S = 0.0f;
    /**
     * The crash site (CRASH_S, CRASH_F) = (0, 22) is where the ender spiral ends and where ender()
     * pins the dragon. Meteors, endermen and chorus plants are kept a set distance from this
     * point.
     */
    public static final float CRASH_F = 22.0f;
    /**
     * The landing spot (0, LAND_F) is used by fire() and in the clearance checks of endermen() and
     * chorusPlants().
     */
    public static final float LAND_F = 21.0f;
    /** Height of the landed fire dragon and of the lying ender dragon. */
    public static final float LANDED_H = 6.3f;
    /**
     * Matches the height of the ender spiral's last point, 39 - 35.2.
     */
    public static final float LYING_H = 3.8f;
    /** Portal positions {s, h, f}. */
    public static final float[] ENDER_PORTAL = { -40, 34, 50 };
    /**
     * ENDER_PORTAL and FIRE_PORTAL equal the first key frame of each flight. fire() uses
     * HOME_PORTAL as the end point of the fire dragon's departure.
     */
    public static final float[] FIRE_PORTAL = { 42, 36, 46 };
    public static final float[] HOME_PORTAL = { 0, 34, 60 };

    /** Scale of the ender and the fire dragon. */
    public static final float[] SIZE = { 1.4f, 1.5f };

    /** Full radius of the field. */
    public static final float FIELD = 44.0f;

    /**
     * Must equal the number of rows in pillars()'s layout and the length of its blastTimes array.
     */
    public static final int PILLARS = 10;
    // s, f, height, rise time, blast time, width, caged
    private static final float[][] PILLAR = pillars();

    /**
     * RISE is how many seconds a pillar takes to rise. The crystal then lights over IGNITE
     * seconds, and only after that can it beam or shoot.
     */
    private static final float RISE = 0.6f;
    private static final float IGNITE = 0.45f;
    public static final int CRUMBLE = 4;

    //                                    start  end  target
    private static final float[][] BREATH = {
        { 6.2f, 6.8f, -1 },
        { 8.1f, 8.7f, 9 },
        { 10.5f, 11.1f, 6 },
        { 13.4f, 14.0f, 2 },
        { 14.7f, 15.3f, -1 },
        { 27.15f, 27.6f, -2 },
    };

    // start, hit, target (pillar index, -1 for the fire dragon, -2 for the ground), ground s, ground f
    private static final float[][] FIREBALL = {
        { 5.9f, 6.5f, -1, 0, 0 },
        { 6.4f, 7.0f, -2, 8, 30 },
        { 9.4f, 9.95f, -2, 12, 8 },
        { 12.9f, 13.45f, -2, -4, 14 },
        { 14.4f, 14.9f, 1, 0, 0 },
    };

    // Key frames {time, s, h, f} of the two flight paths.
    private static final float[][] ENDER_WAY;
    /**
     * Each path is a list of rows {time, s, h, f}. The times must increase strictly, because
     * place() scans forward for a segment and divides by its length.
     */
    private static final float[][] FIRE_WAY;

    static {
        // Key frames come about every 0.6 s. They start at ENDER_OUT at the ender portal and end
        // at CLASH.
        float[][] enderFlight = {
            { 4.5f, -40, 34, 50 }, { 5.1f, -31, 32, 47 }, { 5.7f, -21, 30, 44 },
            { 6.3f, -11, 29, 42 }, { 6.9f, 0, 28, 41 }, { 7.5f, 10, 27.5f, 41 },
            { 8.1f, 18, 27, 38 }, { 8.7f, 23, 26, 29 }, { 9.3f, 24, 25, 18 },
            { 9.9f, 23, 24, 6 }, { 10.5f, 20, 23, -6 }, { 11.1f, 14, 22, -16 },
            { 11.7f, 5, 19, -22 }, { 12.3f, -5, 18, -22 }, { 12.9f, -12, 17, -15 },
            { 13.5f, -9, 15, -5 }, { 13.9f, -4, 14, 4 }, { 14.3f, 1, 16, 15 },
            { 14.8f, 4, 22, 27 }, { 15.3f, 4, 29, 36 }, { 15.8f, 2, 35, 41 },
            { 16.4f, 1, 39, 43 },
        };
        // Starts at FIRE_OUT at the fire portal and ends at CLASH, close to where the ender path
        // ends.
        float[][] fireFlight = {
            { 5.0f, 42, 36, 46 }, { 5.6f, 33, 34.5f, 44 }, { 6.2f, 22, 33.5f, 42 },
            { 6.8f, 10, 33, 41 }, { 7.4f, -2, 33, 41 }, { 8.0f, -12, 32, 39 },
            { 8.6f, -19, 31, 32 }, { 9.2f, -23, 29, 21 }, { 9.8f, -24, 27, 9 },
            { 10.4f, -22, 26, -4 }, { 11.0f, -16, 26, -15 }, { 11.6f, -7, 30, -21 },
            { 12.2f, 3, 30, -22 }, { 12.8f, 12, 26, -17 }, { 13.4f, 19, 25, -7 },
            { 14.0f, 22, 25, 6 }, { 14.6f, 19, 27, 19 }, { 15.2f, 13, 31, 30 },
            { 15.8f, 7, 36, 38 }, { 16.4f, 1.5f, 43.5f, 43 },
        };
        // Locked together, both spiral down towards the crash site.
        int steps = 12;
        // steps + 1 = 13 rows cover the times 16.5 to 19.0 s, about 0.208 s apart.
        float[][] enderLock = new float[steps + 1][];
        float[][] fireLock = new float[steps + 1][];
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            float time = 16.5f + 2.5f * t;
            // Sink eases in from 0 and reaches exactly 1 at t = 1, because 1.6 - 0.6 = 1. At t =
            // 0.5 it gives 0.25 * 1.3 = 0.325.
            float sink = t * t * (1.6f - 0.6f * t);
            // The spiral's radius shrinks linearly from 4 to 0, so both dragons end up on the
            // centre line.
            float radius = 4.0f * (1 - t);
            // The spiral angle grows linearly with t.
            double turn = 8.63937979737193 * t;
            float spinS = radius * (float) Math.cos(turn);
            float spinF = radius * (float) Math.sin(turn);
            // At t = 1 the centre reaches s = 0, h = 39 - 35.2 = 3.8 and f = 43 - 21 = 22, which
            // equals the crash site and LYING_H.
            float s = -3.0f + 3.0f * sink;
            float h = 39.0f + -35.2f * sink;
            float f = 43.0f + -21.0f * sink;
            enderLock[i] = new float[] { time, s + spinS, h, f + spinF };
            // The fire dragon circles 1.1 times wider and rides above the ender dragon, by 4.8 at
            // the start down to 4.56 at the end.
            fireLock[i] = new float[] { time, s + spinS * 1.1f, h + 4.8f * (1 - 0.05f * t), f + spinF * 1.1f };
        }
        // The fire dragon climbs away after the crash, circles, then descends to its last frame
        // {24.2, 0, 6.3, 21} at LAND_F and LANDED_H.
        float[][] fireLanding = {
            { 19.5f, 6, 13, 28 }, { 20.1f, 0, 18, 37 }, { 20.8f, -7, 21, 43 },
            { 21.5f, -5, 22, 48 }, { 22.2f, 1, 21, 48 }, { 22.8f, 0, 19, 41 },
            { 23.4f, 0, 14, 32 }, { 23.9f, 0, 10, 26 }, { 24.2f, 0, 6.3f, 21 },
        };
        // A single frame at 19.4 s. After it, place() returns this point unchanged, and from CRASH
        // on ender() sets the same spot anyway.
        float[][] enderLying = { { 19.4f, 0, 3.8f, 22 } };
        // The rows are concatenated without copying. Each part's times follow on from the previous
        // part's, so the joined path stays ascending.
        ENDER_WAY = join(enderFlight, enderLock, enderLying);
        FIRE_WAY = join(fireFlight, fireLock, fireLanding);
    }

    /**
     * Sampling interval of BEATS, and the time offset for the finite differences in dragon().
     */
    private static final float STEP = 0.05f;

    /** Accumulated wing beats per dragon, sampled every {@link #STEP} seconds. */
    private static final float[][] BEATS = flapBeats();

    // pillar, fired, hit
    private static final float[][] SHOTS = pillarShots();

    private static final float[][] METEORS = meteorShower();
    public static final float METEOR_FALL = 1.1f;
    public static final float METEOR_HEIGHT = 70f;

    // time, s, h, f, strength
    private static final float[][] BLASTS = blastList();

    // time, s, f
    private static final float[][] BOLTS = lightning();
    public static final float BOLT_TIME = 0.25f;
    public static final float RIPPLE_SPEED = 26.0f;
    public static final float RIPPLE_REACH = 34.0f;

    /**
     * endermen() tries up to 12 candidate spots and keeps at most this many.
     */
    public static final int ENDERMEN = 8;
    // s0, f0, s1, f1, appear, teleport, leave
    private static final float[][] ENDERMAN = endermen();

    public static final int CHORUS = 14;
    //                                       s     f     size grow
    private static final float[][] CHORUS_PLANTS = chorusPlants();

    /**
     * Number of tools whose departures departure() spreads out.
     */
    public static final int EMBERS = 70;

    // Indices into the dragon state filled by dragon().
    public static final int S = 0;
    public static final int H = 1;
    public static final int F = 2;
    public static final int YAW = 3;
    public static final int PITCH = 4;
    public static final int BANK = 5;
    public static final int SCALE = 6;
    /**
     * FLAP holds a running count of wing beats, not an angle.
     */
    public static final int FLAP = 7;
    public static final int BOW = 8;
    /**
     * DYING goes from 0 to 1 between DEATH and DEAD. GRAB, LANDED and OFFERING are blend weights.
     */
    public static final int DYING = 9;
    public static final int GRAB = 10;
    public static final int LANDED = 11;
    public static final int HURT = 12;
    public static final int OFFERING = 13;
    /**
     * Length that callers must allocate for dragon()'s output array.
     */
    public static final int VALUES = 14;

    /**
     * Turns a polar layout into grid positions with s = round(r sin a) and f = round(r cos a).
     * Angle 0 at radius 52 gives (0, 52); angle 36 at radius 40 gives (24, 32). The pillars rise
     * one after another, 0.3 s apart: pillar 0 at 1.0 s and pillar 9 at 3.7 s.
     */
    private static float[][] pillars() {
        //                  angle radius height width caged
        float[][] layout = {
            { 0,   52, 24, 3.0f, 0 },
            { 36,  40, 18, 2.0f, 0 },
            { 72,  36, 22, 2.0f, 0 },
            { 108, 40, 16, 2.0f, 1 },
            { 144, 36, 26, 3.0f, 0 },
            { 180, 42, 20, 2.0f, 0 },
            { 216, 35, 17, 2.0f, 0 },
            { 252, 39, 23, 2.0f, 1 },
            { 288, 34, 19, 2.0f, 0 },
            { 324, 41, 21, 2.0f, 0 },
        };
        // Blast time per pillar, in the same order as the layout rows.
        float[] blastTimes = { 21.2f, 14.9f, 14.1f, 20.4f, 21.6f, 20.8f, 11.2f, 22.0f, 22.4f, 8.8f };
        float[][] pillars = new float[PILLARS][];
        for (int i = 0; i < PILLARS; i++) {
            double angle = Math.toRadians(layout[i][0]);
            float radius = layout[i][1];
            pillars[i] = new float[] {
                Math.round(radius * Math.sin(angle)), Math.round(radius * Math.cos(angle)), layout[i][2],
                1.0f + 0.3f * i, blastTimes[i], layout[i][3], layout[i][4],
            };
        }
        return pillars;
    }

    /**
     * Integrates flapRate over time so that changes in beat rate never make the wing phase jump.
     * The 588 samples, 0.05 s apart, cover 29.4 s, which is longer than the 29.2 s sequence. The
     * fire dragon's count starts 0.37 beats ahead of the ender dragon's.
     */
    private static float[][] flapBeats() {
        float[][] beats = new float[2][588];
        for (int which = 0; which < 2; which++) {
            float beat = which * 0.37f;
            for (int i = 0; i < beats[which].length; i++) {
                beats[which][i] = beat;
                float tickSeconds = i * STEP;
                // The value is stored before the increment, so sample i holds the beats up to i *
                // STEP seconds.
                beat += flapRate(which, tickSeconds) * STEP;
            }
        }
        return beats;
    }

    /** Shots of the pillar crystals at the fire dragon; the hit time follows the dragon's distance. */
    private static float[][] pillarShots() {
        // The table has a capacity of 96 rows and is trimmed to the count actually filled.
        float[][] shots = new float[96][];
        int count = 0;
        for (int p = 0; p < PILLARS; p++) {
            // Each pillar fires every 2.6 s from 5.8 + 0.45 * p, while the time stays below 16.0.
            // Pillar 0 fires at 5.8, 8.4, 11.0 and 13.6.
            for (float fired = 5.8f + 0.45f * p; fired < 16.0f && count < shots.length; fired += 2.6f) {
                // A shot needs a fully lit crystal and must be fired at least 0.2 s before its
                // pillar blasts. Pillar 6, which rises at 2.8 and blasts at 11.2, fires only at
                // 8.5. Pillar 9 blasts at 8.8 and never fires.
                if (fired >= PILLAR[p][3] + RISE + IGNITE && fired < PILLAR[p][4] - 0.2f) {
                    float hit = fired + 0.6f;
                    float[] state = new float[VALUES];
                    // The hit time is found by fixed-point iteration: start with a 0.6 s guess,
                    // find the dragon's position at that time, and set the flight time to distance
                    // / 34. Three passes refine the guess.
                    for (int pass = 0; pass < 3; pass++) {
                        // This runs during static initialization, while SHOTS is still null.
                        // hurt(), which dragon() calls, checks for that.
                        dragon(FIRE, hit, state);
                        float ds = state[S] - PILLAR[p][0];
                        // The aim point is 2 above the pillar top, the same height that
                        // blastList() and fireballTarget() use.
                        float dh = state[H] - PILLAR[p][2] - 2.0f;
                        float df = state[F] - PILLAR[p][1];
                        hit = fired + (float) Math.sqrt(ds * ds + dh * dh + df * df) / 34.0f;
                    }
                    shots[count++] = new float[] { p, fired, hit };
                }
            }
        }
        return Arrays.copyOf(shots, count);
    }

    /**
     * The fixed seed makes the shower identical on every run. Meteors arrive every 0.36 s from
     * 13.6 s, the last at 18.28 s.
     */
    private static float[][] meteorShower() {
        float[][] meteors = new float[14][];
        Random random = new Random(1207);
        for (int i = 0; i < meteors.length; i++) {
            float now = 13.6f + 0.36f * i;
            float s, f;
            do {
                double a = random.nextFloat() * Math.PI * 2;
                float r = 12 + 28 * random.nextFloat();
                s = r * (float) Math.sin(a);
                f = r * (float) Math.cos(a);
            } while (Math.hypot(s, f - 22) < 9 || nearPillar(s, f, 6));
            // Direction the meteor comes in from.
            float a = (float) (random.nextFloat() * Math.PI * 2);
            // Row layout: {time, s, f, x, y}, where (x, y) is a horizontal vector of length 26
            // pointing in the random direction a.
            meteors[i] = new float[] { now, s, f, 26 * (float) Math.cos(a), 26 * (float) Math.sin(a) };
        }
        return meteors;
    }

    /**
     * The list holds 10 pillar blasts, 3 ground fireballs and 14 meteors, 27 rows in all. They are
     * not sorted by time. Strength is 1.0 for pillars, 0.7 for fireballs and 0.45 for meteors.
     */
    private static float[][] blastList() {
        float[][] blasts = new float[48][];
        int d = 0;
        // Exploding pillars.
        for (int p = 0; p < PILLARS; p++) {
            blasts[d++] = new float[] { PILLAR[p][4], PILLAR[p][0], PILLAR[p][2] + 2, PILLAR[p][1], 1.0f };
        }
        // Fireballs hitting the ground.
        for (float[] f : FIREBALL) {
            if (f[2] == -2) {
                blasts[d++] = new float[] { f[1], f[3], 0.5f, f[4], 0.7f };
            }
        }
        // Meteor impacts.
        for (float[] m : METEORS) {
            blasts[d++] = new float[] { m[0], m[1], 0.5f, m[2], 0.45f };
        }
        return Arrays.copyOf(blasts, d);
    }

    private static float[][] lightning() {
        float[][] bolts = new float[24][];
        Random random = new Random(77);
        int b = 0;
        // Bolts come 0.9 to 1.6 s apart from 0.9 s until 18.5 s. That allows at most 20 bolts, so
        // the cap of 24 is never reached.
        for (float now = 0.9f; now < 18.5f && b < bolts.length; now += 0.9f + 0.7f * random.nextFloat()) {
            double a = random.nextFloat() * Math.PI * 2;
            // A radius of 45 to 80 puts every bolt outside the full field radius of 44.
            float r = 45 + 35 * random.nextFloat();
            bolts[b++] = new float[] { now, r * (float) Math.sin(a), r * (float) Math.cos(a) };
        }
        return Arrays.copyOf(bolts, b);
    }

    private static float[][] endermen() {
        float[][] endermen = new float[ENDERMEN][];
        int count = 0;
        for (int i = 0; i < 12 && count < ENDERMEN; i++) {
            // Candidate i stands at angle 15 + 30i and teleports to a spot 50 degrees further on.
            // Its radii cycle through 15/20/25 and 18/22/26.
            double first = Math.toRadians(15 + 30 * i);
            double second = first + Math.toRadians(50.0);
            float near = 15 + i % 3 * 5;
            float far = 18 + (i + 1) % 3 * 4;
            float s0 = near * (float) Math.sin(first);
            float f0 = near * (float) Math.cos(first);
            float s1 = far * (float) Math.sin(second);
            float f1 = far * (float) Math.cos(second);
            // Keep clear of the crash site and the landing place.
            if (Math.hypot(s0, f0 - 22) >= 13 && Math.hypot(s1, f1 - 22) >= 13
                && Math.hypot(s0, f0 - 21) >= 12 && Math.hypot(s1, f1 - 21) >= 12) {
                endermen[count] = new float[] {
                    s0, f0, s1, f1, 1.9f + 0.15f * count, 9.0f + 0.8f * count, 20.2f + 0.18f * count,
                };
                count++;
            }
        }
        return endermen;
    }

    /**
     * Uses seeded rejection sampling on radii 8 to 34. Plants are kept away from the crash site
     * (12), the landing spot (10), each pillar (5 plus its width) and the centre (7). Sizes run
     * from 2 to 5, and growth starts between 0.9 and 2.9 s.
     */
    private static float[][] chorusPlants() {
        float[][] plants = new float[CHORUS][];
        Random random = new Random(31);
        for (int i = 0; i < CHORUS; i++) {
            float s, f;
            do {
                double a = random.nextFloat() * Math.PI * 2;
                float r = 8 + 26 * random.nextFloat();
                s = r * (float) Math.sin(a);
                f = r * (float) Math.cos(a);
            } while (Math.hypot(s, f - 22) < 12 || Math.hypot(s, f - 21) < 10
                || nearPillar(s, f, 5) || Math.hypot(s, f) < 7);
            plants[i] = new float[] {
                s, f, 2 + random.nextInt(4), 0.9f + 2.0f * random.nextFloat(),
            };
        }
        return plants;
    }

    public static float dark(float tick) {
        // Eases up over the window 0.2 s to FIELD_FULL. After TAKEOFF it eases back down, reaching
        // its lowest value at AWAY.
        if (tick < TAKEOFF) {
            return inOutSine(seg(tick, 0.2f, FIELD_FULL));
        }
        return 1 - inOutSine(seg(tick, TAKEOFF, AWAY));
    }

    public static float endSky(float tick) {
        // Fades in over 0.3 to 3.0 s. The switch at TAKEOFF happens before the fade-out window of
        // 28.0 to 29.1 s begins.
        if (tick < TAKEOFF) {
            return inOutSine(seg(tick, 0.3f, 3.0f));
        }
        return 1 - inOutSine(seg(tick, 28.0f, 29.1f));
    }

    /** Current radius of the field. */
    public static float field(float tick) {
        // The radius grows over FIELD_FROM to FIELD_FULL and shrinks back over 28.0 to 29.15 s.
        // The branch changes at SINK, which falls between the two windows.
        if (tick < SINK) {
            return FIELD * inOutSine(seg(tick, FIELD_FROM, FIELD_FULL));
        }
        return FIELD * (1 - inOutSine(seg(tick, 28.0f, 29.15f)));
    }

    /** 1 while the field edge is moving. */
    public static float fieldEdge(float tick) {
        // The first window runs about 0.3 s past FIELD_FULL. The second matches the shrink window
        // in field().
        return Math.max(tick > FIELD_FROM && tick < 2.8999999f ? 1f : 0f, tick > 28.0f && tick < 29.15f ? 1f : 0f);
    }

    /** Camera shake strength. */
    public static float shake(float tick) {
        // Adds up a start-up rumble, one pulse per pillar rise and per blast, fixed event pulses,
        // and flat rumbles. Unlike flash(), the total is not capped.
        float amount = 0.15f * sin((float) Math.PI * seg(tick, 0.2f, 4.2f));
        for (int p = 0; p < PILLARS; p++) {
            amount += impulse(tick, PILLAR[p][3], 0.4f, 0.45f);
        }
        for (float[] blast : BLASTS) {
            // Blast pulses scale with strength: 0.65 for pillars, 0.455 for ground fireballs and
            // 0.2925 for meteors.
            amount += impulse(tick, blast[0], 0.65f * blast[4], 0.4f);
        }
        amount += impulse(tick, PORTALS_AT, 0.25f, 0.8f);
        amount += impulse(tick, CLASH, 0.9f, 0.5f);
        amount += impulse(tick, FLYOVER, 0.4f, 0.4f);
        amount += impulse(tick, CRASH, 2.8f, 1.4f);
        amount += impulse(tick, 19.4f, 0.8f, 0.6f);
        // A rumble that builds just after CRASH and is cut off at DEATH.
        amount += 0.25f * seg(tick, CRASH, 19.2f) * (1 - seg(tick, CRASH, DEATH));
        amount += 0.18f * seg(tick, DEATH, DEAD) * (tick < DEAD ? 1 : 0);
        amount += impulse(tick, DEAD, 1.2f, 0.7f);
        amount += impulse(tick, LAND, 1.1f, 0.5f);
        // A flat rumble from 27.15 s, when the last breath burst starts, until TAKEOFF.
        amount += (tick >= 27.15f && tick < TAKEOFF) ? 0.3f : 0;
        amount += (tick >= SINK && tick < AWAY) ? 0.18f : 0;
        return amount;
    }

    /** Exponentially decaying pulse starting at {@code at}, cut off after four decay times. */
    private static float impulse(float tick, float at, float amount, float decay) {
        // For example, the crash pulse (amount 2.8, decay 1.4) gives 2.8 * e^-0.5 ≈ 1.70 at 19.7
        // s. It drops to 0 after 19.0 + 5.6 = 24.6 s, by which point it would be under 2% of its
        // amount.
        return tick < at || tick > at + decay * 4
            ? 0 : amount * (float) Math.exp(-(tick - at) / decay);
    }

    public static float flash(float tick) {
        // Only blasts weaker than 1, meaning ground fireballs and meteors, add to this flash.
        // Pillar blasts show up in purpleFlash() instead.
        float light = impulse(tick, CLASH, 0.55f, 0.12f) + impulse(tick, CRASH, 1.0f, 0.3f);
        for (float[] blast : BLASTS) {
            if (blast[4] < 1) {
                light += impulse(tick, blast[0], 0.12f * blast[4], 0.12f);
            }
        }
        return Math.min(1, light);
    }

    public static float purpleFlash(float tick) {
        float light = impulse(tick, DEAD, 0.9f, 0.35f);
        for (int p = 0; p < PILLARS; p++) {
            light += impulse(tick, PILLAR[p][4], 0.3f, 0.15f);
        }
        return Math.min(1, light);
    }

    public static float pillarS(int pillar) {
        return PILLAR[pillar][0];
    }

    public static float pillarF(int pillar) {
        return PILLAR[pillar][1];
    }

    public static int pillarHeight(int pillar) {
        // The layout heights are whole numbers, so the cast loses nothing.
        return (int) PILLAR[pillar][2];
    }

    public static int pillarWidth(int pillar) {
        return (int) PILLAR[pillar][5];
    }

    public static boolean caged(int pillar) {
        return PILLAR[pillar][6] > 0;
    }

    public static float riseAt(int pillar) {
        return PILLAR[pillar][3];
    }

    public static float blastAt(int pillar) {
        return PILLAR[pillar][4];
    }

    /** How far a pillar has risen, with overshoot; sinks again at the end. */
    public static float rise(int pillar, float tickSeconds) {
        // The e <= 0 test makes the result exactly 0 before the pillar's rise starts. The final
        // factor lowers every pillar together over SINK to AWAY.
        float e = seg(tickSeconds, PILLAR[pillar][3], PILLAR[pillar][3] + RISE);
        float grow = e <= 0 ? 0 : outBack(e, 1.4f);
        return grow * (1 - inOutSine(seg(tickSeconds, SINK, AWAY)));
    }

    /** Whether the pillar carries its crystal. */
    public static boolean crystal(int pillar, float tickSeconds) {
        // The crystal appears halfway through ignition, at half of IGNITE, and disappears at the
        // pillar's blast. For pillar 0 that is from 1.825 s to 21.2 s.
        return tickSeconds >= PILLAR[pillar][3] + RISE + 0.225f
            && tickSeconds < PILLAR[pillar][4];
    }

    public static float ignite(int pillar, float tickSeconds) {
        return seg(tickSeconds, PILLAR[pillar][3] + RISE,
            PILLAR[pillar][3] + RISE + IGNITE);
    }

    /** Dragon the pillar's beam goes to, or -1 for none. */
    public static int beam(int pillar, float tickSeconds) {
        // A pillar beams only once its crystal exists and has fully lit.
        if (!crystal(pillar, tickSeconds) || tickSeconds < PILLAR[pillar][3] + RISE + IGNITE) {
            return -1;
        }
        // Between 20.1 s and DEAD, every crystal still standing beams at the ender dragon. Those
        // are pillars 0, 3, 4, 5, 7 and 8, up to each one's blast time.
        if (tickSeconds >= 20.1f) {
            return tickSeconds < DEAD ? ENDER : -1;
        }
        if (tickSeconds < 5.4f || tickSeconds >= CLASH) {
            return -1;
        }
        // Beams at the fire dragon repeat every 3.4 s and stay on for the first 1.7 s, with each
        // pillar 0.37 s later than the one before. Java's % keeps a negative sign, so pillar p
        // stays off until 5.4 + 0.37p.
        float angle = (tickSeconds - 5.4f - 0.37f * pillar) % 3.4f;
        return angle >= 0 && angle < 1.7f ? FIRE : -1;
    }

    public static int shots() {
        return SHOTS.length;
    }

    public static float[] shot(int index) {
        // Returns the table's own row {pillar, fired, hit}. Writing into it changes the script for
        // every caller.
        return SHOTS[index];
    }

    private static boolean nearPillar(float s, float f, float pad) {
        for (float[] pillar : PILLAR) {
            // The pad counts from the edge of the pillar, because the pillar's width is added to
            // it.
            if (Math.hypot(s - pillar[0], f - pillar[1]) < pad + pillar[5]) {
                return true;
            }
        }
        return false;
    }

    /** Fills {s, f, visible, teleport flash, shaken} of an enderman. */
    public static void enderman(int index, float tick, float[] out) {
        float[] elite = ENDERMAN[index];
        // The enderman stands at its first spot until the teleport time, then at its second.
        boolean landed = tick >= elite[5];
        out[0] = landed ? elite[2] : elite[0];
        out[1] = landed ? elite[3] : elite[1];
        out[2] = tick >= elite[4] && tick < elite[6] ? 1 : 0;
        float look = 0;
        // Each of the three event times gives a triangular flash that peaks 0.05 s after the event
        // and reaches zero 0.3 s either side. For example, 0.2 s after appearing the flash is 1 -
        // 0.15 / 0.3 = 0.5.
        for (float blick : new float[] { elite[4], elite[5], elite[6] }) {
            if (tick >= blick - 0.05f && tick < blick + 0.35f) {
                look = Math.max(look, 1 - Math.abs(tick - blick - 0.05f) / 0.3f);
            }
        }
        out[3] = look;
        // Every enderman is shaken from CRASH until 20.5 s.
        out[4] = tick >= CRASH && tick < 20.5f ? 1 : 0;
    }

    public static float[] endermanTimes(int index) {
        return new float[] { ENDERMAN[index][4], ENDERMAN[index][5], ENDERMAN[index][6] };
    }

    public static float[] endermanPlaces(int index) {
        return new float[] { ENDERMAN[index][0], ENDERMAN[index][1], ENDERMAN[index][2], ENDERMAN[index][3] };
    }

    public static float[] chorus(int index) {
        // Returns the table's own row {s, f, size, grow start}.
        return CHORUS_PLANTS[index];
    }

    public static float chorusHeight(int index, float tick) {
        float[] plant = CHORUS_PLANTS[index];
        // The plant grows over the 1.2 s after its grow start, and all plants shrink together over
        // SINK to AWAY.
        float grow = seg(tick, plant[3], plant[3] + 1.2f);
        float fade = seg(tick, SINK, AWAY);
        return plant[2] * grow * (1 - fade);
    }

    /** Target of the current breath, or -9 when no breath is active. */
    public static int breath(float tick) {
        // The first open window wins. Each pillar target's window ends 0.1 s before that pillar
        // blasts: pillar 9 at 8.8, pillar 6 at 11.2 and pillar 2 at 14.1.
        for (float[] burst : BREATH) {
            if (tick >= burst[0] && tick < burst[1]) {
                return (int) burst[2];
            }
        }
        // -9 lies outside the range -2..9 of the targets in the table.
        return -9;
    }

    public static float breathStrength(float tick) {
        for (float[] burst : BREATH) {
            if (tick >= burst[0] && tick < burst[1]) {
                float fade = seg(tick, burst[0], burst[1]);
                // Ramps up over the first sixth of the burst and down over the last fifth. In a
                // 0.6 s burst, strength is full after 0.1 s and starts falling at 0.48 s.
                return Math.min(1, Math.min(fade * 6, (1 - fade) * 5));
            }
        }
        return 0;
    }

    public static int fireballs() {
        return FIREBALL.length;
    }

    public static float[] fireball(int index) {
        return FIREBALL[index];
    }

    /** Target {s, h, f} of a fireball. */
    public static float[] fireballTarget(int index) {
        float[] ball = FIREBALL[index];
        // A target of -1 aims at the fire dragon's position at the hit time, -2 at a ground point
        // 0.3 high, and any other value at the point 2 above that pillar's top. The last fireball
        // hits pillar 1 at 14.9 s, the pillar's blast time.
        if (ball[2] == -1) {
            float[] state = new float[VALUES];
            dragon(FIRE, ball[1], state);
            return new float[] { state[S], state[H], state[F] };
        }
        if (ball[2] == -2) {
            return new float[] { ball[3], 0.3f, ball[4] };
        }
        int pillar = (int) ball[2];
        return new float[] { PILLAR[pillar][0], PILLAR[pillar][2] + 2, PILLAR[pillar][1] };
    }

    /** Mouth position {s, h, f} of a dragon. */
    public static float[] mouth(int which, float tick) {
        // Projects a point 8.5 * SCALE along yaw and pitch, plus 1 up. At yaw 0 and pitch 0 with
        // scale 1.5, that is 12.75 ahead in f. Because SCALE includes the appear and depart
        // shrink, the mouth moves in as the dragon shrinks.
        float[] state = new float[VALUES];
        dragon(which, tick, state);
        double ry = Math.toRadians(state[YAW]);
        double rx = Math.toRadians(state[PITCH]);
        float flame = 8.5f * state[SCALE];
        float shortening = (float) Math.cos(rx);
        return new float[] {
            state[S] + flame * shortening * (float) Math.sin(ry),
            state[H] + 1 + flame * (float) Math.sin(rx),
            state[F] + flame * shortening * (float) Math.cos(ry),
        };
    }

    public static int meteors() {
        return METEORS.length;
    }

    public static float[] meteor(int index) {
        return METEORS[index];
    }

    public static int blasts() {
        return BLASTS.length;
    }

    public static float[] blast(int index) {
        return BLASTS[index];
    }

    public static int bolts() {
        return BOLTS.length;
    }

    public static float[] bolt(int index) {
        return BOLTS[index];
    }

    public static boolean present(int which, float tick) {
        // The ender dragon is present from ENDER_OUT until DEAD, the fire dragon from FIRE_OUT
        // until AWAY.
        return which == ENDER ? tick >= ENDER_OUT && tick < DEAD : tick >= FIRE_OUT && tick < AWAY;
    }

    public static boolean holding(float tick) {
        return tick >= FIRE_OUT && tick < RELEASE;
    }

    /** Progress of the tools' flight, or -1 outside of it. */
    public static float toolFlight(float tick) {
        // The tools fly from RELEASE until REFORM. Outside that window -1 marks that no flight is
        // running.
        if (tick >= RELEASE && tick < REFORM) {
            return inOutSine(seg(tick, RELEASE, REFORM));
        }
        return -1;
    }

    /** Fills the state of a dragon; see the index constants S to OFFERING. */
    public static void dragon(int which, float tick, float[] out) {
        // Order matters here. The path gives the base position and the finite differences give
        // yaw, pitch and bank. ender() or fire() then override parts of this, using the
        // zero-filled slots, and hurt is written last.
        float[][] way = which == ENDER ? ENDER_WAY : FIRE_WAY;
        // Zero-filling lets one array be reused: slots that a dragon never sets, such as GRAB for
        // the ender dragon, read 0.
        Arrays.fill(out, 0);
        place(way, tick, out);
        float[] a = new float[3];
        float[] b = new float[3];
        place(way, tick + STEP, a);
        place(way, tick - STEP, b);
        // Central differences over ±STEP give the velocity in units per second.
        float dx = (a[0] - b[0]) / (2 * STEP);
        float dy = (a[1] - b[1]) / (2 * STEP);
        float dz = (a[2] - b[2]) / (2 * STEP);
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +f and yaw 90 faces +s. Below a horizontal speed of 0.5 the yaw drops to 0,
        // because the direction is not reliable there.
        out[3] = horizontal > 0.5f ? (float) Math.toDegrees(Math.atan2(dx, dz)) : 0;
        // Flooring the horizontal speed at 1 keeps a slow climb from producing a steep pitch. The
        // pitch is scaled by 0.8 and limited to the range -50 to 45.
        out[4] = clamp((float) Math.toDegrees(Math.atan2(dy, Math.max(1, horizontal))) * 0.8f, -50, 45);
        float[] c = new float[3];
        float[] d = new float[3];
        place(way, tick + STEP * 3, c);
        place(way, tick - STEP * 3, d);
        // Compares the heading over the 0.1 s window just ahead with the one just behind. wrap()
        // turns a difference across ±180, such as -170 minus 170 = -340, into 20.
        float heading = (float) Math.toDegrees(Math.atan2(c[0] - a[0], c[2] - a[2]))
            - (float) Math.toDegrees(Math.atan2(b[0] - d[0], b[2] - d[2]));
        out[5] = clamp(wrap(heading) * 1.2f, -55, 55);
        out[6] = SIZE[which];
        out[7] = beats(which, tick);
        if (which == ENDER) {
            ender(tick, out);
        } else {
            fire(tick, out);
        }
        out[12] = hurt(which, tick) ? 1 : 0;
    }

    /** Ender dragon: appears, spirals down, crashes and dies. */
    private static void ender(float tick, float[] out) {
        // The dragon grows from nothing to full size over ENDER_OUT to 5.1 s.
        out[SCALE] *= outCubic(seg(tick, ENDER_OUT, 5.1f));
        if (tick >= LOCK && tick < CRASH) {
            // While locked, the bank swings around 50 by 12 times sin(9 * tick).
            out[BANK] = 50 + 12 * sin(tick * 9f);
        }
        // Over 18.7 to 19.1 s the dragon blends to yaw 90, zero pitch and bank 40, then keeps that
        // pose.
        if (tick >= 18.7f) {
            float z = inOutSine(seg(tick, 18.7f, 19.1f));
            out[YAW] = lerpAngle(out[YAW], 90, z);
            out[PITCH] *= 1 - z;
            out[BANK] += (40 - out[BANK]) * z;
            // From CRASH on, the dragon is pinned at the crash site and its beat count freezes at
            // its value at CRASH.
            if (tick >= CRASH) {
                out[S] = 0;
                out[H] = LYING_H;
                out[F] = 22;
                out[FLAP] = beats(ENDER, CRASH);
            }
        }
        // While dying, the body lifts 8 above LYING_H, its yaw turns from 90 to 120, and its bank
        // returns to 0 within the first half of the fall. FLAP creeps forward by 0.6 and adds a
        // fast shiver.
        if (tick >= DEATH) {
            float fall = seg(tick, DEATH, DEAD);
            out[DYING] = fall;
            out[H] = LYING_H + 8 * inOutSine(fall);
            out[YAW] = 90 + 30 * fall;
            out[BANK] = 40 * (1 - outCubic(Math.min(1, fall * 2)));
            out[FLAP] = beats(ENDER, CRASH) + 0.6f * fall + 0.04f * sin(tick * 40f);
        }
    }

    /** Fire dragon: appears, fights, lands, offers the tools and flies home. */
    private static void fire(float tick, float[] out) {
        // The dragon grows from nothing to full size over FIRE_OUT to 5.6 s.
        out[SCALE] *= outCubic(seg(tick, FIRE_OUT, 5.6f));
        if (tick >= CLASH && tick < 19.2f) {
            // GRAB blends in over CLASH to 16.6 s. After 19.2 s it returns to 0 because of the
            // zero fill.
            out[GRAB] = seg(tick, CLASH, 16.6f);
            out[BANK] = 50 + 12 * sin(tick * 9f + 0.5f);
        }
        // Between 23.8 s and LAND the LANDED weight eases in while pitch and bank level out and
        // the yaw turns to 180. From TAKEOFF the weight eases back out until 28.2 s.
        if (tick >= 23.800001f && tick < 28.2f) {
            float z = inOutSine(seg(tick, 23.800001f, LAND));
            out[LANDED] = z * (1 - inOutSine(seg(tick, TAKEOFF, 28.2f)));
            out[PITCH] *= 1 - z;
            out[BANK] *= 1 - z;
            out[YAW] = lerpAngle(out[YAW], 180, z);
        }
        // While landed, the position is pinned to (0, LANDED_H, LAND_F), exactly where the landing
        // path ends.
        if (tick >= LAND && tick < TAKEOFF) {
            out[S] = 0;
            out[H] = LANDED_H;
            out[F] = LAND_F;
            out[YAW] = 180;
        }
        // Leaving has two parts. Until 28.25 s the dragon lifts 7 and moves 3 forward while its
        // yaw turns from 180 to 360. It then heads for HOME_PORTAL with toHome = away^1.5, which
        // starts slowly: away = 0.5 gives 0.354. Its scale shrinks to 0 by AWAY.
        if (tick >= TAKEOFF) {
            float z = inOutSine(seg(tick, TAKEOFF, 28.25f));
            float[] home = HOME_PORTAL;
            float away = seg(tick, 28.25f, AWAY);
            float toHome = (float) Math.pow(away, 1.5);
            float lifted = LANDED_H + 7 * z;
            out[S] = home[0] * toHome;
            out[H] = lifted + (home[1] - lifted) * toHome;
            // 21 + 3 is f after the lift, so at toHome = 1 the dragon arrives at the home portal's
            // f.
            out[F] = 21 + 3 * z + (home[2] - 21 - 3) * toHome;
            out[YAW] = 180 + 180 * z;
            out[PITCH] = 25 * z * (1 - away) + 18 * away;
            out[BANK] = 0;
            out[SCALE] *= 1 - seg(tick, 28.65f, AWAY);
        }
        out[BOW] = bow(tick);
        out[OFFERING] = offer(tick);
        out[FLAP] = fireFlap(tick, out[FLAP]);
    }

    /** How far the landed fire dragon bows its head; negative while it rears up. */
    public static float bow(float tick) {
        // Bows to 1 over 24.35 to 24.95 s. At REFORM it rears up over 0.15 s to 1 - 1.7 = -0.7 and
        // holds there until 27.65 s, then returns to 0 by 27.9 s with no jumps.
        if (tick < LAND || tick >= 27.900002f) {
            return 0;
        }
        if (tick < REFORM) {
            return inOutSine(seg(tick, 24.35f, 24.95f));
        }
        if (tick < 27.650002f) {
            return 1 - 1.7f * inOutSine(seg(tick, REFORM, REFORM + 0.15f));
        }
        return -0.7f * (1 - seg(tick, 27.650002f, 27.900002f));
    }

    public static float offer(float tick) {
        // Rises to 1 over OFFER to 25.4 s, holds until 25.8 s and falls back to 0 by 26.3 s.
        if (tick < OFFER || tick >= 26.3f) {
            return 0;
        }
        if (tick < 25.8f) {
            return inOutSine(seg(tick, OFFER, 25.4f));
        }
        return 1 - inOutSine(seg(tick, 25.8f, 26.3f));
    }

    /** Wing beat of the fire dragon once it has landed: wings fold, rest, then beat again for takeoff. */
    private static float fireFlap(float tick, float current) {
        // Before LAND the value from BEATS is passed through. The other branches replace BEATS
        // entirely.
        if (tick < LAND) {
            return current;
        }
        float landBeat = beats(FIRE, LAND);
        // Targets the next whole beat plus 0.75. A landing count of 40.3, for example, eases to
        // 41.75 and holds there.
        float land2 = (float) Math.ceil(landBeat) + 0.75f;
        if (tick < 24.45f) {
            return landBeat + (land2 - landBeat) * inOutSine(seg(tick, LAND, 24.45f));
        }
        if (tick < REFORM) {
            return land2;
        }
        float lift = 27.650002f;
        if (tick < lift) {
            return land2 + 0.5f * inOutSine(seg(tick, REFORM, 27.15f));
        }
        float dt = tick - lift;
        // After the lift the count runs at 3 beats per second for 0.55 s, then at 2.2. At the lift
        // it starts from land2 + 0.5, the same value the previous branch ends on.
        return land2 + 0.5f + 3.0f * Math.min(dt, 0.55f) + 2.2f * Math.max(0, dt - 0.55f);
    }

    /** Interpolated wing beat count of a dragon. */
    private static float beats(int which, float tick) {
        // Interpolates linearly between samples: 1.02 s gives pos 20.4, which is 40% of the way
        // from sample 20 to sample 21. Negative times clamp to sample 0, and times past the table
        // return its last sample.
        float pos = Math.max(0, tick / STEP);
        int index = Math.min(BEATS[which].length - 2, (int) pos);
        float frac = Math.min(1, pos - index);
        return BEATS[which][index] + (BEATS[which][index + 1] - BEATS[which][index]) * frac;
    }

    /** Wing beats per second. */
    private static float flapRate(int which, float tickSeconds) {
        // Both dragons beat at 3.0 per second while locked. This check comes first, so it
        // overrides the per-dragon rates.
        if (tickSeconds >= LOCK && tickSeconds < CRASH) {
            return 3.0f;
        }
        if (which == ENDER) {
            // The ender dragon slows to 0.6 between 12.9 and 14.3 s. From CRASH on its rate is 0,
            // which freezes its count.
            if (tickSeconds >= 12.9f && tickSeconds < 14.3f) {
                return 0.6f;
            }
            return tickSeconds >= CRASH ? 0 : 1.3f;
        }
        // The fire dragon's rate changes after the crash and before it lands. From LAND on,
        // fireFlap() overrides the count.
        if (tickSeconds >= CRASH && tickSeconds < 20.1f) {
            return 2.4f;
        }
        if (tickSeconds >= 20.8f && tickSeconds < DEAD) {
            return 1.8f;
        }
        if (tickSeconds >= 23.8f) {
            return 2.6f;
        }
        return 1.4f;
    }

    /** Whether the dragon is being hit right now. */
    public static boolean hurt(int which, float tick) {
        if (which == ENDER) {
            // The ender dragon's hurt windows are fixed times, including the clash and the 0.3 s
            // after CRASH.
            return (tick >= 6.55f && tick < 6.85f)
                || (tick >= 15.0f && tick < 15.3f)
                || (tick >= CLASH && tick < 16.65f)
                || (tick >= CRASH && tick < CRASH + 0.3f);
        }
        if (tick >= CLASH && tick < 16.65f) {
            return true;
        }
        for (float[] ball : FIREBALL) {
            // Only fireballs aimed at the fire dragon count, each one for 0.2 s after its hit.
            if (ball[2] == -1 && tick >= ball[1] && tick < ball[1] + 0.2f) {
                return true;
            }
        }
        // SHOTS is still null while it is being computed.
        for (float[] shot : SHOTS == null ? new float[0][] : SHOTS) {
            // Each pillar shot hurts the fire dragon for 0.12 s from its hit time.
            if (tick >= shot[2] && tick < shot[2] + 0.12f) {
                return true;
            }
        }
        return false;
    }

    /** Start of the flight of tool number index. */
    public static float departure(int index) {
        // Spreads the departures evenly over about 1.38 s after RELEASE. Tool 0 leaves at about
        // 25.51 s and tool 69 at about 26.87 s.
        return RELEASE + 1.3799992f * (index + 0.5f) / EMBERS;
    }

    /** Arrival of tool number index. */
    public static float arrival(int index) {
        // Each flight takes 0.35 s, but arrival is capped at 26.99 s, just before REFORM. Tools 58
        // to 69 all arrive at the cap.
        return Math.min(26.99f, departure(index) + 0.35f);
    }

    public static float glow(float tick) {
        // Jumps to 1 at REFORM and falls linearly to 0 by AWAY.
        if (tick < REFORM) {
            return 0;
        }
        return 1 - seg(tick, REFORM, AWAY);
    }

    static DrawPose pose(float tick) {
        // Unlike the other queries, this takes 0..1 progress and converts it with seconds().
        float now = seconds(tick);
        if (now < REFORM) {
            // Before REFORM the scale stays at 0.001 rather than 0.
            return new DrawPose(0, 0, 0, 0, 0, 0, 0.001f);
        }
        float fall = seg(now, REFORM, 27.6f);
        // Elastic growth over REFORM to 27.6 s, never below 0.001. A small wobble, passed as the
        // first argument, dies out as the growth completes.
        float scale = Math.max(0.001f, outElastic(fall));
        float wobble = 0.006f * sin(90 * now) * (1 - fall);
        return new DrawPose(wobble, 0, 0, 0, 0, 0, scale);
    }

    /**
     * Shares the rows of the parts rather than copying them.
     */
    private static float[][] join(float[][]... parts) {
        int length = 0;
        for (float[][] part : parts) {
            length += part.length;
        }
        float[][] joined = new float[length][];
        int i = 0;
        for (float[][] part : parts) {
            for (float[] row : part) {
                joined[i++] = row;
            }
        }
        return joined;
    }

    /** Position {s, h, f} on a key frame path, interpolated with a cubic Hermite spline. */
    private static void place(float[][] way, float tick, float[] out) {
        // Times outside the path clamp to the first or last key frame.
        if (tick <= way[0][0]) {
            out[0] = way[0][1];
            out[1] = way[0][2];
            out[2] = way[0][3];
            return;
        }
        int last = way.length - 1;
        if (tick >= way[last][0]) {
            out[0] = way[last][1];
            out[1] = way[last][2];
            out[2] = way[last][3];
            return;
        }
        int k;
        // Finds the first key k with way[k + 1] at or after the tick. The clamps above guarantee
        // that this key exists.
        for (k = 0; way[k + 1][0] < tick; k++) { }
        float start = way[k][0];
        float span = way[k + 1][0] - start;
        float t = (tick - start) / span;
        float t2 = t * t;
        float t3 = t2 * t;
        // Cubic Hermite basis. The tangents are slopes in units per second, so each is multiplied
        // by the segment's length in seconds.
        float h00 = 2 * t3 - 3 * t2 + 1;
        float h10 = t3 - 2 * t2 + t;
        float h01 = -2 * t3 + 3 * t2;
        float h11 = t3 - t2;
        for (int axis = 0; axis < 3; axis++) {
            float p0 = way[k][axis + 1];
            float p1 = way[k + 1][axis + 1];
            out[axis] = h00 * p0 + h10 * span * tangent(way, k, axis) + h01 * p1
                + h11 * span * tangent(way, k + 1, axis);
        }
    }

    /**
     * The slope at a key is the difference between its two neighbours, or a one-sided difference
     * at either end. For example, key 5.1 s on the ender path gives (-21 + 40) / 1.2 ≈ 15.8 in s
     * per second.
     */
    private static float tangent(float[][] way, int key, int axis) {
        int before = Math.max(0, key - 1);
        int after = Math.min(way.length - 1, key + 1);
        if (before == after) {
            return 0;
        }
        return (way[after][axis + 1] - way[before][axis + 1]) / (way[after][0] - way[before][0]);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Wraps an angle into [-180, 180). */
    private static float wrap(float degrees) {
        // Java's % keeps the sign of the dividend, so -350 stays -350 and then becomes 10, while
        // 190 becomes -170.
        float wrapped = degrees % 360;
        if (wrapped >= 180) {
            wrapped -= 360;
        }
        if (wrapped < -180) {
            wrapped += 360;
        }
        return wrapped;
    }

    private static float lerpAngle(float from, float to, float t) {
        // Takes the short way round: going from 350 to 10 moves by +20, so t = 0.5 gives 360.
        return from + wrap(to - from) * t;
    }
}
